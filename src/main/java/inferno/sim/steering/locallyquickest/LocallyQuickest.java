/*
 * Chooses, each time an occupant agent replans, which exit of its current room to head for, and
 * returns the local path to that exit. Each candidate is a door, a transport edge or a target
 * supplied by the global target. Each is scored from its local path length, a queue-time and
 * travel-time estimate, and a tail distance to the goal computed once per room. getPath drives the
 * work: it refreshes caches keyed to the KB's path-estimate change id, builds and filters the
 * candidates (including backtrack prevention), then hands them to getBestTarget, which ranks them
 * with TargetCostComparer. doorCrossed, setRoom and invalidate reset the shared selection state
 * when the room or estimates change, and needsNewPath spaces evaluations apart by min_repath_dt.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Similar to global quickest paths, locally quickest paths compares the
 * time to travel through an adjacent doors to the ultimate goal. It considers the
 * time it will take to wait in queue for a door to be available and the additional local
 * obstacles along the path towards an exit.
 * 
 * The time estimates of each local path plus the tail towards the goal are
 * compared to determine which target is selected.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	static final long serialVersionUID = 1L;

	/** Goal path manager */
	private IGlobalTarget d_globalTarget;

	/** Per local target information (tail estimate and evaluation state). */
	private Map<ILocalTarget, TargetInfo> d_localTargetInfo;

	/**
	 * Candidates that passed the tail, backtrack and blocked-path checks, in candidate order; null
	 * forces getPath to rebuild them, and it is always cleared together with d_localTargetInfo.
	 */
	private List<ILocalTarget> d_validLocalTargets;

	/** Change id of the path estimates we last considered. */
	private int d_estimateId;

	/** Estimator object */
	private LocalTimeEstimate d_estimator;

	/** Currently selected most favorable local target. */
	private ILocalTarget d_prevBestLocalTarget;
	/**
	 * Path planned for d_prevBestLocalTarget; evalLocalPath reuses it instead of replanning when
	 * the current target is evaluated without a forced update.
	 */
	private LQuickPath d_prevBestLocalTargetPath;

	/** The time when the current local target was selected. */
	private double d_tBestLocalTargetFirstChosen;

	/**
	 * This is the last time we ran a complete evaluation on who is the
	 * most favored local target.
	 */
	private double d_tBestLocalTargetEvaluated;

	/**
	 * getPath calls since the last invalidate; needsNewPath scales the repath interval only when
	 * this is exactly 1.
	 */
	private int d_numEvals;

	/**
	 * Occupant's total distance at the last invalidate; getLowestCostTarget subtracts it to get
	 * the distance walked under the current selection, which feeds the cost.
	 */
	private double d_distTravelledLastReset;
	/**
	 * Occupant's total distance at the last evaluation; getBestTarget uses the difference both to
	 * shrink length estimates and to force fresh paths once the agent moved more than a
	 * millimetre.
	 */
	private double d_prevDistTravelled;

	/** Filter built from the doors along the active path. Only computed when (re)evaluating path */
	private Predicate<WingedEdge> d_transientEdgeFilter;

	/** Room a person is currently in */
	protected ANode d_room;
	/**
	 * Remembers rooms and doors recently left so that targets leading back there can be filtered
	 * out.
	 */
	private Backtrack d_backtrack;

	/**
	 * The estimator must be assigned before invalidate, which clears its memory, and the agent is
	 * needed there to read the occupant's travelled distance.
	 */
	public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimator, IGlobalTarget target) {
		d_estimator = estimator;
		d_globalTarget = target;
		d_room = null;
		invalidate(agent, true);
		// -1 marks that no estimate has been seen yet, so the first checkCache treats the KB's
		// estimate as changed unless its id is also -1.
		d_estimateId = -1;
		// Starts with no destination room and no allowed doors until getPath builds a real filter.
		d_transientEdgeFilter = getTransientEdgeFilter(null, Collections.<WingedEdge> emptySet(), true);
		d_backtrack = new Backtrack();
	}

	/**
	 * Accepts an edge if it is in allowedEdges or is rejected by
	 * EdgeFilters.acceptRoomEdges(destNode), then wraps that with the dangerous-edge filter;
	 * getPath passes the occupant's obeyOnewayDoors flag as obeyRestrictedDoors.
	 */
	private static Predicate<WingedEdge> getTransientEdgeFilter(final ANode destNode,
			final Set<WingedEdge> allowedEdges, boolean obeyRestrictedDoors) {
		final Predicate<WingedEdge> transientFilter = Predicates.or(
				Filters.accept(allowedEdges),
				EdgeFilters.acceptRoomEdges(destNode).negate());
		return EdgeFilters.filterDangerous(transientFilter, obeyRestrictedDoors);
	}

	/**
	 * When the KB's path estimates have a new change id, drops the target caches so the next
	 * getPath rebuilds them from the new estimates, and tells the global target to invalidate too;
	 * the current selection itself is kept.
	 */
	public void checkCache(KB kb, OccAgent agent) {
		Estimate esti = kb.getPathEstimates();
		if (esti.getChangeId() != d_estimateId) {
			d_localTargetInfo = null;
			d_validLocalTargets = null;
			d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
			d_globalTarget.invalidate();
			d_estimateId = esti.getChangeId();
		}
	}

	/**
	 * Before the first getPath there is no room to update from, so crossings are ignored.
	 */
	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue queue) {
		if (d_room == null)
			return;
		// We should never be moving through doors that aren't adjacent
		// to the current room we are in
		assert (queue.getR1() == d_room || queue.getR2() == d_room);
		// Figure out the room we are entering 
		ANode destNode = (queue.getR1() == d_room ? queue.getR2() :
				queue.getR1());
		// Only a real room change is acted on; the backtrack update must run before d_room is
		// overwritten and before invalidate clears the selection, because it reads both.
		if (d_room != destNode) {
			d_backtrack.update(this, queue, destNode);
			d_room = destNode;
			invalidate(agent, true);
		}
	}

	/**
	 * Returns the edge's other node: node2 when fromNode is node1, otherwise node1, even if
	 * fromNode is on neither side.
	 */
	private ANode getDestNode(ANode fromNode, WingedEdge edge) {
		ANode node1 = edge.getNode1();
		return ((fromNode == node1) ? edge.getNode2() : node1);
	}

	/**
	 * Clears the current selection. Infinite first-chosen and negative-infinite evaluated times
	 * make the next needsNewPath check due at once. With clearTargets false the candidate caches
	 * survive, which getPath uses when only the previous best target dropped out.
	 */
	public void invalidate(OccAgent agent, boolean clearTargets) {
		d_prevBestLocalTarget = null;
		d_tBestLocalTargetFirstChosen = Double.POSITIVE_INFINITY;
		d_tBestLocalTargetEvaluated = Double.NEGATIVE_INFINITY;
		d_distTravelledLastReset = agent.getOcc().totalDistanceMeters;
		d_numEvals = 0;
		d_estimator.clearAllMemory();
		if (clearTargets) {
			d_localTargetInfo = null;
			d_validLocalTargets = null;
		}
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
		return d_transientEdgeFilter;
	}

	/**
	 * Restricts local path planning to non-dangerous triangles of the current room, or to any node
	 * when no room is known yet.
	 */
	private Predicate<PathChange> getPathPlanningFilter(KB kb, OccAgent agent) {
		Predicate<ANode> nodeFilter = ((d_room != null) ?
				Filters.accept(d_room) : Filters.acceptAll(ANode.class));
		return agent.generatePathFilter(kb, TriFilters.filterDangerous(nodeFilter, true),
				EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
	}

	/**
	 * Compared by equals, so a newly built target for the same door can match the current one.
	 */
	private boolean isCurrTarget(ILocalTarget target) {
		return target.equals(d_prevBestLocalTarget);
	}

	/**
	 * Each target is evaluated at most once per pass thanks to the paths map. The current target,
	 * when not forced and the agent has a path follower, keeps its stored path and uses the
	 * follower's remaining known distance. Otherwise a new local path is planned. A null (blocked)
	 * path yields an infinite length, which makes hasPath false.
	 */
	private void evalLocalPath(KB kb, OccAgent agent,
			final ILocalTarget target, TargetEval eval,
			boolean forceFlowrateUpdate, Map<ILocalTarget, LQuickPath> paths) {
		if (paths.containsKey(target))
			return;
		final LQuickPath path;
		final double pathLenEst;
		if (isCurrTarget(target) && !forceFlowrateUpdate &&
				agent.getPathFollow() != null) {
			path = d_prevBestLocalTargetPath;
			pathLenEst = agent.getPathFollow().getRemainingKnownDistance(agent);
		}
		else {
			path = getLocalPath(kb, agent, target);
			pathLenEst = (path != null) ? path.getLocalLength() :
				Double.POSITIVE_INFINITY;
		}
		paths.put(target, path);
		eval.setPathLength(pathLenEst);
	}

	/**
	 * Needs the target's entry in d_localTargetInfo for its global target and tail.
	 */
	private LQuickPath getLocalPath(KB kb, OccAgent agent,
			final ILocalTarget target) {
		TargetInfo info = d_localTargetInfo.get(target);
		return target.getLocalPath(kb, agent, getPathPlanningFilter(kb, agent),
				info.target, info.tailInfo);
	}

	/**
	 * Keeps a candidate only if its tail is shorter than maxTailDist, the backtrack filter accepts
	 * it, and a local path exists. With maxTailDist infinite, only targets with an infinite tail
	 * are dropped, since infinity <= infinity. Paths are stored in the shared map so retries in
	 * getPath do not replan.
	 */
	private List<ILocalTarget> getValidLocalTargets(
			Collection<ILocalTarget> candidates, double maxTailDist,
			Predicate<TargetInfo> biasTestTargets, KB kb, OccAgent agent,
			Map<ILocalTarget, LQuickPath> paths) {
		List<ILocalTarget> validTargets = new ArrayList<ILocalTarget>();
		for (ILocalTarget target : candidates) {
			TargetInfo targetInfo = d_localTargetInfo.get(target);
			if (maxTailDist <= targetInfo.tailInfo.dist)
				continue;
			if (!biasTestTargets.test(targetInfo))
				continue;
			if (!paths.containsKey(target))
				paths.put(target, getLocalPath(kb, agent, target));
			if (paths.get(target) == null)
				continue;	// This path is blocked
			validTargets.add(target);
		}
		return validTargets;
	}

	/**
	 * Check if we need to replan path.
	 */
	@Override
	public boolean needsNewPath(KB kb, OccAgent agent, double lastPlanTime) {
		// Without a current target there is nothing to follow, so a new path is always needed.
		if (d_prevBestLocalTarget == null)
			return true;
		// After invalidation the evaluated time is negative infinity, so the check below returns
		// true.
		if (d_globalTarget.getHasChangedRooms(kb, agent))
			invalidate(agent, true);
		double minDt = kb.getParams().min_repath_dt;
		// Example: min_repath_dt 1 s and modifier 2 give a 2 s wait after the first evaluation and
		// 1 s afterwards.
		if (d_numEvals == 1) {
			// Scale the repath interval after the very first evaluation
			minDt *= agent.d_realTimeModifier;
		}
		double tMinNextUpdate = d_tBestLocalTargetEvaluated + minDt;
		// Due once the current time reaches the last evaluation plus the interval, within 1e-6.
		return theUtil.ge(kb.getCurrentSimTime(), tMinNextUpdate, 1e-06);
	}

	@Override
	public void update(KB kb, OccAgent agent) {
		if (d_globalTarget.getHasChangedRooms(kb, agent))
			this.invalidate(agent, true);
	}

	/**
	 * Internal doors are skipped. Elevator edges to a discharge level are skipped only when the
	 * current room is not itself on an elevator level. Transport edges are added with the extra
	 * flag set. Duplicates collapse through the set's equals.
	 */
	private void getTargetsInRoom(KB kb, OccAgent agent, ANode room,
			Set<ILocalTarget> targets) {
		for (WingedEdge edge : room.getDoorEdges()) {
			if (edge.isInternal())
				continue;	// Never path through internal doorways
			if (d_room.getElevatorLevel() == null) {
				// Don't take elevators to discharge levels
				Optional<ElevatorLevel> levelOpt =
						edge.getElevatorLevel();
				if (levelOpt.isPresent() &&
						levelOpt.get().isDischargeLevel())
					continue;
			}
			targets.add(new LocalDoorTarget(edge));
		}
		targets.addAll(d_globalTarget.getLocalTargets(kb, agent, room));
		for (WingedEdge edge : room.getTransportEdges())
			targets.add(new LocalDoorTarget(edge, true));
	}

	/**
	 * Marks the evaluation time first, so needsNewPath spaces calls from here even when no path
	 * results.
	 */
	@Override
	public IPath getPath(KB kb, OccAgent agent, boolean forceFlowrateUpdate) {
		Occupant occ = agent.getOcc();
		final double curTime = kb.getCurrentSimTime();
		++d_numEvals;
		d_tBestLocalTargetEvaluated = curTime;
		checkCache(kb, agent);
		// On the first call the occupant's node is adopted; if the occupant is elsewhere than
		// expected, the planner resyncs and drops all cached state.
		if (d_room == null)
			d_room = occ.curNode;
		else if (occ.curNode != d_room) {
			System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path in wrong room.  Expected room %s, got room %s%nClearing backtrack prevention.%n", agent.getOcc().name, d_room, occ.curNode);
			d_room = occ.curNode;
			invalidate(agent, true);
		}
		assert (d_room != null);
		if (d_room == null) {
			System.err.printf("[0x8b0xfe] Occupant %s has null room%n", occ.name);
			return null;	// This should probably never happen
		}
		// The empty set is only read when a cache is missing, and in that case it has been
		// replaced by the rebuilt candidates.
		Set<ILocalTarget> targets = Collections.emptySet();
		if (d_localTargetInfo == null || d_validLocalTargets == null) {
			// Go through and compile the set of local targets under
			// consideration
			targets = new LinkedHashSet<ILocalTarget>();
			getTargetsInRoom(kb, agent, d_room, targets);
		}
		if (d_localTargetInfo == null) {
			assert (d_globalTarget != null);
			// Get distances from local tails as a base of comparison between
			// local doors
			d_localTargetInfo = getLocalTargetEstimates(kb, agent, targets,
					d_globalTarget, occ.curNode,
					agent.isSelected() && 
					!(AiUtil.getCurrentSeek(agent) instanceof AssistOccupantsGoal));
		}
		if (d_validLocalTargets == null) {
			Map<ILocalTarget, LQuickPath> evalPathCache =
					new HashMap<ILocalTarget, LQuickPath>();
			double maxTailDist = Double.POSITIVE_INFINITY;
			Predicate<TargetInfo> biasTestTargets;
			List<ILocalTarget> validLocalTargets = Collections.emptyList();
			// If backtrack prevention rejects every candidate, clearBacktrack(false) drops visited
			// rooms first, then remembered doors on the next pass. The loop ends when something is
			// valid or the filter accepts all.
			while (true) {
				biasTestTargets = d_backtrack.getFilter(d_room);
				validLocalTargets = getValidLocalTargets(targets, maxTailDist,
						biasTestTargets, kb, agent, evalPathCache);
				if (!validLocalTargets.isEmpty() ||
						Predicates.<TargetInfo>alwaysTrue(biasTestTargets))
					break;
				clearBacktrack(false);
			}
			d_validLocalTargets = validLocalTargets;
			// Keeps info only for valid targets, so tail-target lists and later lookups see
			// exactly the valid set.
			d_localTargetInfo.keySet().retainAll(validLocalTargets);
			// If the previous choice is no longer valid, the selection is reset but the freshly
			// built caches are kept.
			if (d_prevBestLocalTarget != null &&
					!d_validLocalTargets.contains(d_prevBestLocalTarget)) {
				invalidate(agent, false);
			}
			// Done after retainAll so tail targets are drawn only from valid targets.
			for (Map.Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
				entry.getValue().localTailTargets = getLocalTargetsOnTail(
						d_validLocalTargets, entry.getKey());
			}
			// Every valid target has a non-null path in evalPathCache, because
			// getValidLocalTargets skipped blocked ones.
			initEvals(d_validLocalTargets, evalPathCache, d_localTargetInfo);
			d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
		}

		// Determine which is the most favorable next local target.
		final LQuickPath path;
		if (!d_validLocalTargets.isEmpty()) {
			BestTarget best = getBestTarget(kb, agent, forceFlowrateUpdate);
			if (best != null) {
				// The first-chosen time changes only when the winner changes; the queue-time
				// estimate for the current target depends on it.
				if (!isCurrTarget(best.target)) {
					d_prevBestLocalTarget = best.target;
					d_tBestLocalTargetFirstChosen = kb.getCurrentSimTime();
				}
				// Stores the evaluations from this pass so the next getInitialTestTargets starts
				// from them.
				for (Map.Entry<ILocalTarget, TargetInfo> entry :
					d_localTargetInfo.entrySet()) {
					TargetEval eval = best.targetEvals.get(entry.getKey());
					if (eval != null)
						entry.getValue().eval = eval;
				}
				path = best.path;
				d_prevBestLocalTargetPath = path;
			}
			else {
				path = null;
				// A pass that finds no usable target drops everything, so the next call rebuilds
				// from scratch.
				if (d_prevBestLocalTarget != null) {
					this.invalidate(agent, true);
				}
			}
		}
		else
			path = null;

		// Doors crossed by the chosen path become allowed edges, so the transient filter lets
		// steering pass through them while other room edges stay blocked.
		Set<WingedEdge> allowedEdges;
		IPath myPath = null;
		if (path == null)
			allowedEdges = Collections.emptySet();
		else {
			myPath = path.path;
			// Steering should not collide with these doors along this path.
			allowedEdges = new IdentityHashSet<WingedEdge>();
			for (TriEdge triEdge : path.edges) {
				if (triEdge.edge.isDoor())
					allowedEdges.add(triEdge.edge);
			}
		}
		d_transientEdgeFilter = getTransientEdgeFilter(d_room, allowedEdges,
				agent.getOcc().obeyOnewayDoors);
		d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
		if (agent.isSelected()) {
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETINFO", (Serializable) d_localTargetInfo);
		}
		return myPath;
	}

	/**
	 * Only the current target gets its first-chosen time; every other target is passed positive
	 * infinity.
	 */
	private double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
			ILocalTarget target, double pathLenEst) {
		double tBestLocalTarget = (isCurrTarget(target)) ?
			d_tBestLocalTargetFirstChosen : Double.POSITIVE_INFINITY;
		return target.getLocalQueueTimeEstimate(kb, agent, d_estimator,
				tBestLocalTarget, pathLenEst, d_localTargetInfo.get(target).tailInfo);
	}

	private double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
			ILocalTarget target, double pathLenEst) {
		return target.getLocalTravelTimeEstimate(kb, agent, d_estimator,
				pathLenEst);
	}

	/**
	 * Reads the door's direction from the target's own tail info, which getLocalTargetEstimates
	 * always fills for door targets.
	 */
	private DoorDir getLocalDoorDirection(LocalDoorTarget target) {
		WingedEdge edge = target.door;
		TargetInfo info = d_localTargetInfo.get(target);
		DoorDir dir = info.tailInfo.getDir(edge);
		assert (dir != null);
		return dir;
	}

	/**
	 * Memoised per pass in memo, so every caller gets the same mutable object. An infinite length
	 * short-circuits to infinite queue and travel times. The queue time is freshly estimated only
	 * when requiresNewEst accepts the target; otherwise the last known value is reused. Travel
	 * time is always recomputed.
	 */
	private LocalTimeEstimateVal getLocalTimeEstimate(
			KB kb, OccAgent agent, ILocalTarget target, TargetEval eval, 
			Predicate<ILocalTarget> requiresNewEst,
			Map<ILocalTarget, LocalTimeEstimateVal> memo) {
		LocalTimeEstimateVal memorized = memo.get(target);
		if (memorized != null)
			return memorized;
		final double queueTimeEst;
		double pathTimeEst;
		final double pathLenEst = eval.pathLenEst;
		if (Double.isInfinite(pathLenEst)) {
			LocalTimeEstimateVal ret = new LocalTimeEstimateVal(
					Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
			memo.put(target, ret);
			return ret;
		}
		final double tCurrent = kb.getCurrentSimTime();
		if (requiresNewEst.test(target)) {
			queueTimeEst = getLocalQueueTimeEstimate(kb, agent, target,
					pathLenEst);
			eval.tLastEvaluated = tCurrent;
			eval.queueTimeLastKnown = queueTimeEst;
		}
		else {
			queueTimeEst = eval.queueTimeLastKnown;
		}
		pathTimeEst = getLocalTravelTimeEstimate(kb, agent, target, pathLenEst);
		LocalTimeEstimateVal ret = new LocalTimeEstimateVal(
				queueTimeEst, pathTimeEst);
		memo.put(target, ret);
		return ret;
	}

	/**
	 * Builds a cost comparer per target, sorts them by tail distance ascending, and then scans
	 * from the longest tail down. Any comparer that beats the running best replaces it. When
	 * forceReEval is given and the winner differs from the current target, every target that beats
	 * the current one is collected into it.
	 */
	private ILocalTarget getLowestCostTarget(KB kb, OccAgent agent,
			Collection<? extends ILocalTarget> targets,
			Map<ILocalTarget, TargetEval> evals,
			Map<ILocalTarget, LocalTimeEstimateVal> localEsts,
			List<ILocalTarget> forceReEval) {
		TargetCostComparer currTarget = null;
		final List<TargetCostComparer> costs = new ArrayList<TargetCostComparer>();
		final Occupant occ = agent.getOcc();
		final double distTravelled = occ.totalDistanceMeters - d_distTravelledLastReset;
		final double r = agent.getGeometryRadius();
		for (ILocalTarget target : targets) {
			final double d1 = evals.get(target).pathLenEst;
			// Paths shorter than the agent's radius count as zero; for example r 0.25 m and d1 0.2
			// m gives 0.
			final double pathLen = (d1 < r) ? 0.0 : d1;
			LocalTimeEstimateVal localEst = localEsts.get(target);
			final double tBehavior;
			// The current target's travel time is reduced by the time to stop from the present
			// speed, never below zero.
			if (isCurrTarget(target)) {
				// Subtract the time needed to stop from the travel time
				tBehavior = OccAgent.calcStopTime(
						agent.getVel().length(), agent.getMaxStopAccel(kb));
				localEst = new LocalTimeEstimateVal(
						localEst.getLocalTimeEstimate().v1,
						Math.max(0.0, localEst.getLocalTimeEstimate().v2 - tBehavior));
			}
			else
				tBehavior = 0;
			// For an elevator door the agent can wait at, the queue time becomes 0 and the travel
			// time becomes the estimator's time for pathLen. The original pair is kept under
			// TRANSPORT_DOOR.
			if (target instanceof LocalDoorTarget && 
					((LocalDoorTarget)target).door.isElevatorDoor()) {
				ANode adjNode = ((LocalDoorTarget)target).
						door.getAdjNode(agent.getOcc().curNode);
				if (adjNode != null && adjNode.getElevatorLevel() != null && 
						agent.getOcc().elevatorWaitTime.canWait()) {
					// Target is an elevator: drop the queue time and keep the
					// original estimate as the transport door estimate
					double exitTime = d_estimator.getTravelTime(kb, agent, pathLen);
					localEst = new LocalTimeEstimateVal(0.0,
							Math.max(0.0, exitTime), Collections.singletonMap(
									AdditionalTimeEstType.TRANSPORT_DOOR,
									new Pair<Double, Double>(localEst.getLocalTimeEstimate().v1,
											localEst.getLocalTimeEstimate().v2)));
				}
			}
			final TargetInfo tInfo = d_localTargetInfo.get(target);
			final double tailDist = tInfo.tailInfo.dist;
			
			// Bits: 1 current target, 2 no tail targets, 4 global target; on cost ties a higher
			// value wins. For example, a global target (4) beats the current one (1).
			int priority = 0;
			
			// Priority breaks ties between targets whose costs appear the same.
			// Prefer the current target
			if (isCurrTarget(target)) {
				priority |= 1;
			}
			// Prefer terminal local targets
			if (d_localTargetInfo.get(target).localTailTargets.isEmpty()) {
				priority |= 2;
			}
			// Prefer global targets
			if (isGlobalTarget(target)) {
				priority |= (1 << 2);
			}
			
			TargetCostComparer targetCost = new TargetCostComparer(
					kb, agent, target, priority, distTravelled, pathLen, tailDist,
					localEst, tInfo);
			costs.add(targetCost);
			if (currTarget == null && target.equals(d_prevBestLocalTarget)) {
				currTarget = targetCost;
			}
			if (KB.DEBUG_PATHS && agent.isSelected()) {
				System.out.printf("%s's location through %s:%n", occ.name,
						(target != null ? target.toString() : null));
			}
		}
		// Sort from least distance to furthest
		Collections.sort(costs, new Comparator<TargetCostComparer>() {
				@Override
				public int compare(TargetCostComparer o1, TargetCostComparer o2) {
					return Double.compare(o1.tailDist, o2.tailDist);
				}});
		if (agent.isSelected())
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETCOSTS",
					(Serializable)costs);
		// costs holds at least two entries here, because the caller returns early for a single
		// target.
		TargetCostComparer bestTarget = costs.get(costs.size() - 1);
		for (int i = costs.size() - 2; i >= 0; --i) {
			final TargetCostComparer target = costs.get(i);
			if (target.compareTo(kb, agent, d_prevBestLocalTarget, bestTarget) < 0) {
				bestTarget = target;
			}
		}
		// forceReEval is only passed on the first pass of getBestTarget, where it becomes the
		// removeCandidates list.
		if (forceReEval != null && d_prevBestLocalTarget != null &&
				!bestTarget.target.equals(d_prevBestLocalTarget)) {
			// Collect the targets that beat the current target
			assert (currTarget != null);
			for (TargetCostComparer otherTarget : costs) {
				if (otherTarget != currTarget) {
					final int cmp = (otherTarget.compareTo(kb, agent,
							d_prevBestLocalTarget, currTarget));
					if (cmp < 0) {
						forceReEval.add(otherTarget.target);
					}
				}
			}
			assert (!forceReEval.isEmpty());
		}
		return bestTarget.target;
	}

	/**
	 * Adds the door edges crossed by the path to the caller's collection and returns it; a null
	 * path leaves it unchanged.
	 */
	protected static <CollT extends Collection<WingedEdge>> CollT getDoorsOnPath(
			LQuickPath path, CollT doors) {
		if (path == null)
			return doors;
		for (TriEdge triEdge : path.edges) {
			if (triEdge.edge.isDoor())
				doors.add(triEdge.edge);
		}
		return doors;
	}

	/**
	 * Returns when the target's queue estimate is next due. It is due now when there is no
	 * previous direction, for the current target, or when the target lies in the same half-plane
	 * (dot >= 0). Otherwise the wait is interpolated between min_repath_dt and max_repath_dt by
	 * average speed over maxVel. Example: min 1, max 5, speed 0.6, maxVel 1.2 gives a fraction of
	 * 0.5 and a 3 s wait.
	 */
	private double getNextQueueEvalTime(final KB kb, final OccAgent agent, 
			final ILocalTarget target,
			Vector3d prevNaiveDir, double tLastEvaluated) {
		if (prevNaiveDir == null || target.equals(d_prevBestLocalTarget))
			return kb.getCurrentSimTime();
		Vector3d targetDir = getNaiveDir(kb, agent, target);
		if (prevNaiveDir.dot(targetDir) >= 0.0) {
			// Target lies in the same general direction as the previous one
			return kb.getCurrentSimTime();
		}
		double repathLen = agent.getAverageSpeedAlongPath(kb,
				kb.getParams().local_speed_avg_time);
		double repathT = agent.getOcc().maxVel;
		final double minRepathT = kb.getParams().min_repath_dt;
		final double maxRepathT = kb.getParams().max_repath_dt;
		double repathFrac = repathLen / repathT;
		repathT = theUtil.lerp(minRepathT, maxRepathT, repathFrac);
		return tLastEvaluated + repathT;
	}
	
	/**
	 * Unit vector from the current room toward the target's naive position.
	 */
	private Vector3d getNaiveDir(KB kb, OccAgent agent, ILocalTarget target) {
		Vector3d ret = target.getNaiveDistanceVec(kb, agent, d_room);
		Util.safeNormalize(ret, 1e-09);
		return ret;
	}
	
	/**
	 * Works on copies of the stored evaluations, so stored state changes only when getPath writes
	 * the winner's map back. Each estimate is lowered by the distance walked, but not below the
	 * value Util.safeNormalize returns for the naive distance vector.
	 */
	private List<ILocalTarget> getInitialTestTargets(KB kb, OccAgent agent,
			boolean dangerousPaths, double distTravelled,
			Map<ILocalTarget, TargetEval> evals,
			Map<ILocalTarget, LQuickPath> pathCache) {
		for (ILocalTarget t : d_validLocalTargets) {
			final TargetInfo ltargetInfo = d_localTargetInfo.get(t);
			TargetEval eval = new TargetEval(ltargetInfo.eval);
			evals.put(t, eval);
			eval.updatePathLenEst(Util.safeNormalize(t.getNaiveDistanceVec(kb, agent, d_room), 1e-09),
					distTravelled);
		}
		return getTestTargets(kb, agent, d_validLocalTargets, dangerousPaths,
				false, evals, pathCache);
	}
	
	/**
	 * Breadth-first walk from the given targets through their tail targets; the queued set ensures
	 * each is visited once. The current target, and in exact mode every target whose length is not
	 * exact, is replanned. A blocked target is dropped, and its tail targets are not enqueued
	 * through it.
	 */
	private List<ILocalTarget> getTestTargets(KB kb, OccAgent agent,
			final Collection<? extends ILocalTarget> validLocalTargets,
			boolean dangerousPaths, boolean exactEstsOnly,
			Map<ILocalTarget, TargetEval> evals,
			Map<ILocalTarget, LQuickPath> paths) {
		final Deque<ILocalTarget> queue = new ArrayDeque<ILocalTarget>(validLocalTargets);
		final Set<ILocalTarget> queued = new HashSet<ILocalTarget>(queue);
		final List<ILocalTarget> testTargets = new ArrayList<ILocalTarget>();
		while (!queue.isEmpty()) {
			final ILocalTarget target = queue.removeFirst();
			final TargetEval eval = evals.get(target);
			// Force current target path to be re-evaluated
			if (target.equals(d_prevBestLocalTarget) ||
					(exactEstsOnly && !eval.isLenEstExact()))
				evalLocalPath(kb, agent, target, eval, dangerousPaths, paths);
			if (!eval.hasPath())
				continue;		// This target is blocked off
			testTargets.add(target);
			final TargetInfo info = d_localTargetInfo.get(target);
			for (ILocalTarget tailTarget : info.localTailTargets) {
				if (queued.add(tailTarget))
					queue.addLast(tailTarget);
			}
		}
		return testTargets;
	}

    /**
     * A first pass uses estimated lengths and refreshes only the queue times that are due. If that
     * does not keep the current target, a second pass compares the challengers and the current
     * target on exact lengths with all queue estimates refreshed. A walk of over 1 mm since the
     * last evaluation forces fresh paths.
     */
    private BestTarget getBestTarget(KB kb, OccAgent agent,
			boolean dangerousPaths) {
		final Occupant occ = agent.getOcc();
		// See how much we travelled
		final double distTravelled = occ.totalDistanceMeters - d_prevDistTravelled;
		dangerousPaths |= (distTravelled > 0.001);
		final Map<ILocalTarget, TargetEval> evalPathCache = new HashMap<ILocalTarget, TargetEval>();
		final Map<ILocalTarget, LQuickPath> paths = new HashMap<ILocalTarget, LQuickPath>();
		List<ILocalTarget> testTargets = getInitialTestTargets(kb, agent,
				dangerousPaths, distTravelled, evalPathCache, paths);
		if (testTargets.isEmpty())
			return null;
		// The current target has no path
		if (d_prevBestLocalTarget != null && 
				paths.get(d_prevBestLocalTarget) == null)
			return null;
		// Collect the targets whose queue time estimate is due for an update
		final Vector3d dirToPrevPath = (d_prevBestLocalTarget != null ?
				getNaiveDir(kb, agent, d_prevBestLocalTarget) : null);
		// Identity set: targets whose queue time must be freshly estimated in the first pass.
		final Set<ILocalTarget> requiresNewQueueEst = new IdentityHashSet<ILocalTarget>();
		for (ILocalTarget target : testTargets) {
			double tNextEval = getNextQueueEvalTime(kb, agent, target, 
					dirToPrevPath, evalPathCache.get(target).tLastEvaluated);
			if (theUtil.ge(kb.getCurrentSimTime(), tNextEval, 1e-06))
				requiresNewQueueEst.add(target);
		}
		List<ILocalTarget> removeCandidates = new ArrayList<ILocalTarget>();
		ILocalTarget bestTarget = getBestTarget(kb, agent, testTargets, true,
				evalPathCache, Filters.accept(requiresNewQueueEst),
				removeCandidates);
		// Any first-pass result other than the current target triggers the exact comparison, which
		// adds the current target to the challengers collected by getLowestCostTarget.
		if (d_prevBestLocalTarget != null &&
				(bestTarget == null || !isCurrTarget(bestTarget))) {
			// Re-evaluate the candidates together with the current target
			// using exact path lengths
			assert (!removeCandidates.isEmpty());
			removeCandidates.add(d_prevBestLocalTarget);
			testTargets = getTestTargets(kb, agent, removeCandidates, 
					dangerousPaths, true, evalPathCache, paths);
			assert (!testTargets.isEmpty());
			bestTarget = getBestTarget(kb, agent, testTargets, false,
					evalPathCache, Predicates.<ILocalTarget>alwaysTrue(), null);
		}
		if (bestTarget == null)
			return null;
		// No-op if the winner was already evaluated this pass; otherwise its path is planned now.
		evalLocalPath(kb, agent, bestTarget,
				evalPathCache.get(bestTarget), dangerousPaths, paths);
		assert (paths.containsKey(bestTarget));
		LQuickPath myPath = paths.get(bestTarget);
		if (myPath == null)
			return null;
		if (agent.isSelected()) {
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_BEST",
					(Serializable)bestTarget);
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETEVALS",
					(Serializable)evalPathCache);
		}
		return new BestTarget(bestTarget, myPath, evalPathCache);
	}

	/**
	 * A single target is returned without any estimate. The estimator memory is cleared when every
	 * queue estimate is infinite on a re-estimating pass. Each target's queue time then absorbs
	 * its tail targets' queue times; for example, door A with queue 4 and tail target B with queue
	 * 6 ends at 10.
	 */
	private ILocalTarget getBestTarget(KB kb, OccAgent agent,
			Collection<? extends ILocalTarget> targets, boolean reEvalEsts,
			Map<ILocalTarget, TargetEval> evals,
			Predicate<ILocalTarget> biasRequiredEsts,
			List<ILocalTarget> removeCandidates) {
		assert (!targets.isEmpty());
		if (targets.size() == 1)
			return targets.iterator().next();
		int numInfTimes = 0;
		final Map<ILocalTarget, LocalTimeEstimateVal> localEsts = 
				new HashMap<ILocalTarget, LocalTimeEstimateVal>();
		for (ILocalTarget targetVal : targets) {
			final LocalTimeEstimateVal locEst = getLocalTimeEstimate(kb, agent,
					targetVal, evals.get(targetVal), biasRequiredEsts,
							localEsts);
			final double estimate = locEst.getLocalTimeEstimate().v1;
			if (Double.isInfinite(estimate))
				numInfTimes++;
		}
		if (reEvalEsts) {
			if (numInfTimes == targets.size()) {
				// No idea which way to go -> try to figure it out again
				d_estimator.clearAllMemory();
			}
			d_estimator.updateEstimates(kb, targets);
		}
		// Add the queue time estimates of the local targets on each tail
		for (ILocalTarget targetVal : targets) {
			TargetInfo targetInfo = d_localTargetInfo.get(targetVal);
			if (targetInfo.localTailTargets.isEmpty())
				continue;
			LocalTimeEstimateVal locEst = localEsts.get(targetVal);
			for (ILocalTarget tailVal : targetInfo.localTailTargets) {
				LocalTimeEstimateVal tailEst = getLocalTimeEstimate(kb, agent,
								tailVal, evals.get(tailVal), biasRequiredEsts, localEsts);
				locEst.setQueueTime(locEst.getLocalTimeEstimate().v1 +
						tailEst.getLocalTimeEstimate().v1);
			}
		}
		final ILocalTarget bestTarget = getLowestCostTarget(kb, agent, targets,
				evals, localEsts, removeCandidates);
		if (KB.DEBUG_PATHS && agent.isSelected()) {
			System.out.printf("**** Selected Door: %s ****%n", 
					bestTarget.toString());
		}
		return bestTarget;
	}

    /**
     * Targets the global target owns get a zero-length tail. Every other door target asks the
     * global target for a tail estimate through a Future, and all requests are issued before any
     * result is awaited. The LinkedHashMap keeps global targets first, then door targets in
     * candidate order.
     */
    private Map<ILocalTarget, TargetInfo> getLocalTargetEstimates(final KB kb,
    		final OccAgent agent, Collection<ILocalTarget> localTargets, 
    		IGlobalTarget globalTarget, ANode curNode, boolean print) {
        final Map<ILocalTarget, TargetInfo> ret = new LinkedHashMap<ILocalTarget, TargetInfo>();
        final List<LTargetFuture> futures = new ArrayList<LTargetFuture>(localTargets.size());
        for (ILocalTarget ltarget : localTargets) {
        	if (d_globalTarget.isLocalTarget(ltarget)) {
        		final Estimate.DoorToGoalValue distToGoal;
        		if (ltarget instanceof LocalDoorTarget) {
        			LocalDoorTarget localDoorTarget = ((LocalDoorTarget)ltarget);
        			distToGoal = Estimate.DoorToGoalValue.zeroPath(localDoorTarget.door,
        					new PathGen.EdgeGoal(localDoorTarget.door),
        					curNode);
        		}
        		else
					distToGoal = new Estimate.DoorToGoalValue(null, null, 0.0, 0.0, null, null, null, Collections.emptyList());
        		final TargetInfo info = new TargetInfo(ltarget, d_globalTarget,
        				distToGoal, distToGoal.getDir(distToGoal.door1),
        				kb.getCurrentSimTime());
            	ret.put(ltarget, info);
            	continue;
        	}
            assert (ltarget instanceof LocalDoorTarget);
            final LocalDoorTarget localDoorTarget = ((LocalDoorTarget)ltarget);
          
            final Future<Estimate.DoorToGoalValue> vTarget = d_globalTarget.getDistFromLocalTarget(kb,
            		agent, localDoorTarget, curNode);
            futures.add(new LTargetFuture(localDoorTarget, vTarget));
        }
        for (LTargetFuture futureInfo : futures) {
        	final LocalDoorTarget localDoorTarget = futureInfo.ltarget;
			final Estimate.DoorToGoalValue distToGoal;
			try {
				distToGoal = futureInfo.future.get();
			}
			catch (Throwable e) {
				// A failed or interrupted tail estimate aborts the whole evaluation as an
				// unchecked exception.
				throw new RuntimeException(e);
			}
			final DoorDir door1Dir = (localDoorTarget.door.getDir(curNode).opposite());
            // The tail direction is door1Dir when the tail's natural distance equals its distance,
            // and the opposite otherwise.
            final DoorDir tailDir = (distToGoal.naturalDist == distToGoal.dist ?
            		door1Dir : door1Dir.opposite());
			final TargetInfo info = new TargetInfo(
					localDoorTarget, d_globalTarget,
					distToGoal, tailDir, kb.getCurrentSimTime());
        	ret.put(localDoorTarget, info);
        }
        if (print) {
            kb.getParams().out.println("Door to Goal Distance Map for Selected Agent:");
            printDoorToGoalDist(ret, kb.getParams().out);
        }
        return ret;
    }

    /**
     * One line per target with its global target and tail distance, then a blank line.
     */
    private void printDoorToGoalDist(final Map<ILocalTarget, TargetInfo> localTargetInfo, 
    		final PrintStream s) {
        for (ILocalTarget localTarget : localTargetInfo.keySet()) {
            final TargetInfo info = localTargetInfo.get(localTarget);
            final String localTargetStr = localTarget.toString();
            final String globalTargetStr = info.target.toString();
            s.printf("localTarget=%s; globalTarget=%s; dist=%.2f%n", localTargetStr,
            		globalTargetStr, info.tailInfo.dist);
        }
        s.printf("%n");
    }

	/**
	 * Identifies the other local door targets whose door is used along the
	 * tail of the given local target
	 */
    private Collection<ILocalTarget> getLocalTargetsOnTail(
    		Collection<ILocalTarget> localTargets,
    		ILocalTarget source) {
        final ArrayList<ILocalTarget> localTailTargets = new ArrayList<ILocalTarget>();
        // Tail of the source as door and direction pairs; another door target counts when its
        // door, in the direction from its own tail info, appears here.
        final Set<Pair<WingedEdge, DoorDir>> usedDoors = d_localTargetInfo.get(
        		source).tailInfo.usedDoors;
        for (ILocalTarget target2 : localTargets) {
            if (!(target2 instanceof LocalDoorTarget) ||
            		target2.equals(source))
            	continue;
            final DoorDir doorDir = this.getLocalDoorDirection((LocalDoorTarget)target2);
            // If walking from the 'target' to another local target 
            // through a used door, store it
            if (usedDoors.contains(new Pair<WingedEdge, 
            		DoorDir>(((LocalDoorTarget)target2).door, doorDir)))
            	localTailTargets.add(target2);
        }
        // An empty result is the shared immutable empty list; otherwise the list is trimmed since
        // it is kept in TargetInfo.
        if (localTailTargets.isEmpty())
        	return Collections.emptyList();
        localTailTargets.trimToSize();
        return localTailTargets;
    }

    /**
     * Seeds each stored evaluation with the exact length of the path just planned, making its
     * estimate exact.
     */
    private void initEvals(final Collection<ILocalTarget> validLocalTargets,
    		final Map<ILocalTarget, LQuickPath> paths,
    		Map<ILocalTarget, TargetInfo> targetInfos) {
    	for (ILocalTarget target : validLocalTargets) {
    		final TargetInfo ltInfo = targetInfos.get(target);
    		final LQuickPath path = paths.get(target);
			assert (path != null);
    		ltInfo.eval.setPathLength(path.getLocalLength());
    	}
	}
    
    private boolean isGlobalTarget(ILocalTarget target) {
    	return d_globalTarget.isLocalTarget(target);
    }

    /**
     * With clearDoors false, clears visited rooms if there are any, otherwise remembered doors;
     * with true and rooms present, both are cleared.
     */
    public void clearBacktrack(boolean clearDoors) {
    	if (d_backtrack != null)
    		d_backtrack.clearNextBacktrack(clearDoors);
    }

	@Override
	public void setRoom(ANode room, OccAgent agent) {
		if (room != d_room) {
			d_room = room;
			invalidate(agent, true);
		}
	}
    
	/**
	 * Backtrack prevention state: visited rooms, doors deliberately crossed, and whether the last
	 * room was entered along the tail's natural direction.
	 */
	private static class Backtrack implements Serializable {
		static final long serialVersionUID = 1;
	    
	    private enum EnterDir {
			UNKNOWN,
			NATURAL,
			UNNATURAL
		}

	    /**
	     * Rooms left behind; targets whose tail touches any of them are rejected.
	     */
	    private final Set<ANode> d_previousVisitedRooms = new IdentityHashSet<ANode>();
	    /**
	     * Doors crossed through the chosen target; targets whose tail reuses one are rejected.
	     */
	    private final Set<WingedEdge> d_previousDoors = new IdentityHashSet<WingedEdge>();
		private EnterDir d_enterDir;

		public Backtrack() {
			d_enterDir = EnterDir.UNKNOWN;
		}
		
		/**
		 * Must run while lq still holds the old room and selection. The finally block removes the
		 * room being entered from the visited set on every path, early returns included.
		 */
		public void update(LocallyQuickest lq, DoorQueue queue,
				ANode destNode) {
			d_enterDir = EnterDir.UNKNOWN;
			try {
				if (lq.d_room == null)
					return;				// Nothing to say about this
				if (lq.d_prevBestLocalTarget == null ||
						lq.d_localTargetInfo == null) {
					// With no prior choice, the room just left is still recorded as visited.
					d_previousVisitedRooms.add(lq.d_room); // Shouldn't go back here either
					return;				// When we have no prior attempts
				}
				if (!lq.d_localTargetInfo.containsKey(lq.d_prevBestLocalTarget))
					return;
				boolean exitedThroughLastTarget = ((
						lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
						((LocalDoorTarget) lq.d_prevBestLocalTarget).door.
						getAdjNode(lq.d_room) == destNode));
				// Only a deliberate exit through the chosen door marks the room visited and
				// records whether the entry followed that door's natural direction.
				if (exitedThroughLastTarget) {
					d_previousVisitedRooms.add(lq.d_room);
					if (!queue.getNode().getDoorEdges().isEmpty()) {
						WingedEdge edge = queue.getNode().getDoorEdges().get(0);
						LocalDoorTarget localTarget = new LocalDoorTarget(edge);
						TargetInfo info = lq.d_localTargetInfo.get(localTarget);
						if (info != null) {
							if (edge.getDir(destNode) == info.naturalDir)
								d_enterDir = EnterDir.NATURAL;
							else
								d_enterDir = EnterDir.UNNATURAL;
						}
					}
				}
				// An entry through some other door removes that door from the remembered set; an
				// entry through the chosen door adds it.
				boolean enterThroughLastTarget = (lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
						(((LocalDoorTarget)lq.d_prevBestLocalTarget).door.data.node == queue.getNode()));
				if (!enterThroughLastTarget) {
					if (!queue.getNode().getDoorEdges().isEmpty())
						d_previousDoors.remove(queue.getNode().getDoorEdges().get(0));
					if (KB.DEBUG_PATHS || KB.DEBUG_STEERING) {
						System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n", destNode);
					}
				}
				else {
					if (!queue.getNode().getDoorEdges().isEmpty())
						d_previousDoors.add(queue.getNode().getDoorEdges().get(0));
				}
			}
			finally {
				d_previousVisitedRooms.remove(destNode);
			}
		}

		public void clearNextBacktrack(boolean clearDoors) {
	        if (!d_previousVisitedRooms.isEmpty()) {
	        	d_previousVisitedRooms.clear();
	        	if (!clearDoors)
	        		return;
	        }
	        if (!d_previousDoors.isEmpty()) {
	        	d_previousDoors.clear();
	        	return;
	        }
		}

		/**
		 * Returns accept-all when nothing is remembered. Otherwise the filter reads the live sets,
		 * rejects door targets whose tail reuses a remembered door, and accepts a target entered
		 * naturally in its natural direction. Any target whose tail touches a visited room is
		 * rejected.
		 */
		public Predicate<TargetInfo> getFilter(final ANode room) {
	        if (d_previousVisitedRooms.isEmpty() && d_previousDoors.isEmpty())
	            return Filters.acceptAll();
	        return target -> {
	            if (!d_previousDoors.isEmpty() &&
	                target.ltarget instanceof LocalDoorTarget) {
	                for (Pair<WingedEdge, DoorDir> doorPair : target.tailInfo.usedDoors) {
	                    if (d_previousDoors.contains(doorPair.v1))
	                        return false;
	                }
	            }
	            if (d_enterDir == EnterDir.NATURAL && target.ltarget instanceof LocalDoorTarget) {
		                DoorDir inbound = (((LocalDoorTarget)target.ltarget).door.getDir(room).opposite());
		                if (target.naturalDir == inbound)
		                	return true;	// Target continues along its natural direction
	            }
	            if (d_previousVisitedRooms.isEmpty())
	            	return true;
	            for (Pair<WingedEdge, DoorDir> doorPair : target.tailInfo.usedDoors) {
	            	ANode side1 = doorPair.v1.getNode1();
	            	ANode side2 = doorPair.v1.getNode2();
	               	if (d_previousVisitedRooms.contains(side1) || 
	               			d_previousVisitedRooms.contains(side2))
	            		return false;
	            }
	            return true;
	        };
	    }
	}

	/**
	 * Per-target record made when the room's targets are estimated; eval and localTailTargets are
	 * replaced by getPath on later passes.
	 */
	public static class TargetInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ILocalTarget ltarget;
		public final IGlobalTarget target;
		public final Estimate.DoorToGoalValue tailInfo;
		/** Naturally flowing movement direction into the door */
		public final DoorDir naturalDir;
		public TargetEval eval;
		public Collection<ILocalTarget> localTailTargets;
		/**
		 * Lazily computed tail time; null until getTailTime first runs.
		 */
		private Double tailTime;
		
		public TargetInfo(ILocalTarget ltarget, IGlobalTarget target,
				Estimate.DoorToGoalValue distToTail, DoorDir naturalDir, double tEvaluated) {
			this.ltarget = ltarget;
			this.target = target;
			this.tailInfo = distToTail;
			this.naturalDir = naturalDir;
			this.eval = new TargetEval(0.0);
			this.localTailTargets = Collections.emptyList();
		}

		/**
		 * Cached on first call, so later calls with another occupant return the first result.
		 * Distances are summed over runs of equal speed modifier. A run is flushed at a modifier
		 * change, before a transport node, or at the last segment, while a transport node adds its
		 * fixed time instead. Example: segments of 3 m and 4 m, no modifier, maxVel 1.4 give 5 s.
		 */
		public double getTailTime(Occupant occ) {
			if (tailTime == null) {
				if (tailInfo.path == null || tailInfo.path.length == 0) {
					tailTime = 0.0;
					return tailTime;
				}
				double tTotal = 0.0;
				double curTime = 0.0;
				SpeedModifier sm = tailInfo.path[0].tri.getSpeedModifier();
				for (int i = 0; i < tailInfo.path.length - 1; ++i) {
					final TriPoint v1 = tailInfo.path[i];
					final TriPoint v2 = tailInfo.path[i + 1];
					if (v1.tri.node.isTransportNode())
						tTotal += v1.tri.node.getTransportTime();
					else if (!theUtil.equal(v2.tri.getSpeedModifier(), sm) ||
						v2.tri.node.isTransportNode() ||
						i == tailInfo.path.length - 2) {
						double speed;
						if (sm != null)
							speed = sm.getAbsoluteSpeed(occ.maxVel, 
								occ.walkOnMovingTerrain);
						else
							speed = occ.maxVel;
						tTotal += (curTime + v1.p.distance(v2.p)) / speed;
						sm = v2.tri.getSpeedModifier();
						curTime = 0.0;
					}
					else
						curTime += v1.p.distance(v2.p);
				}
				tailTime = tTotal;
			}
			return tailTime;
		}
	}

	/**
	 * Result of getBestTarget: the winner, its path, and the evaluations to store back.
	 */
	private static class BestTarget {
		public final ILocalTarget target;
		public final LQuickPath path;
		public final Map<ILocalTarget, TargetEval> targetEvals;
		public BestTarget(ILocalTarget target, LQuickPath path,
				Map<ILocalTarget, TargetEval> targetEvals) {
			this.target = target;
			this.path = path;
			this.targetEvals = targetEvals;
		}
	}

	/**
	 * Length and queue bookkeeping per target: a NaN length means uninitialized and an infinite
	 * one means blocked.
	 */
	public static class TargetEval implements Serializable {
		private static final long serialVersionUID = 1L;

	    public double tFlowrateReset;
	    /** Last time the queue time estimate was updated */
	    public double tLastEvaluated;
	    /**
	     * Queue time reused when the target's estimate is not due.
	     */
	    public double queueTimeLastKnown;
	    /**
	     * Last planned length; equality with pathLenEst marks the estimate as exact.
	     */
	    public double pathLenLastKnown;
	    /** Current best estimate of path distance */
	    public double pathLenEst;

		public TargetEval(TargetEval eval) {
			this(eval.tFlowrateReset, eval.tLastEvaluated, eval.pathLenLastKnown,
					eval.pathLenEst);
		}
		
		public TargetEval(double tReset) {
			this(tReset, Double.NEGATIVE_INFINITY, Double.NaN, Double.NaN);
		}
		
		public TargetEval(double tReset, double tLastEval,
				double pathLenLastKnown, double pathLenEst) {
			this.tFlowrateReset = tReset;
			this.tLastEvaluated = tLastEval;
			this.pathLenLastKnown = pathLenLastKnown;
			this.pathLenEst = pathLenEst;
		}
		
		public boolean isInitialized() {
			return !Double.isNaN(pathLenEst);
		}

		/**
		 * Makes the estimate exact, or marks the target blocked when pathLen is infinite.
		 */
		public void setPathLength(double pathLen) {
			pathLenLastKnown = pathLen;
			pathLenEst = pathLen;
		}

		/**
		 * Whether the estimated path length is finite, i.e. the target is
		 * not known to be blocked.
		 */
		public boolean hasPath() {
			return !Double.isInfinite(pathLenEst);
		}
		
		/**
		 * Whether the length estimate matches the last known path length.
		 */
		public boolean isLenEstExact() {
			// Exact within 1 mm; an uninitialized estimate is never exact.
			return isInitialized() && theUtil.eq(pathLenEst, pathLenLastKnown,
					0.001);
		}

		/**
		 * Lowers the length estimate by the distance travelled since the last
		 * update, but never below the new estimate.
		 */
		public void updatePathLenEst(double newPathLenEst, double distTravelled) {
			// Example: estimate 10, walked 2, new lower bound 7 gives max(7, 8) = 8. An infinite
			// estimate is left unchanged.
			if (!isInitialized())
				this.pathLenEst = newPathLenEst;
			else if (hasPath()) 
				this.pathLenEst = Math.max(newPathLenEst, pathLenEst - distTravelled);
			// Else, assume that the target is still blocked
		}
	}

	/**
	 * A local path together with the triangle edges it crosses; its doors feed the transient edge
	 * filter.
	 */
	protected static class LQuickPath implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final IPath path;
		public final List<TriEdge> edges;

		public LQuickPath(IPath path, List<TriEdge> edges) {
			this.path = path;
			this.edges = edges;
		}

		/**
		 * A PartialPath reports its local distance; any other path reports length(true).
		 */
		public double getLocalLength() {
			if (path instanceof PartialPath)
				return ((PartialPath)path).getLocalDist();
			return path.length(true);
		}
	}
	
	/**
	 * Pairs a door target with its pending tail estimate.
	 */
	private static class LTargetFuture {
		public final LocalDoorTarget ltarget;
		public final Future<Estimate.DoorToGoalValue> future;
		
		public LTargetFuture(LocalDoorTarget ltarget, Future<Estimate.DoorToGoalValue> future) {
			this.ltarget = ltarget;
			this.future = future;
		}
	}
	
	/**
	 * NONE selects the base estimate; TRANSPORT_DOOR selects the pair saved for elevator doors.
	 */
	public enum AdditionalTimeEstType {
		NONE,
		TRANSPORT_DOOR
	}
	
	/**
	 * v1 is queue time and v2 travel time; the setters replace the pair, so shared memoised
	 * instances change for every holder.
	 */
	public static class LocalTimeEstimateVal {
		private Pair<Double, Double> timeEstimate;
		private final Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst;
		
		public LocalTimeEstimateVal(double localQueueTimeEstimate,
				double localTravelTimeEstimate) {
			this(localQueueTimeEstimate, localTravelTimeEstimate, null);
		}

		public void setTravelTime(double localTravelTimeEstimate) {
			timeEstimate = new Pair<Double, Double>(timeEstimate.v1, localTravelTimeEstimate);
		}
		
		public void setQueueTime(double localQueueTimeEstimate) {
			timeEstimate = new Pair<Double, Double>(localQueueTimeEstimate, timeEstimate.v2);
		}

		public LocalTimeEstimateVal(double localQueueTimeEstimate,
				double localTravelTimeEstimate, 
				Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimes) {
			this.timeEstimate = new Pair<Double, Double>(localQueueTimeEstimate,
					localTravelTimeEstimate);
			this.additionalTimeEst = additionalTimes;
		}
		
		public Pair<Double, Double> getLocalTimeEstimate() {
			return getLocalTimeEstimate(AdditionalTimeEstType.NONE);
		}

		/**
		 * Falls back to the base pair for NONE, or when no extra entry of that type exists.
		 */
		public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType timeEstType) {
			if (timeEstType != AdditionalTimeEstType.NONE &&
					additionalTimeEst != null &&
					additionalTimeEst.containsKey(timeEstType))
				return additionalTimeEst.get(timeEstType);
			return timeEstimate;
		}
		
		/**
		 * Queue plus travel time for the chosen estimate type.
		 */
		public double getTotalTimeEst(AdditionalTimeEstType type) {
			Pair<Double, Double> timeVals = getLocalTimeEstimate(type);
			return timeVals.v1 + timeVals.v2;
		}
		
		/**
		 * TRANSPORT_DOOR for transport-door targets while the occupant is not on a transport node.
		 */
		private static AdditionalTimeEstType getTimeEstTypeFor(OccAgent agent,
				ILocalTarget target) {
			if ((target instanceof LocalDoorTarget) && 
					((LocalDoorTarget)target).door.isTransportDoor() &&
					!agent.getOcc().curNode.isTransportNode())
				return AdditionalTimeEstType.TRANSPORT_DOOR;
			return AdditionalTimeEstType.NONE;
		}
	}

	/**
	 * Cost inputs for one target, used to decide pairwise which target is preferred.
	 */
	public static class TargetCostComparer {
		public final ILocalTarget target;
		public final double distTravelled;
		public final LocalTimeEstimateVal localTimeEst;
		public final double localDist;
		public final double tailDist;
		public final int priority;
		public final TargetInfo targetInfo;
		
	    public TargetCostComparer(KB kb, OccAgent agent, ILocalTarget target, 
	    		int priority, double distTravelled,
	    		double localDist, double tailDist,
	    		LocalTimeEstimateVal localTimeEst,
	    		TargetInfo targetInfo) {
	    	this.target = target;
	    	this.distTravelled = distTravelled;
	    	this.tailDist = tailDist;
	    	this.priority = priority;
	    	this.localTimeEst = localTimeEst;
	    	this.localDist = localDist;
	    	this.targetInfo = targetInfo;
	    }
	    
	    /**
	     * The tolerance is the larger of the absolute and the relative one. Example: atol 0.5,
	     * rtol 0.1, values 20 and 21.5 give max(0.5, 2.15) = 2.15, so they are equal.
	     */
	    private static boolean equal(double d1, double d2, double atolParam, double rtolParam) {
	    	final double atol = Math.max(atolParam, rtolParam * Math.max(d1, d2));
	    	return theUtil.eq(d1, d2, atol);
	    }
	    
		/**
		 * Decides whether this local target should be preferred to the given
		 * comparer
		 * @param target the currently preferred target
		 */
		public int compareTo(final KB kb, OccAgent agent, ILocalTarget target,
				TargetCostComparer other) {
			// Tolerances for treating tail distances as equal
			final double tailEps = agent.getGeometryRadius() * 2.0;
			final double tailFracEps = kb.getParams().local_tail_tol_frac;

			double myTailDist = this.tailDist;
			double otherTailDist = other.tailDist;
			// Near-equal tails are set to the smaller so that the tail does not decide between
			// them.
			if (equal(myTailDist, otherTailDist, tailEps, tailFracEps)) {
				otherTailDist = myTailDist = Math.min(myTailDist, otherTailDist);
			}
			// Each side's estimate is read with the type derived from the opposite comparer's
			// target.
			final AdditionalTimeEstType timeEstType = LocalTimeEstimateVal.getTimeEstTypeFor(agent, other.target);
			final AdditionalTimeEstType otherTimeEstType = LocalTimeEstimateVal.getTimeEstTypeFor(agent, this.target);
			double myQueueTime = this.localTimeEst.getLocalTimeEstimate(timeEstType).v1;
			final double otherQueueTime = other.localTimeEst.getLocalTimeEstimate(otherTimeEstType).v1;
			final double myTravelTime = this.localTimeEst.getLocalTimeEstimate(timeEstType).v2;
			final double otherTravelTime = other.localTimeEst.getLocalTimeEstimate(otherTimeEstType).v2;
			// The target matching the passed-in preferred target is costed as preferred.
			final boolean preferred = this.target.equals(target);
			final double myCost = LocalDoorCosts.getCost(kb, agent, preferred,
					distTravelled, localDist, myTailDist, myQueueTime, myTravelTime, targetInfo);
			final double otherCost = LocalDoorCosts.getCost(kb, agent,
					other.target.equals(target), other.distTravelled, other.localDist,
					otherTailDist, otherQueueTime, otherTravelTime, other.targetInfo);
			// Equal costs, or both infinite, fall back to priority and then to the shorter local
			// distance. On a full tie this side wins, returning -1.
			if (theUtil.eq(myCost, otherCost, 1e-06) ||
					(Double.isInfinite(myCost) && Double.isInfinite(otherCost))) {
				if (this.priority < other.priority ||
						(this.priority == other.priority &&
						other.localDist < localDist))
					return 1;
				return -1;
			}
			// A negative result means this target is the better choice.
			if (otherCost < myCost)
				return 1;
			return -1;
		}

		@Override
		public String toString() {
			return target.toString();
		}
	}
}
