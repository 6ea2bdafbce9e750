/* Stand-in for the maker's thunderheadeng.geometry.Inter3D: distances and intersections in 3D (segments, lines,
 * spheres, capsules, planar polygons). */
package thunderheadeng.geometry;

import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;

public final class Inter3D {
	private Inter3D() {
	}

	/** Whether two segments meet (their nearest points within the threshold). */
	public enum LinesegClassify {
		INTERSECT, NO_INTERSECT
	}

	/** Parameter in [0,1] of the point of segment a-b nearest p. */
	public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p) {
		Vector3d d = Util3D.vector(a, b);
		double dd = d.lengthSquared();
		if (dd == 0) {
			return 0;
		}
		return Util.clampT(Util3D.vector(a, p).dot(d) / dd, 0, 1);
	}

	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, p));
	}

	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
	}

	/**
	 * Parameters {s, t} of the mutually nearest points p1 + d1*s and p2 + d2*t of two lines, or null when they are
	 * parallel (the squared sine of their angle within eps).
	 */
	public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double eps) {
		double a = d1.dot(d1), b = d1.dot(d2), e = d2.dot(d2);
		double den = a * e - b * b;
		if (den <= eps * a * e || a == 0 || e == 0) {
			return null;
		}
		Vector3d r = Util3D.vector(p2, p1);
		double c = d1.dot(r), f = d2.dot(r);
		return new double[] { (b * f - c * e) / den, (a * f - b * c) / den };
	}

	public static LinesegClassify getNearestTLinesegLineSeg(Point3d p1, Point3d p2, Point3d q1, Point3d q2,
		double thresholdSq, double[] ts) {
		return getNearestTLinesegLineSeg(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, q1.x, q1.y, q1.z, q2.x, q2.y, q2.z,
			thresholdSq, ts);
	}

	/**
	 * Nearest points of segments p1-p2 and q1-q2: their parameters (in [0,1]) go to ts[0] and ts[1]. Segments
	 * shorter than sqrt(thresholdSq) count as points.
	 * @return INTERSECT when those points are within sqrt(thresholdSq) of each other
	 */
	public static LinesegClassify getNearestTLinesegLineSeg(double p1x, double p1y, double p1z, double p2x,
		double p2y, double p2z, double q1x, double q1y, double q1z, double q2x, double q2y, double q2z,
		double thresholdSq, double[] ts) {
		Vector3d d1 = new Vector3d(p2x - p1x, p2y - p1y, p2z - p1z);
		Vector3d d2 = new Vector3d(q2x - q1x, q2y - q1y, q2z - q1z);
		Vector3d r = new Vector3d(p1x - q1x, p1y - q1y, p1z - q1z);
		double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
		double s, t;
		if (a <= thresholdSq && e <= thresholdSq) {
			s = 0;
			t = 0;
		} else if (a <= thresholdSq) {
			s = 0;
			t = Util.clampT(f / e, 0, 1);
		} else {
			double c = d1.dot(r);
			if (e <= thresholdSq) {
				t = 0;
				s = Util.clampT(-c / a, 0, 1);
			} else {
				double b = d1.dot(d2);
				double den = a * e - b * b;
				s = den > 0 ? Util.clampT((b * f - c * e) / den, 0, 1) : 0;
				t = (b * s + f) / e;
				if (t < 0) {
					t = 0;
					s = Util.clampT(-c / a, 0, 1);
				} else if (t > 1) {
					t = 1;
					s = Util.clampT((b - c) / a, 0, 1);
				}
			}
		}
		ts[0] = s;
		ts[1] = t;
		double dx = p1x + d1.x * s - (q1x + d2.x * t);
		double dy = p1y + d1.y * s - (q1y + d2.y * t);
		double dz = p1z + d1.z * s - (q1z + d2.z * t);
		return dx * dx + dy * dy + dz * dz <= thresholdSq ? LinesegClassify.INTERSECT : LinesegClassify.NO_INTERSECT;
	}

	/**
	 * Where line o + d*t runs through the sphere about c whose squared radius is r2: {tEnter, tExit} (equal when it
	 * touches, the squared gap within eps), or null.
	 */
	public static double[] raySphereIsectT(Point3d o, Vector3d d, Point3d c, double r2, double eps) {
		double a = d.lengthSquared();
		if (a == 0) {
			return null;
		}
		Vector3d w = Util3D.vector(o, c);
		double tc = w.dot(d) / a;
		double h2 = r2 - (w.lengthSquared() - tc * tc * a);
		if (h2 < 0) {
			if (h2 < -eps) {
				return null;
			}
			h2 = 0;
		}
		double h = Math.sqrt(h2 / a);
		return new double[] { tc - h, tc + h };
	}

	/** Times {start, end} during which sphere (c1, r1) moving by v overlaps the still sphere (c2, r2), or null. */
	public static double[] movingSphereSphereIsect(Point3d c1, double r1, Vector3d v, Point3d c2, double r2,
		double eps) {
		double r = r1 + r2;
		return raySphereIsectT(c1, v, c2, r * r, eps);
	}

	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps) {
		return c1.distance(c2) <= r1 + r2 + eps;
	}

	/**
	 * Where line o + d*t runs through the capsule of the given radius around the segment centred on c along unit axis
	 * a with the given length: the t range goes to ts ({enter, exit}).
	 * @return false when the line misses it (or d is zero)
	 */
	public static boolean rayCapsuleIsect(double ox, double oy, double oz, double dx, double dy, double dz,
		double cx, double cy, double cz, double ax, double ay, double az, double length, double radius, double[] ts,
		double eps) {
		Vector3d d = new Vector3d(dx, dy, dz);
		if (d.lengthSquared() == 0) {
			return false;
		}
		Point3d o = new Point3d(ox, oy, oz);
		Vector3d axis = new Vector3d(ax, ay, az);
		double h = length / 2;
		Point3d pa = new Point3d(cx - ax * h, cy - ay * h, cz - az * h);
		Point3d pb = new Point3d(cx + ax * h, cy + ay * h, cz + az * h);
		double r2 = radius * radius;
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;

		// end spheres
		for (Point3d end : new Point3d[] { pa, pb }) {
			double[] t = raySphereIsectT(o, d, end, r2, eps);
			if (t != null) {
				lo = Math.min(lo, t[0]);
				hi = Math.max(hi, t[1]);
			}
		}

		// cylinder between them
		Vector3d w = Util3D.vector(pa, o);
		double wa = w.dot(axis), da = d.dot(axis);
		Vector3d wp = Util3D.sub(w, Util3D.scale(axis, wa));
		Vector3d dp = Util3D.sub(d, Util3D.scale(axis, da));
		double qa = dp.lengthSquared(), qb = 2 * wp.dot(dp), qc = wp.lengthSquared() - r2;
		double c0, c1;
		if (qa == 0) {
			c0 = qc <= eps ? Double.NEGATIVE_INFINITY : Double.NaN;
			c1 = Double.POSITIVE_INFINITY;
		} else {
			double disc = qb * qb - 4 * qa * qc;
			if (disc < 0 && disc >= -eps) {
				disc = 0;
			}
			double sq = Math.sqrt(disc); // NaN when the line misses
			c0 = (-qb - sq) / (2 * qa);
			c1 = (-qb + sq) / (2 * qa);
		}
		if (!Double.isNaN(c0)) {
			// keep the part with axial position in [0, length]
			if (da == 0) {
				if (wa < 0 || wa > length) {
					c0 = Double.NaN;
				}
			} else {
				double s0 = -wa / da, s1 = (length - wa) / da;
				c0 = Math.max(c0, Math.min(s0, s1));
				c1 = Math.min(c1, Math.max(s0, s1));
			}
			if (!Double.isNaN(c0) && c0 <= c1) {
				lo = Math.min(lo, c0);
				hi = Math.max(hi, c1);
			}
		}
		if (lo > hi) {
			return false;
		}
		ts[0] = lo;
		ts[1] = hi;
		return true;
	}

	/** In-plane coordinates of points of a planar polygon: an orthonormal basis (u, v) with u x v along its normal. */
	private static Point2d[] flatten(Tuple3d[] poly, Vector3d normal, Tuple3d... extra) {
		Vector3d n = new Vector3d(normal);
		if (n.lengthSquared() == 0) {
			n.set(0, 0, 1);
		}
		n.normalize();
		Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		Point2d[] out = new Point2d[poly.length + extra.length];
		for (int i = 0; i < out.length; i++) {
			Tuple3d p = i < poly.length ? poly[i] : extra[i - poly.length];
			out[i] = new Point2d(u.x * p.x + u.y * p.y + u.z * p.z, v.x * p.x + v.y * p.y + v.z * p.z);
		}
		return out;
	}

	/**
	 * Where pt (taken on the polygon's plane) lies against a convex polygon: INSIDE, INTERSECTS (on its boundary,
	 * within eps) or OUTSIDE.
	 */
	public static Containment classifyConvexPolyPoint(double eps, Point3d pt, Point3d[] poly) {
		Point2d[] f = flatten(poly, Util3D.newellNormal(Arrays.asList(poly)), pt);
		Point2d p = f[poly.length];
		Containment res = Containment.INSIDE;
		for (int i = 0, n = poly.length; i < n; i++) {
			Point2d a = f[i], b = f[(i + 1) % n];
			double len = a.distance(b);
			if (len == 0) {
				continue;
			}
			double side = Util2D.cross(b.x - a.x, b.y - a.y, p.x - a.x, p.y - a.y) / len;
			if (side < -eps) {
				return Containment.OUTSIDE;
			}
			if (side <= eps) {
				res = Containment.INTERSECTS;
			}
		}
		return res;
	}

	/** Whether pt (taken on the polygon's plane) lies in the simple polygon, or within eps of its boundary. */
	public static boolean pointInPoly(double eps, Point3d pt, Point3d... poly) {
		Point2d[] f = flatten(poly, Util3D.newellNormal(Arrays.asList(poly)), pt);
		Point2d p = f[poly.length];
		int n = poly.length;
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point2d a = f[i], b = f[j];
			if (Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y) <= eps * eps) {
				return true;
			}
			if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
				in = !in;
			}
		}
		return in;
	}

	/** Whether two convex polygons lying in one plane overlap (a gap up to eps still counts). */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double eps) {
		Vector3d n = Util3D.newellNormal(Arrays.asList(a));
		Point2d[] fa = flatten(a, n);
		Point2d[] fb = flatten(b, n);
		return Inter2D.testCPolyCPoly(fa, fb, p -> p.x, p -> p.y, eps);
	}
}
