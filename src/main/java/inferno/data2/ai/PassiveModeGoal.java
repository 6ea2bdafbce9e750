package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.Serializable;

/** This class is used to put the agent in passive mode, and attach it to another active agent. */
public class PassiveModeGoal implements IIdleGoal, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The agent being followed. Each call to begin builds a new steering toward this agent.
	 */
	private OccAgent activeAgent;
	
	public PassiveModeGoal(OccAgent inActiveAgent, KB kb) {
		this.activeAgent = inActiveAgent;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent occ) {
		return new PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent), activeAgent, kb);
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * Holds a passive occupant attached to an active agent until that agent's client detaches it
	 * or its assisting goal says to detach.
	 */
	public static class PassiveModeGoalInstance implements IIdleGoalInstance {
		static final long serialVersionUID = 1L;
		
		private final PassiveModeGoal goal;
		private PassiveModeSteering passiveModeSteering;
		private final OccAgent activeAgent;
		/** The client module of the active agent. */
		private final AssistedEvacClientAgent clientAgent;
		
		public PassiveModeGoalInstance(PassiveModeGoal inGoal, PassiveModeSteering agitatedWander,
				OccAgent inActiveAgent, KB kb) {
			this.goal = inGoal;
			this.passiveModeSteering = agitatedWander;
			this.activeAgent = inActiveAgent;
			// Requires the active agent to have an assisted-evacuation client module when the
			// instance is created.
			clientAgent = activeAgent.getAssistedEvacClientModule().get();
		}
		
		@Override
		public IIdleGoal getGoal() {
			return goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			return passiveModeSteering;
		}
		
		/** This ensures that the PassiveModeGoalInstance always gets new Steering (e.i. follow) every frame,
		 * 		because the agent that is currently being followed by the passive agent may not have a static
		 * 		location.
		 */
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			return true;
		}

		@Override
		public void end(KB kb, OccAgent occ) {
			// Ending undoes the passive state: it clears the flag and the formation leader, then
			// detaches the occupant from the client.
			occ.getOcc().isPassive = false;
			occ.getOcc().formationLeader = null;
			clientAgent.detachAgent(occ);
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Once the client has detached the occupant, the goal counts as reached.
			if (!clientAgent.isAttached(occ)) {
				return true;
			}
			final IGoalInstance currentGoal = occ.getCurrentGoalInstance(kb);
			// While the occupant is attached, its current goal must be an AssistOccupantsGoal
			// instance. Any other goal trips the assertion and, with assertions off, ends this
			// goal.
			if (currentGoal instanceof AssistOccupantsGoal.Instance) {
				return ((AssistOccupantsGoal.Instance) currentGoal).shouldDetach(activeAgent);
			} else {
				assert false;
			}
			return true;
		}

		@Override
		public void doorCrossed(OccAgent occ, DoorQueue queue) {
		}

		/** Delegates the pre-move step to the passive mode steering.
		 */
		@Override
		public void preMove(KB kb, OccAgent occ, double timeStep) {
			passiveModeSteering.preMove(kb, occ, timeStep);
		}

		@Override
		public double getEndTime(KB kb) {
			// The end time is infinite, so this goal ends only through isReached.
			return Double.POSITIVE_INFINITY;
		}
	}
}
