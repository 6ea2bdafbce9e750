/* Stand-in for the maker's thunderheadeng.util.stat.StdNormCurve: a normal distribution (mean, standard deviation) truncated to [min, max]. */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

@SuppressWarnings("rawtypes")
public class StdNormCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_min, d_max, d_mean, d_stdDev;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = stdDev;
	}

	/** Draws until the value falls in [min, max] (clamped after many misses). */
	@Override
	public UnitDouble getValue(Random r) {
		Unit u = d_mean.getUnit();
		double lo = d_min.get(u), hi = d_max.get(u), mean = d_mean.get(u), sd = d_stdDev.get(u);
		double v = mean;
		for (int i = 0; i < 1000; i++) {
			v = mean + sd * r.nextGaussian();
			if (v >= lo && v <= hi)
				return new UnitDouble(v, u);
		}
		return new UnitDouble(Math.max(lo, Math.min(hi, v)), u);
	}

	public UnitDouble getStdDev() {
		return d_stdDev;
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
		if (!(o instanceof StdNormCurve))
			return false;
		StdNormCurve c = (StdNormCurve) o;
		return c.d_min.equals(d_min) && c.d_max.equals(d_max) && c.d_mean.equals(d_mean) && c.d_stdDev.equals(d_stdDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash("norm", d_min, d_max, d_mean, d_stdDev);
	}

	@Override
	public String toString() {
		return "StdNorm(mean " + d_mean + ", sd " + d_stdDev + ", " + d_min + " .. " + d_max + ")";
	}
}
