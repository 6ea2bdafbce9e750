/*
 * Stand-in for the maker's thunderheadeng.util.stat.LogNormCurve: a log-normal distribution whose values
 * have the given mean and standard deviation, truncated to [min, max].
 */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

@SuppressWarnings("rawtypes")
public class LogNormCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_min, d_max, d_mean, d_stDev;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stDev = stDev;
	}

	/** Draws exp(mu + sigma z), mu and sigma matching the mean and deviation, until in [min, max] (clamped after many misses). */
	@Override
	public UnitDouble getValue(Random r) {
		Unit u = d_mean.getUnit();
		double lo = d_min.get(u), hi = d_max.get(u), mean = d_mean.get(u), sd = d_stDev.get(u);
		double sigma2 = Math.log(1 + sd * sd / (mean * mean));
		double mu = Math.log(mean) - sigma2 / 2, sigma = Math.sqrt(sigma2);
		double v = mean;
		for (int i = 0; i < 1000; i++) {
			v = Math.exp(mu + sigma * r.nextGaussian());
			if (v >= lo && v <= hi)
				return new UnitDouble(v, u);
		}
		return new UnitDouble(Math.max(lo, Math.min(hi, v)), u);
	}

	public UnitDouble getStDev() {
		return d_stDev;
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
		if (!(o instanceof LogNormCurve))
			return false;
		LogNormCurve c = (LogNormCurve) o;
		return c.d_min.equals(d_min) && c.d_max.equals(d_max) && c.d_mean.equals(d_mean) && c.d_stDev.equals(d_stDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash("lognorm", d_min, d_max, d_mean, d_stDev);
	}

	@Override
	public String toString() {
		return "LogNorm(mean " + d_mean + ", sd " + d_stDev + ", " + d_min + " .. " + d_max + ")";
	}
}
