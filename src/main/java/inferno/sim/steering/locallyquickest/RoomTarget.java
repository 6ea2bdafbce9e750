/*
 * Represents a stationary goal made of a set of rooms that is reached by passing through any
 * usable door into one of them. It is never a local target itself; the distance from a
 * neighbouring door is the distance to the nearest usable door edge of the target rooms. The edge
 * goal is built from the current path filter and cached until a different filter is passed. When
 * no door edge is allowed, a placeholder goal yields an immediate no-path result instead of a
 * search. The cache fields are transient and are rebuilt after deserialization.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.CompletedFuture;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * A stationary target made up of a set of rooms.
 */
public class RoomTarget implements IGlobalTarget, Serializable {

	private static final long serialVersionUID = 0x01L;

	/** The target rooms, which collectively represent this target */
	public final Set<ANode> targetRooms;
	
	/**
	 * Goal cached together with the filter it was built for; both are cleared by invalidate.
	 */
	private transient PathGen.IPathGoal d_prevGoal;
	private transient Predicate<PathChange> d_prevPathFilter;
	
	/**
	 * Callers must pass an ordered collection; a Set is kept as given, not copied, and any other
	 * collection is wrapped in an identity-based linked set that keeps its order.
	 */
	public RoomTarget(final Collection<? extends ANode> rooms) {
		assert Util.isOrdered(rooms);
		targetRooms = rooms instanceof Set ? (Set<ANode>)rooms : new LinkedIdentityHashSet<>(rooms);
	}
	
	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof RoomTarget && ((RoomTarget) o).targetRooms.equals(targetRooms);
	}
	
	@Override
	public int hashCode() {
		return 0xDF32FEE3 ^ targetRooms.hashCode();
	}

	@Override
	public void invalidate() {
		d_prevGoal = null;
		d_prevPathFilter = null;
	}
	
	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent a) {
		// For now, having a RoomTarget target means it's stationary.
		return false;
	}
	
	/**
	 * Rooms are reached only through their doors, so no local target is ever offered here.
	 */
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent a, ANode room) {
		return Collections.emptyList();
	}
	
	@Override
	public boolean isLocalTarget(ILocalTarget other) {
		return false;
	}
	
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent a, LocalDoorTarget neighbor,
			ANode room)
	{
		// Only non-dangerous tris inside the target rooms are accepted by the filter.
		Predicate<Tri> room_pf = TriFilters.filterDangerous(Filters.accept(targetRooms), false);
		Predicate<PathChange> path_filter = a.generatePathFilter(kb, room_pf, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL);
		PathGen.IPathGoal goal = getGoal(path_filter);
		
		// With no usable door edge there is nothing to search for, so a finished no-path value is
		// returned without asking the path estimates.
		if (goal instanceof InvalidGoal) {
			return new CompletedFuture<Estimate.DoorToGoalValue>(Estimate.DoorToGoalValue.noPath(neighbor.door, goal));
		}
		return kb.getPathEstimates().doorToGoalDistance(neighbor.door, goal, room, path_filter);
	}
	
	/**
	 * Rebuilds the goal only when none is cached or the filter is not equal to the cached one, so
	 * repeated calls with the same filter reuse the edge set.
	 */
	protected PathGen.IPathGoal getGoal(Predicate<PathChange> path_filter) {
		if (d_prevGoal == null || !theUtil.equal(path_filter, d_prevPathFilter)) {
			d_prevGoal = makeGoal(path_filter);
			d_prevPathFilter = path_filter;
		}
		return d_prevGoal;
	}
	
	/**
	 * Placeholder goal meaning no door edge into the target rooms can be used; it never accepts a
	 * path and projects nowhere.
	 */
	private static class InvalidGoal implements PathGen.IPathGoal, Serializable {
		static final long serialVersionUID = 1L;
		public static InvalidGoal INSTANCE = new InvalidGoal();
		@Override
		public boolean isValid(Mesh.SplitEdge[] path, double dist_remaining) {
			return false;
		}
		@Override
		public double getMinDistance(Mesh.SplitEdge[] path, Point3d from) {
			return 0.0;
		}
		public double getMinDistance(WingedEdge we, Mesh.SplitEdge[] path) {
			return 0.0;
		}
		@Override
		public double getDistance(Mesh.SplitEdge[] path, PathGen.GoalDest d, Point3d from) {
			return 0.0;
		}
		@Override
		public PathGen.GoalDest testReached(PathChange e) {
			return null;
		}
		@Override
		public TriPoint project(PathGen.GoalDest data, Mesh.SplitEdge[] path, Point3d from) {
			return null;
		}
		@Override
		public Pair<PathGen.GoalDest, TriPoint> project(Mesh.SplitEdge[] path, Point3d from) {
			return null;
		}
	}
	
	/**
	 * Collects, across all target rooms, the door edges that the path filter lets the agent cross
	 * from the room side.
	 */
	protected PathGen.IPathGoal makeGoal(Predicate<PathChange> path_filter) {
		Set<WingedEdge> room_edges = new LinkedIdentityHashSet<>();
		for (ANode room : targetRooms) {
			for (WingedEdge we : room.getDoorEdges()) {
				// Skip exits and doors that lead back into the same room
				if (we.isExit() || we.getNode1() == we.getNode2()) continue;
				// Pick the tri that's actually in this room
				// (This may not be the 0th Tri)
				Tri t = we.t1.node == room ? we.t1 : we.t2;
				// The crossing is tested from the tri inside the target room, so a filter that
				// blocks entry through this door removes it from the goal.
				boolean can_travel = path_filter.test(new PathChange(t, we));
				if (can_travel) room_edges.add(we);
			}
		}
		// For example, when every door of the target rooms is an exit or is refused by the filter,
		// the set stays empty and the placeholder goal is returned.
		if (room_edges.isEmpty()) {
			return InvalidGoal.INSTANCE;
		}
		return PathGen.newEdgeGoal(room_edges);
	}

}
