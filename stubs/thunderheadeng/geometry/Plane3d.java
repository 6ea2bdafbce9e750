/* Stand-in for the maker's thunderheadeng.geometry.Plane3d: the plane x*px + y*py + z*pz + w = 0, with (x, y, z)
 * its normal (unit length when built from points or from a normal and a point). */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double x, y, z, w;

	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** The plane through p with the given normal (normalized here). */
	public Plane3d(Vector3d normal, Point3d p) {
		this(unit(normal), p, true);
	}

	/** The plane through three points; the normal follows their counter-clockwise order. */
	public Plane3d(Point3d p0, Point3d p1, Point3d p2) {
		this(unit(Util3D.cross(Util3D.vector(p0, p1), Util3D.vector(p0, p2))), p0, true);
	}

	private Plane3d(Vector3d n, Point3d p, boolean unused) {
		this(n.x, n.y, n.z, calcD(n, p));
	}

	private static Vector3d unit(Vector3d v) {
		Vector3d n = new Vector3d(v);
		n.normalize();
		return n;
	}

	/** The w of the plane with normal n through o. */
	public static double calcD(Tuple3d n, Tuple3d o) {
		return -(n.x * o.x + n.y * o.y + n.z * o.z);
	}

	/** Signed distance of p from the plane (for a unit normal): positive on the side the normal points to. */
	public double dot(Tuple3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** Unsigned distance of p from the plane. */
	public double distance(Tuple3d p) {
		return Math.abs(dot(p));
	}

	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
