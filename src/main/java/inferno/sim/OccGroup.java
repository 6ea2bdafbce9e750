/*
 * Groups simulated occupant agents, tracking members, an optional leader, readiness and a shared
 * speed state. Members join either at once or through a queue filled by joinDynamically and merged
 * on the next update. On its first call, update also turns the initial occupants into agents. Each
 * update then drops agents that are done or now point at another group, and moves the rest into
 * goal ranks in the nested FinishedGoalsCounter. Readiness comes from a plain minimum size or from
 * per-profile minimum counts, and it feeds updateSpeedState, which moves the group between GO,
 * SLOW_DOWN and STOP.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Represents a group of occupants. It handles {@link OccAgent}s joining and leaving the group
 * and helps to coordinate their movement.
 *
 */
public class OccGroup implements IOccGroup, Serializable {

    static final long serialVersionUID = 1L;

    private final int groupID;
    private OccAgent leader;
    private Occupant leaderInitOcc;
    /**
     * Filled by joinDynamically under the group's lock; emptied after addNewMembers merges it.
     */
    private List<OccAgent> newDynamicMembers = new ArrayList<>();
    /**
     * Ranks active members by goals finished since their first update; it shares this group's
     * activeAgents.
     */
    private FinishedGoalsCounter finishedGoalCounter;
    private boolean initialized = false;
    private boolean active = false;
    public final double maxDistance;
    public final double slowdownTime;
    public final boolean requiresLeader;
    /**
     * Insertion-ordered, so update and toString visit members in join order.
     */
    private final Set<OccAgent> activeAgents = new LinkedHashSet<>();
    private final Set<OccAgent> finishedAgents = new HashSet<>();
    public BehaviorSim behavior;
    /**
     * Compared only when no per-profile minimums were given; the short constructor passes 0.
     */
    private Integer minSize;
    /**
     * Latches: once true it stays true until setIsReady resets it.
     */
    private boolean isReady = false;
    public OccGroupType type;
    private Map<OccProfileSim, Integer> minSizeProfMap;
    private Map<OccProfileSim, Integer> prefSizeProfMap;
    /**
     * Counts members per parent profile; it exists only when minSizeProfMap was given.
     */
    private Map<OccProfileSim, Integer> usedProfilesMap;
    public final OccProfileSim leaderProfile;
    private SpeedState speedState;
    public double slowDownStart;
    private boolean isDisconnected = false;
    /**
     * Starts at negative infinity so the first setDisconnected call always starts a new round.
     */
    private double lastDisconnectedReset = Double.NEGATIVE_INFINITY;
    private Set<OccAgent> occsInTheWay;
    /**
     * Slowest maxVel among members, or MAX_VALUE while there are none.
     */
    private double minSpeed = Double.MAX_VALUE;
    public final OccProfileSim.CompRestrictions componentRestrictions;
    private List<Occupant> initOccs;
    public final Color color;
    public final Color templateColor;

    public OccGroup(int groupID, double maxDistance, double slowdownTime,
            boolean requiresLeader, Color color, Color templateColor) {
        // With minSize 0 and no profile maps, isReady is true on its first call, since any size is
        // at least 0.
        this(groupID, maxDistance, slowdownTime, requiresLeader, 0, null, null, null, color, templateColor);
    }

    public OccGroup(int groupID, double maxDistance, double slowdownTime,
            boolean requiresLeader, Integer minSize, Map<OccProfileSim, Integer> minSizeProfMap,
            Map<OccProfileSim, Integer> prefSizeProfMap, OccProfileSim leaderProfile,
            Color color, Color templateColor) {
        this.groupID = groupID;
        this.maxDistance = maxDistance;
        this.slowdownTime = slowdownTime;
        this.requiresLeader = requiresLeader;
        this.minSize = minSize;
        this.minSizeProfMap = minSizeProfMap;
        this.prefSizeProfMap = prefSizeProfMap;
        this.leaderProfile = leaderProfile;
        this.color = color;
        this.templateColor = templateColor;
        this.occsInTheWay = new HashSet<>();
        // Without per-profile minimums, readiness falls back to minSize.
        if (minSizeProfMap != null) {
            usedProfilesMap = new LinkedHashMap<>();
        }
        // The counter copies activeAgents, empty here, into rank 0.
        finishedGoalCounter = new FinishedGoalsCounter(activeAgents, this);
        componentRestrictions = new OccProfileSim.CompRestrictions();
    }

