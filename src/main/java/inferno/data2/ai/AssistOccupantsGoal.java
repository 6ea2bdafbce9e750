/*
 * Drives an assistant agent in an AssistedEvacTeam. The agent reserves a spot at a client, walks
 * there and attaches, then follows the client in passive mode until that subgoal ends. The
 * Instance keeps per-client subgoals in a priority queue and parks goals whose client is fully
 * reserved or should detach in a separate team list. Work is split between two callbacks. preMove
 * carries out pending reservations and attachments and checks the active subgoal. update acts on
 * the flags preMove set, moves goals between the queue and the team list, and re-evaluates a
 * partially reserved reservation, which may switch the agent to another client.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Goal shared by the assistants of one team; equality depends only on the identity of the team, so
 * two goals built for the same team are treated as the same goal.
 */
public class AssistOccupantsGoal implements ISeekGoal, Serializable {

    private static final long serialVersionUID = 1L;
    public final AssistedEvacTeam team;

    public AssistOccupantsGoal(final AssistedEvacTeam team) {
        this.team = team;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || ((o instanceof AssistOccupantsGoal)
                && (((AssistOccupantsGoal) o).team == this.team));
    }

    @Override
    public int hashCode() {
        // Uses the team's identity hash to match equals, which compares teams by reference.
        return 0x6384fe ^ System.identityHashCode(this.team);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(final KB kb, final OccAgent agent) {
        // Each call builds a fresh Instance, and constructing it registers the agent as an
        // assistant of the team; Instance.end removes it again.
        return new Instance(this, kb, agent);
    }

    /**
     * Per-agent state. A subgoal moves between the goals queue, the teamGoals list and
     * currentGoal, and each subgoal the agent has requested a spot for is also kept in
     * myReservations so processLost can cancel it.
     */
    public static class Instance implements ISeekGoalInstance, Serializable {

        private static final long serialVersionUID = 1L;
        private final AssistOccupantsGoal d_goal;
        /**
         * NONE turns printState off; ALL prints for every agent and SELECTED only for the selected
         * agent.
         */
        private static final PrintState PRINT_STATE = PrintState.NONE;
        /**
         * Minimum simulation time between heap rebuilds in calcDistances; also passed to PointGoal
         * when building the idle seek at the agent's position.
         */
        private static final double CALC_STEP = 1;
        private AssistSingleOccupantGoal currentGoal;
        // ordered by attached occupants, then by priority or distance
        private PriorityQueue<AssistSingleOccupantGoal> goals;
        private KB kb;
        private OccAgent agent;
        private boolean isFinished = false;
        private boolean isWaiting = false;
        /**
         * One-shot flag: needsNewSteeringBehavior returns true once and clears it.
         */
        private boolean needsNewSteering;
        /**
         * Set by makeReservation; stays true while the reservation still needs confirming or the
         * client is partially reserved, and is cleared when the agent turns passive.
         */
        private boolean checkingReservation;
        /**
         * Client module of the most recent reservation request; update and the find methods
         * compare against it, so they need makeReservation to have run first.
         */
        private AssistedEvacClientAgent goToAgent;
        /**
         * Subgoal that was reserved but not yet adopted; it becomes currentGoal once update sees a
         * reserved spot and decides not to switch.
         */
        private AssistSingleOccupantGoal newCurrentGoal;
        /**
         * Path-length cache filled by getDistanceTo and cleared at the start of every preMove, so
         * each value holds for one step only.
         */
        private Map<OccAgent, Double> distanceMap;
        /**
         * Pending request set in update and carried out at the start of the next preMove.
         */
        private AssistSingleOccupantGoal toReserveGoal;
        /**
         * Client whose reservation is cancelled just before toReserveGoal is reserved.
         */
        private OccAgent toCancelReservation;
        /**
         * Client module to attach to in the next preMove, set when the current subgoal turns
         * passive.
         */
        private AssistedEvacClientAgent toAttachToAgent;

        /**
         * Recomputed by updateGoals: true only if some queued client requires exactly one attached
         * agent.
         */
        private boolean includesSingleAgentGoals = true;
        /**
         * Subgoals whose client is fully reserved or should detach; they are kept out of the queue
         * but still decide teamIsFinished.
         */
        private ArrayList<AssistSingleOccupantGoal> teamGoals;

        private boolean teamIsFinished;
        private ISteeringBehavior waitGoalBehavior;
        /**
         * Room the agent idles in while waiting; starts as its own node and moves to the last
         * served client's node.
         */
        private ANode d_waitingRoom;
        private ArrayList<AssistSingleOccupantGoal> myReservations;
        /**
         * Set by preMove and consumed by update, so a subgoal is ended in the same step it was
         * found reached.
         */
        private boolean endCurrentGoal = false;
        private boolean turnPassive = false;
        /**
         * Caches the idle behavior together with the position it was built for.
         */
        private Pair<Point3d, ISteeringBehavior> idleSeek;
        /**
         * Negative infinity makes the first calcDistances call run at once.
         */
        private double nextCalcTime = Double.NEGATIVE_INFINITY;

        public Instance(final AssistOccupantsGoal d_goal, final KB kb,
                final OccAgent agent) {
            this.d_goal = d_goal;
            this.kb = kb;
            this.agent = agent;
            this.distanceMap = new IdentityHashMap<>();
            this.teamGoals = new ArrayList<>();
            this.myReservations = new ArrayList<>();
            this.goals = new PriorityQueue<>();
            this.d_waitingRoom = agent.getOcc().curNode;
            d_goal.team.addAssistant(agent);
        }

        @Override
        public AssistOccupantsGoal getGoal() {
            return this.d_goal;
        }

        private void addGoal(final AssistSingleOccupantGoal goal) {
            // AssistSingleOccupantGoal does not override equals, so this check and later removals
            // compare by object identity.
            assert !this.goals.contains(goal);
            this.goals.add(goal);
        }

        private void addManyGoals(final Collection<AssistSingleOccupantGoal> col) {
            assert !Util.containsAny(this.goals, col);
            this.goals.addAll(col);
        }

        private void addTeamGoal(final AssistSingleOccupantGoal goal) {
            assert !this.teamGoals.contains(goal);
            this.teamGoals.add(goal);
        }

        private void addManyTeamGoals(final Collection<AssistSingleOccupantGoal> col) {
            assert !Util.containsAny(this.teamGoals, col);
            this.teamGoals.addAll(col);
        }

        /**
         * Wraps each AssistInfo in a new subgoal. A non-empty list clears the finished and waiting
         * flags so update reconsiders the agent; an empty list leaves all state untouched.
         */
        public void addGoals(final Collection<AssistedEvacTeam.AssistInfo> goals) {
            if (goals.isEmpty()) {
                return;
            }
            for (AssistedEvacTeam.AssistInfo ainfo : goals) {
                addGoal(new AssistSingleOccupantGoal(this.d_goal.team, ainfo, this.agent, this.kb));
            }
            this.isFinished = false;
            this.isWaiting = false;
            this.teamIsFinished = false;
        }

        public void removeGoals(final Collection<OccAgent> goals) {
            final Set<OccAgent> toRemove;
            // A Set is used as given; any other collection is copied into an identity set so
            // agents are matched by reference.
            if (goals instanceof Set) {
                toRemove = (Set<OccAgent>) goals;
            } else {
                toRemove = new IdentityHashSet<>(goals);
            }
            final Predicate<AssistSingleOccupantGoal> toRemoveTest
                    = g -> toRemove.contains(g.getGoToAgent());
            // Drops matching subgoals from the queue, the team list and the reservation list;
            // currentGoal and newCurrentGoal are not touched.
            this.goals.removeIf(toRemoveTest);
            this.teamGoals.removeIf(toRemoveTest);
            this.myReservations.removeIf(toRemoveTest);
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(final KB kb,
                final OccAgent agent) {
            if (isWaiting()) {
                if (this.waitGoalBehavior == null) {
                    // Built once and reused until setWaitingRoom clears it, so the agent keeps
                    // idling in the same room.
                    this.waitGoalBehavior = SteerUtil.newIdleSteer(kb, agent,
                            () -> new RoomGoal(Collections.singleton(this.d_waitingRoom)).begin(kb, agent).getIdleSeek(kb, agent), () -> new ITpSource.ConstTpSource(agent.getLoc()));
                }
                return this.waitGoalBehavior;
            }
            if (this.currentGoal == null) {
                // Rebuilt only after the agent has moved more than 1e-6 from where the cached
                // behavior was made; a still agent keeps the same behavior object.
                if (this.idleSeek == null || !this.idleSeek.v1.epsilonEquals(agent.getPos(), 1e-6)) {
                    this.idleSeek = new Pair<>(
                            agent.getPos(),
                            SteerUtil.newIdleSteer(
                                    kb,
                                    agent,
                                    () -> new PointGoal(agent.getLoc(), CALC_STEP).begin(kb, agent).getIdleSeek(kb, agent),
                                    () -> new ITpSource.ConstTpSource(agent.getLoc())));
                }
                return this.idleSeek.v2;
            }
            // Delegates to the attach or passive subgoal, depending on the current subgoal's
            // state.
            return this.currentGoal.getCurrentGoal().generateSteeringBehavior(kb,
                    agent);
        }

        @Override
        public boolean isReached(final KB kb, final OccAgent agent) {
            // Requires both the agent's own queue to be done and every parked client to be fully
            // occupied.
            return this.isFinished && this.teamIsFinished;
        }

        @Override
        public void end(final KB kb, final OccAgent agent) {
            this.d_goal.team.removeAssistant(agent);
            printState(() -> "Agent " + agent.getOcc().name + " finished assisting occupants");
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent) {
            // A waiting agent is not seeking, even if the default check would say otherwise.
            if (this.isWaiting()) {
                return false;
            }
            return ISeekGoalInstance.super.isSeeking(kb, agent);
        }

        @Override
        public IProgressNote getProgress(final KB kb, final OccAgent agent) {
            if (this.currentGoal == null) {
                // With no subgoal, waiting for clients counts as progress, while idling without
                // waiting does not.
                return this.isWaiting ? IProgressNote.PROGRESSING
                        : IProgressNote.NOT_PROGRESSING;
            }
            // Passive following never reports progress.
            if (this.currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE)) {
                return IProgressNote.NOT_PROGRESSING;
            }
            IProgressNote progress = this.currentGoal.attachToAgentGoalInstance.getProgress(kb, agent);
            return progress;
        }

        @Override
        public void doorCrossed(final OccAgent agent, final DoorQueue queue) {
        }

        @Override
        public void preMove(final KB kb, final OccAgent agent, double delta) {
            // Clears cached distances so every getDistanceTo in this step measures from current
            // positions.
            this.distanceMap.clear();
            // A pending reservation takes the whole step. The old client's spot is cancelled
            // before the new request is made, and attachment and subgoal checks wait for a later
            // step.
            if (this.toReserveGoal != null) {
                if (this.toCancelReservation != null) {
                    cancelReservation(this.toCancelReservation);
                    this.toCancelReservation = null;
                }
                makeReservation(this.toReserveGoal);
                return;
            }
            // Attaches to the client's vehicle at the point the attach subgoal walked to. The
            // request is cleared whether or not attachAgent succeeds, so it is tried once.
            if (this.toAttachToAgent != null) {
                if (this.toAttachToAgent.attachAgent(agent,
                        this.currentGoal.getAttachPoint())) {
                    printState(() -> "vehicle " + this.toAttachToAgent + " attached to agent " + agent.getOcc().name);
                }
                this.toAttachToAgent = null;
            }
            if (this.currentGoal != null) {
                this.currentGoal.getCurrentGoal().preMove(kb, agent, delta);
                // Reaching the attach subgoal ends it and asks update to switch this subgoal to
                // passive mode.
                if (this.currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) && this.currentGoal.getCurrentGoal().isReached(kb, agent)) {
                    printState(() -> "agent " + agent.getOcc().name + " is attached to " + this.currentGoal.getGoToAgent().getOcc().name
                            + ", turn passive mode on");
                    this.endCurrentGoal = true;
                    this.turnPassive = true;
                }
                // In ATTACH_TO_AGENT state isReached returns false, so only a finished passive
                // subgoal ends here.
                if (this.currentGoal.isReached(kb, agent)) {
                    this.endCurrentGoal = true;
                }
            } else {
                // With no active subgoal, reserves the head of the queue.
                getNewCurrentGoal();
            }
        }

        private void printState(final Supplier<String> msg) {
            if ((PRINT_STATE == PrintState.ALL)
                    || ((PRINT_STATE == PrintState.SELECTED) && this.agent.isSelected())) {
                System.out.println(this.kb.getCurrentSimTime() + "\t"
                        + msg.get());
            }
        }

        /**
         * Runs after preMove and acts on its flags in a fixed order: decide waiting or finished,
         * end or turn passive the current subgoal, reshuffle goals, then either check the team or
         * re-check the reservation and possibly switch clients.
         */
        @Override
        public void update(final OccAgent agent) {
            if (!this.isFinished) {
                // check goals size to avoid empty team
                if ((this.currentGoal == null) && this.goals.isEmpty()) {
                    // Finished only when the team reports finished; otherwise the agent waits for
                    // clients to come free.
                    if (this.d_goal.team.isFinished()) {
                        this.isFinished = true;
                    } else {
                        this.isWaiting = true;
                    }
                    // if currentGoal == null then we shouln't process anything
                    // but wait until all
                    // clients are occupied / reserved
                    this.needsNewSteering = true;
                    // With parked team goals left, the method continues so the finished branch
                    // below can still check them.
                    if (this.teamGoals.isEmpty()) {
                        return;
                    }
                }
            }

            if (this.endCurrentGoal) {
                // Ends the subgoal in its current state, attach or passive, before the state
                // changes.
                this.currentGoal.getCurrentGoal().end(this.kb, agent);
                this.endCurrentGoal = false;
                this.needsNewSteering = true;
                if (this.turnPassive) {
                    // Passive mode keeps the subgoal as current; the next preMove attaches to the
                    // client and reservation checks stop.
                    this.currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
                    this.turnPassive = false;
                    this.toAttachToAgent = this.goToAgent;
                    this.checkingReservation = false;
                    printState(() -> "Agent" + agent.getOcc().name
                            + " turning passive");
                } else {
                    // Done with this client: it leaves the queue and the team's clients, and the
                    // agent waits in the client's room afterwards.
                    this.goals.remove(this.currentGoal);
                    this.d_goal.team.removeClient(this.currentGoal.getGoToAgent());
                    setWaitingRoom(this.currentGoal.getGoToAgent().getOcc().curNode);
                    printState(() -> "Agent" + agent.getOcc().name
                            + " turning active again after: "
                            + this.currentGoal.getGoToAgent().getOcc().name);
                    this.currentGoal = null;
                }
            }
            // Run before the finished check because it can move team goals back into the queue,
            // which makes the agent unfinished again.
            updateGoals();
            if (!this.goals.isEmpty()) {
                this.isFinished = false;
            }
            // Example: with two parked goals, one client fully occupied and one not,
            // teamIsFinished becomes false and isWaiting() turns true. A parked client that is not
            // detaching and not fully reserved is marked for reservation; if several qualify, the
            // last one in the list wins.
            if (this.isFinished) {
                // assume we are finished until proven otherwise
                boolean teamIsFinished = true;
                for (AssistSingleOccupantGoal g : this.teamGoals) {
                    if (!g.getGoToAgent().getAssistedEvacClientModule().get().isFullyOccupied()) {
                        teamIsFinished = false;
                    }
                    if (!shouldDetach(g) && !g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved()) {
                        this.isFinished = false;
                        this.toReserveGoal = g;
                    }
                }
                this.teamIsFinished = teamIsFinished;
                return;
            }
            if (this.checkingReservation) {
                printState(() -> "Agent " + agent.getOcc().name
                        + " checking reservation: " + this.goToAgent.getOcc().name);
                // A null spot means the client has not granted this agent a spot yet, so the agent
                // keeps waiting and checks again next update.
                AssistedEvacClientAgent.AttachmentTpSrc reservedSpot = this.goToAgent.getReservedSpot(agent);
                if (reservedSpot == null) {
                    // wait for other requesters
                    this.needsNewSteering = true;
                    printState(() -> "Agent " + agent.getOcc().name
                            + " no free spot at: " + this.goToAgent.getOcc().name);
                    return;
                } else if (this.goToAgent.isPartiallyReserved()) {
                    AssistSingleOccupantGoal goal = findClosestPartiallyOccupiedGoal();
                    if (goal == null) {
                        // Falls back to a client missing exactly one reservation, which this agent
                        // alone can complete.
                        goal = findClosestSingleAgentGoal();
                        if (goal != null) {
                            final AssistSingleOccupantGoal singleGoal = goal;
                            this.toReserveGoal = goal;
                            // Switches now: the old reservation is cancelled and the current
                            // subgoal goes back to the queue.
                            this.toCancelReservation = this.goToAgent.getOccAgent();
                            printState(() -> "Agent " + agent.getOcc().name
                                    + " will switch to single agent goal: " + singleGoal.getGoToAgent().getOcc().name);
                            requeueCurrentGoal();
                            return;
                        }
                        printState(() -> "Agent " + agent.getOcc().name
                                + " will assist a partially reserved agent: " + this.goToAgent.getOcc().name);
                    } else {
                        AssistSingleOccupantGoal finalGoal = goal;
                        printState(() -> "Agent " + agent.getOcc().name
                                + " considering assisting: " + finalGoal.getGoToAgent().getOcc().name);
                        // then we have a goal to help with
                        int myMissingCount = this.goToAgent.getMissingAttachedAgentsCount();
                        int otherMissingCount = goal.getGoToAgent()
                                .getAssistedEvacClientModule().get().getMissingAttachedAgentsCount();
                        // Example: if this client misses 1 helper and the other misses 2,
                        // distances decide. If both miss 1 and the other has no more attached
                        // agents than this client, distances also decide. Otherwise the else
                        // branch switches at once.
                        if ((otherMissingCount > myMissingCount)
                                || ((otherMissingCount == myMissingCount)
                                && (goal.getGoToAgent()
                                .getAssistedEvacClientModule().get()
                                .getAttachedAgentsCount() <= this.goToAgent.getAttachedAgentsCount()))) {
                            final double myDist;
                            double distTmp = Double.MAX_VALUE;
                            // myDist is the shortest distance from any assistant reserved at this
                            // client to the other client, read from each assistant's own cache.
                            // Each reserved agent's current seek is cast to Instance, and an empty
                            // spot list leaves MAX_VALUE.
                            for (OccAgent a : this.goToAgent.getReservedSpots()) {
                                Instance i = (Instance) AiUtil.getCurrentSeek(a);
                                double dist = i.getDistanceTo(finalGoal.getGoToAgent());
                                if (dist < distTmp) {
                                    distTmp = dist;
                                }
                            }
                            myDist = distTmp;
                            distTmp = Double.MAX_VALUE;
                            final double theirDist;
                            // theirDist is the same measure in reverse: assistants reserved at the
                            // other client measured to this client. Example: myDist 5 and
                            // theirDist 8 means switch; 8 and 5 means stay.
                            for (OccAgent a : goal
                                    .getGoToAgent().getAssistedEvacClientModule()
                                    .get().getReservedSpots()) {
                                Instance i = (Instance) AiUtil.getCurrentSeek(a);
                                double dist = i.getDistanceTo(this.goToAgent
                                        .getOccAgent());
                                if (dist < distTmp) {
                                    distTmp = dist;
                                }
                            }
                            theirDist = distTmp;
                            printState(() -> "Agent " + agent.getOcc().name
                                    + " my dist: " + myDist + " their dist: " + theirDist);
                            if (myDist > theirDist) {
                                printState(() -> "Agent " + agent.getOcc().name
                                        + " will wait at " + this.goToAgent.getOcc().name);
                                // we are further away,
                                // don't switch and wait
                            } else if ((myDist < theirDist)
                                    || ((myDist == theirDist)
                                    && (goal
                                    .getGoToAgent()
                                    .getPriority(kb) > this.goToAgent
                                    .getOccAgent()
                                    .getPriority(kb)))) {
                                // Reached when this side is nearer, or equally near and the other
                                // client has a higher getPriority. The requeue happens below
                                // because toReserveGoal is now set.
                                this.toReserveGoal = goal;
                                this.toCancelReservation = this.goToAgent
                                        .getOccAgent();
                                printState(() -> "Agent " + agent.getOcc().name
                                        + " will switch to " + finalGoal
                                        .getGoToAgent().getOcc().name);
                            } else {
                                // we are equal, don't switch
                            }
                        } else {
                            // The other client misses fewer helpers, or the same number with fewer
                            // attached, so the agent switches without comparing distances.
                            this.toReserveGoal = goal;
                            this.toCancelReservation = this.goToAgent
                                    .getOccAgent();
                            printState(() -> "Agent " + agent.getOcc().name
                                    + " will switch to " + finalGoal.getGoToAgent()
                                    .getOcc().name);
                            requeueCurrentGoal();
                            return;
                        }
                    }
                }
                // No switch pending: the reserved subgoal becomes current and leaves the queue.
                if (this.toReserveGoal == null) {
                    this.needsNewSteering = true;
                    this.currentGoal = this.newCurrentGoal;
                    this.isWaiting = false;
                    this.goals.remove(this.currentGoal);
                    printState(() -> "Agent " + agent.getOcc().name
                            + " assisting: "
                            + this.currentGoal.getGoToAgent().getOcc().name
                            + " at spot: " + reservedSpot.getTriPoint());
                    // Keeps checking while the client is only partially reserved, so the choice is
                    // re-evaluated every update until all its spots are taken.
                    this.checkingReservation = this.currentGoal.getGoToAgent()
                            .getAssistedEvacClientModule().get().isPartiallyReserved();
                } else {
                    // A switch was chosen by the distance test; the current subgoal returns to the
                    // queue and the new reservation happens in the next preMove.
                    requeueCurrentGoal();
                }
            } // if checking reservation
        }

        /**
         * Polls the heap in its order, so the result is the first matching subgoal by attached
         * count, then priority or distance. Every polled subgoal, including the match, is added
         * back.
         */
        private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal() {
            AssistSingleOccupantGoal ret = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
            while (!this.goals.isEmpty()) {
                final AssistSingleOccupantGoal goal = this.goals.poll();
                OccAgent a = goal.getGoToAgent();
                if (!a.equals(this.goToAgent.getOccAgent())
                        && a.getAssistedEvacClientModule().get().isPartiallyReserved()) {
                    ret = goal;
                    // add it back
                    temp.add(goal);
                    break;
                }
                temp.add(goal);
            }
            addManyGoals(temp);
            return ret;
        }

        /**
         * Same scan as above, but matches clients missing exactly one reservation. It is skipped
         * when updateGoals found no queued client that requires a single agent.
         */
        private AssistSingleOccupantGoal findClosestSingleAgentGoal() {
            if (!this.includesSingleAgentGoals) {
                return null;
            }
            AssistSingleOccupantGoal ret = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
            while (!this.goals.isEmpty()) {
                final AssistSingleOccupantGoal goal = this.goals.poll();
                OccAgent a = goal.getGoToAgent();
                if (!a.equals(this.goToAgent.getOccAgent())
                        && (a.getAssistedEvacClientModule().get()
                                .getMissingReservationCount() == 1)) {
                    ret = goal;
                    temp.add(goal);
                    break;
                }
                temp.add(goal);
            }
            addManyGoals(temp);
            return ret;
        }

        private boolean isTeamGoal(AssistSingleOccupantGoal goal) {
            // A subgoal is parked when its client needs no more reservations or should detach.
            return goal.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved() || shouldDetach(goal);
        }

        /**
         * Moves newly parked subgoals out of the queue and returns parked ones to it when their
         * client loses a reservation. It also recomputes includesSingleAgentGoals from what
         * remains queued.
         */
        private void updateGoals() {
            boolean containsAnyG = false;
            List<AssistSingleOccupantGoal> addToTeam = new ArrayList<>();
            Iterator<AssistSingleOccupantGoal> it = this.goals.iterator();
            while (it.hasNext()) {
                AssistSingleOccupantGoal g = it.next();
                if (isTeamGoal(g)) {
                    it.remove();
                    // Subgoals whose client has left the team are dropped rather than parked.
                    if (isClient(g)) {
                        addToTeam.add(g);
                    }
                } else {
                    if (g.getGoToAgent().getAssistedEvacClientModule().get().getRequiredAttachedAgentsCount() == 1) {
                        containsAnyG = true;
                    }
                }
            }
            this.includesSingleAgentGoals = containsAnyG;
            it = this.teamGoals.iterator();
            while (it.hasNext()) {
                AssistSingleOccupantGoal g = it.next();
                if (!isTeamGoal(g)) {
                    it.remove();
                    // The client is no longer fully reserved, so the subgoal competes in the queue
                    // again.
                    addGoal(g);
                }
            }
            // Added after the second loop, so newly parked subgoals are not checked again in this
            // pass.
            addManyTeamGoals(addToTeam);
        }

        private boolean shouldDetach(AssistSingleOccupantGoal goal) {
            return shouldDetach(goal.getGoToAgent());
        }

        /**
         * True when the agent is not a team client, or when its client module is present and asks
         * to detach.
         */
        public boolean shouldDetach(OccAgent goToAgent) {
            return !isClient(goToAgent)
                    || (goToAgent.getAssistedEvacClientModule().isPresent()
                    && goToAgent.getAssistedEvacClientModule()
                    .get().shouldDetach());
        }

        private boolean isClient(OccAgent goToAgent) {
            return this.d_goal.team.clients.containsKey(goToAgent);
        }

        private boolean isClient(AssistSingleOccupantGoal goal) {
            return isClient(goal.getGoToAgent());
        }

        private void getNewCurrentGoal() {
            if (this.goals.isEmpty()) {
                return;
            }
            // Refreshes distances, at most once per CALC_STEP, so peek sees an up-to-date head.
            calcDistances();
            makeReservation(this.goals.peek());
        }

        private void makeReservation(AssistSingleOccupantGoal g) {
            // The client module must be present; get() throws otherwise.
            this.goToAgent = g.ainfo.agent.getAssistedEvacClientModule().get();
            printState(() -> "Agent " + agent.getOcc().name
                    + " reserving spot: " + this.goToAgent.getOcc().name);
            // Sends the request with this agent's path distance to the client.
            this.goToAgent.requestReservation(this.agent, getDistanceTo(this.goToAgent.getOccAgent()));
            // Entries stay here after a switch; only removeGoals takes them out, and processLost
            // cancels all of them.
            this.myReservations.add(g);
            this.checkingReservation = true;
            this.toReserveGoal = null;
            this.newCurrentGoal = g;
        }

        private void cancelReservation(OccAgent agent) {
            // Prints only when the client reports that a reservation was actually cancelled.
            if (agent.getAssistedEvacClientModule().get().cancelReservation(this.agent)) {
                printState(() -> "Agent " + this.agent.getOcc().name + " canceling reservation with " + agent.getOcc().name);
            }
        }

        /**
         * A PriorityQueue does not reorder an element after its key changes, so each subgoal's
         * distance is updated and a new heap is built. Example: a rebuild at time 3.2 sets the
         * next one to 4.2, so a call at 3.7 returns at once.
         */
        private void calcDistances() {
            if (this.kb.getCurrentSimTime() < this.nextCalcTime) {
                return;
            }
            this.nextCalcTime = this.kb.getCurrentSimTime() + CALC_STEP;
            PriorityQueue<AssistSingleOccupantGoal> newHeap = new PriorityQueue<>();
            // Iterates over a copy so the queue being replaced is not walked while the new heap is
            // filled.
            for (AssistSingleOccupantGoal g : new ArrayList<>(this.goals)) {
                g.distance = getDistanceTo(g.getGoToAgent());
                newHeap.add(g);
            }
            this.goals = newHeap;
        }

        @Override
        public boolean contains(final KB kb, final OccAgent agent,
                final TriPoint point) {
            if (this.currentGoal == null) {
                return false;
            }
            return this.currentGoal.contains(kb, agent, point);
        }

        @Override
        public Collection<ANode> getDestinationRooms() {
            // This goal has no fixed destination rooms.
            return Collections.emptyList();
        }

        @Override
        public TriPoint getSeekPoint(final KB kb, final OccAgent agent) {
            if (this.currentGoal == null) {
                // With no subgoal the agent seeks its own location, which keeps it in place.
                return agent.getLoc();
            }
            return this.currentGoal.getSeekPoint(kb, agent);
        }

        @Override
        public ISeekCalc getIdleSeek(final KB kb, final OccAgent agent) {
            if (this.currentGoal == null) {
                // Without a subgoal, idle seeking falls back to the agent's default goal.
                return AiUtil.getDefaultCurrGoal(agent)
                        .getIdleSeek(kb, agent);
            } else {
                return this.currentGoal.getIdleSeek(kb, agent);
            }
        }

        @Override
        public boolean isUrgent(final KB kb, final OccAgent agent) {
            return false;
        }

        @Override
        public boolean needsNewSteeringBehavior(final KB kb, final OccAgent agent) {
            // The flag wins first and is reset, so each request for new steering is reported once.
            if (this.needsNewSteering) {
                this.needsNewSteering = false;
                return true;
            }
            if (this.currentGoal == null) {
                return false;
            } else {
                return this.currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, agent);
            }
        }

