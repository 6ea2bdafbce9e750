/*
 * Makes an occupant wait in place until assisted evacuation teams take it on. begin registers the
 * agent as a client with every team in the set and passes attach and passive-mode goals built for
 * that agent. The Instance then holds the agent still, reports no progress and has no end time. It
 * is reached only once the agent's assisted evacuation client module reports itself fully
 * occupied.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.WaitInPlace;

import java.io.Serializable;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class WaitForAssistanceGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 37965232822695345L;

    public final Set<AssistedEvacTeam> teams;

    public WaitForAssistanceGoal(AssistedEvacTeam... teams)
    {
        this(Sets.fromArrayLIHS(teams));
    }

    public WaitForAssistanceGoal(Collection<AssistedEvacTeam> teams)
    {
        // A caller's Set is kept as is, without a copy, so equality and hashing follow that set's
        // rules; any other collection is copied into a LinkedIdentityHashSet.
        this.teams = teams instanceof Set ? (Set) teams : new LinkedIdentityHashSet<>(teams);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof WaitForAssistanceGoal && ((WaitForAssistanceGoal) obj).teams.equals(teams);
    }

    @Override
    public int hashCode()
    {
        return 32715518 ^ teams.hashCode();
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        // The same AssistInfo object is added to each team, so all teams refer to one client
        // record for this agent.
        final AssistedEvacTeam.AssistInfo info = getInfo(kb, agent);
        for (AssistedEvacTeam t : teams)
            t.addClient(info);
        return new WaitForAssistanceGoal.Instance(this);
    }

    private AssistedEvacTeam.AssistInfo getInfo(KB kb, OccAgent agent)
    {
        final AttachToAgentGoal attach = new AttachToAgentGoal(agent, kb);
        final PassiveModeGoal passive = new PassiveModeGoal(agent, kb);
        return new AssistedEvacTeam.AssistInfo(agent, attach, passive);
    }

    public static class Instance implements IIdleGoalInstance
    {
        static final long serialVersionUID = 1L;

        private WaitForAssistanceGoal waitForAssistanceGoal;

        public Instance(WaitForAssistanceGoal waitForAssistanceGoal)
        {
            this.waitForAssistanceGoal = waitForAssistanceGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            return WaitInPlace.INSTANCE;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return waitForAssistanceGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            Optional<?> iAssistedModule = agent.getAssistedEvacClientModule();

            if (iAssistedModule.isPresent())
            {
                AssistedEvacClientAgent evacAgent = (AssistedEvacClientAgent) iAssistedModule.get();
                // Without the module the goal is never reached, so the agent keeps waiting.
                return evacAgent.isFullyOccupied();
            }
            else
                return false;
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
            IIdleGoalInstance.super.end(kb, agent);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            // Reports no progress for the whole wait, and getEndTime below is infinite, so no time
            // limit ends the wait.
            return IProgressNote.NOT_PROGRESSING;
        }

        @Override
        public double getEndTime(KB kb)
        {
            return Double.POSITIVE_INFINITY;
        }
    }
}
