package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;

/**
 * An idle goal that simply adds or removes tags from the Occupant's tag list.
 * It just adds/removes the stated tag(s), and then does nothing else.
 */
public class ChangeTagGoal implements IIdleGoal, Serializable {
    
    /**
     * The name of the tag indicating the last goal an occupant started following.
     */
    public static final String TAG_NAME_LAST_GOAL_STARTED = "last_goal_started";

    private static final long serialVersionUID = 1L;

    public final Collection<Tag> tags;
    public final Op operator;

    /**
     * Construct an idle goal to add/remove the given tags.
     * @param operator whether to add or remove the tags
     * @param tags the tags to change
     */
    public ChangeTagGoal(Op operator, Tag... tags) {
        this(operator, Sets.fromArrayLHS(tags));
    }
    
    public ChangeTagGoal(Op operator, Collection<Tag> tags) {
        // The collection is stored as given. Later changes by the caller also change this goal's
        // equality and hash.
        this.tags = tags;
        this.operator = operator;
    }

    /** Convenience - create a tag-adding goal */
    public static ChangeTagGoal tag(Tag... tags) {
        return new ChangeTagGoal(Op.TAG, tags);
    }
    /** Convenience - create a tag-removing goal */
    public static ChangeTagGoal untag(Tag... tags) {
        return new ChangeTagGoal(Op.UNTAG, tags);
    }

    @Override
    public boolean equals(Object o) {
        // Tag collections are compared with GoalUtil.setsEqual. hashCode uses the matching
        // GoalUtil.setHashCode.
        return o == this
                || ((o instanceof ChangeTagGoal)
                        && ((ChangeTagGoal) o).operator.equals(operator)
                        && GoalUtil.setsEqual(((ChangeTagGoal) o).tags, tags));
    }

    @Override
    public int hashCode() {
        // Same mixing constant as ChangeCounterGoal; goals of both types with equal component
        // hashes collide.
        return 0x12398fa ^ (operator.hashCode() + GoalUtil.setHashCode(tags));
    }

    @Override 
    public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeTagGoal changeTagGoal;

        public Instance(ChangeTagGoal changeTagGoal) {
            this.changeTagGoal = changeTagGoal;
        }

        @Override public IIdleGoal getGoal() {
            return changeTagGoal;
        }

        @Override public boolean isReached(KB kb, OccAgent agent) {
            return true;
        }

        @Override public void doorCrossed(OccAgent agent, DoorQueue queue) {}

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }

        @Override public void end(KB kb, OccAgent agent) {
            IIdleGoalInstance.super.end(kb, agent);
            // Tags are applied in iteration order, all at the same sim time. An empty collection
            // changes nothing.
            for (Tag tag : changeTagGoal.tags) {
                changeTagGoal.operator.func.accept(kb, tag, agent);
            }
        }

    }

    public static enum Op {
        /**
         * Each tag or untag is stamped with the current sim time.
         */
        TAG((kb, tag, agent) -> tag.tag(kb.getCurrentSimTime(), agent)),
        UNTAG((kb, tag, agent) -> tag.untag(kb.getCurrentSimTime(), agent));

        public final TriConsumer<KB, Tag, OccAgent> func;

        private Op(TriConsumer<KB, Tag, OccAgent> func) { this.func = func; }
    };
}
