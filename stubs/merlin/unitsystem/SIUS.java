/* Stand-in for Pathfinder's merlin.unitsystem.SIUS: the SI unit system. */
package merlin.unitsystem;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public final class SIUS extends UnitSystem {
	private static final SIUS INSTANCE = new SIUS();

	private SIUS() {
		super(SI.METER, SI.SECOND, SI.METER.divide(SI.SECOND), SI.RADIAN);
	}

	public static SIUS getInstance() {
		return INSTANCE;
	}

	/** A value of the given kind of quantity (see UnitSystem) in its SI unit. */
	public static UnitDouble newud(double value, int type) {
		return new UnitDouble(value, INSTANCE.getUnit(type));
	}
}
