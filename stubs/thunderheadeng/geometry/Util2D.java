/* Stand-in for the maker's thunderheadeng.geometry.Util2D: 2D vector helpers on javax.vecmath types. */
package thunderheadeng.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public final class Util2D {
	private Util2D() {
	}

	/** z of the cross product (ax, ay) x (bx, by). */
	public static double cross(double ax, double ay, double bx, double by) {
		return ax * by - ay * bx;
	}

	public static double cross(Vector2d a, Vector2d b) {
		return cross(a.x, a.y, b.x, b.y);
	}

	public static double distanceSq(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1;
		return dx * dx + dy * dy;
	}

	/** b - a. */
	public static Vector2d vector(Point2d a, Point2d b) {
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/**
	 * Normalizes v in place when its length exceeds eps.
	 * @return the length v had, or 0 (v left as it was) when that length is not above eps
	 */
	public static double safeNormalize(Vector2d v, double eps) {
		double len = v.length();
		if (len <= eps || len == 0) {
			return 0;
		}
		v.scale(1 / len);
		return len;
	}

	/** Signed angle in (-pi, pi] turning (ax, ay) onto (bx, by), positive counter-clockwise. */
	public static double sAngle(double ax, double ay, double bx, double by) {
		return Math.atan2(cross(ax, ay, bx, by), ax * bx + ay * by);
	}

	/** A random unit vector, uniform over the circle. */
	public static Vector2d newRandomVec2D(Random rgen) {
		double a = 2 * Math.PI * rgen.nextDouble();
		return new Vector2d(Math.cos(a), Math.sin(a));
	}

	/** p + d*t. */
	public static Point2d linePoint(Point2d p, Vector2d d, double t) {
		return new Point2d(p.x + d.x * t, p.y + d.y * t);
	}

	/** a + (b - a)*t. */
	public static Point2d linePoint(Point2d a, Point2d b, double t) {
		return new Point2d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}

	/** Signed area of a simple polygon: positive when counter-clockwise. */
	public static double simplePolygonArea(Point2d[] poly) {
		double a = 0;
		for (int i = 0, n = poly.length; i < n; i++) {
			Point2d p = poly[i], q = poly[(i + 1) % n];
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	/** Barycentric weights of p in triangle abc (they sum to 1). */
	public static double[] getInterpolateParams(Point2d a, Point2d b, Point2d c, Point2d p) {
		double det = cross(b.x - a.x, b.y - a.y, c.x - a.x, c.y - a.y);
		double wb = cross(p.x - a.x, p.y - a.y, c.x - a.x, c.y - a.y) / det;
		double wc = cross(b.x - a.x, b.y - a.y, p.x - a.x, p.y - a.y) / det;
		return new double[] { 1 - wb - wc, wb, wc };
	}

	/** Values at a triangle's corners blended by weights from {@link #getInterpolateParams}. */
	public static double interpolate(double a, double b, double c, double[] params) {
		return a * params[0] + b * params[1] + c * params[2];
	}
}
