/* Stand-in for the maker's thunderheadeng.geometry.GeomConstants: shared vecmath constants (treat as read-only). */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class GeomConstants {
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

	private GeomConstants() {
	}
}
