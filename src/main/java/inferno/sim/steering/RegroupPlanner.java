package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * An IPathPlanner that tracks how connected a group is and supplies paths accordingly. If the group is connected it defers to the goal pathplanner
 * given in initPlanners.<br>
 *
 * Otherwise, the members connected to the leader keep heading for the goal, while members cut off from the leader's side head for the closest
 * connected member. The leader is either a fixed leader (the occ itself or the leader of its OccGroup) or a temporary leader picked from the group.
 */
public class RegroupPlanner implements IPathPlanner, Serializable {
    static final long serialVersionUID = 1;

    private static final double UPDATE_INTERVAL = 2;
    private static final double UPDATE_UNREACHABLE_INTERVAL = 5;

    private State d_state;
    private IPathPlanner d_goalPathPlanner, d_goToLeaderPlanner, d_currentPlanner;
    private OccAgent d_tempLeader;
    private double d_lastRepathTime = -Double.MAX_VALUE, d_lastUpdateUnreachableTime = -Double.MAX_VALUE;
    private IPathPlanner d_goToClosestPlanner;
    private OccAgent d_closestOcc;
    private OccGroup d_group = null;
    private double d_maxDistance;

    // Fields for speed stuff:
    private SpeedState speedState = SpeedState.GO;
    private double d_disconnectedTimer = 0;
    private final static double DISCONNECTED_UPDATE_INTERVAL = 1, SENSES_UPDATE_INTERVAL = 1, PATH_UPDATE_INTERVAL = 2;
    private OccAgent d_fixedLeader;
    private boolean d_ready;
    private boolean d_requiresLeader = false;
    private OccAgent d_agent;
    private double d_nextSensesUpdateTime = Double.NEGATIVE_INFINITY;
    private boolean d_isInTheWay;
    private boolean d_membersLost;

    private double d_lastUpdateTime = Double.NEGATIVE_INFINITY;
    private boolean d_newState;
    private IPath d_goalPath;
    private double d_lastGoalRepathTime = Double.NEGATIVE_INFINITY;
    private IPath d_goToClosestPath;
    private double d_lastGoToClosestRepathTime = Double.NEGATIVE_INFINITY;
    private boolean d_doorCrossed = false;
    private Set<OccAgent> d_unreachableGroupMembers = new HashSet<>();

    /**
     * Creates a regroup planner with a fixed leader or without one, depending on occ's group leadership status
     * @param pathPlanner the goal pathplanner
     */
    public static RegroupPlanner createRegroupPlanner(OccAgent occ, KB kb, IPathPlanner pathPlanner){
        // A group leader is its own fixed leader
        if(occ.getOcc().isGroupLeader){
            // A group leader is its own fixed leader, so getPath's leader branch never applies to
            // it and it follows the state switch.
            return new RegroupPlanner(occ, kb, pathPlanner, occ);
        }
        else if(occ.getOcc().occupantGroup.requiresLeader && !occ.getOcc().isGroupLeader){
            return new RegroupPlanner(occ, kb, pathPlanner, occ.getOcc().occupantGroup.getLeader());
        }
        else{
            // With no fixed leader, findState picks a temporary leader from the highest-ranking
            // members.
            return new RegroupPlanner(occ, kb, pathPlanner);
        }
    }


    private RegroupPlanner(OccAgent occ, KB kb, IPathPlanner pathPlanner){
        this(occ, kb, pathPlanner, null, false);
    }

    private RegroupPlanner(OccAgent occ, KB kb, IPathPlanner pathPlanner, OccAgent fixedLeader){
        this(occ, kb, pathPlanner, fixedLeader, true);
    }

    private RegroupPlanner(OccAgent occ, KB kb, IPathPlanner pathPlanner, OccAgent fixedLeader, boolean requiresLeader){
        // Set first because setFixedLeader builds its planner for d_agent.
        d_agent = occ;

        // When the group leader is null, no fixed leader is kept but d_requiresLeader is still
        // set, so updateFixedLeader retries on each state evaluation.
        if (requiresLeader) {
            setFixedLeader(fixedLeader);
            d_requiresLeader = true;
        }

        initPlanners(pathPlanner);
        initGroup(occ, kb);
    }

    public boolean initGroup(OccAgent occ, KB kb){
        // d_ready is read from the group held before this call, so after a group change it
        // reflects the new group only from the next call. With no group yet it is false.
        this.d_ready = this.d_group != null && this.d_group.isReady();

        if(Objects.equals(this.d_group, occ.getOcc().occupantGroup))
            return false;

        // Group changed
        this.d_group = occ.getOcc().occupantGroup;
        d_maxDistance = d_group.maxDistance;

        return true;
    }

