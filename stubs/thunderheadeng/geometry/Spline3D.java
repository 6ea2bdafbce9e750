/* Stand-in for the maker's thunderheadeng.geometry.Spline3D: Bezier curve segments over t in [0,1] from P1 to P2,
 * pulled by control points (Quadratic: one control point C, reported as both C1 and C2; Cubic: C1 and C2). */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public abstract class Spline3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	/** Samples for the arc length (Gauss-Legendre, 5 points, on each of LEN_PIECES pieces). */
	private static final int LEN_PIECES = 8;
	private static final double[] GL_X = { 0, -0.5384693101056831, 0.5384693101056831, -0.9061798459386640, 0.9061798459386640 };
	private static final double[] GL_W = { 0.5688888888888889, 0.4786286704993665, 0.4786286704993665, 0.2369268850561891, 0.2369268850561891 };

	protected final Point3d p1, p2;

	protected Spline3D(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	public Point3d getP1() { return p1; }
	public Point3d getP2() { return p2; }
	public abstract Point3d getC1();
	public abstract Point3d getC2();

	@Override
	public double length() {
		double len = 0;
		double h = 1.0 / LEN_PIECES;
		for (int i = 0; i < LEN_PIECES; i++) {
			double mid = (i + 0.5) * h;
			for (int k = 0; k < GL_X.length; k++) {
				len += GL_W[k] * getTangent(mid + GL_X[k] * h / 2).length() * h / 2;
			}
		}
		return len;
	}

	/** Straight when the control points lie on the line from P1 to P2. */
	@Override
	public boolean isLinear() {
		Vector3d d = Util3D.vector(p1, p2);
		double dd = d.lengthSquared();
		for (Point3d c : new Point3d[] { getC1(), getC2() }) {
			Vector3d v = Util3D.vector(p1, c);
			double off = dd == 0 ? v.lengthSquared() : Util3D.cross(d, v).lengthSquared() / dd;
			if (off > 1e-18) {
				return false;
			}
		}
		return true;
	}

	/** a*pa + b*pb + c*pc + d*pd. */
	static Point3d comb(double a, Point3d pa, double b, Point3d pb, double c, Point3d pc, double d, Point3d pd) {
		return new Point3d(a * pa.x + b * pb.x + c * pc.x + d * pd.x, a * pa.y + b * pb.y + c * pc.y + d * pd.y,
			a * pa.z + b * pb.z + c * pc.z + d * pd.z);
	}

	/** Quadratic Bezier P1, C, P2. */
	public static class Quadratic extends Spline3D {
		private static final long serialVersionUID = 1L;
		private final Point3d c;

		public Quadratic(Point3d p1, Point3d c, Point3d p2) {
			super(p1, p2);
			this.c = new Point3d(c);
		}

		@Override public Point3d getC1() { return c; }
		@Override public Point3d getC2() { return c; }

		@Override
		public Point3d get(double t) {
			double s = 1 - t;
			return comb(s * s, p1, 2 * s * t, c, t * t, p2, 0, p2);
		}

		@Override
		public Vector3d getTangent(double t) {
			double s = 1 - t;
			// 2(1-t)(C-P1) + 2t(P2-C)
			return new Vector3d(comb(-2 * s, p1, 2 * s - 2 * t, c, 2 * t, p2, 0, p2));
		}
	}

	/** Cubic Bezier P1, C1, C2, P2. */
	public static class Cubic extends Spline3D {
		private static final long serialVersionUID = 1L;
		private final Point3d c1, c2;

		public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
			super(p1, p2);
			this.c1 = new Point3d(c1);
			this.c2 = new Point3d(c2);
		}

		@Override public Point3d getC1() { return c1; }
		@Override public Point3d getC2() { return c2; }

		@Override
		public Point3d get(double t) {
			double s = 1 - t;
			return comb(s * s * s, p1, 3 * s * s * t, c1, 3 * s * t * t, c2, t * t * t, p2);
		}

		@Override
		public Vector3d getTangent(double t) {
			double s = 1 - t;
			// 3(1-t)^2(C1-P1) + 6(1-t)t(C2-C1) + 3t^2(P2-C2)
			return new Vector3d(comb(-3 * s * s, p1, 3 * s * s - 6 * s * t, c1, 6 * s * t - 3 * t * t, c2, 3 * t * t, p2));
		}
	}
}
