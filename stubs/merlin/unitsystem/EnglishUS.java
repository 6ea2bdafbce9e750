/* Stand-in for Pathfinder's merlin.unitsystem.EnglishUS: the English (US customary) unit system. */
package merlin.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

public final class EnglishUS extends UnitSystem {
	private static final EnglishUS INSTANCE = new EnglishUS();

	private EnglishUS() {
		super(NonSI.FOOT, SI.SECOND, NonSI.FOOT.divide(SI.SECOND), NonSI.DEGREE_ANGLE);
	}

	public static EnglishUS getInstance() {
		return INSTANCE;
	}
}