    public void initPlanners(IPathPlanner goalPathPlanner){
        d_goalPathPlanner = goalPathPlanner;
        d_currentPlanner = d_goalPathPlanner;
    }

    private void setFixedLeader(OccAgent fixedLeader) {
        if (fixedLeader == null)
            return;

        this.d_fixedLeader = fixedLeader;
        ITpSource.AgentTpSource ts = new ITpSource.AgentTpSource(d_fixedLeader);
        d_goToLeaderPlanner = new LocallyQuickest(d_agent, new LocalTimeEstimate.QueueSizes(), new PointTarget(ts));
    }

    /** Decides whether to follow the goal pathplanner, go to the fixed leader or head for the closest connected member, and returns that
        planner's path. Goal and go-to-closest paths are cached and only replanned when their planner asks for it.
        */
    @Override
    public IPath getPath(KB kb, OccAgent occ, boolean forceRepath) {
        initGroup(occ, kb);

        updateState(occ, kb);

        // Leader required and set but off and running?
        if (d_requiresLeader && d_fixedLeader != null && d_fixedLeader != occ) {
            d_currentPlanner = d_goToLeaderPlanner;

            // If past leader on route to goal, go
            if (d_group.getMembersRanking(occ) < d_group.getMembersRanking(d_fixedLeader))
                d_currentPlanner = d_goalPathPlanner;
        } else if (d_doorCrossed) {
            d_currentPlanner = d_goalPathPlanner;
            // The flag is consumed by a single getPath call. While the fixed-leader branch
            // applies, it stays set.
            d_doorCrossed = false;
        } else {
            switch (d_state) {
                case CONNECTED:
                    // Moving to goal
                    d_currentPlanner = d_goalPathPlanner;
                    break;
                case DISCONNECTED_LEADER_SIDE:
                    // Moving to goal
                    d_currentPlanner = d_goalPathPlanner;
                    break;
                case DISCONNECTED_NON_LEADER_SIDE:
                    // If we rank at least as high as the closest connected member, move towards it
                    if (d_group.getMembersRanking(occ) >= d_group.getMembersRanking(d_closestOcc))
                        d_currentPlanner = d_goToClosestPlanner;
                        // Otherwise keep moving to the goal
                    else
                        d_currentPlanner = d_goalPathPlanner;

                    break;
            }
        }

        Engine.TIME_ACCUM.begin("REGROUP PLANNER: GET PATH");
        // Goal and go-to-closest paths are cached, but the go-to-leader path is requested anew on
        // every call.
        if(d_currentPlanner == d_goalPathPlanner){
            if(d_goalPath == null || d_goalPathPlanner.needsNewPath(kb, occ, d_lastGoalRepathTime)) {
                d_goalPath = d_goalPathPlanner.getPath(kb, occ, forceRepath);
                d_lastGoalRepathTime = kb.getCurrentSimTime();
            }
            Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
            return d_goalPath;
        }
        else if(d_currentPlanner == d_goToClosestPlanner){
            if(d_goToClosestPath == null || d_goToClosestPlanner.needsNewPath(kb, occ, d_lastGoToClosestRepathTime)){
                d_goToClosestPath = d_goToClosestPlanner.getPath(kb, occ, forceRepath);
                d_lastGoToClosestRepathTime = kb.getCurrentSimTime();
            }
            Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
            return d_goToClosestPath;
        }
        else {
            Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
            return d_currentPlanner.getPath(kb, occ, forceRepath);
        }
    }

    /** Returns true when the group or the regroup state has changed; otherwise defers to the current planner.
        The state is re-evaluated at most every UPDATE_INTERVAL seconds.
     */
    @Override
    public boolean needsNewPath(KB kb, OccAgent occ, double pathTime) {

        if(initGroup(occ, kb)) {
            // Group changed; reset the state and force a new path
            d_state = null;
            // Clearing d_state lets the next call get past the interval check.
            return true;
        }

        // too soon?
        if(kb.getCurrentSimTime() - d_lastRepathTime < UPDATE_INTERVAL && d_state != null) {
            // Within UPDATE_INTERVAL of the last evaluation, only the current planner decides. A
            // null d_state, as after a group change, bypasses the wait.
            return d_currentPlanner.needsNewPath(kb, occ, pathTime);
        }

        d_lastRepathTime = kb.getCurrentSimTime();

        // State changed?
        if(updateState(occ, kb))
            return true;

        // Rely on currentplanner
        return d_currentPlanner.needsNewPath(kb, occ, pathTime);
    }

