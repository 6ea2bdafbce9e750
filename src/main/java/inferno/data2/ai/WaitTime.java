/*
 * Idle goal that waits until a fixed absolute sim time; it owns one prebuilt WaitGoalInstance and
 * returns that same object from every begin call.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class WaitTime implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    private final WaitGoalInstance d_instance;

    public WaitTime(double endTime)
    {
        d_instance = new WaitGoalInstance(this, endTime);
    }

    @Override
    public int hashCode()
    {
        return -290479310 + theUtil.hashCode(d_instance.getTEnd());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Goals with the same end time are equal and hash alike, whichever agent begins them.
        return obj == this || obj instanceof WaitTime && ((WaitTime) obj).d_instance.getTEnd() == d_instance.getTEnd();
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return d_instance;
    }
}
