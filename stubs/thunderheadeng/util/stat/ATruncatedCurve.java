/* Stand-in part of the maker's thunderheadeng.util.stat: the common part of the normal and log-normal curves, a
 * distribution given by its mean and standard deviation and truncated to [min, max]. */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

@SuppressWarnings("rawtypes")
abstract class ATruncatedCurve implements ICurve {
	static final long serialVersionUID = 1L;

	protected final UnitDouble d_min, d_max, d_mean, d_stdDev;

	ATruncatedCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = stdDev;
	}

	/** One untruncated draw. */
	protected abstract double draw(Random r, double mean, double sd);

	/** Draws until the value falls in [min, max] (clamped after many misses). */
	@Override
	public UnitDouble getValue(Random r) {
		Unit u = d_mean.getUnit();
		double lo = d_min.get(u), hi = d_max.get(u), mean = d_mean.get(u), sd = d_stdDev.get(u);
		double v = mean;
		for (int i = 0; i < 1000; i++) {
			v = draw(r, mean, sd);
			if (v >= lo && v <= hi)
				return new UnitDouble(v, u);
		}
		return new UnitDouble(Math.max(lo, Math.min(hi, v)), u);
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public UnitDouble getAvg() {
		return d_mean;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		ATruncatedCurve c = (ATruncatedCurve) o;
		return c.d_min.equals(d_min) && c.d_max.equals(d_max) && c.d_mean.equals(d_mean) && c.d_stdDev.equals(d_stdDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass().getName(), d_min, d_max, d_mean, d_stdDev);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(mean " + d_mean + ", sd " + d_stdDev + ", " + d_min + " .. " + d_max + ")";
	}
}
