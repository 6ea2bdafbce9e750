/* Stand-in for the maker's thunderheadeng.util.stat.ConstantCurve: always the same quantity. */
package thunderheadeng.util.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class ConstantCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_val;

	public ConstantCurve(UnitDouble val) {
		d_val = val;
	}

	@Override
	public UnitDouble getValue(Random r) {
		return d_val;
	}

	@Override
	public UnitDouble getMin() {
		return d_val;
	}

	@Override
	public UnitDouble getMax() {
		return d_val;
	}

	@Override
	public UnitDouble getAvg() {
		return d_val;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof ConstantCurve && ((ConstantCurve) o).d_val.equals(d_val);
	}

	@Override
	public int hashCode() {
		return 0x1c0 ^ d_val.hashCode();
	}

	@Override
	public String toString() {
		return "Constant(" + d_val + ")";
	}
}
