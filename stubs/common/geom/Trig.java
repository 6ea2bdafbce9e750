/* Stand-in for the maker's common.geom.Trig: angles between vectors in the xy plane. */
package common.geom;

import javax.vecmath.Vector3d;

public final class Trig {
	private Trig() {
	}

	/** Signed angle in (-pi, pi] turning a onto b in the xy plane (z ignored), positive counter-clockwise. */
	public static double angle(Vector3d a, Vector3d b) {
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}
}
