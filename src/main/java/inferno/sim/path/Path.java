package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * A path made of seek points (waypoints, door and exit seeks), as built by the path
 * planners from a string-pulled route.
 */
public class Path implements IPath, Serializable {
	private static final long serialVersionUID = 1L;

	private final List<IPathSeek> d_points;

	public Path(List<? extends IPathSeek> points) {
		// Copied, so later changes to the caller's list do not alter the path.
		d_points = new ArrayList<IPathSeek>(points);
	}

	@Override
	public int getNumPoints(boolean includeInvisible) {
		return d_points.size();
	}

	@Override
	public IPathSeek pointAt(int index) {
		return d_points.get(index);
	}

	/** @return the last seek point of the path */
	public IPathSeek getGoal() {
		// An empty path makes ArrayList.get(-1) throw IndexOutOfBoundsException.
		return d_points.get(d_points.size() - 1);
	}

	@Override
	public double length(boolean includeInvisible) {
		// A Path has no invisible points, so the flag makes no difference. Fewer than two points
		// give length 0.
		return getLength(this, d_points.size());
	}

	/** @return the length of the polyline through the first n seek points of path */
	protected static double getLength(IPath path, int n) {
		double len = 0;
		for (int i = 1; i < n; i++) {
			len += path.pointAt(i - 1).getSeekPt().p.distance(path.pointAt(i).getSeekPt().p);
		}
		return len;
	}

	/** The first door or exit seek of the path decides the target door. */
	@Override
	public Pair<WingedEdge, DoorDir> getTargetDoor() {
		// Points are scanned from the start, so the first door or exit on the path wins; if there
		// is none, the result is null.
		for (IPathSeek seek : d_points) {
			if (seek instanceof DoorSeek) {
				DoorSeek ds = (DoorSeek) seek;
				// The exit direction is taken from the tri of the current seek point, which
				// DoorSeek keeps beyond the door.
				return new Pair<WingedEdge, DoorDir>(ds.door, ds.door.getExitDir(ds.getSeekPt().tri));
			}
			if (seek instanceof ExitSeek) {
				ExitSeek es = (ExitSeek) seek;
				return new Pair<WingedEdge, DoorDir>(es.edge, es.edge.getExitDir());
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Path[" + d_points.size() + " points, length=" + length(true) + "]";
	}
}
