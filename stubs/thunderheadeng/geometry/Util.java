/* Stand-in for the maker's thunderheadeng.geometry.Util: clamping, unit conversion, transform matrices. */
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

public final class Util {
	private Util() {
	}

	public static double clampT(double t, double min, double max) {
		return t < min ? min : (t > max ? max : t);
	}

	/** Clamps every entry of ts in place. */
	public static void clampTs(double[] ts, double min, double max) {
		for (int i = 0; i < ts.length; i++) {
			ts[i] = clampT(ts[i], min, max);
		}
	}

	public static double inchesToMeters(double in) {
		return in * 0.0254;
	}

	public static double feetToMeters(double ft) {
		return ft * 0.3048;
	}

	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	/** Rotation by angle (radians, counter-clockwise) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle) {
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(x, y, z, angle));
		return m;
	}

	/**
	 * Maps plane-local coordinates to world ones: local z = 0 is the plane, local +z its normal; the local x axis is
	 * world x projected onto the plane (world y when the plane is nearly perpendicular to x), local y = z cross x.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		Vector3d n = plane.getNormal();
		double len = n.length();
		n.scale(1 / len);
		Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		double d = -plane.w / len; // origin: the plane point nearest the world origin
		return new Matrix4d(u.x, v.x, n.x, n.x * d, u.y, v.y, n.y, n.y * d, u.z, v.z, n.z, n.z * d, 0, 0, 0, 1);
	}

	/** The inverse of {@link #getLocalToWorldXform}. */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}
}
