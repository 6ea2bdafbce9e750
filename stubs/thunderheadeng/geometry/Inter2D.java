/* Stand-in for the maker's thunderheadeng.geometry.Inter2D: distances and intersections in the xy plane. */
package thunderheadeng.geometry;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

public final class Inter2D {
	private Inter2D() {
	}

	/** Parameter in [0,1] of the point of segment a-b nearest p (note: the point comes first). */
	public static double nearestTOnLineSeg(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax, dy = by - ay;
		double dd = dx * dx + dy * dy;
		if (dd == 0) {
			return 0;
		}
		return Util.clampT(((px - ax) * dx + (py - ay) * dy) / dd, 0, 1);
	}

	/** Squared distance from p to segment a-b (note: the point comes last). */
	public static double distSqToNearestPtOnLineSeg(double ax, double ay, double bx, double by, double px, double py) {
		double t = nearestTOnLineSeg(px, py, ax, ay, bx, by);
		return Util2D.distanceSq(ax + (bx - ax) * t, ay + (by - ay) * t, px, py);
	}

	/** Squared distance from p to the infinite line o + d*t. */
	public static double distSqToNearestPtOnLine(double ox, double oy, double dx, double dy, double px, double py) {
		double dd = dx * dx + dy * dy;
		if (dd == 0) {
			return Util2D.distanceSq(ox, oy, px, py);
		}
		double c = Util2D.cross(dx, dy, px - ox, py - oy);
		return c * c / dd;
	}

	/** Parameter of the point of line o + d*t nearest p. */
	public static double nearestTOnLine(Point2d o, Vector2d d, Point2d p) {
		return ((p.x - o.x) * d.x + (p.y - o.y) * d.y) / d.lengthSquared();
	}

	/**
	 * Intersects lines p + d*t and q + e*s; puts t in ts[0] and s in ts[1].
	 * @return false when the lines are parallel (the sine of their angle within eps)
	 */
	public static boolean isectLineLine(double px, double py, double dx, double dy, double qx, double qy, double ex,
		double ey, double eps, double[] ts) {
		double den = Util2D.cross(dx, dy, ex, ey);
		if (Math.abs(den) <= eps * Math.sqrt((dx * dx + dy * dy) * (ex * ex + ey * ey))) {
			return false;
		}
		double wx = qx - px, wy = qy - py;
		ts[0] = Util2D.cross(wx, wy, ex, ey) / den;
		ts[1] = Util2D.cross(wx, wy, dx, dy) / den;
		return true;
	}

	/** As the other isectLineLine: {t, s}, or null when parallel. */
	public static double[] isectLineLine(Point2d p, Vector2d d, Point2d q, Vector2d e, double eps) {
		double[] ts = new double[2];
		return isectLineLine(p.x, p.y, d.x, d.y, q.x, q.y, e.x, e.y, eps, ts) ? ts : null;
	}

	/**
	 * Intersection point (z = 0) of segments a-b and c-d, ends included within eps, or null. When they overlap along
	 * a common line, the first shared end point is given.
	 */
	public static Point3d isectLineSegLineSeg(double ax, double ay, double bx, double by, double cx, double cy,
		double dx, double dy, double eps) {
		double ux = bx - ax, uy = by - ay, vx = dx - cx, vy = dy - cy;
		double[] ts = new double[2];
		if (isectLineLine(ax, ay, ux, uy, cx, cy, vx, vy, 1e-12, ts)) {
			double lu = Math.sqrt(ux * ux + uy * uy), lv = Math.sqrt(vx * vx + vy * vy);
			if (ts[0] * lu >= -eps && (ts[0] - 1) * lu <= eps && ts[1] * lv >= -eps && (ts[1] - 1) * lv <= eps) {
				return new Point3d(ax + ux * ts[0], ay + uy * ts[0], 0);
			}
			return null;
		}
		// parallel (or degenerate): any end point of one lying on the other
		double e2 = eps * eps;
		if (distSqToNearestPtOnLineSeg(ax, ay, bx, by, cx, cy) <= e2) return new Point3d(cx, cy, 0);
		if (distSqToNearestPtOnLineSeg(ax, ay, bx, by, dx, dy) <= e2) return new Point3d(dx, dy, 0);
		if (distSqToNearestPtOnLineSeg(cx, cy, dx, dy, ax, ay) <= e2) return new Point3d(ax, ay, 0);
		if (distSqToNearestPtOnLineSeg(cx, cy, dx, dy, bx, by) <= e2) return new Point3d(bx, by, 0);
		return null;
	}