    /**
     * Used internally to calculate state as well as externally.
     * Evaluated at most once per sim time.
     * @return whether state has changed
     */
    protected boolean updateState(OccAgent occ, KB kb) {
        Engine.TIME_ACCUM.begin("REGROUP PLANNER: UPDATE STATE");

        // getPath, needsNewPath and the seek classes may all call this in one sim time. The first
        // call does the work and later calls return the same change flag, so none of them misses a
        // state change.
        if(d_lastUpdateTime == kb.getCurrentSimTime()){
            Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
            return d_newState;
        }
        d_lastUpdateTime = kb.getCurrentSimTime();

        State newState = findState(occ, kb);
        // This runs before d_state is replaced, so it sees the state from the previous evaluation.
        updateIsInTheWay(kb);

        // Update group disconnection info
        d_group.setDisconnected(groupShouldDisconnect(kb, occ, newState), kb.getCurrentSimTime());

        Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
        if(newState != d_state) {
            d_state = newState;
            d_newState = true;
            return d_newState;
        }
        d_newState = false;
        return d_newState;
    }

    /** Should we actually disconnect the group? Not if connected. If all disconnected members are stuck, only when none of them is lost
            and the temporary leader has someone from outside the group in the way is it not disconnected */
    private boolean groupShouldDisconnect(KB kb, OccAgent occAgent, State newState) {
        if(newState == State.CONNECTED)
            return false;
        else if(allDisconnectedStuck()){
            if(d_membersLost)
                return false;
            // For any agent other than the temporary leader, isInTheWay returns false here, so
            // those agents report the group as disconnected. Only the temporary leader can keep it
            // connected, and only while an outsider is near it.
            return !isInTheWay(kb, true);
        }
        else
            return true;
    }

    private boolean allDisconnectedStuck() {
        // True from the moment all left-out members were found stuck until findState next finds
        // otherwise.
        return d_disconnectedTimer != 0;
    }

    // find group connections
    private State findState(OccAgent occ, KB kb){
        updateFixedLeader();
        updateUnreachableGroupMembers(kb);

        // If we don't have a fixed leader (is null) then set to the closest member
        if(d_fixedLeader == null) {
            // Find the highest ranking member closest to its destination
            double bestDist = Double.MAX_VALUE;
            OccAgent best = null;
            for(OccAgent member : d_group.getHighestRankingAgents()){
                // Skip unreachable group members
                if(d_unreachableGroupMembers.contains(member))
                    continue;

                Double d = member.getRemainingDistance();
                if(d != null && d < bestDist){
                    bestDist = d;
                    best = member;
                }
            }

            // If no reachable highest-ranking member reports a remaining distance, d_tempLeader
            // keeps its previous value and the state is CONNECTED, so the agent keeps following
            // the goal planner.
            if (best != null && !Objects.equals(best, this.d_tempLeader))
                this.d_tempLeader = best;

            // Still couldn't find a path?
            if (best == null)
                return State.CONNECTED;
        } else
            d_tempLeader = d_fixedLeader;

        // Flood fill
        Set<OccAgent> group = getOccsConnectedTo(d_tempLeader, d_group.getMembers(), d_maxDistance);

        // d_disconnectedTimer doubles as a flag: 0 means the left-out members were not all stuck,
        // any other value means they all were at the last check. While the timer lies in the
        // future the check is skipped and the value kept, so allDisconnectedStuck stays true for
        // at least DISCONNECTED_UPDATE_INTERVAL.
        if(d_disconnectedTimer == 0 || d_disconnectedTimer <= kb.getCurrentSimTime()) {
            // Some left out?
            if (group.size() < d_group.getMembers().size()) {
                Set<OccAgent> outside = new LinkedHashSet<>(d_group.getMembers());
                outside.removeAll(group);

                // Check if things seem to have stalled
                boolean stuck = true;
                d_membersLost = false;
                // The loop breaks at the first outside member that is neither lost nor stuck. So
                // d_membersLost is complete only when stuck stays true, and groupShouldDisconnect
                // reads it only in that case.
                for (OccAgent occ2 : outside) {
                    if (occ2.isLost()) {
                        d_membersLost = true;
                    }

                    if (!occ2.isLost() && !occ2.isStuck(kb)) {
                        stuck = false;
                        break;
                    }
                }

                if (stuck)
                    d_disconnectedTimer = kb.getCurrentSimTime() + DISCONNECTED_UPDATE_INTERVAL;
                else
                    d_disconnectedTimer = 0;
            } else
                d_disconnectedTimer = 0;
        }

        // Full connectivity counts as CONNECTED only once the group is ready. Before that, a fully
        // connected group falls through to the next test, where every member in the flood gets
        // DISCONNECTED_LEADER_SIDE.
        if (group.size() == d_group.getMembers().size() && d_ready) {
            return State.CONNECTED;
        }else if(group.contains(occ)){
            return State.DISCONNECTED_LEADER_SIDE;
        }
        else {
            OccAgent closestOcc = getClosestOcc(occ, group, kb.getParams().local_tail_tol_frac);
            // A new go-to-closest planner is built only when the closest member changes, so the
            // existing planner is kept between evaluations.
            if(closestOcc != null && !Objects.equals(closestOcc, this.d_closestOcc)){
                this.d_closestOcc = closestOcc;
                ITpSource.AgentTpSource ts = new ITpSource.AgentTpSource(d_closestOcc);
                d_goToClosestPlanner = new LocallyQuickest(occ, new LocalTimeEstimate.QueueSizes(), new PointTarget(ts));
            }
            // With no closest member found, d_closestOcc is cleared, but d_goToClosestPlanner
            // still targets the previous one.
            if(closestOcc == null)
                d_closestOcc = null;

            return State.DISCONNECTED_NON_LEADER_SIDE;
        }
    }

