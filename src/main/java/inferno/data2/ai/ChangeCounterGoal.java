/*
 * Applies a BigDecimal operator to a counter as an immediate idle goal. Each instance does not
 * change the counter in end. Instead it wraps the default idle steering in a
 * PostOpSteeringBehavior whose operation is a ChangeCounterOp, so the change runs through the
 * steering layer. The instance counts as reached at once and reports no end time.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * An idle goal that simply changes a counter.
 * It just changes the stated counter, and then does nothing else.
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final Counter counter;
    public final UnaryOperator<BigDecimal> operator;

    /**
     * @param counter the counter to change
     * @param operator BigDecimal -> BigDecimal operation
     */
    public ChangeCounterGoal(Counter counter, UnaryOperator<BigDecimal> operator) {
        this.counter = counter;
        this.operator = operator;
    }

    /**
     * Goals match on both counter and operator. Lambdas compare by identity, so two goals built
     * from separate but identical lambdas are not equal.
     */
    @Override
    public boolean equals(Object o) {
        return o == this
                || ((o instanceof ChangeCounterGoal)
                        && ((ChangeCounterGoal) o).counter.equals(counter)
                        && ((ChangeCounterGoal) o).operator.equals(operator));
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal goals hash alike.
        return 0x12398fa ^ (counter.hashCode() + operator.hashCode());
    }

    @Override public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeCounterGoal changeCounterGoal;

        public Instance(ChangeCounterGoal changeCounterGoal) {
            this.changeCounterGoal = changeCounterGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return changeCounterGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue queue) {
        }

        /**
         * Each call builds a fresh ChangeCounterOp around this same goal, so the counter and
         * operator it applies are the ones fixed at construction.
         */
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            ISteeringBehavior idleSteering = IIdleGoalInstance.super.generateSteeringBehavior(
                    kb, agent);
            return new PostOpSteeringBehavior(idleSteering, new ChangeCounterOp(changeCounterGoal));
        }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Implements Serializable as well as BiConsumer, which a plain lambda for the same operation
     * would not be.
     */
    private static class ChangeCounterOp implements BiConsumer<KB, OccAgent>, Serializable {
        private static final long serialVersionUID = 1L;

        public final ChangeCounterGoal goal;

        public ChangeCounterOp(ChangeCounterGoal goal) {
            this.goal = goal;
        }

        public void accept(KB kb, OccAgent agent) {
            // Changes the goal's counter itself and ignores kb and agent, so every occupant that
            // runs this goal alters the same counter.
            goal.counter.apply( goal.operator );
        }
    }
}
