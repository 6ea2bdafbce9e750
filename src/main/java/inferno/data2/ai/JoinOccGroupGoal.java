/*
 * Makes an agent join a group and then idle in place until it belongs to a matching group. begin
 * records the group on the occupant when it is a concrete OccGroup and registers the agent through
 * joinDynamically. It then returns an instance whose steering is built once and cached. Progress
 * is reported as soon as the occupant has any group.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Collections;

/**
 * Goal for an occupant to join a group.
 *
 */
public class JoinOccGroupGoal implements IIdleGoal, Serializable {
	
	/** The group to join.
	 * This variable should be regarded as immutably bound to this object.
	 */
	public final IOccGroup group;
	
	public JoinOccGroupGoal(IOccGroup inGroup) {
		group = inGroup;
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent occ) {
		// Only a concrete OccGroup can be stored in occupantGroup; for a group type, occupantGroup
		// is left unchanged here.
		if (group instanceof OccGroup) {
			occ.getOcc().occupantGroup = (OccGroup) group;
		}
		group.joinDynamically(occ);
		
		return new Instance(this);
	}
	
	public static class Instance implements IIdleGoalInstance {
		private JoinOccGroupGoal joinOccGroup;
		
		private ISteeringBehavior waitGoalBehavior;
		
		public Instance(JoinOccGroupGoal inJoinOccGroup) {
			joinOccGroup = inJoinOccGroup;
		}
		
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			// The behaviour is built on the first call and reused afterwards. Its idle seek comes
			// from a RoomGoal for the agent's current node. Its target is the agent's own
			// location, so the agent stays where it stands.
			if (waitGoalBehavior == null) {
				waitGoalBehavior = SteerUtil.newIdleSteer(kb, occ, () -> {
						return new RoomGoal(Collections.singleton(occ.getOcc().curNode))
							.begin(kb, occ).getIdleSeek(kb, occ);
					} ,
					() -> {
						return new ITpSource.ConstTpSource(occ.getLoc());
					}
				);
			}
			return waitGoalBehavior;
		}
		
		@Override
		public void end(KB kb, OccAgent occ) {
			IIdleGoalInstance.super.end(kb, occ);
		}
		
		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// A concrete group must be the same object as the occupant's group. A group type must
			// equal the type of the occupant's group. An occupant with no group is never counted
			// as having reached the goal.
			OccGroup occGroup = occ.getOcc().occupantGroup;
			if (occGroup == null) {
				return false;
			} else if (joinOccGroup.group instanceof OccGroup) {
				return occGroup == joinOccGroup.group;
			} else if (joinOccGroup.group instanceof OccGroupType) {
				return occGroup.type == joinOccGroup.group;
			} else {
				assert false;
			}
			return true;
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			return occ.getOcc().occupantGroup != null ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
		}

		@Override
		public void doorCrossed(OccAgent occ, DoorQueue queue) {
		}

		@Override
		public IIdleGoal getGoal() {
			return joinOccGroup;
		}

		@Override
		public double getEndTime(KB kb) {
			// The end time follows the simulation clock, so it is the current time whenever it is
			// asked for.
			return kb.getCurrentSimTime();
		}
		
	}
}
