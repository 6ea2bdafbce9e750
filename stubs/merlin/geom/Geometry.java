/* Stand-in for Pathfinder's merlin.geom.Geometry: the unit of its angles. */
package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public final class Geometry {
	public static final Unit<?> ANGLE_UNIT = SI.RADIAN;

	private Geometry() {
	}
}