        @Override
        public String toString() {
            if (this.currentGoal != null) {
                return this.currentGoal.toString();
            }
            return "Assist occupants: no current goal";
        }

        private static enum PrintState {
            ALL,
            NONE,
            SELECTED
        }

        /**
         * ATTACH_TO_AGENT walks to and attaches at the client; PASSIVE_MODE follows the client
         * after attaching.
         */
        public static enum AssistSingleOccupantGoalState {
            ATTACH_TO_AGENT, PASSIVE_MODE;
        }

        /**
         * One client as seen by this assistant. Its ordering is by the client's attached count,
         * then by input order or distance. It has no equals override, so collections compare it by
         * identity.
         */
        public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal> {

            public final AssistedEvacTeam team;
            public final AssistedEvacTeam.AssistInfo ainfo;
            private final int priority;
            private final KB kb;
            private final OccAgent agent;
            /**
             * Mutable sort key written by calcDistances. Changing it while the subgoal is in a
             * heap does not reorder that heap.
             */
            public double distance;
            private AttachToAgentGoal.AttachToAgentGoalInstance attachToAgentGoalInstance;
            private PassiveModeGoal.PassiveModeGoalInstance passiveModeGoalInstance;
            private AssistSingleOccupantGoalState state;

            public AssistSingleOccupantGoal(final AssistedEvacTeam team,
                    final AssistedEvacTeam.AssistInfo ainfo, final OccAgent agent, final KB kb) {
                this.team = team;
                this.ainfo = ainfo;
                this.kb = kb;
                this.agent = agent;
                // Rank of the client in the team's input order, by id. Clients not listed get
                // MAX_VALUE and sort after all listed ones.
                this.priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
                reset();
            }

            /**
             * Drops both subgoal instances and returns to ATTACH_TO_AGENT, so the next use begins
             * fresh from the AssistInfo.
             */
            public void reset() {
                this.distance = 0;
                this.attachToAgentGoalInstance = null;
                this.passiveModeGoalInstance = null;
                this.isReachedByAny = false;
                this.state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
            }

            public OccAgent getGoToAgent() {
                return this.ainfo.agent;
            }

            public ITpSource getAttachPoint() {
                initAttachToAgentGoalInstance();
                // The attach point comes from the PointGoal used by the attach instance's
                // go-to-agent subgoal; the cast requires that goal to be a PointGoal.
                PointGoal g = (PointGoal) this.attachToAgentGoalInstance.getGoToAgentGoalInstance().getGoal();
                return g.ptSrc;
            }

            public ISeekCalc getIdleSeek(final KB kb, final OccAgent agent) {
                switch (this.state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return this.attachToAgentGoalInstance.getIdleSeek(kb, agent);
                    case PASSIVE_MODE:
                        // Passive mode supplies no idle seek.
                        return null;
                }
                assert false;
                return null;
            }

            private boolean isReachedByAny;

            public boolean isReached(final KB kb, final OccAgent agent) {
                switch (this.state) {
                    case ATTACH_TO_AGENT:
                        // attaching is tracked through getCurrentGoal() by the caller
                        return false;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        // Passive completion comes from the passive subgoal instance, which is
                        // created on first use.
                        boolean toRet = this.passiveModeGoalInstance.isReached(kb, agent);
                        if (toRet) {
                            this.isReachedByAny = true;
                        }
                        return toRet;
                }
                assert false;
                return false;
            }

            public TriPoint getSeekPoint(final KB kb, final OccAgent agent) {
                switch (this.state) {
                    case ATTACH_TO_AGENT:

                        initAttachToAgentGoalInstance();
                        return this.attachToAgentGoalInstance.getSeekPoint(kb,
                                agent);
                    case PASSIVE_MODE:
                        return agent.getLoc();
                }
                assert false;
                return agent.getLoc();
            }

            public boolean contains(final KB kb, final OccAgent agent,
                    final TriPoint point) {
                switch (this.state) {
                    case ATTACH_TO_AGENT:

                        initAttachToAgentGoalInstance();
                        return this.attachToAgentGoalInstance.contains(kb,
                                agent, point);
                    case PASSIVE_MODE:
                        return false;
                }
                assert false;
                return false;
            }

            /**
             * Returns the instance for the current state, starting it on first use.
             */
            public IGoalInstance getCurrentGoal() {
                switch (this.state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return this.attachToAgentGoalInstance;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        return this.passiveModeGoalInstance;
                }
                assert false;
                return null;
            }

            @Override
            public int compareTo(AssistSingleOccupantGoal o) {
                int atts = compareByAttachedOccs(o);
                if (atts != 0) {
                    return atts;
                }
                if (this.team.clientOrder.isEmpty()) {
                    return compareByDistance(o);
                } else {
                    return orderByInputPreference(o);
                }
            }

            private int compareByAttachedOccs(AssistSingleOccupantGoal o) {
                return o.ainfo.agent.getAssistedEvacClientModule()
                        .get().getAttachedAgentsCount() - this.ainfo.agent
                                .getAssistedEvacClientModule().get()
                                .getAttachedAgentsCount();
            }

            private int orderByInputPreference(AssistSingleOccupantGoal o) {
                // A lower rank comes first; equal ranks, such as two unlisted clients at
                // MAX_VALUE, are ordered by distance.
                int c = Integer.compare(this.priority, o.priority);
                if (c == 0) {
                    return compareByDistance(o);
                }
                return c;
            }

            private int compareByDistance(AssistSingleOccupantGoal o) {
                // Shorter distance first; before any calcDistances run, every distance is 0 after
                // reset.
                return Double.compare(this.distance, o.distance);
            }

            @Override
            public String toString() {
                return this.agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
            }

            private void initAttachToAgentGoalInstance() {
                if (this.attachToAgentGoalInstance != null) {
                    return;
                }
                // Started lazily from the AssistInfo and cast to its instance type, so
                // ainfo.attach must produce that type.
                this.attachToAgentGoalInstance = (AttachToAgentGoal.AttachToAgentGoalInstance) this.ainfo.attach.begin(this.kb, this.agent);
            }

            private void initPassiveModeGoalInstance() {
                if (this.passiveModeGoalInstance != null) {
                    return;
                }
                this.passiveModeGoalInstance = (PassiveModeGoal.PassiveModeGoalInstance) this.ainfo.passive.begin(this.kb, this.agent);
            }
        }

