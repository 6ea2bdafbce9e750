/* Stand-in for the maker's thunderheadeng.util.stat.StdNormCurve: a normal distribution (mean, standard deviation) truncated to [min, max]. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class StdNormCurve extends ATruncatedCurve {
	static final long serialVersionUID = 1L;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		super(min, max, mean, stdDev);
	}

	@Override
	protected double draw(Random r, double mean, double sd) {
		return mean + sd * r.nextGaussian();
	}

	public UnitDouble getStdDev() {
		return d_stdDev;
	}
}
