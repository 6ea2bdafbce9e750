package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Steering sub-behavior that keeps the agent from running into other occupants.  Along a
 * candidate direction the nearest occupant the agent would hit is found; the cost rises as
 * the distance left before reaching the separation distance from that occupant falls short
 * of what the agent needs to stop.  Occupants the agent outranks are left to move aside.
 */
public class AvoidOccs {
    /**
     * Passed to every senseNearestOccHits call of this class.
     */
    public static final int FILTERID = -1348979970;

    /** Whether the other occupants' motion is taken into account */
    private final boolean d_predict;

    /**
     * @param predict if true, the hits account for where the other occupants are moving;
     * otherwise they are treated as standing
     */
    public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, double sepDist, boolean predict) {
        d_predict = predict;
    }

    /** @return how far away occupants must be sensed to avoid them in time */
    public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
        double maxVel = oi.cache.maxVel;
        // For example, an enclosing radius of 0.3 m, sepDist 0.2 m, maxVel 1.2 m/s, reacTime 0.5 s
        // and a stopping distance of 0.4 m give 0.3 + 0.2 + 0.6 + 0.4 = 1.5 m.
        return oi.shapeAgents.getEnclosingRadius() + sepDist + maxVel * oi.oa.getOcc().reacTime
                + OccAgent.calcStopDist(maxVel, oi.oa.getMaxStopAccel(kb));
    }

    /**
     * @return whether the agent must keep apart from other: not when it outranks other,
     * who then moves aside
     */
    public static boolean getSeparateEnabled(KB kb, OccInfo oi, OccAgent other) {
        // A result of 0 still keeps apart, so only an agent that strictly outranks other skips it.
        return InvSteerUtil.compare(kb, oi, other) >= 0;
    }

    /**
     * @param tHit time until the agent, moving along dir at its maximum speed, touches other
     * (as given by {@link Senses#senseNearestOccHits})
     * @return the distance the agent travels along dir before touching other
     */
    public static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent other, double tHit) {
        if (dir == null) {
            return 0;
        }
        // Scales with the length of dir. For example, tHit 2 s, maxVel 1.5 m/s and a unit dir give
        // 3 m.
        return tHit * oi.cache.maxVel * dir.length();
    }

    /**
     * @param hitDist distance the agent can travel before touching other
     * @param keepSepDist whether to stop at the separation distance from other rather than at contact
     * @param sepDist the agent's separation distance
     * @param maxVel the agent's maximum speed in the direction considered
     * @return the cost and the highest speed that lets the agent stop in time
     */
    public static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent other, double hitDist,
            boolean keepSepDist, double sepDist, double maxVel) {
        double stopDist = hitDist;
        if (keepSepDist) {
            // The separation distance kept from other reduces the room left to stop.
            stopDist -= IdleSeparation.getSepDist(kb, oi, seekInfo, other, sepDist);
        }
        // Already within the separation distance, or unable to move this way: full cost and speed
        // 0.
        if (stopDist <= 0 || maxVel <= 0) {
            return new double[] {1, 0};
        }
        double vel = Math.min(InvSteerUtil.getCost(kb, oi, stopDist)[1], maxVel);
        // For example, a stopping speed of 0.6 m/s with maxVel 1.2 m/s gives cost 0.5.
        return new double[] {InvSteerUtil.clampCost(1 - vel / maxVel), vel};
    }

    /**
     * @param dir candidate direction, or null to stand still
     * @param idlerFilter the waiting occupants to avoid (others that are waiting are ignored)
     * @param sepDist the agent's separation distance
     * @param highCostConsumer told of the occupant that makes the direction costly (can be null)
     * @return the cost and speed limit of the nearest occupant hit along dir, or null when
     * standing still
     */
    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
            Predicate<OccAgent> idlerFilter, double sepDist, Consumer<OccAgent> highCostConsumer) {
        if (dir == null) {
            return null;
        }
        List<Pair<OccAgent, Double>> hits = new ArrayList<>();
        // The list slot passed selects whether hits account for the other occupants' motion or
        // treat them as standing.
        if (d_predict) {
            senses.senseNearestOccHits(kb, FILTERID, oi, dir, hits, null);
        } else {
            senses.senseNearestOccHits(kb, FILTERID, oi, dir, null, hits);
        }
        double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);
        for (Pair<OccAgent, Double> hit : hits) {
            OccAgent other = hit.v1;
            // A NaN time means no contact. Waiting occupants outside idlerFilter and occupants the
            // agent outranks are skipped.
            if (Double.isNaN(hit.v2) || other.isWaiting(kb) && !idlerFilter.test(other)
                    || !getSeparateEnabled(kb, oi, other)) {
                continue;
            }
            double[] cost = getCost(kb, oi, seekInfo, other, getHitDist(kb, oi, dir, other, hit.v2), true,
                    sepDist, maxVel);
            if (highCostConsumer != null && cost[0] > 0) {
                highCostConsumer.accept(other);
            }
            // Only the first hit that passes the filters decides the cost; later hits are ignored.
            return cost;
        }
        // With no relevant hit, the cost is 0 and the agent's overall maximum speed is allowed,
        // not the speed for dir.
        return new double[] {0, oi.cache.maxVel};
    }

    /**
     * Decides whether a stuck agent may pass through the occupants it is avoiding (with raised
     * priority).  It may if each of them is waiting and not to be yielded to, or is itself
     * blocked by the agent and has the higher id, or, for the leader of a lane, is in counterflow.
     *
     * @param avoidOccs the occupants blocking the agent
     * @param isLaneLeader whether the agent leads its lane
     * @return a free pass, or the occupant to keep avoiding
     */
    public static FreePassResult getFreePass(KB kb, OccAgent oa, Senses senses, OccAgent[] avoidOccs,
            SeekInfo seekInfo, boolean isLaneLeader) {
        for (OccAgent other : avoidOccs) {
            // Null entries are skipped, and an empty array gives a free pass. The first occupant
            // that may not be passed is returned.
            if (other != null && !mayPass(kb, oa, senses, other, seekInfo, isLaneLeader)) {
                return new FreePassResult(false, other);
            }
        }
        return FreePassResult.pass();
    }

    private static boolean mayPass(KB kb, OccAgent oa, Senses senses, OccAgent other, SeekInfo seekInfo,
            boolean isLaneLeader) {
        if (other.isWaiting(kb)) {
            return !InvSteerUtil.getYieldToIdler(kb, oa, other);
        }
        if (other.getAvoidOcc() == oa) {
            // blocked by each other: one of them has to go first
            return oa.getId() < other.getId();
        }
        // Counterflow only grants a pass to a lane leader that has a seek direction.
        return isLaneLeader && seekInfo.seekDir != null
                && senses.getFlow(kb, oa, seekInfo, other, Senses.getSeekDir(other)) == Senses.Flow.COUNTER;
    }

    /** Outcome of {@link AvoidOccs#getFreePass}. */
    public static class FreePassResult {
        /**
         * Shared instance for every free pass; its avoidOcc is always null.
         */
        private static final FreePassResult PASS = new FreePassResult(true, null);

        /** Whether the agent may pass through the occupants it avoids */
        public final boolean freePass;
        /** Without a free pass, the occupant the agent keeps avoiding */
        public final OccAgent avoidOcc;

        public FreePassResult(boolean freePass, OccAgent avoidOcc) {
            this.freePass = freePass;
            this.avoidOcc = avoidOcc;
        }

        /** @return a free pass with no occupant to avoid */
        public static FreePassResult pass() {
            return PASS;
        }
    }
}
