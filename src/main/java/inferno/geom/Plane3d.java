package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The plane x*px + y*py + z*pz + w = 0, (x, y, z) being its unit normal.
 */
public class Plane3d implements Serializable {
	static final long serialVersionUID = 1L;

	public final double x, y, z, w;

	/** The plane of a tri; the normal follows the counter-clockwise order of the points. */
	public Plane3d(Point3d p0, Point3d p1, Point3d p2) {
		this(Util.triNormal(p0, p1, p2), p0);
	}

	/** The plane through p with the given normal. */
	public Plane3d(Vector3d normal, Point3d p) {
		double len = normal.length();
		x = normal.x / len;
		y = normal.y / len;
		z = normal.z / len;
		w = -(x * p.x + y * p.y + z * p.z);
	}

	/** @return the w of the plane with normal n through o */
	public static double calcD(Tuple3d n, Tuple3d o) {
		return -(n.x * o.x + n.y * o.y + n.z * o.z);
	}

	/** @return the signed distance of p, positive on the side the normal points to */
	public double dot(Tuple3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	public double distance(Tuple3d p) {
		return Math.abs(dot(p));
	}

	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	/** @return the foot of the perpendicular from p to the plane */
	public Point3d project(Point3d p) {
		return project(p, new Point3d());
	}

	/** Puts the foot of the perpendicular from p to the plane in out (which may be p). */
	public Point3d project(Point3d p, Point3d out) {
		double d = dot(p);
		out.set(p.x - d * x, p.y - d * y, p.z - d * z);
		return out;
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
