/*
 * Idle goal that waits a possibly random number of seconds drawn from a distribution; begin draws
 * the delay and gives a WaitGoalInstance the absolute end time.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class WaitGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    private final static long s_delaySeed = 275670542901161l;

    public IDistributedVal<UnitDouble> time;

    public WaitGoal(double time)
    {
        // A plain number becomes a constant distribution in seconds, so every draw returns it.
        this((IDistributedVal) new ConstantCurve(new UnitDouble(time, SI.SECOND)));
    }

    public WaitGoal(IDistributedVal<UnitDouble> time)
    {
        this.time = time;
    }

    @Override
    public int hashCode()
    {
        return 54521850 + theUtil.hashCode(time);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof WaitGoal))
            return false;

        WaitGoal that = (WaitGoal) obj;
        return time.equals(that.time);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    public double getWaitTime(KB kb, Occupant occ)
    {
        Random rand = new Random();
        // The seed mixes the occupant's seed, a fixed constant and the sim time truncated to whole
        // seconds, so draws repeat: the same occupant starting at 12.3 s or at 12.9 s gets the
        // same delay.
        rand.setSeed(occ.rseed ^ s_delaySeed ^ (long) kb.getCurrentSimTime());

        return time.getValue(rand).get(SI.SECOND);
    }

    @Override

    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        double wait = getWaitTime(kb, agent.getOcc());
        return new WaitGoalInstance(this, kb.getCurrentSimTime() + wait);
    }

}