    /**
     * Updates the occupants of this group.
     */
    @Override
    public void update(KB kb) {
        // Init runs first so the initial leader and members are placed before queued joiners.
        init(kb);
        addNewMembers(kb);
        // shouldActivate and shouldDeactivate are exact opposites, so active ends up true exactly
        // when the group has members.
        active = (active || shouldActivate()) && !shouldDeactivate();
        if (!active) {
            return;
        }
        List<OccAgent> doneAgents = new ArrayList<>();
        for (OccAgent occAgent : activeAgents) {
            updateAgent(occAgent, doneAgents);
        }
        // Removal waits until after the loop, because changing the set while iterating it would
        // throw.
        activeAgents.removeAll(doneAgents);
        // The minimum only needs a rescan when a departing agent had exactly the current minimum
        // speed.
        if (!doneAgents.isEmpty() && doneAgents.stream().anyMatch(a -> a.getOcc().maxVel == minSpeed)) {
            updateMinSpeed();
        }
        // Reads the isReady field rather than calling isReady(), so the group stays STOP until
        // something calls isReady() and latches it.
        updateSpeedState(kb);
    }

    /**
     * A full rescan; an empty member set leaves MAX_VALUE.
     */
    private void updateMinSpeed() {
        minSpeed = Double.MAX_VALUE;
        for (OccAgent agent : activeAgents) {
            if (agent.getOcc().maxVel < minSpeed) {
                minSpeed = agent.getOcc().maxVel;
            }
        }
    }

    private void updateAgent(OccAgent occAgent, List<OccAgent> doneAgents) {
        // An agent leaves when it is done or when its occupant's group reference no longer points
        // here.
        if (!occAgent.isDone() && (occAgent.getOcc().occupantGroup == this)) {
            finishedGoalCounter.updateAgent(occAgent);
        } else {
            doneAgents.add(occAgent);
        }
    }

    private void addNewMembers(KB kb) {
        // Ascending priority. Signum keeps fractional gaps: 0.3 vs 0.1 gives 1, where casting the
        // 0.2 difference to int would give 0.
        newDynamicMembers.sort((a, b) -> (int) Math.signum(a.getOcc().priority - b.getOcc().priority));
        for (var newMember : newDynamicMembers) {
            addMember(newMember);
        }
        // Picks the first queued agent, in priority order, whose occupant is flagged as leader.
        if (requiresLeader && leader == null) {
            for (var occAgent : newDynamicMembers) {
                if (occAgent.getOcc().isGroupLeader) {
                    leader = occAgent;
                    break;
                }
            }
        }
        newDynamicMembers.clear();
    }

    private void addMember(OccAgent newMember) {
        activeAgents.add(newMember);
        finishedGoalCounter.addAgent(newMember);
        if (usedProfilesMap != null) {
            // For example, a second member of profile P raises P's count from 1 to 2.
            usedProfilesMap.compute(newMember.getOcc().parentProfile, (p, i) -> {
                if (i == null) return 1;
                else return i + 1;
            });
        }
        if (newMember.getOcc().maxVel < minSpeed) {
            minSpeed = newMember.getOcc().maxVel;
        }
        this.componentRestrictions.add(newMember.getOcc().compRestrictions);
        // updateAgent uses this back-reference to tell whether the agent still belongs here.
        newMember.getOcc().occupantGroup = this;
    }

    private boolean shouldActivate() {
        return !activeAgents.isEmpty();
    }

    private boolean shouldDeactivate() {
        return activeAgents.isEmpty();
    }

    private void init(KB kb) {
        if (!initialized) {
            // Setting the leader before members join stops joinInstantly from choosing another
            // leader.
            if (leaderInitOcc != null) {
                var leader = kb.getAgent(leaderInitOcc.id);
                // Asserts run only when assertions are enabled.
                assert leader != null;
                setLeader(leader);
                leaderInitOcc = null;
            }
            if (initOccs != null) {
                for (var initOcc : initOccs) {
                    var groupMember = kb.getAgent(initOcc.id);
                    assert groupMember != null;
                    joinInstantly(groupMember);
                }
                // Cleared so getInitOccs and getInitLeader return null after init.
                initOccs = null;
            }
            initialized = true;
        }
    }

    public Set<OccAgent> getHighestRankingAgents() {
        return finishedGoalCounter.getHighestRankingAgents();
    }