        public OccAgent getCurrentClient() {
            // Null while the agent has no active subgoal, including while it is still checking a
            // reservation.
            return this.currentGoal == null ? null : this.currentGoal.getGoToAgent();
        }

        /**
         * Path length from this agent to the other agent's triangle and location, or positive
         * infinity when no path exists. Results are cached until the next preMove, and other
         * assistants' Instances also read this cache.
         */
        public Double getDistanceTo(OccAgent agent) {
            return this.distanceMap.computeIfAbsent(agent, a -> {
                TriPoint tp = new TriPoint(a.getOcc().tri, a.getOcc().loc);
                Shortest p = new Shortest(new PathGen.PointGoal(new ITpSource.ConstTpSource(tp)));
                return p.getPath(this.kb, this.agent, true) == null
                        ? Double.POSITIVE_INFINITY
                        : p.getPath(this.kb,
                                this.agent, true).length(false);
            });
        }

        public boolean isWaiting() {
            // Also waiting once the own queue is done but parked clients are not all fully
            // occupied.
            return this.isWaiting || (this.isFinished && !this.teamIsFinished);
        }

        /**
         * Moves a subgoal from the team list back into the queue unless it is already queued, so
         * it never sits in both.
         */
        private void reAddGoal(AssistSingleOccupantGoal g) {
            if (!this.goals.contains(g)) {
                this.teamGoals.remove(g);
                addGoal(g);
            } else {
                assert !this.teamGoals.contains(g);
            }
        }

        private void requeueCurrentGoal() {
            if (this.currentGoal != null) {
                // Reset drops the subgoal's attach or passive instance, so a later pick starts
                // over from walking to the client.
                this.currentGoal.reset();
                //we cannot add it to team might already be finished
                assert !this.teamGoals.contains(this.currentGoal);
                addGoal(this.currentGoal);
                this.currentGoal = null;
            }
        }

        @Override
        public void processLost() {
            this.myReservations.forEach(g -> {
                cancelReservation(g.getGoToAgent());
                reAddGoal(g);
            });
            this.currentGoal = null;
            setWaitingRoom(this.agent.getOcc().curNode);
        }

        private void setWaitingRoom(ANode room) {
            // A null room falls back to the agent's own node; clearing the cached behavior makes
            // the next waiting step build one for the new room.
            this.d_waitingRoom = room != null ? room : this.agent.getOcc().curNode;
            this.waitGoalBehavior = null;
        }

    }
}
