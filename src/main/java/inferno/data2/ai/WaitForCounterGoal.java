/*
 * Makes an occupant idle until a shared Counter satisfies a condition on its BigDecimal value. The
 * goal holds the counter and the predicate. Each Instance checks them whenever asked whether it is
 * reached, and otherwise uses the default idle steering and progress from IIdleGoalInstance.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;

public class WaitForCounterGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    public final Counter counter;
    public final Predicate<BigDecimal> condition;

    public WaitForCounterGoal(Counter counter, Predicate<BigDecimal> condition)
    {
        this.counter = counter;
        this.condition = condition;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two goals are equal only if both counter and condition are equal; lambda predicates
        // without their own equals compare by identity.
        return obj == this || obj instanceof WaitForCounterGoal && ((WaitForCounterGoal) obj).counter.equals(counter) && ((WaitForCounterGoal) obj).condition.equals(condition);
    }

    @Override
    public int hashCode()
    {
        // Addition binds first: 717814 XOR the sum of the two hashes.
        return 717814 ^ counter.hashCode() + condition.hashCode();
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new WaitForCounterGoal.Instance(this);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    public static class Instance implements IIdleGoalInstance
    {
        static final long serialVersionUID = 1L;

        private WaitForCounterGoal waitForCounterGoal;

        public Instance(WaitForCounterGoal waitForCounterGoal)
        {
            this.waitForCounterGoal = waitForCounterGoal;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return waitForCounterGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Evaluated fresh on each call with no stored state, so the goal becomes reached the
            // first time the counter passes the test.
            return waitForCounterGoal.counter.test(waitForCounterGoal.condition);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            return IIdleGoalInstance.super.generateSteeringBehavior(kb, occ);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            return IIdleGoalInstance.super.getProgress(kb, agent);
        }

        @Override
        public double getEndTime(KB kb)
        {
            // Reports the current sim time as its end, so the reported end moves forward with
            // every query.
            return kb.getCurrentSimTime();
        }
    }
}
