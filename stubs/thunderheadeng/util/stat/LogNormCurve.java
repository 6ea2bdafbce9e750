/*
 * Stand-in for the maker's thunderheadeng.util.stat.LogNormCurve: a log-normal distribution whose values
 * have the given mean and standard deviation, truncated to [min, max].
 */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class LogNormCurve extends ATruncatedCurve {
	static final long serialVersionUID = 1L;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stDev) {
		super(min, max, mean, stDev);
	}

	/** exp(mu + sigma z), mu and sigma matching the mean and deviation of the values. */
	@Override
	protected double draw(Random r, double mean, double sd) {
		double sigma2 = Math.log(1 + sd * sd / (mean * mean));
		return Math.exp(Math.log(mean) - sigma2 / 2 + Math.sqrt(sigma2) * r.nextGaussian());
	}

	public UnitDouble getStDev() {
		return d_stdDev;
	}
}
