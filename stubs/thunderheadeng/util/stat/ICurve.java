/* Stand-in for the maker's thunderheadeng.util.stat.ICurve: a distribution of quantities with bounds and a mean. */
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

public interface ICurve extends IDistributedVal<UnitDouble> {
	UnitDouble getMin();

	UnitDouble getMax();

	UnitDouble getAvg();
}
