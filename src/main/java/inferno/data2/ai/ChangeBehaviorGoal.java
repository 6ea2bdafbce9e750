/*
 * Draws a new behavior for an occupant from a weighted urn and pushes it onto the occupant's
 * behavior stack when the goal's instance ends. init must supply the urn before any instance ends,
 * because end reads it directly. The instance counts as reached at once and reports no end time,
 * so all the work happens in end.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.stat.IUrn;

/**
 * An idle goal that simply changes the occupant's behavior so it takes effect next.
 */
public class ChangeBehaviorGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Weighted urn shared by every instance this goal begins; it stays null until init runs.
     */
    private IUrn<BehaviorSim> d_behaviors;
    
    /**
     * Initialize the goal.
     * @param behaviors a urn of BehaviorSim objects
     */
    public void init(IUrn<BehaviorSim> behaviors) {
        d_behaviors = behaviors;
    }

    @Override public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public BehaviorSim getSampledBehavior(Random random) {
        return d_behaviors.getValue(random);
    }

    public IUrn<BehaviorSim> getBehaviorUrn() {
        return d_behaviors;
    }

    /**
     * Unmodifiable view of the urn's weight keys, that is, every behavior the urn holds a weight
     * for.
     */
    public Set<BehaviorSim> getAllTargetBehaviors() {
        return Collections.unmodifiableSet(d_behaviors.getWeights().keySet());
    }

    public static class Instance implements IIdleGoalInstance {

        private ChangeBehaviorGoal d_goal;

        public Instance(ChangeBehaviorGoal goal) { d_goal = goal; }

        @Override public boolean isReached(KB kb, OccAgent agent) { return true; }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue queue) { }

        @Override public IIdleGoal getGoal() { return d_goal; }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }

        @Override public void end(KB kb, OccAgent agent) {
            // The seed mixes the occupant's own seed with the sim time times 1000, truncated to a
            // long. At time 12.3456 the second term is 12345, so the same occupant at the same
            // time always draws the same behavior.
            long seed = agent.getOcc().rseed ^ ((long) (1000.0 * kb.getCurrentSimTime()));
            BehaviorSim newBehavior = d_goal.d_behaviors.getValue(new Random(seed));
            
            if (newBehavior != null) {
                agent.getOcc().behaviorStack.push(new BehaviorSim.BehaviorInProgress(newBehavior, -1));
            }
        }
    }
}
