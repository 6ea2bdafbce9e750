package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The plane x*px + y*py + z*pz + w = 0, (x, y, z) being its unit normal, with projections onto it.
 */
public class Plane3d extends thunderheadeng.geometry.Plane3d {
	static final long serialVersionUID = 1L;

	/** The plane of a tri; the normal follows the counter-clockwise order of the points. */
	public Plane3d(Point3d p0, Point3d p1, Point3d p2) {
		super(p0, p1, p2);
	}

	/** The plane through p with the given normal. */
	public Plane3d(Vector3d normal, Point3d p) {
		super(normal, p);
	}

	/** @return the foot of the perpendicular from p to the plane */
	public Point3d project(Point3d p) {
		return project(p, new Point3d());
	}

	/** Puts the foot of the perpendicular from p to the plane in out (which may be p). */
	public Point3d project(Point3d p, Point3d out) {
		// With a unit normal, dot(p) is the signed distance. Subtracting that many normals lands
		// on the plane.
		double d = dot(p);
		// All arguments are computed before set, so out may be p.
		out.set(p.x - d * x, p.y - d * y, p.z - d * z);
		return out;
	}
}
