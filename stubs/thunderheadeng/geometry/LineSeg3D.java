/* Stand-in for the maker's thunderheadeng.geometry.LineSeg3D: a straight segment from p1 (t = 0) to p2 (t = 1). */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineSeg3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	public Point3d getP1() {
		return p1;
	}

	public Point3d getP2() {
		return p2;
	}

	@Override
	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t) {
		return Util3D.vector(p1, p2);
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public String toString() {
		return "LineSeg3D[" + p1 + " -> " + p2 + "]";
	}
}
