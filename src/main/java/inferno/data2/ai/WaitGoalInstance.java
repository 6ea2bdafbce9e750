/*
 * Timed-wait instance shared by the wait goals here: it stores an absolute end time and is reached
 * once the sim clock gets there.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

class WaitGoalInstance implements IIdleGoalInstance, Serializable
{
    static final long serialVersionUID = 1L;

    private final IIdleGoal d_goal;
    private double d_tEnd;

    public WaitGoalInstance(IIdleGoal goal, double tEnd)
    {
        d_goal = goal;
        d_tEnd = tEnd;
    }

    @Override
    public IIdleGoal getGoal()
    {
        return d_goal;
    }

    public double getTEnd()
    {
        return d_tEnd;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        // Inclusive comparison: with tEnd 30, the goal is reached at exactly 30.0 s.
        return kb.getCurrentSimTime() >= d_tEnd;
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door)
    {
    }

    @Override
    public double getEndTime(KB kb)
    {
        return d_tEnd;
    }
}
