/*
 * Represents a goal at a single point, taken from an ITpSource, that acts as both the global
 * target and, once the agent is in the point's room, its own local target. Every query reads the
 * point through targetPoint.getTriPoint(), so a moving source is followed automatically.
 * getHasChangedRooms is the only method with state: it remembers the room the point was last seen
 * in. Paths are built on the mesh with the occupant's geometry radius, and distances from a
 * neighbouring door are delegated to the knowledge base's path estimates.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PointTarget implements ILocalTarget, IGlobalTarget, Serializable {
	private static final long serialVersionUID = 0x01L;
	
	/** The target */
	public final ITpSource targetPoint;
	
	/**
	 * Room the target point was in at the last getHasChangedRooms call; it starts null, so the
	 * first call compares against null.
	 */
	private ANode d_lastRoom;
	
	public PointTarget(ITpSource target_point) {
		targetPoint = target_point;
	}
	
	/**
	 * Built only from targetPoint, matching equals, so two targets wrapping equal sources hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		return 0x3FF33EFE ^ targetPoint.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof PointTarget && ((PointTarget) o).targetPoint.equals(targetPoint);
	}
	
	@Override
	public void invalidate() {
		
	}
	
	/**
	 * Reports a change whenever the point's room differs from the one stored by the previous call,
	 * then stores the new room, so each change is reported once.
	 */
	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent a) {
		ANode new_room = targetPoint.getTriPoint().tri.node;
		boolean ret = d_lastRoom != new_room;
		d_lastRoom = new_room;
		return ret;
	}
	
	/**
	 * Gives this target as the single local target only in the room that holds the point; any
	 * other room gets an empty list and has to be reached through doors.
	 */
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent a, ANode room) {
		assert targetPoint.getTriPoint().tri != null : "Agent " + a.getOcc().name + ": null tri";
		return targetPoint.getTriPoint().tri.node == room ? Collections.singleton(this) : Collections.emptyList();
	}
	
	@Override
	public boolean isLocalTarget(ILocalTarget other) {
		return equals(other);
	}
	
	/**
	 * Straight-line vector from the agent to the point, ignoring walls.
	 */
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent a, ANode room) {
		TriPoint target_point = targetPoint.getTriPoint();
		return Util3D.vector(a.getPos(), target_point.p);
	}
	
	/**
	 * Reachable when an A* search with no distance cap, using the agent's radius and the global
	 * path filter, finds any path.
	 */
	@Override
	public boolean isReachable(KB kb, OccAgent a, Predicate<PathChange> globalPF, IGlobalTarget origGlobalTarget, Estimate.DoorToGoalValue dtg) {
		Mesh m = kb.getMesh();
		Occupant o = a.getOcc();
		TriPoint target_point = targetPoint.getTriPoint();
		PathGen.PointGoal goal = new PathGen.PointGoal(target_point);
		double radius = o.geometryRadius;
		return PathGen.getPathAStar(m, o.tri, null, null, o.loc, goal, radius, Double.MAX_VALUE, globalPF) != null;
	}
	
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent a, Predicate<PathChange> globalPF, IGlobalTarget origGlobalTarget, Estimate.DoorToGoalValue dtg) {
		Mesh m = kb.getMesh();
		Occupant o = a.getOcc();
		TriPoint target_point = targetPoint.getTriPoint();
		PathGen.PointGoal goal = new PathGen.PointGoal(target_point);
		double radius = o.geometryRadius;
		Pair path_data =
				PathGen.getPath(m, o.tri, null, null, o.loc, goal, radius, Double.MAX_VALUE, globalPF);
		if (path_data == null) return null;
		
		// The first half of the path data holds the waypoints and the second holds the tris
		// crossed; the target point is appended last so the agent seeks the exact point after the
		// last waypoint.
		List<TriPoint> path = (List<TriPoint>) path_data.v1;
		List<WaypointSeek> local_path = new ArrayList<>(path.size() + 1);
		for (int i = 0; i < path.size(); i++) {
			local_path.add(new WaypointSeek(path.get(i), EdgeFilters.acceptAll()));
		}
		local_path.add(new WaypointSeek(target_point, EdgeFilters.acceptAll()));
		
		List local_path_tris = (List) path_data.v2;
		
		return new LocallyQuickest.LQuickPath(new Path(local_path), local_path_tris);
	}
	
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent a, LocalDoorTarget neighbor,
			ANode room)
	{
		// Restricts the search to non-dangerous tris in the point's room, so the estimated
		// distance from the door stays inside that room.
		Predicate<Tri> room_pf = TriFilters.filterDangerous(Filters.accept(targetPoint.getTriPoint().tri.node), false);
		return kb.getPathEstimates()
				.doorToPointDistance(
						kb.getMesh(),
						neighbor.door,
						targetPoint,
						room,
						a.generatePathFilter(kb, room_pf, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL)
					);
	}
	
	/**
	 * Reaching a point involves no door queue, so no queue time is ever added.
	 */
	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent a, LocalTimeEstimate lte, double time_remaining, double queue_time_offset, Estimate.DoorToGoalValue dtg) {
		return 0.0;
	}
	
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent a, LocalTimeEstimate lte, double distance) {
		return lte.getTravelTime(kb, a, distance);
	}
	
	public String toString() {
		return targetPoint.toString();
	}
}
