/*
 * Removes an occupant from the client list of each given AssistedEvacTeam, then waits until the
 * occupant's assisted-evac client module is free. The removal happens in begin, before the
 * instance exists. The instance reports the current sim time as its end time. It counts as reached
 * once the module is unoccupied or absent.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Detach an occupant from AssistedEvacTeam assigned for helping them.
 */
public class DetachGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final Collection<AssistedEvacTeam> teams;

    public DetachGoal(Collection<AssistedEvacTeam> teams) {
        this.teams = teams;
    }
    
    /**
     * Equality and the hash both go through GoalUtil and look only at the team collection.
     */
    @Override public boolean equals(Object o) {
        return o == this
                || ((o instanceof DetachGoal) 
                        && GoalUtil.setsEqual(teams, ((DetachGoal) o).teams));
    }
    
    @Override public int hashCode() { return 0x9fa8d3 ^ GoalUtil.setHashCode(teams); }
    
    @Override public boolean isImmediate() { return true; }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        teams.forEach(t -> t.removeClient(agent));
        return new Instance(this);
    }

    public static class Instance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;

        private final DetachGoal detachGoal;

        public Instance(DetachGoal detachGoal) {
            this.detachGoal = detachGoal;
        }

        @Override
        public IIdleGoal getGoal() {
            return detachGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // An agent with no assisted-evac client module has nothing to wait for, so the goal is
            // reached at once.
            if (agent.getAssistedEvacClientModule().isPresent()) {
                return agent.getAssistedEvacClientModule().get().isUnoccupied();
            }
            return true;
        }

        @Override
        public void end(KB kb, OccAgent agent) {
            IIdleGoalInstance.super.end(kb, agent);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue queue) {
        }

        @Override
        public double getEndTime(KB kb) {
            return kb.getCurrentSimTime();
        }
    }
}
