package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/** One possible destination in a local goal */
public class LocalDoorTarget implements ILocalTarget, Serializable {
	private static final long serialVersionUID = 1l;
	
	/** The door to go through */
	public final WingedEdge door;
	/**
	 * Passed on to each WaypointSeek and to the DoorSeek. The one-argument constructor sets it to
	 * false.
	 */
	public final boolean isVirtual;
	
	/** Create a new LocalDoorTarget */
	public LocalDoorTarget(WingedEdge door) {
		this(door, false);
	}
	
	public LocalDoorTarget(WingedEdge door, boolean isVirtual) {
		this.door = door;
		this.isVirtual = isVirtual;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares by door identity only and ignores isVirtual. hashCode agrees.
		return o == this ||
				(o instanceof LocalDoorTarget && 
				((LocalDoorTarget)o).door == door);
	}

	@Override
	public int hashCode() {
		return 0x9243a834 ^ door.hashCode();
	}

	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode node) {
		return kb.getPathEstimates().getDistanceField(kb, node, door).getValue(agent.getLoc());
	}

	/**
	 * Return if this destination is Reachable
	 */
	@Override
	public boolean isReachable(
			KB kb, 
			OccAgent agent, 
			Predicate<PathChange> filter, 
			IGlobalTarget goal, 
			Estimate.DoorToGoalValue dtg) {
		PathGen.EdgeGoal tmpGoal = new PathGen.EdgeGoal(door);
		PathGen.IAStarResult result = getPathAStar(kb, agent, filter, tmpGoal);
		// A null result, from a door that is rejected by the filter and never reopens, also yields
		// false.
		return result instanceof PathGen.AStarSuccess;
	}

	@Override
	public LocallyQuickest.LQuickPath getLocalPath(
			KB kb,
			OccAgent agent,
			Predicate<PathChange> filter,
			IGlobalTarget goal,
			Estimate.DoorToGoalValue dtg) {
		PathGen.EdgeGoal localDest = new PathGen.EdgeGoal(door);
		Mesh m = kb.getMesh();
		Occupant o = agent.getOcc();
		//
		// find local path to the goal
		//
		PathGen.IAStarResult result = getPathAStar(kb, agent, filter, localDest);
		// A null result is not an AStarFailure and continues past this check.
		if (result instanceof PathGen.AStarFailure) {
			return null;
		}
		Pair<List<TriPoint>, List<TriEdge>> localRes = 
				PathGen.getPath(m, o.tri, o.loc, localDest, o.geometryRadius, (PathGen.AStarSuccess)result);
		if (localRes == null) {
			return null;
		}
		//
		// convert the results to a usable path
		ArrayList<TriEdge> selectEdges = new ArrayList<>(localRes.v2);
		List<TriPoint> selectTris = localRes.v1;
		Path simPath;
		// The door is one of the global goal's doors, so the path ends at an exit.
		// createPathToExit asserts this.
		if (goal.isLocalTarget(this)) {
			Predicate<WingedEdge> filEdge = getEdgeFilter(selectEdges);
			// path goes to the exit
			simPath = createPathToExit(m, selectTris, door, o.geometryRadius, filEdge);
		} else {
			// path goes to a physical door
			DoorDir dir = dtg.getDir(door);
			assert dir!=null;
			// add the first edge beyond the door in the destination room
			TriEdge nSelect = getFirstEdgeInRoom(door, dir);
			// Extends the edge filter to the first edge past the door. Its midpoint picks which
			// part of the door to aim for.
			selectEdges.add(nSelect);
			Point3d tst = nSelect.edge.base.midpoint();
			Predicate<WingedEdge> filEdge = getEdgeFilter(selectEdges);
			simPath = createPathToInternalDoor(agent, m, selectTris, door, dir, tst, filEdge, dtg);
		}
		// filtering for selected edges prevents passing through unintended doors
		selectEdges.trimToSize();
		return new LocallyQuickest.LQuickPath(simPath, selectEdges);

	}
	
	/*
	 * Get an edge filter for the candidate edges
	 */
	private static Predicate<WingedEdge> getEdgeFilter(List<TriEdge> candidates) {
		// limit auto-traversal to the door candidates
		ArrayList<ANode> obsDoors = new ArrayList<>(2);
		for (TriEdge e : candidates) {
			// Only door edges restrict traversal, and other edges add nothing.
			if (e.edge.isDoor()) {
				obsDoors.add(e.edge.data.node);
			}
		}
		obsDoors.trimToSize();
		return EdgeFilters.filterDoors(Filters.accept(obsDoors));
	}
	
	/**
	 * Get the first edgeseek in the destination room
	 * */
	public static TriEdge getFirstEdgeInRoom(WingedEdge door, DoorDir dir) {
		// Falls back to the source triangle when the door has no destination triangle in this
		// direction.
		Tri desTri = door.getDestTri(dir);
		if (desTri == null) {
			desTri = door.getSrcTri(dir);
		}
		WingedEdge nSel = null;
		// Any edge other than the door is taken at first, but a later non-boundary edge replaces
		// it.
		for (WingedEdgeUse eu : desTri.eu) {
			if (eu.wedge != door && 
					(nSel == null || !eu.wedge.isBoundary())) {
				nSel = eu.wedge;
			}
		}
		assert nSel != null;
		return new TriEdge(desTri, nSel);
	}
	
	/**
	 * Get an AStar result to the given goal edge
	 * */
	private PathGen.IAStarResult getPathAStar(KB kb, OccAgent agent, Predicate<PathChange> filter, 
			PathGen.IPathGoal goal) {
		Occupant o = agent.getOcc();
		Mesh m = kb.getMesh();
		// stop if the destination is closed and will never open.
		if (!filter.test(new PathChange(o.tri, door)) &&
				door.data.node.isClosed(kb, agent) && 
				Double.isInfinite(door.data.node.getNextOpenTime(kb, agent))) {
			return null;
		}
		// find local path to the goal
		return PathGen.getPathAStarDetailed(m, o.tri, null, null, o.loc, goal, o.geometryRadius, 
				Double.MAX_VALUE, filter);
	}
	
	/**
	 * Given a sequence of triangle points, create a path to the exit.
	 * */
	private static Path createPathToExit(Mesh m, 
			List<TriPoint> coords,
			WingedEdge exit,
			double geometryRadius,
			Predicate<WingedEdge> filter) {
		assert exit.isExit();	
		// A single point is doubled so at least one WaypointSeek precedes the ExitSeek. This adds
		// to the caller's list.
		if (coords.size() == 1) {
			coords.add(coords.get(0));
		}
		ArrayList simPath = new ArrayList<>(coords.size());
		// Every point but the last becomes a waypoint. The last one becomes the ExitSeek target.
		for (int i=0; i<coords.size()-1; i++) {
			simPath.add(new WaypointSeek(coords.get(i), filter));
		}
		simPath.add(new ExitSeek(m, exit, coords.get(coords.size()-1), 
				geometryRadius, filter));
		return new Path(simPath);
	}

	/**
	 * Create the simulator path through an internal door destination
	 * */
	private Path createPathToInternalDoor(OccAgent agent, Mesh m,
			List<TriPoint> coords, 
			WingedEdge door,
			DoorDir dir,
			Point3d holdPoint,
			Predicate<WingedEdge> filter,
			Estimate.DoorToGoalValue dtg) {
		
		// Copied so the caller's list is left unchanged when a single point is doubled.
		List<TriPoint> tmpCoord = new ArrayList<>(coords);
		if (tmpCoord.size()==1) {
			tmpCoord.add(tmpCoord.get(0));
		}
		ArrayList simPath = new ArrayList<>(tmpCoord.size());
		for (int i=0; i<tmpCoord.size()-1; i++) {
			simPath.add(new WaypointSeek(tmpCoord.get(i), 
					filter, 
					isVirtual ? door : null));
		}
		TriPoint actual = tmpCoord.get(tmpCoord.size()-1);
		// segment of the door the agent can pass through
		double pr = agent.getOcc().geometryRadius;
		// The part of the door usable at this radius, centred near the point on the door nearest
		// holdPoint. Null means none fits, and a plain waypoint is used.
		Point3d[] access = m.getEdgeSegment(door, 
				Inter3D.nearestPointOnLineSeg(door.base.n1.p, door.base.n2.p, holdPoint), pr);
		if (access != null) {
			Tri fromTri = door.getDestTri(dir);
			if (fromTri ==null) {
				fromTri = door.getAdjTri(fromTri);
			}
			assert fromTri != null;
			// add a DoorSeek
			simPath.add(new DoorSeek(door, 
					access, 
					new TriPoint(fromTri, actual.p), 
					filter, 
					isVirtual));
		} else {
			simPath.add(new WaypointSeek(actual, filter));
		}
		// Continues beyond the door with the estimate's remaining path and distance.
		return new PartialPath(simPath, dtg.path, dtg.dist);
	}

	/**
	 * Get the queueing time.  Note that the local door time must not
	 * include travel time, but must include the time to actually go through
	 * the door segment.
	 */
	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate localEstimate, double startDist, 
			double startTime, Estimate.DoorToGoalValue dtg) {
		// direction through the door
		DoorDir dir = getLocalDoorDirection(dtg);
		// get the time to go through the door
		return localEstimate.getQueueTime(kb, agent, door, dir, startTime, Double.POSITIVE_INFINITY, startDist,
				kb.getCurrentSimTime());
	}

	/**
	 * Walking time plus any wait for a closed door or an elevator.
	 */
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate localEstimate, double startDist) {
		// basic travel time plus door closed and elevator time
		double locTT = localEstimate.getTravelTime(kb, agent, startDist);
		locTT += getClosedTime(kb, door, agent, startDist);
		return locTT;
	}
	
	private static double getClosedTime(KB kb, WingedEdge candidate, OccAgent agent, double startDist) {
		// add the door closed time (if any) to the travel time
		if (candidate != null) {
			ANode curN = agent.getOcc().curNode;
			ANode destN = candidate.getAdjNode(curN);
			// An elevator destination always adds the time until the next opening, even if the
			// door is open now. A full elevator adds a penalty on top.
			if (destN != null && destN.getElevatorLevel()!=null) {
				// check for elevator
				boolean fitsInElevator = willFitInElevator(kb, candidate, agent, startDist);
				// Clamped at zero. For example, next open at 30 with now at 25 gives 5.
				double closedTime = Math.max(0d, candidate.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());
				return fitsInElevator? closedTime : closedTime + getWontFitInElevatorPenalty(agent, candidate);
			}
		}
		// An ordinary door waits only while closed, with the same clamp.
		return (candidate!=null && candidate.data.node.isClosed(kb, agent)) ?
				Math.max(0d, candidate.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime()) : 
				0d;
	}
	
	/**
	 * Return if an agent is likely to fit in an elevator.
	 * */
	private static boolean willFitInElevator(KB kb, WingedEdge candidate, OccAgent agent, 
			double startDist) {
		// Only elevator doors leading to an elevator level are checked. All others count as
		// fitting.
		if (candidate.isElevatorDoor() && candidate.getAdjNode(agent.getOcc().curNode).getElevatorLevel()!=null) {
			DoorDir dir = candidate.getDir(candidate.getAdjNode(agent.getOcc().curNode));
			ANode destNode = candidate.getDestNode(dir);
			int loadLimit = destNode.getElevatorLevel().getElevator().getNominalLoad();
			// A physically closed door counts as an empty car.
			int occupied = candidate.data.node.isPhysicallyClosed() ? 0 :
				destNode.getCorrespondingNumOccupants();
			int queuePos = kb.getPathEstimates().getQueue(candidate).getQueue(dir).getQueuePosition(agent, startDist);
			// A negative position encodes -(pos)-1. For example, -3 becomes 2.
			queuePos = queuePos < 0 ? -queuePos-1 : queuePos;
			// Fits if ahead of the free capacity. With load 10 and 4 aboard, position 5 fits and 6
			// does not.
			return queuePos < loadLimit - occupied;
		} else {
			return true;
		}
	}
	
	private static double getWontFitInElevatorPenalty(OccAgent agent, WingedEdge candidate) {
		ANode srcNode = agent.getOcc().curNode;
		ANode destNode = candidate.getDestNode(candidate.getDir(candidate.getAdjNode(srcNode)));
		if (destNode.getElevatorLevel() == null) {
			return 0d;
		}
		Elevator elevator = destNode.getElevatorLevel().getElevator();
		// Charges a full discharge plus pickup cycle for waiting on the next car.
		double penalty = destNode.getElevatorLevel().getDischargeTimeTot(elevator) + 
				destNode.getElevatorLevel().getPickupTimeTot(elevator);
		return penalty;
		
	}

	public DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue dtg) {
		DoorDir dir = dtg.getDir(door);
		// The estimate must hold a direction for this door. This is checked only under assertions.
		assert dir != null;
		return dir;
	}

	@Override
	public String toString() {
		return door.data.node.name;
	}
}
