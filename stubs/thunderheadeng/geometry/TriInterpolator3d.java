/* Stand-in for the maker's thunderheadeng.geometry.TriInterpolator3d: barycentric interpolation over a triangle in
 * 3D (a point off the triangle's plane is taken at its projection onto it). */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class TriInterpolator3d implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_a;
	private final Vector3d d_e1, d_e2;
	private final double d_d11, d_d12, d_d22, d_den;

	public TriInterpolator3d(Point3d a, Point3d b, Point3d c) {
		d_a = new Point3d(a);
		d_e1 = Util3D.vector(a, b);
		d_e2 = Util3D.vector(a, c);
		d_d11 = d_e1.dot(d_e1);
		d_d12 = d_e1.dot(d_e2);
		d_d22 = d_e2.dot(d_e2);
		d_den = d_d11 * d_d22 - d_d12 * d_d12;
	}

	/** Barycentric weights {wa, wb, wc} of p (summing to 1). */
	public double[] getParams(Point3d p) {
		Vector3d w = Util3D.vector(d_a, p);
		double p1 = w.dot(d_e1), p2 = w.dot(d_e2);
		double wb = (d_d22 * p1 - d_d12 * p2) / d_den;
		double wc = (d_d11 * p2 - d_d12 * p1) / d_den;
		return new double[] { 1 - wb - wc, wb, wc };
	}

	/** Blends the corner values a, b, c by weights from {@link #getParams}. */
	public double interpolate(double[] params, double a, double b, double c) {
		return params[0] * a + params[1] * b + params[2] * c;
	}

	/** The value at p of the linear function taking a, b, c at the corners. */
	public double interpolate(Point3d p, double a, double b, double c) {
		return interpolate(getParams(p), a, b, c);
	}
}
