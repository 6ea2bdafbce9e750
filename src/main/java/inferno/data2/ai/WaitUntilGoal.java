/*
 * Idle goal whose end time comes from an IWaitUntilSrc, which gets the current time and a seed and
 * returns the absolute time to wait until.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class WaitUntilGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    private static final long s_delaySeed = 11242279853998l;

    public final IWaitUntilSrc waitSrc;

    public WaitUntilGoal(IWaitUntilSrc waitSrc)
    {
        this.waitSrc = waitSrc;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitUntilGoal && ((WaitUntilGoal) obj).waitSrc.equals(waitSrc);
    }

    @Override
    public int hashCode()
    {
        return 31 * 7 + waitSrc.hashCode();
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
        double tEnd = waitSrc.getWaitTime(curTime, genRandomSeed(agent, curTime));

        return new WaitGoalInstance(this, tEnd);
    }

    private static long genRandomSeed(OccAgent agent, double curTime)
    {
        // Mixes the occupant's seed, a fixed constant and the whole-second sim time, so one
        // occupant starting within the same second gets the same seed; the constant differs from
        // WaitGoal's.
        return agent.getOcc().rseed ^ s_delaySeed ^ (long) curTime;
    }
}
