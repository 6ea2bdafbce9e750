/*
 * Represents a destination made of one or more door edges, where reaching any of those doors
 * counts as reaching the goal. Callers ask it for the local door targets lying on a given node,
 * test whether a local target belongs to it, and request an asynchronous estimate of the distance
 * from a local door to these doors. That estimate uses a path goal over all the doors, which is
 * built once and then cached.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A door destination, which is implemented via a {@link PathGen.IPathGoal}.
 * */
public class GlobalDoorTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1l;
	
	/** The individual doors of this target */
	public final Set<WingedEdge> doors;
	
	/**
	 * Transient, so it is null after deserialization; getGoal rebuilds it from doors on first use.
	 */
	private transient PathGen.IPathGoal d_goal;
	
	/** 
	 * Create a new GlobalDoorTarget from a list of unique door
	 * segments.
	 * */
	public GlobalDoorTarget(Collection<WingedEdge> doors) {
		assert Util.isOrdered(doors);
		assert !doors.isEmpty();
		// A Set argument is kept by reference, so later changes to it show through; any other
		// collection is wrapped in an identity set that keeps its iteration order.
		this.doors = (doors instanceof Set<?>) ? 
				(Set<WingedEdge>)doors :
				(Set<WingedEdge>)(new LinkedIdentityHashSet<WingedEdge>(doors));
	}
	
	@Override
	public void invalidate() {}
	
	@Override
	public boolean equals(Object o) {
		return o == this ||
				(o instanceof GlobalDoorTarget &&
				((GlobalDoorTarget)o).doors.equals(doors));
	}

	@Override
	public int hashCode() {
		// Depends only on doors, which keeps it consistent with equals.
		return 0x0f323fa3 ^ doors.hashCode();
	}	

	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent agent) {
		// Always false, whatever the agent's room.
		return false;
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localTarget, ANode followNode) {
		Predicate filterA = 
				TriFilters.filterDangerous(Filters.rejectAll(ANode.class), false);
		// Estimates the distance from the local door to any door of this target, passing
		// followNode through to the estimator.
		return kb.getPathEstimates().doorToGoalDistance(
				localTarget.door, 
				getGoal(), 
				followNode,
				agent.generatePathFilter(kb, 
						filterA, 
						EdgeFilters.acceptAll(), 
						OccAgent.PathFilterType.DOOR_TO_GOAL));
	}
	
	protected PathGen.IPathGoal getGoal() {
		if (d_goal == null) {
			d_goal = PathGen.newEdgeGoal(doors);
		}
		return d_goal;
	}

	/**
	 * Get all local doors that are in this global goal.
	 * */
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb,
			OccAgent agent, ANode node) {
		// The shared empty list is replaced only on the first match, so nodes without any of these
		// doors allocate nothing.
		Collection<LocalDoorTarget> result = Collections.emptyList();
		for (WingedEdge edge : doors) {
			if (node.getDoorEdges().contains(edge)) {
				if (result.isEmpty()) {
					result = new ArrayList<>();
				}
				result.add(new LocalDoorTarget(edge));
			}
		}
		return result;
	}
	
	/**
	 * Test if a LocalTarget is one of the local targets of this global target.
	 * */
	@Override
	public boolean isLocalTarget(ILocalTarget localTarget) {
		return (localTarget instanceof LocalDoorTarget) &&
				doors.contains(((LocalDoorTarget)localTarget).door);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (WingedEdge edge : doors) {
			// A length above one means a name already follows '[', so two doors A and B print as
			// "[A, B]".
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(edge.data.node.name);
		}
		sb.append(']');
		return sb.toString();
	}
}
