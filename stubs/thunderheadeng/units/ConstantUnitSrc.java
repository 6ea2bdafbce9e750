/* Stand-in for the maker's thunderheadeng.units.ConstantUnitSrc: a source of units that always gives the same unit. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public class ConstantUnitSrc implements Serializable {
	static final long serialVersionUID = 1L;

	private final Unit<?> d_unit;

	public ConstantUnitSrc(Unit<?> unit) {
		d_unit = unit;
	}

	public Unit<?> getUnit() {
		return d_unit;
	}
}
