package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Straight-line distance to a goal edge, ignoring walls: the vector from a point to the nearest
 * point of the edge.
 */
public class NaiveDistanceField implements Serializable, IValueField<Vector3d> {
	static final long serialVersionUID = 1L;

	private final WingedEdge d_goal;

	public NaiveDistanceField(WingedEdge goal) {
		d_goal = goal;
	}

	@Override
	public Vector3d getValue(TriPoint tp) {
		// Only the nearest point of the goal segment counts. Walls between tp and the goal are
		// ignored.
		Point3d nearest = Inter.nearPointOnLineSeg(tp.p, d_goal.p1(), d_goal.p2());
		// The vector points from tp to the goal, and its length is the distance. It is zero on the
		// edge.
		return Inter.vector(tp.p, nearest);
	}
}
