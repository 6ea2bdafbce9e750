/*
 * Models an agent body as an upright cylinder whose circular footprint lies in the xy plane, with
 * the center point at its base and the height rising along z. Footprint queries such as distance,
 * containment and bounding boxes use only the radius and the center's x and y. The direction
 * vector is used only when moving forward. move, orientTo and adjust return new shapes, while
 * update and setRadius change this one in place.
 */
package inferno.data2;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

public class CylinderShape implements IAgentBodyShape {
	private static final long serialVersionUID = -1955554314623830289L;
	private static final double MIN_TURNAROUND_TIME = 1.0;
	private Point3d center;
	private double radius;
	private double height;
	private Vector3d dir;
	private int occId;
	private static final Point3d[] s_emptyPoints = new Point3d[0];

	public CylinderShape(Point3d center, double radius, double height, Vector3d dir, int occId) {
		this.center = center;
		this.radius = radius;
		this.height = height;
		this.dir = dir;
		this.occId = occId;
	}

	@Override
	public double getProjectedArea() {
		return Math.PI * this.radius * this.radius;
	}

	@Override
	public Point3d getCenter() {
		return this.center;
	}

	public double getRadius() {
		return this.radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	@Override
	public IAgentBodyShape adjust(Point3d newCenter, double scalePct) {
		// Only the radius is scaled and the height is kept; for example, radius 0.25 with scalePct
		// 1.2 gives 0.3. Center and dir are passed by reference, not copied.
		return new CylinderShape(newCenter, this.radius * scalePct, this.height, this.dir, this.occId);
	}

	@Override
	public double getNearDist2d(Point3d p) {
		double dx = p.x - this.center.x;
		double dy = p.y - this.center.y;
		double fTest = dx * dx + dy * dy;
		// Gives the distance from the footprint edge, which is zero anywhere inside. For example,
		// with center (0,0), radius 0.5 and point (3,4), fTest is 25, which exceeds 0.25, so the
		// result is 5 − 0.5 = 4.5. Comparing squared values skips the square root for inside
		// points.
		return fTest < this.radius * this.radius ? 0.0D : Math.sqrt(fTest) - this.radius;
	}

	@Override
	public AABox getAABox3D() {
		Point3d center = this.center;
		double minx = center.x - this.radius;
		double miny = center.y - this.radius;
		double maxx = center.x + this.radius;
		double maxy = center.y + this.radius;
		// The box spans the footprint square in x and y, and runs from the base z up to z plus
		// height.
		return new AABox(new Point3d(minx, miny, center.z), new Point3d(maxx, maxy, center.z + this.height));
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		Point3d p1 = new Point3d(this.center.x - this.radius, this.center.y - this.radius, this.center.z);
		Point3d p2 = new Point3d(this.center.x - this.radius, this.center.y + this.radius, this.center.z);
		Point3d p3 = new Point3d(this.center.x + this.radius, this.center.y - this.radius, this.center.z);
		Point3d p4 = new Point3d(this.center.x + this.radius, this.center.y + this.radius, this.center.z);
		// The corners are ordered (min,min), (max,min), (max,max), (min,max), a loop around the
		// square rather than the p1 to p4 creation order.
		return new Point3d[] { p1, p3, p4, p2 };
	}

	@Override
	public boolean contains2d(Point3d p) {
		double x = p.x - this.center.x;
		double y = p.y - this.center.y;
		// A point on the rim counts as inside, which agrees with getNearDist2d returning 0 there.
		return x * x + y * y <= this.radius * this.radius;
	}

	@Override
	public double getEnclosingRadius() {
		return this.radius;
	}

	@Override
	public double getDistToFront() {
		// For a circle, the farthest included point in any direction is one radius from the
		// center, so this matches getEnclosingRadius.
		return this.radius;
	}

	@Override
	public double getLength() {
		return 2.0D * this.radius;
	}

	@Override
	public double getWidth() {
		return 2.0D * this.radius;
	}

	@Override
	public double getHeight() {
		return this.height;
	}

	@Override
	public double getMinTurnaroundTime() {
		return MIN_TURNAROUND_TIME;
	}

	public void update(Point3d newCenter, Vector3d newDir) {
		this.center = newCenter;
		this.dir = newDir;
	}

	@Override
	public boolean canRotate360(KB kb) {
		return true;
	}

	@Override
	public boolean canTravel360() {
		return true;
	}

	@Override
	public int getOccId() {
		return this.occId;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		// Returns one shared zero-length array, so no array is allocated per call.
		return s_emptyPoints;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double distance) {
		// Delegates to the interface default, which normalizes dir and scales it to distance; a
		// zero-length dir returns the shape unchanged.
		return this.moveInDirBy(this.dir, distance);
	}

	@Override
	public Vector3d getDir() {
		return this.dir;
	}

	@Override
	public IAgentBodyShape move(Vector3d dv) {
		// A zero offset returns this same instance. Otherwise the new shape gets its own copy of
		// dir.
		if (dv.lengthSquared() != 0.0D) {
			Point3d newCenter = Util3D.add(this.center, dv);
			return new CylinderShape(newCenter, this.radius, this.height, new Vector3d(this.dir), this.occId);
		} else {
			return this;
		}
	}

	@Override
	public CylinderShape orientTo(Vector3d newDir) {
		// Vector3d.equals needs an exact component match to keep this instance, so a parallel
		// vector of a different length still yields a new shape.
		return newDir.equals(this.dir) ? this : new CylinderShape(this.center, this.radius, this.height, newDir, this.occId);
	}

	@Override
	public boolean getPrefersLateralAvoidance() {
		return false;
	}
}
