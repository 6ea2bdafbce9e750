/*
 * Idle goal that waits until the next multiple of a fixed interval on the sim clock and gives that
 * boundary to WaitGoalInstance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class WaitIntervalGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    private final double d_interval;

    public WaitIntervalGoal(double interval)
    {
        d_interval = interval;
    }

    @Override
    public int hashCode()
    {
        return -1842135061 + theUtil.hashCode(d_interval);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitIntervalGoal && ((WaitIntervalGoal) obj).d_interval == d_interval;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        final double curTime = kb.getCurrentSimTime();
        // Rounds up to a boundary: interval 10 at time 23 gives ceil(2.3)·10 = 30; at exactly 30
        // this also gives 30, which the next step pushes to 40.
        double endTime = Math.ceil(curTime / d_interval) * d_interval;
        if (theUtil.eq(endTime, curTime, 0))
            // if we happen to end exactly on an boundary just add another
            // interval
            endTime += d_interval;
        return new WaitGoalInstance(this, endTime);
    }
}
