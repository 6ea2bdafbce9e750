/* Stand-in for Pathfinder's unit systems (merlin.unitsystem): the unit a system uses for each kind of quantity. */
package merlin.unitsystem;

import org.jscience.physics.units.Unit;

public abstract class UnitSystem {
	public static final int LENGTH = 0;
	public static final int TIME = 1;
	public static final int SPEED = 2;
	public static final int ANGLE = 3;

	private final Unit<?>[] d_units;

	/** @param units the units for LENGTH, TIME, SPEED and ANGLE, in that order */
	protected UnitSystem(Unit<?>... units) {
		d_units = units;
	}

	/** The unit for a kind of quantity (LENGTH, TIME, SPEED, ANGLE). */
	public Unit<?> getUnit(int type) {
		return d_units[type];
	}
}
