package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * Movement and resizing methods return a shape and may return the same instance when nothing
 * changes, so callers must use the returned value.
 */
public interface IAgentBodyShape extends Serializable {
	public int getOccId();

	// get this shape's 3D bounding box, for culling, etc.
	public AABox getAABox3D();

	// get the center point of the shape.
	public Point3d getCenter();

	// get the radius of a sphere enclosing shape.
	public double getEnclosingRadius();

	// get the length of the shape.
	public double getLength();

	// get the width of the shape.
	public double getWidth();
	
	//get height of shape
	public double getHeight();

	public double getProjectedArea();

	// Get the greatest distance from the center point that is actually included within the shape
	public double getDistToFront();

	// get a list of the verts of this shape's 2D AABox
	public Point3d[] getAABox2DVerts();

	// get the time necessary to complete a 180 degree turn while standing still
	public double getMinTurnaroundTime();

	// check whether this shape can rotate by 360 degrees while standing in place
	public boolean canRotate360(KB kb);

	// check if this shape has no minimum turning radius, i.e. can translate through any arc with no extra time delay
	public boolean canTravel360();

	// get points that are particularly relevant for visibility calculations, i.e. that should be included in order to capture possible projected shapes
	public Point3d[] getExtraVisibilitySourcePoints();

	// get this shape's orientation: which direction is the "front"
	public Vector3d getDir();

	// move along the currently-held Direction vector a given distance, return as new IAgentBodyShape
	public IAgentBodyShape moveInDirBy(double distance);

	// move along a given orientation vector a given distance, return as new IAgentBodyShape
	default public IAgentBodyShape moveInDirBy(Vector3d dir, double distance) {
		// A zero vector means no direction, so the shape is left where it is.
		double dirMagSq = dir.lengthSquared();
		if (dirMagSq == 0) {
			return this;
		} else {
			Vector3d moveVec = new Vector3d(dir);
			// The direction is normalized, so only distance sets how far it moves. Dir (3, 4, 0)
			// with distance 10 moves by (6, 8, 0); a negative distance moves backward.
			moveVec.scale(distance / Math.sqrt(dirMagSq));
			return move(moveVec);
		}
	}

	/**
	 * Move arbitrarily by {x,y,z} offset vector.
	 */
	public IAgentBodyShape move(Vector3d d);

	public boolean contains2d(Point3d p);

	public IAgentBodyShape orientTo(Vector3d newDir);

	default public IAgentBodyShape moveTo(Point3d p) {
		// A scale of 1 keeps the size and changes only the position.
		return adjust(p, 1);
	}

	default IAgentBodyShape adjust(double scale) {
		// An exact 1 skips building a new shape.
		return scale == 1 ? this : adjust(getCenter(), scale);
	}

	IAgentBodyShape adjust(Point3d newPos, double scale);

	double getNearDist2d(Point3d pos);

	boolean getPrefersLateralAvoidance();
	
	
}