	/**
	 * Where line o + d*t runs through the circle of radius r about c: {tEnter, tExit} (equal when it touches within
	 * eps), or null when it misses or d is zero.
	 */
	public static double[] lineCircleIsect(double ox, double oy, double dx, double dy, double cx, double cy,
		double r, double eps) {
		double a = dx * dx + dy * dy;
		if (a == 0) {
			return null;
		}
		double wx = cx - ox, wy = cy - oy;
		double tc = (wx * dx + wy * dy) / a;
		double perp2 = wx * wx + wy * wy - tc * tc * a;
		double h2 = r * r - perp2;
		if (h2 < 0) {
			if (h2 < -eps) {
				return null;
			}
			h2 = 0;
		}
		double h = Math.sqrt(h2 / a);
		return new double[] { tc - h, tc + h };
	}

	/** Whether (px, py) lies in the convex polygon (either winding), or within eps outside its edges. */
	@SafeVarargs
	public static <T> boolean pointInConvexPoly(double eps, ToDoubleFunction<T> getx, ToDoubleFunction<T> gety,
		double px, double py, T... poly) {
		boolean anyNeg = false, anyPos = false;
		int n = poly.length;
		for (int i = 0; i < n; i++) {
			double ax = getx.applyAsDouble(poly[i]), ay = gety.applyAsDouble(poly[i]);
			double bx = getx.applyAsDouble(poly[(i + 1) % n]), by = gety.applyAsDouble(poly[(i + 1) % n]);
			double len = Math.hypot(bx - ax, by - ay);
			if (len == 0) {
				continue;
			}
			double side = Util2D.cross(bx - ax, by - ay, px - ax, py - ay) / len;
			if (side < -eps) anyNeg = true;
			if (side > eps) anyPos = true;
			if (anyNeg && anyPos) {
				return false;
			}
		}
		return true;
	}

	/** Whether two convex polygons overlap (separating axis test; a gap up to eps still counts as touching). */
	public static <T> boolean testCPolyCPoly(T[] a, T[] b, ToDoubleFunction<T> getx, ToDoubleFunction<T> gety,
		double eps) {
		return !separatedByEdgeOf(a, a, b, getx, gety, eps) && !separatedByEdgeOf(b, a, b, getx, gety, eps);
	}

	private static <T> boolean separatedByEdgeOf(T[] edges, T[] a, T[] b, ToDoubleFunction<T> getx,
		ToDoubleFunction<T> gety, double eps) {
		int n = edges.length;
		for (int i = 0; i < n; i++) {
			T p = edges[i], q = edges[(i + 1) % n];
			double nx = -(gety.applyAsDouble(q) - gety.applyAsDouble(p));
			double ny = getx.applyAsDouble(q) - getx.applyAsDouble(p);
			double len = Math.hypot(nx, ny);
			if (len == 0) {
				continue;
			}
			nx /= len;
			ny /= len;
			double amin = Double.POSITIVE_INFINITY, amax = Double.NEGATIVE_INFINITY;
			for (T t : a) {
				double s = nx * getx.applyAsDouble(t) + ny * gety.applyAsDouble(t);
				amin = Math.min(amin, s);
				amax = Math.max(amax, s);
			}
			double bmin = Double.POSITIVE_INFINITY, bmax = Double.NEGATIVE_INFINITY;
			for (T t : b) {
				double s = nx * getx.applyAsDouble(t) + ny * gety.applyAsDouble(t);
				bmin = Math.min(bmin, s);
				bmax = Math.max(bmax, s);
			}
			if (bmin > amax + eps || amin > bmax + eps) {
				return true;
			}
		}
		return false;
	}
}
