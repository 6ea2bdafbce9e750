/* Stand-in for the maker's thunderheadeng.units.UnitDouble: a value with its unit, read back in any compatible unit. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public final class UnitDouble implements Serializable {
	static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit<?> d_unit;

	public UnitDouble(double value, Unit<?> unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The value converted to unit. */
	public double get(Unit<?> unit) {
		return convert(d_value, d_unit, unit);
	}

	/** The value converted to unit. */
	public double getValue(Unit<?> unit) {
		return get(unit);
	}

	/** The value in its own unit. */
	public double getValueNoUnit() {
		return d_value;
	}

	public Unit<?> getUnit() {
		return d_unit;
	}

	public static double convert(double value, Unit<?> from, Unit<?> to) {
		return from.getConverterTo(to).convert(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UnitDouble && ((UnitDouble) o).d_value == d_value && ((UnitDouble) o).d_unit.equals(d_unit);
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(d_value) + d_unit.hashCode();
	}

	@Override
	public String toString() {
		String u = d_unit.toString();
		return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
	}
}