    public int getMembersRanking(OccAgent occAgent) {
        return finishedGoalCounter.getMembersRanking(occAgent);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Group ").append(groupID).append(":");
        if (leader != null) {
            sb.append("Leader:").append(leader.getName()).append(";");
        }
        sb.append("[");
        for (var agent : activeAgents) {
            sb.append(agent.getName()).append(";");
        }
        sb.append("]");
        return sb.toString();
    }

    public OccAgent getLeader() {
        return leader;
    }

    public boolean hasLeader() {
        return leader != null;
    }

    public boolean isFinished(OccAgent occAgent) {
        return finishedAgents.contains(occAgent);
    }

    @Override
    public synchronized void joinDynamically(OccAgent occupantAgent) {
        newDynamicMembers.add(occupantAgent);
    }

    public void joinInstantly(OccAgent occAgent) {
        addMember(occAgent);
        if (requiresLeader && leader == null) {
            // With no leader profile, the first instant joiner becomes leader.
            if (leaderProfile == null || leaderProfile == occAgent.getOcc().parentProfile) {
                setLeader(occAgent);
                occAgent.getOcc().isGroupLeader = true;
            }
        }
    }

    public Set<OccAgent> getMembers() {
        // Read-only view that still reflects later joins and departures.
        return Collections.unmodifiableSet(activeAgents);
    }

    @Override
    public int getID() {
        return groupID;
    }

    @Override
    public boolean requiresLeader() {
        return requiresLeader;
    }

    @Override
    public BehaviorSim getBehavior() {
        return behavior;
    }

    @Override
    public double getMaxDistance() {
        return maxDistance;
    }

    @Override
    public double getSlowdownTime() {
        return slowdownTime;
    }

    public synchronized boolean isReady() {
        if (usedProfilesMap == null) {
            // With minSize 3 this is false at 2 members and true at 3, and it stays true if
            // members leave later.
            isReady = isReady || activeAgents.size() >= minSize;
        } else if (!isReady) {
            var ready = true;
            // Every profile listed in minSizeProfMap must reach its count; members of other
            // profiles do not count.
            for (var entry : minSizeProfMap.keySet()) {
                if (usedProfilesMap.getOrDefault(entry, 0) < minSizeProfMap.get(entry)) {
                    ready = false;
                    break;
                }
            }
            isReady |= ready;
        }
        return isReady;
    }

