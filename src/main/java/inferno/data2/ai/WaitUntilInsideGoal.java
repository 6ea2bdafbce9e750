package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;

import java.io.Serializable;
import java.util.Collection;

/**
 * Idle goal that waits until the agent's current node is one of the goal nodes, wandering inside
 * those rooms in the meantime.
 */
public class WaitUntilInsideGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Kept by reference and not copied, so later changes to the collection change the goal.
     */
    private final Collection<ANode> d_goals;

    public WaitUntilInsideGoal(Collection<ANode> goals)
    {
        d_goals = goals;
    }

    @Override
    public int hashCode()
    {
        // setHashCode is paired with setsEqual so that equal goals hash alike.
        return 2245153 + GoalUtil.setHashCode(d_goals);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitUntilInsideGoal && GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal) obj).d_goals);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    public Collection<ANode> getGoals()
    {
        return d_goals;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new WaitUntilInsideGoal.Instance(this);
    }

    public static class Instance implements IIdleGoalInstance
    {
        static final long serialVersionUID = 1L;

        private WaitUntilInsideGoal waitUntilInsideGoal;

        public Instance(WaitUntilInsideGoal waitUntilInsideGoal)
        {
            this.waitUntilInsideGoal = waitUntilInsideGoal;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return waitUntilInsideGoal;
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent occ)
        {
            // Wander inside the goal rooms
            // TODO: idle routines are somewhat confused: IIdleGoalInstance
            // has a generate(…) method which should be the sole idle wander
            // goal.
            // if the instance also has getIdleSeek(…) which, if available, is
            // used to initialize the base seek class (typically a concurrent
            // seek that needs base idle wander)
            // then we shouldn't have special subclasses of Wander that do the
            // same thing as ConcurrentSeek(idleseek, wander)
            RoomGoal roomGoal = new RoomGoal(waitUntilInsideGoal.getGoals());
            // Built fresh on each call from the goal nodes, and nothing is cached between calls.
            WanderRoom wanderCalc = new WanderRoom(kb, occ, roomGoal.getRooms(), false);
            IPathPlanner roomPathPlanner = roomGoal.getPathPlanner(kb, occ);
            // The wander calc is combined with the same rooms and their path planner.
            ISeekCalc seekCalc = new WanderRoomSafe(wanderCalc, roomGoal.getRooms(), roomPathPlanner);
            return seekCalc;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Compares nodes by identity. An empty goal collection is never reached.
            for (ANode node : waitUntilInsideGoal.d_goals)
                if (agent.getOcc().curNode == node)
                    return true;
            return false;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            // No deadline. The goal ends only when the agent is inside one of the goal nodes or
            // end() is called.
            return Double.POSITIVE_INFINITY;
        }

    }
}
