/*
 * Tracks which agents carry a named tag and how long each has carried it. Tagging is counted per
 * agent, so nested tag calls need matching untag calls before the agent leaves the tagged set. The
 * per-agent Info banks tagged time as calls arrive, and tag and untag are synchronized on the Tag.
 */
package inferno.data2;

import inferno.sim.OccAgent;
import inferno.util.ModifiableInt;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.IdentityHashSet;

public class Tag implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final String desc;
    public final boolean predefined;

    public Tag(String name, String desc, boolean predefined) {
        this.name = name;
        this.desc = desc;
        this.predefined = predefined;
        d_occCounts = new IdentityHashSet();
        d_stats = new IdentityHashMap<>();
    }

    @Override
    public String toString() {
        return String.format("Tag: %s", name);
    }

    /**
     * Example: a tag at 2, then a tag at 5, banks 3 and restarts the clock at 5; an untag at 7
     * only drops the count to 1; an untag at 9 banks 4 more, for 7 in total.
     */
    public synchronized void tag(double tNow, OccAgent occ) {
        final Info stats = d_stats.computeIfAbsent(occ, newStats);

        d_occCounts.add(occ);
        ++stats.count;

        // Infinity marks an agent that was never tagged, so the first tag just starts the clock.
        if (Double.isInfinite(stats.tLastTagged))
            stats.tLastTagged = tNow;
        else {
            if (stats.count > 1 && stats.tLastTagged < tNow) // already tagged: keep the time tagged so far
                stats.tAccum += tNow - stats.tLastTagged;
            stats.tLastTagged = Math.max(tNow, stats.tLastTagged);
        }
    }

    public synchronized void untag(double tNow, OccAgent occ) {
        final Info stats = d_stats.computeIfAbsent(occ, newStats);

        --stats.count;
        if (stats.count <= 0)
            d_occCounts.remove(occ);

        stats.tLastUntagged = Math.max(tNow, stats.tLastUntagged);

        // Time is banked only when the last nested tag is released.
        if (stats.count <= 0 && stats.tLastTagged < stats.tLastUntagged)
            stats.tAccum += stats.tLastUntagged - stats.tLastTagged;
    }

    public boolean isTagged(OccAgent occ) {
        return d_occCounts.contains(occ);
    }

    public int getTaggedCount() {
        return d_occCounts.size();
    }

    /**
     * Returns the internal set itself, so it reflects later tag and untag calls.
     */
    public Set<OccAgent> getTaggedAgents() {
        return d_occCounts;
    }

    public Info getInfo(OccAgent occ) {
        // Agents never seen share one default Info with no time accumulated.
        return d_stats.getOrDefault(occ, s_emptyStats);
    }

    public boolean getAnyWereEverTagged() {
        return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged));
    }

    public boolean getAnyWereEverUntagged() {
        return d_stats.values().stream().anyMatch(s -> s.tLastUntagged != 0);
    }

    public static class Info implements Serializable {
        static final long serialVersionUID = 1L;

        public double tLastTagged;
        public double tLastUntagged;
        private double tAccum;
        private int count;

        public Info() { tLastTagged = Double.POSITIVE_INFINITY; tLastUntagged = 0; tAccum = 0; count = 0; }

        /**
         * While the agent is still tagged, adds the running span since tLastTagged to the banked
         * time; e.g. banked 3, tagged since 5 and tNow 6 gives 4.
         */
        public double getTAccum(double tNow) {
            double tAccum = this.tAccum;
            if (count > 0) {
                assert !Double.isInfinite(tLastTagged);
                assert tLastTagged == 0 || tLastTagged > tLastUntagged;
                tAccum += tNow - tLastTagged;
            }
            return tAccum;
        }
    }

    /**
     * Agents are added on each tag and removed once their count drops to zero or below; they are
     * compared by identity.
     */
    private final Set<OccAgent> d_occCounts;
    private final Map<OccAgent, Info> d_stats;

    private static final Function<OccAgent, ModifiableInt> newMInt = k -> new ModifiableInt();
    private static final Function<OccAgent, Info> newStats = k -> new Info();
    private static final ModifiableInt s_mint0 = new ModifiableInt(0);
    private static final Info s_emptyStats = new Info();
}