    public void setIsReady(boolean isReady) {
        this.isReady = isReady;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setLeader(OccAgent leader) {
        this.leader = leader;
    }

    public boolean canJoin(OccAgent occAgent) {
        // With preferred sizes, only a listed profile with free slots may join, whatever the
        // readiness. For example, preferred 2 and used 1 gives true, while used 2 gives false.
        if (prefSizeProfMap != null) {
            var parentProfile = occAgent.getOcc().parentProfile;
            if (!prefSizeProfMap.containsKey(parentProfile)) {
                return false;
            } else {
                return prefSizeProfMap.get(parentProfile) > usedProfilesMap.getOrDefault(parentProfile, 0);
            }
        }
        // Without preferred sizes, agents may join only until the group is ready.
        return !isReady();
    }

    private void updateSpeedState(KB kb) {
        if (!isReady)
            speedState = SpeedState.STOP;
        else if (isDisconnected) {
            // Members in the way keep a disconnected group moving.
            if (!occsInTheWay.isEmpty())
                speedState = SpeedState.GO;
            else if (speedState == SpeedState.GO) {
                // The first disconnected update after GO starts the slowdown clock. With
                // slowdownTime 5 and a start at 10, the group stops once sim time passes 15, then
                // stays STOP while disconnected with no one in the way.
                speedState = SpeedState.SLOW_DOWN;
                slowDownStart = kb.getCurrentSimTime();
            }
            else if (speedState == SpeedState.SLOW_DOWN
                    && kb.getCurrentSimTime() - slowDownStart > slowdownTime)
                speedState = SpeedState.STOP;
        } else
            speedState = SpeedState.GO;
    }

    public synchronized void setDisconnected(boolean isDisconnected, double lastDisconnectedReset) {
        // A new reset value starts a round with the flag true. Each call then ANDs in its own
        // value, so the group stays disconnected only if every call in the round reports true. For
        // example, (true, t1) then (false, t1) leaves false until a call with t2.
        if (this.lastDisconnectedReset != lastDisconnectedReset) {
            this.isDisconnected = true;
            this.lastDisconnectedReset = lastDisconnectedReset;
        }
        this.isDisconnected &= isDisconnected;
    }

    public SpeedState getSpeedState() {
        return speedState;
    }

    public synchronized void setInTheWay(OccAgent occAgent, boolean inTheWay) {
        // Set semantics: adding twice or removing an absent agent changes nothing.
        if (inTheWay)
            occsInTheWay.add(occAgent);
        else occsInTheWay.remove(occAgent);
    }

    public int getCurrentSize() {
        return getMembers().size();
    }

    public double getMinVel() {
        return minSpeed;
    }

    public void addOccOnInit(Occupant groupMember) {
        // Null occupants are ignored.
        if (groupMember == null) {
            return;
        }
        if (initOccs == null) {
            initOccs = new ArrayList<>();
        }
        initOccs.add(groupMember);
    }

    public void addLeaderOnInit(Occupant leaderInitOcc) {
        this.leaderInitOcc = leaderInitOcc;
    }

    public List<Occupant> getInitOccs() {
        return initOccs;
    }

    public Occupant getInitLeader() {
        return leaderInitOcc;
    }

    public OccProfileSim getNextProfile(Random random) {
        if (prefSizeProfMap != null) {
            // Shuffles a copy so that a random profile with free slots is returned; the result is
            // null when no slot is left or no preferences exist.
            var shuffled = new ArrayList<>(prefSizeProfMap.keySet());
            Collections.shuffle(shuffled, random);
            for (var profile : shuffled) {
                // For example, preferred 3 with 1 used leaves 2 free slots, so the profile
                // qualifies.
                if (prefSizeProfMap.get(profile) - usedProfilesMap.getOrDefault(profile, 0) > 0) {
                    return profile;
                }
            }
        }
        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Buckets agents so that index i holds those that finished i goals since their first update.
     */
    public static class FinishedGoalsCounter implements Serializable {

        static final long serialVersionUID = 1L;
        private final ArrayList<Set<OccAgent>> ranking;
        /**
         * Identity-keyed; it stores each agent's goal index at its first updateAgent call.
         */
        private final IdentityHashMap<OccAgent, Integer> startingGoalIDs;
        private final int groupID;
        private OccGroup group;

        public FinishedGoalsCounter(Collection<OccAgent> members, OccGroup occGroup) {
            this.groupID = occGroup.groupID;
            this.group = occGroup;
            this.ranking = new ArrayList<>();
            ranking.add(new LinkedHashSet<>(members));
            startingGoalIDs = new IdentityHashMap<>();
        }

        public void addAgent(OccAgent member) {
            // New members start at rank 0.
            ranking.get(0).add(member);
        }

        public void addAgents(List<OccAgent> members) {
            ranking.get(0).addAll(members);
        }

        /**
         * Moves the agent to the rank given by the number of goals it finished since joining.
         */
        public void updateAgent(OccAgent occAgent) {
            // For example, an agent first seen at goal 4 and now at goal 6 lands in rank 2.
            int startingID = startingGoalIDs.computeIfAbsent(occAgent, a -> a.getGoalIx());
            int currentRank = occAgent.getGoalIx() - startingID;
            // Adds empty buckets until the target index exists.
            if (currentRank >= ranking.size()) {
                for (int i = ranking.size(); i <= currentRank; i++) {
                    ranking.add(new LinkedHashSet<>());
                }
            }
            if (!ranking.get(currentRank).contains(occAgent)) {
                // Only lower ranks are cleared, since the agent moves up from one of them.
                for (int rank = 0; rank < currentRank; rank++) {
                    ranking.get(rank).remove(occAgent);
                }
                ranking.get(currentRank).add(occAgent);
            }
        }

        public Set<OccAgent> getHighestRankingAgents() {
            // The top bucket can hold agents that have left, so it is filtered against active
            // members. The result may be empty even when lower ranks are not.
            Set<OccAgent> highestRanking = new LinkedHashSet<>(ranking.get(ranking.size() - 1));
            highestRanking.retainAll(group.activeAgents);
            return Collections.unmodifiableSet(highestRanking);
        }

        public int getMembersRanking(OccAgent occAgent) {
            // Agents never passed to updateAgent rank 0.
            if (!startingGoalIDs.containsKey(occAgent)) {
                return 0;
            }
            int startingGoalID = startingGoalIDs.get(occAgent);
            // A done agent counts as goal index 0, so its result is minus its starting index.
            int groupRank = occAgent.isDone() ? 0 : occAgent.getGoalIx();
            return groupRank - startingGoalID;
        }
    }

    /**
     * The state is recomputed on every active update by updateSpeedState.
     */
    public static enum SpeedState {
        GO,
        SLOW_DOWN,
        STOP;
    }
}
