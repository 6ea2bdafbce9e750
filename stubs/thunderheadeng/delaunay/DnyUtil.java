/* Stand-in for the maker's thunderheadeng.delaunay.DnyUtil: point location in a triangulation given as
 * TriangulatorInfo-style arrays. */
package thunderheadeng.delaunay;

import java.util.List;

import javax.vecmath.Point2d;

public class DnyUtil {
	public static class FindResult {
		/** Index of the triangle holding the point. */
		public final int tri;

		public FindResult(int tri) {
			this.tri = tri;
		}
	}

	/**
	 * Finds the triangle holding p: walks from triangle start (if valid) across the edges p lies beyond,
	 * falling back to a scan of all triangles when the walk leaves the triangulation.
	 * @param tris three point indices per triangle, counter-clockwise
	 * @param adj per corner j, the triangle across edge (j, j+1), or -1
	 * @return null if no triangle holds p
	 */
	public static FindResult findTriangle(List<Point2d> pts, int[] tris, int[] adj, Point2d p, int start) {
		int ntri = tris.length / 3;
		if (ntri == 0) {
			return null;
		}
		int t = start >= 0 && start < ntri ? start : 0;
		for (int steps = 0; steps <= ntri; steps++) {
			int next = -2;
			for (int j = 0; j < 3 && next == -2; j++) {
				Point2d a = pts.get(tris[3 * t + j]);
				Point2d b = pts.get(tris[3 * t + (j + 1) % 3]);
				if (GeomTests.orient2d(a.x, a.y, b.x, b.y, p.x, p.y) < 0) {
					next = adj[3 * t + j];
				}
			}
			if (next == -2) {
				return new FindResult(t);
			}
			if (next < 0) {
				break;
			}
			t = next;
		}
		for (t = 0; t < ntri; t++) {
			if (contains(pts, tris, t, p)) {
				return new FindResult(t);
			}
		}
		return null;
	}

	private static boolean contains(List<Point2d> pts, int[] tris, int t, Point2d p) {
		for (int j = 0; j < 3; j++) {
			Point2d a = pts.get(tris[3 * t + j]);
			Point2d b = pts.get(tris[3 * t + (j + 1) % 3]);
			if (GeomTests.orient2d(a.x, a.y, b.x, b.y, p.x, p.y) < 0) {
				return false;
			}
		}
		return true;
	}
}
