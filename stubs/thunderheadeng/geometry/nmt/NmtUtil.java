/* Stand-in for the maker's thunderheadeng.geometry.nmt.NmtUtil: helpers for non-manifold Models. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.function.IntPredicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;

public class NmtUtil {
	/** Whether any of the groups passes the tester. */
	public static boolean testGroups(int[] groups, IntPredicate tester) {
		for (int g : groups) {
			if (tester.test(g)) {
				return true;
			}
		}
		return false;
	}

	/** A plane with 2D coordinates in it: origin o, unit axes u and v, unit normal n = u x v. */
	static final class Frame implements Serializable {
		private static final long serialVersionUID = 1L;
		final Point3d o;
		final Vector3d u = new Vector3d(), v = new Vector3d(), n;

		/** The frame of the plane with the normal (any length) through the given point. */
		Frame(Vector3d normal, Point3d onPlane) {
			n = new Vector3d(normal);
			n.normalize();
			Vector3d axis = Math.abs(n.x) <= Math.abs(n.y) && Math.abs(n.x) <= Math.abs(n.z) ? new Vector3d(1, 0, 0)
				: Math.abs(n.y) <= Math.abs(n.z) ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
			u.cross(axis, n);
			u.normalize();
			v.cross(n, u);
			o = new Point3d(onPlane);
		}

		/** Signed distance from the plane. */
		double dist(Point3d p) {
			return n.x * (p.x - o.x) + n.y * (p.y - o.y) + n.z * (p.z - o.z);
		}

		Coordinate to2d(Point3d p) {
			double dx = p.x - o.x, dy = p.y - o.y, dz = p.z - o.z;
			return new Coordinate(dx * u.x + dy * u.y + dz * u.z, dx * v.x + dy * v.y + dz * v.z);
		}

		Point3d to3d(Coordinate c) {
			return new Point3d(o.x + c.x * u.x + c.y * v.x, o.y + c.x * u.y + c.y * v.y, o.z + c.x * u.z + c.y * v.z);
		}
	}
}
