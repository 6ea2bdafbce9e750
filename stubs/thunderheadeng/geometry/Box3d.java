/* Stand-in for the maker's thunderheadeng.geometry.Box3d: a hexahedron given by 8 corners, the bottom loop
 * (corners 0-3) then the top loop (4-7) above it in the same order. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

public class Box3d {
	private final Point3d[] d_corners = new Point3d[8];

	public Box3d(Point3d[] corners) {
		for (int i = 0; i < 8; i++) {
			d_corners[i] = new Point3d(corners[i]);
		}
	}

	/** The six quads: bottom (order reversed), top, then the four sides. */
	public Point3d[][] getFaces() {
		Point3d[] c = d_corners;
		Point3d[][] faces = new Point3d[6][];
		faces[0] = new Point3d[] { c[3], c[2], c[1], c[0] };
		faces[1] = new Point3d[] { c[4], c[5], c[6], c[7] };
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			faces[2 + i] = new Point3d[] { c[i], c[j], c[j + 4], c[i + 4] };
		}
		return faces;
	}
}
