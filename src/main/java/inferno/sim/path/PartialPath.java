package inferno.sim.path;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A path that is planned in detail only up to a door of the current room; beyond it the
 * route is the estimated door-to-goal path ({@link Estimate.DoorToGoalValue#path}), held
 * as points that are not steerable yet.
 */
public class PartialPath extends Path implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Waypoints along the estimated route beyond the door */
	private final List<IPathSeek> d_tail;
	/** Length of the estimated route beyond the door */
	private final double d_tailDist;

	/**
	 * @param localPoints the seek points up to and including the door
	 * @param tail the estimated route from the door to the goal, starting on the door
	 * @param tailDist length of the estimated route
	 */
	public PartialPath(List<? extends IPathSeek> localPoints, TriPoint[] tail, double tailDist) {
		super(localPoints);
		d_tailDist = tailDist;
		d_tail = new ArrayList<IPathSeek>();
		// the first tail point lies on the door, which the last local seek already stands for
		for (int i = 1; i < tail.length; i++) {
			d_tail.add(new WaypointSeek(tail[i], EdgeFilters.acceptAll()));
		}
	}

	@Override
	public int getNumPoints(boolean includeInvisible) {
		// Only the local points count here; the tail is added on request, so a caller asking
		// without invisible points never indexes into it.
		int n = super.getNumPoints(false);
		return includeInvisible ? n + d_tail.size() : n;
	}

	@Override
	public IPathSeek pointAt(int index) {
		int n = super.getNumPoints(false);
		// Indices past the local points map into the tail. With 3 local points, index 3 is
		// d_tail[0], which is tail[1].
		return index < n ? super.pointAt(index) : d_tail.get(index - n);
	}

	@Override
	public double length(boolean includeInvisible) {
		double local = getLocalDist();
		// The tail length is taken as given and not measured from the tail waypoints.
		return includeInvisible ? local + d_tailDist : local;
	}

	/** @return the length of the steerable part of the path, up to the door */
	public double getLocalDist() {
		return super.length(false);
	}
}
