package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import thunderheadeng.util.Pair;

/**
 * A route as a sequence of seek points, walked by {@link inferno.sim.steering.PathFollow}.
 * The points that can be steered to now come first; a path may carry further points
 * beyond them (for instance the estimated route past the next door), which are
 * counted only when asked for.
 */
public interface IPath {
	/**
	 * @param includeInvisible also count the points beyond the steerable part of the path
	 * @return the number of seek points
	 */
	public int getNumPoints(boolean includeInvisible);

	/** @return the seek point at index, 0 being the start of the path */
	public IPathSeek pointAt(int index);

	/**
	 * @param includeInvisible also measure the part of the path beyond the steerable points
	 * @return the length of the path
	 */
	public double length(boolean includeInvisible);

	/** @return the door the path leads through next, with the direction of crossing, or null */
	public Pair<WingedEdge, DoorDir> getTargetDoor();
}