    private void updateUnreachableGroupMembers(KB kb){
        // Only needed when there is no fixed leader
        if(d_fixedLeader != null)
            return;

        // Too soon?
        if(kb.getCurrentSimTime() < d_lastUpdateUnreachableTime + UPDATE_UNREACHABLE_INTERVAL)
            return;

        // The time is stamped before the checks, so even an update that throws waits the full
        // UPDATE_UNREACHABLE_INTERVAL before the next try.
        d_lastUpdateUnreachableTime = kb.getCurrentSimTime();

        // Clear
        d_unreachableGroupMembers.clear();

        // Check if all on same node
        ANode prevOccNode = null;
        // An empty group also counts as all on the same node and skips the checks.
        boolean allOccNodesSame = true;

        for (OccAgent occ : d_group.getMembers()) {
            if (prevOccNode == null)
                prevOccNode = occ.getOcc().curNode;
            else if (prevOccNode != occ.getOcc().curNode) {
                allOccNodesSame = false;
                break;
            }
        }

        // All same nodes? then no need to check
        if(allOccNodesSame)
            return;

        // Create filters
        Predicate transientFilter = TriFilters.filterDangerous(Filters.rejectAll(ANode.class), false);
        // Every filter is built on this thread before any task is submitted, so the tasks only
        // read the map.
        Map<OccAgent, Predicate<PathChange>> pathFilters = new HashMap<>(this.d_group.getMembers().size());

        for (OccAgent otherOcc : d_group.getMembers()){
            pathFilters.put(otherOcc, otherOcc.generatePathFilter(kb, transientFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.TRANSIENT));
        }

        // Kick off async tasks
        List<Pair<OccAgent, Future<Boolean>>> futures = new ArrayList<>(d_group.getMembers().size());
        ExecutorService es = kb.getGroupExecutorWorker();

        // Each task asks whether every other member on a different node can reach this member. One
        // failure marks it unreachable.
        for (OccAgent occ : d_group.getMembers()) {
            Future<Boolean> future = es.submit(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    // Make a target
                    ITpSource.AgentTpSource ts = new ITpSource.AgentTpSource(occ);
                    PointTarget target = new PointTarget(ts);

                    // Can each other member-occ reach?
                    for (OccAgent otherOcc : d_group.getMembers()){
                        if(otherOcc == occ)
                            continue;

                        if(otherOcc.getOcc().curNode == occ.getOcc().curNode)
                            continue;

                        Predicate<PathChange> pathFilter;

                        synchronized (pathFilters) {
                            pathFilter = pathFilters.get(otherOcc);
                        }

                        if(!target.isReachable(kb, otherOcc, pathFilter, null, null))
                            return false;
                    }

                    return true;
                }
            });

