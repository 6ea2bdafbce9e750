/* Stand-in for the maker's thunderheadeng.util.stat.UniformCurve: uniformly distributed between min and max. */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

@SuppressWarnings("rawtypes")
public class UniformCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_min, d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	@Override
	public UnitDouble getValue(Random r) {
		Unit u = d_min.getUnit();
		double lo = d_min.get(u), hi = d_max.get(u);
		return new UnitDouble(lo + r.nextDouble() * (hi - lo), u);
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
		Unit u = d_min.getUnit();
		return new UnitDouble((d_min.get(u) + d_max.get(u)) / 2, u);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof UniformCurve && ((UniformCurve) o).d_min.equals(d_min) && ((UniformCurve) o).d_max.equals(d_max);
	}

	@Override
	public int hashCode() {
		return Objects.hash("unif", d_min, d_max);
	}

	@Override
	public String toString() {
		return "Uniform(" + d_min + ", " + d_max + ")";
	}
}
