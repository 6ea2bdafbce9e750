/*
 * Provides a shared idle goal that never completes by itself. Its Instance is never reached and
 * reports an infinite end time. When steering is generated, it makes the agent wander idly around
 * its location at that moment. Progress is judged by a shared ProgressNote that looks only at the
 * kb's pending events and ignores the previous note.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;

import java.io.Serializable;

/**Wait forever only ends when end() is called.
 */
public class WaitForeverGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;
    /**
     * One shared instance; equality accepts any WaitForeverGoal, so every instance, subclasses
     * included, compares equal and hashes alike.
     */
    public final static WaitForeverGoal INSTANCE = new WaitForeverGoal();

    protected WaitForeverGoal() {}

    @Override
    public int hashCode()
    {
        return 82467088;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitForeverGoal;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new WaitForeverGoal.Instance(this);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    public static class Instance implements IIdleGoalInstance
    {
        static final long serialVersionUID = 1L;

        private WaitForeverGoal waitForeverGoal;

        public Instance(WaitForeverGoal waitForeverGoal)
        {
            this.waitForeverGoal = waitForeverGoal;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return waitForeverGoal;
        }

        @Override
        public double getEndTime(KB kb)
        {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            return false;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            // The target source is a constant taken from the location when steering is generated,
            // so wandering stays around that spot.
            return SteerUtil.newIdleSteer(kb, occ, Wander::new, () -> new ITpSource.ConstTpSource(occ.getLoc()));
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            return WaitForeverGoal.ProgressNote.INSTANCE;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }
    }

    private static class ProgressNote implements IProgressNote
    {
        /**
         * Holds no state, so one note serves every agent.
         */
        public final static ProgressNote INSTANCE = new ProgressNote();

        @Override
        public boolean isMakingProgress(KB kb, Object occClass, IProgressNote prevNote)
        {
            // If we receive events, then we are making progress
            return !kb.getEvents().isEmpty();
        }

    }
}
