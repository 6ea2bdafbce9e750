/* Stand-in for the maker's common.geom.Intersect: circle/polygon overlap and convex hulls in the xy plane. */
package common.geom;

import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter2D;

public final class Intersect {
	private Intersect() {
	}

	/** Whether the circle (center, radius) and the polygon overlap in the xy plane (either inside the other counts). */
	public static boolean circlePoly(Point3d center, double radius, Point3d[] poly) {
		double r2 = radius * radius;
		boolean in = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			Point3d a = poly[i], b = poly[j];
			if (Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, center.x, center.y) <= r2) {
				return true;
			}
			if ((a.y > center.y) != (b.y > center.y) && center.x < (b.x - a.x) * (center.y - a.y) / (b.y - a.y) + a.x) {
				in = !in;
			}
		}
		return in;
	}

	/** Convex hull of the points in the xy plane, counter-clockwise, without collinear points (monotone chain). */
	public static Point3d[] findConvexHull(Point3d[] points) {
		Point3d[] p = points.clone();
		Arrays.sort(p, Comparator.<Point3d>comparingDouble(q -> q.x).thenComparingDouble(q -> q.y));
		int n = p.length;
		if (n < 3) {
			return p;
		}
		Point3d[] hull = new Point3d[2 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			while (k >= 2 && turn(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
			hull[k++] = p[i];
		}
		for (int i = n - 2, lower = k + 1; i >= 0; i--) {
			while (k >= lower && turn(hull[k - 2], hull[k - 1], p[i]) <= 0) k--;
			hull[k++] = p[i];
		}
		return Arrays.copyOf(hull, k - 1);
	}

	private static double turn(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