            futures.add(new Pair<>(occ, future));
        }

        // Each get blocks, so this method returns only after every reachability task has finished.
        // A failed task aborts the update with a RuntimeException and leaves
        // d_unreachableGroupMembers partly filled.
        for (Pair<OccAgent, Future<Boolean>> otherOccFuture : futures) {
            // Wait for result and get answer
            boolean reachable;
            try {
                reachable = otherOccFuture.v2.get();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }

            if(!reachable) {
                d_unreachableGroupMembers.add(otherOccFuture.v1);
            }
        }

        // Are they all unreachable?
        if(d_unreachableGroupMembers.size() == d_group.getMembers().size()){
            // If every member is unreachable, none is excluded, so findState still has candidates
            // for the temporary leader.
            d_unreachableGroupMembers.clear();
        }
    }

    /**
     * While a leader is required, the fixed leader tracks the group's leader, and a new
     * go-to-leader planner is built whenever that leader changes. Once the fixed leader is done, a
     * temporary leader is used from then on.
     */
    private void updateFixedLeader() {
        // Follow the group's current leader; drop the fixed leader once it is done
        if(d_requiresLeader && (d_fixedLeader == null || d_fixedLeader != d_group.getLeader()))
            setFixedLeader(d_group.getLeader());
        else if(d_fixedLeader != null && d_fixedLeader.isDone()){
            d_requiresLeader = false;
            d_fixedLeader = null;
            d_goToLeaderPlanner = null;
        }
    }

    private OccAgent getClosestOcc(OccAgent occ, Set<OccAgent> occSet, double tolFactor) {
        double maxDist = -Double.MAX_VALUE;

        // Lower score wins, and the distance fraction weighs twice as much as the angle. With the
        // farthest member at 8, a member at 4 with angle 0.5 scores 2*0.5 + 0.5 = 1.5. That beats
        // one straight ahead at 8, which scores 2*1 + 0 = 2.
        BiFunction<Double,Double,Double> distFracFactor = (distFrac, angleFrac) -> 2 * distFrac + angleFrac;

        // Compare distances
        OccAgent closest = null;
        Point3d occPos = occ.getPos();

        // First find the farthest away we are
        for (OccAgent occ2 : occSet){
            double dist = occPos.distance(occ2.getPos());

            if(dist > maxDist)
                maxDist = dist;
        }

        IParametric3D seekCurve = occ.getSeekCurve();
        Vector3d curveTangent = null;

        if(seekCurve != null)
            curveTangent = seekCurve.getTangent(0);

        double curveMag = Double.NaN;
        if(curveTangent != null)
            curveMag = curveTangent.length();

        // Now pick combination of angle and length
        double bestDist = Double.MAX_VALUE;

        for (OccAgent occ2 : occSet){
            Point3d occPos2 = occ2.getPos();
            double frac_distance = occPos.distance(occPos2) / maxDist;
            // With no seek curve, a zero-length tangent or a height difference, the angle term
            // stays Math.PI for every member, so distance alone decides.
            double frac_angle = Math.PI;

            if(seekCurve != null) {
                Vector3d occVec = Util3D.vector(occPos, occPos2);

                // Only 2D
                if(!theUtil.eq0(curveMag, 0.0001) && theUtil.eq0(occVec.z, 0.0001))
                    frac_angle = Inter.angleAbs(curveTangent, occVec);
            }

            double result = distFracFactor.apply(frac_distance, frac_angle);
            if (result < bestDist) {
                bestDist = result;
                closest = occ2;
            }
        }

        // Stabilize outputs to avoid flipping between occs that are roughly equal
        if(closest != null && d_closestOcc != null && closest != d_closestOcc){
            // The choice switches only when theUtil.eq finds the two distances unequal within the
            // larger of two occupant radii and tolFactor times the larger distance. Example:
            // radius 0.25, tolFactor 0.1, distances 6 and 6.4 give a tolerance of max(0.5, 0.64) =
            // 0.64. The gap is 0.4, so the current member is kept.
            double tol = occ.getOccupantRadius() * 2;
            double originalDist = d_closestOcc.getPos().distance(occPos);
            double newDist = closest.getPos().distance(occPos);

            if(theUtil.eq(originalDist, newDist, Math.max(tol, Math.max(originalDist, newDist) * tolFactor))){
                closest = d_closestOcc;
            }
        }

        return closest;
    }

    // Flood fills from occ, linking members whose gap is within maxDistance; returns the members reached, including occ
    private static Set<OccAgent> getOccsConnectedTo(OccAgent occ, Set<OccAgent> occAgents, double maxDistance) {
        Set<OccAgent> group = new LinkedHashSet<>();
        Set<OccAgent> occAgentsRemaining = new LinkedHashSet<>(occAgents);

        occAgentsRemaining.remove(occ);         // Prevent connectivity from going to/through occ

        Set<OccAgent> flood = new LinkedHashSet<>();
        Set<OccAgent> removed;

        // The start agent enters group on the first pass even if it is not in occAgents, so the
        // result always contains it and is never empty.
        flood.add(occ);

        // Custom flood fill
        double disthresh2 = maxDistance * maxDistance;

        // Breadth-first by layers: each pass moves the current flood into group and makes the
        // newly reached members the next flood. The loop ends when a pass reaches nobody new.
        while (flood.size() > 0) {
            removed = new LinkedHashSet<>();
            Set<OccAgent> flood2 = new LinkedHashSet<>();

            for (OccAgent occ2 : flood) {
                if(group.contains(occ2))
                    continue;

                Set<OccAgent> removeSet = new LinkedHashSet<>();

                for (OccAgent occ3 : occAgentsRemaining) {
                    if (group.contains(occ3) || flood.contains(occ3))
                        continue;

                    // 2D gap combined with the height difference
                    double dist2 = Math.pow(Inter.getOccGap(occ2.getShape(), occ3.getShape()),2) + Math.pow(occ2.getPos().z - occ3.getPos().z,2);

                    // Both sides are squared, so no square root is needed. With maxDistance 2 the
                    // threshold is 4, and a gap of 1.5 with a height difference of 1 gives 2.25 +
                    // 1 = 3.25, which connects.
                    if (dist2 <= disthresh2) {
                        flood2.add(occ3);
                        removeSet.add(occ3);
                    }
                }

                // Claimed agents leave the pool at once, so later agents in this layer cannot
                // claim them again, and each member enters flood at most once.
                occAgentsRemaining.removeAll(removeSet);

                removed.add(occ2);
                group.add(occ2);
            }

            flood.addAll(flood2);
            flood.removeAll(removed);
        }

        return group;
    }

    /**
     * Each distinct planner is told of the crossing once. d_goToLeaderPlanner is told only when it
     * is the current planner.
     */
    @Override public void doorCrossed(double simTime, OccAgent occ, DoorQueue doorQueue) {
        d_doorCrossed = true;

        // Call the currentplanner
        d_currentPlanner.doorCrossed(simTime, occ, doorQueue);

        // If the currentplanner is not the goalpathplanner, call that
        if(!d_currentPlanner.equals(d_goalPathPlanner))
            d_goalPathPlanner.doorCrossed(simTime, occ, doorQueue);

        // If we have a goto closest planner and it is not the same as currentplanner, call that too
        if(d_goToClosestPlanner != null && !d_currentPlanner.equals(d_goToClosestPlanner))
            d_goToClosestPlanner.doorCrossed(simTime, occ, doorQueue);
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent occ) {
        return d_currentPlanner.getTransientEdgeFilter(kb, occ);
    }

    public boolean seeksGoal(){
        return d_currentPlanner == d_goalPathPlanner;
    }

    public State getState() {return d_state;}

    private static double getSpeedFraction(double elapsed, double duration) {
        double result;

        // Check for an instant slowdown
        if(duration == 0)
            result = 0;
        else {
            // Linear ramp from 1 down to 0 over duration: elapsed 3 of 4 gives 0.25, and anything
            // past duration gives 0.
            result = 1 - Math.min(elapsed / duration, 1);
        }

        assert result >= 0 && result <= 1;
        return result;
    }

    public double getMinVel(){
        return d_group.getMinVel();
    }

    public void updateSpeedState(KB kb, OccAgent occ){
        // Only members on the leader side slow down or stop, unless they are in someone's way
        OccGroup.SpeedState groupSlowed = d_group.getSpeedState();
        // Reset to GO on every call. Only the leader side obeys the group's SLOW_DOWN or STOP, and
        // a member in an outsider's way keeps going.
        speedState = SpeedState.GO;

        if(groupSlowed == OccGroup.SpeedState.SLOW_DOWN && d_state == State.DISCONNECTED_LEADER_SIDE){
            speedState = isInTheWay(kb, false) ? SpeedState.GO : SpeedState.SLOW_DOWN;
        } else if(groupSlowed == OccGroup.SpeedState.STOP && d_state == State.DISCONNECTED_LEADER_SIDE){
            speedState = isInTheWay(kb, false) ? SpeedState.GO : SpeedState.STOP;
        }
    }

    private void updateIsInTheWay(KB kb) {
        // Only members on the leader side can be in the way
        if(d_state != State.DISCONNECTED_LEADER_SIDE)
            d_isInTheWay = false;
        else
            isInTheWay(kb, false);

        d_group.setInTheWay(d_agent, d_isInTheWay);
    }

    /**
     * Whether an occ from outside the group is close to this agent. Re-evaluated at most every SENSES_UPDATE_INTERVAL.
     * @param leaderOnly if true, only the temporary leader is evaluated; everyone else gets false
     */
    private boolean isInTheWay(KB kb, boolean leaderOnly) {
        // leaderOnly is true and i am not the tempLeader
        if(leaderOnly && d_agent != d_tempLeader)
            return false;

        // recently evaluated?
        if(kb.getCurrentSimTime() < d_nextSensesUpdateTime)
            return d_isInTheWay;

        // has to leave the transport node?
        if(d_agent.getOcc().curNode.shouldExitTransport()) {
            // This early return leaves d_nextSensesUpdateTime unchanged, so the transport check
            // runs again on every call while it holds.
            d_isInTheWay = true;
            return d_isInTheWay;
        }

        // The senses range is two occupant radii, so only outsiders close to this agent count.
        double distance = 2 * d_agent.getOccupantRadius();
        Senses his_senses = new Senses(kb, new Senses.Memory(), d_agent, null, null,
                0, Collections.singletonList(new Senses.AgentFilter(0, Predicates.alwaysTrue(), distance, 0)));
        Collection<OccAgent> nearOccs = his_senses.getNearOccs(0,
                new OccInfo(d_agent, null, 1, null, null, 0, Predicates.alwaysTrue(), null, null, false));

        // in the way if any near occ is not a group member
        d_isInTheWay = nearOccs.stream().anyMatch(occAgent -> !d_group.getMembers().contains(occAgent));
        d_nextSensesUpdateTime = kb.getCurrentSimTime() + SENSES_UPDATE_INTERVAL;
        return d_isInTheWay;
    }

    public OccAgent getTempLeader() {
        return d_tempLeader;
    }

    @Override
    public void update(KB kb, OccAgent occ) {
        if (d_goalPathPlanner != null)
            d_goalPathPlanner.update(kb, occ);

        if (d_goToClosestPlanner != null)
            d_goToClosestPlanner.update(kb, occ);
    }

    @Override
    public void setRoom(ANode node, OccAgent occ) {
        if (d_goalPathPlanner != null && d_goalPathPlanner instanceof LocallyQuickest)
            ((LocallyQuickest) d_goalPathPlanner).setRoom(node, occ);

        if (d_goToClosestPlanner != null && d_goToClosestPlanner instanceof LocallyQuickest)
            ((LocallyQuickest) d_goToClosestPlanner).setRoom(node, occ);
    }

    private static enum SpeedState{
        GO,SLOW_DOWN,STOP
    }


    public enum State{
        CONNECTED,
        DISCONNECTED_LEADER_SIDE,
        DISCONNECTED_NON_LEADER_SIDE,
    }

    public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe{

        private final RegroupPlanner d_regroupPlanner;
        private final Seek d_regroupSeek;
        private final PathFollow d_pathFollow;

        public RegroupPlannerWanderRoomSafe(OccAgent occAgent, KB kb, ISeekCalc seekCalc, Collection<ANode> avoidNodes, IPathPlanner onlyAvoidNothingPathPlanner) {
            super(seekCalc, avoidNodes, onlyAvoidNothingPathPlanner);
            d_pathFollow = occAgent.getPathFollow();
            // The agent's path follow must already hold a RegroupPlanner; otherwise this cast
            // throws ClassCastException during construction.
            d_regroupPlanner = (RegroupPlanner) occAgent.getPathFollow().getPathPlanner();
            d_regroupSeek = new Seek(kb, occAgent, d_regroupPlanner, Double.NaN);
        }

        @Override public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
            // get updated state and update group state
            d_regroupPlanner.updateState(occ, kb);

            // If we're connected, defer to WanderRoomSafe
            if (d_regroupPlanner.getState() == State.CONNECTED)
                return super.generateSeekCurve(kb, occ);

            // Follow regroup path
            return d_regroupSeek.generateSeekCurve(kb, occ);
        }

        @Override public PathFollow getPathFollow(OccAgent occAgent) {
            return d_pathFollow;
        }
    }

    /** Moves along the curve, but limits the speed to the group's minimum velocity unless disconnected on the non-leader side,
     *      and slows down or stops according to the pathplanner's speedState field.<br/>
     *      Only works with RegroupPlanner pathplanner.
     */
    protected static class RegroupPlannerMoveToGoal extends MoveToGoal {
        private RegroupPlanner pathPlanner;

        public RegroupPlannerMoveToGoal(KB kb, OccAgent occ, RegroupPlanner pathPlanner) {
            super(kb, occ, pathPlanner);
            this.pathPlanner = pathPlanner;
        }

        @Override public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> otherOccsForTempRegroup) {
            pathPlanner.initGroup(occ, kb);// make sure the group is current
            pathPlanner.updateSpeedState(kb, occ);// also update speedState

            // speed limit: group minimum velocity, or none on the non-leader side
            double maxSpeed = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE;

            Vector3d dest, vel;
            switch (pathPlanner.speedState){
                case STOP:
                    // In every case dest and vel are the same Vector3d instance.
                    dest = new Vector3d(0,0,0);
                    vel = dest;
                    break;

                case SLOW_DOWN:
                    double fracSpeedLeft = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
                    dest = clampVel(getDesiredVel(seekCurve.curve, occ.getOcc(), kb), maxSpeed);
                    dest.scale(fracSpeedLeft);
                    vel = dest;
                    break;

                case GO:
                default:
                    // On the non-leader side maxSpeed is Double.MAX_VALUE, so clampVel never
                    // limits and stragglers move at their desired speed.
                    dest = clampVel(getDesiredVel(seekCurve.curve, occ.getOcc(), kb), maxSpeed);
                    vel = dest;
                    break;
            }
            return new Steer(null, dest, vel, occ.getOcc().priority, 1, Filters.acceptAll(), false, new OccAgent[0]);
        }

        /** Ensures that the magnitude of a vector doesn't exceed a given {@code maxLength}, by modifying it if that's not the case.
         @return {@code v}
         */
        private Vector3d clampVel(Vector3d v, double maxLength) {
            // A zero vector never reaches normalize, since its length 0 is within any non-negative
            // maxLength.
            if (v.length() <= maxLength)
                return v;
            else {
                // clamp to max length
                v.normalize();
                v.scale(maxLength);
                return v;
            }
        }
    }

    /** Seek driven by a RegroupPlanner; wanders in the current room while the group is not ready, and otherwise seeks with the
        speed limited by the planner's speed state. A follower closer than {@code leaderComfortDistance} to the fixed leader does not move.
     */
    protected static class RegroupPlannerSeek extends Seek {

        private final double leaderComfortDistance = 1;// Distance from leader (occ) that a follower must maintain
        private final RegroupPlanner pathPlanner;
        private final WanderRoom wanderRoom;

        public RegroupPlannerSeek(KB kb, OccAgent occ, RegroupPlanner pathPlanner) {
            super(kb, occ, pathPlanner, Double.NaN);
            this.pathPlanner = pathPlanner;
            wanderRoom = new WanderRoom(kb, occ, Collections.singleton(occ.getOcc().curNode), true);
        }

        @Override protected double calcSeekSpeed(KB kb, OccInfo seekingOcc, IParametric3D actualPos) {
            // A follower within leaderComfortDistance of the fixed leader stands still. The leader
            // itself is never held by this check.
            if(pathPlanner.d_requiresLeader && pathPlanner.d_fixedLeader != null && seekingOcc.oa != pathPlanner.d_fixedLeader
                    && seekingOcc.oa.getPos().distance(pathPlanner.d_fixedLeader.getPos()) < leaderComfortDistance)
                return 0;

            pathPlanner.updateSpeedState(kb, seekingOcc.oa);// also update speedState

            // speed limit: group minimum velocity, or none on the non-leader side
            double slowSpeed = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE;

            switch (pathPlanner.speedState){
                case STOP:
                    return 0;
                case SLOW_DOWN:
                    double fracSpeedLeft = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
                    return Math.min(super.calcSeekSpeed(kb, seekingOcc, actualPos), slowSpeed) * fracSpeedLeft;
                case GO:
                default:
                    return Math.min(super.calcSeekSpeed(kb, seekingOcc, actualPos), slowSpeed);
            }
        }

        @Override
        public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
            // Initiate group if needed
            pathPlanner.initGroup(occ, kb);

            // If the group is not ready to move then just wander in room
            if (!pathPlanner.d_ready) {
                // Return wander curve, made not seeking
                SeekCurve seekCurve = wanderRoom.generateSeekCurve(kb, occ);
                // The wander curve is rewrapped with seeking false so it is not taken as goal
                // seeking. A curve that already is not seeking is returned as is.
                return seekCurve.seeking ? new SeekCurve(seekCurve.curve, seekCurve.wallSlider, seekCurve.transientPathFilter, false) :
                        seekCurve;
            } else {// Seek goal if group ready to move
                return super.generateSeekCurve(kb, occ);
            }
        }

        @Override
        public SeekInfo getSeekInfo(KB kb, OccInfo occInfo, SeekCurve seekCurve) {
            if (!pathPlanner.d_ready) {// Wander if not ready
                return wanderRoom.getSeekInfo(kb, occInfo, seekCurve);
            } else {
                return super.getSeekInfo(kb, occInfo, seekCurve);
            }
        }
    }

}
