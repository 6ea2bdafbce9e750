/* Stand-in for the maker's thunderheadeng.geometry.Util3D: vector arithmetic on javax.vecmath types (the results
 * are new objects unless a name ends in Eq), lines and segments, polygons, rotations. */
package thunderheadeng.geometry;

import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public final class Util3D {
	public static final Vector3d VEC_ZERO = new Vector3d();

	private Util3D() {
	}

	/** b - a. */
	public static Vector3d vector(Tuple3d a, Tuple3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/** Unit vector from a to b (zero if a == b). */
	public static Vector3d vectorN(Tuple3d a, Tuple3d b) {
		Vector3d v = vector(a, b);
		safeNormalize(v, 0);
		return v;
	}

	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d add(Vector3d a, Vector3d b) {
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Point3d sub(Point3d p, Tuple3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d sub(Vector3d a, Vector3d b) {
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Vector3d negate(Vector3d v) {
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d r = new Vector3d();
		r.cross(a, b);
		return r;
	}

	/** A unit copy of v. */
	public static Vector3d normalize(Vector3d v) {
		Vector3d r = new Vector3d(v);
		r.normalize();
		return r;
	}

	/**
	 * Normalizes v in place when its length exceeds eps.
	 * @return the length v had, or 0 (v left as it was) when that length is not above eps
	 */
	public static double safeNormalize(Vector3d v, double eps) {
		double len = v.length();
		if (len <= eps || len == 0) {
			return 0;
		}
		v.scale(1 / len);
		return len;
	}

	/** p + d*t. */
	public static Point3d linePoint(Point3d p, Vector3d d, double t) {
		return new Point3d(p.x + d.x * t, p.y + d.y * t, p.z + d.z * t);
	}

	/** a + (b - a)*t. */
	public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
		return new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	public static Point3d lerp(Point3d a, Point3d b, double t) {
		return linesegPoint(a, b, t);
	}

	/** Parameter of the point of the line o + d*t nearest p. */
	public static double tOnLine(Point3d o, Vector3d d, Point3d p) {
		return ((p.x - o.x) * d.x + (p.y - o.y) * d.y + (p.z - o.z) * d.z) / d.lengthSquared();
	}

	/** Parameter (not clamped) of the projection of p on the line through a (t = 0) and b (t = 1). */
	public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return tOnLine(a, vector(a, b), p);
	}

	/** (x, y) of p. */
	public static Point2d to2d(Tuple3d p) {
		return new Point2d(p.x, p.y);
	}

	/** A random unit vector, uniform over the sphere. */
	public static Vector3d newRandomVector(Random rgen) {
		double z = 2 * rgen.nextDouble() - 1;
		double a = 2 * Math.PI * rgen.nextDouble();
		double r = Math.sqrt(1 - z * z);
		return new Vector3d(r * Math.cos(a), r * Math.sin(a), z);
	}

	/** Signed angle in (-pi, pi] turning a onto b, positive counter-clockwise about axis. */
	public static double angle(Vector3d a, Vector3d b, Vector3d axis) {
		Vector3d n = normalize(axis);
		return Math.atan2(cross(a, b).dot(n), a.dot(b));
	}

	/** As {@link #angle}, in [0, 2 pi). */
	public static double angle0To2PI(Vector3d from, Vector3d to, Vector3d up) {
		double a = angle(from, to, up);
		return a < 0 ? a + 2 * Math.PI : a;
	}

	/**
	 * The shortest rotation turning unit vector from onto unit vector to; half a turn about fallbackAxis when they
	 * are opposite (within eps).
	 */
	public static Quat4d shortestArcN(Vector3d from, Vector3d to, Vector3d fallbackAxis, double eps) {
		double d = from.dot(to);
		Quat4d q;
		if (1 + d <= eps) {
			q = new Quat4d(fallbackAxis.x, fallbackAxis.y, fallbackAxis.z, 0);
		} else {
			Vector3d c = cross(from, to);
			q = new Quat4d(c.x, c.y, c.z, 1 + d);
		}
		q.normalize();
		return q;
	}

	/** The rotation doing first, then second. */
	public static Quat4d concatenate(Quat4d first, Quat4d second) {
		Quat4d q = new Quat4d();
		q.mul(second, first);
		return q;
	}

	/** Rotates t in place by the unit quaternion q. */
	public static void rotateEq(Quat4d q, Tuple3d t) {
		Quat4d v = new Quat4d(t.x, t.y, t.z, 0);
		Quat4d inv = new Quat4d();
		inv.conjugate(q);
		v.mul(q, v);
		v.mul(inv);
		t.set(v.x, v.y, v.z);
	}

	/** m applied to p as a point (with translation). */
	public static Point3d xform(Matrix4d m, Point3d p) {
		return xform(m, p, true);
	}

	/** m applied to p: as a point (with translation) when asPoint, else as a direction. */
	public static Point3d xform(Matrix4d m, Point3d p, boolean asPoint) {
		Point3d r = new Point3d(p);
		if (asPoint) {
			m.transform(r);
		} else {
			Vector3d v = new Vector3d(r);
			m.transform(v);
			r.set(v);
		}
		return r;
	}

	/** Newell normal of a polygon: its length is twice the area, its direction follows the vertex order. */
	static Vector3d newellNormal(List<? extends Tuple3d> pts) {
		Vector3d n = new Vector3d();
		int k = pts.size();
		for (int i = 0; i < k; i++) {
			Tuple3d a = pts.get(i), b = pts.get((i + 1) % k);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** Area of a planar simple polygon. */
	public static double simplePolygonArea(List<? extends Tuple3d> pts) {
		return newellNormal(pts).length() / 2;
	}

	public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean normalize) {
		return simplePolygonPlane(pts, normalize, 1e-9);
	}

	/**
	 * The plane of a planar simple polygon, its normal facing the side the vertices turn counter-clockwise
	 * (unit length when normalize), or null when the polygon's area is within eps of zero.
	 */
	public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean normalize, double eps) {
		Vector3d n = newellNormal(pts);
		double len = n.length();
		if (len / 2 <= eps) {
			return null;
		}
		Point3d c = new Point3d();
		for (Tuple3d p : pts) {
			c.add(p);
		}
		c.scale(1.0 / pts.size());
		if (normalize) {
			n.scale(1 / len);
		}
		return new Plane3d(n.x, n.y, n.z, Plane3d.calcD(n, c));
	}
}
