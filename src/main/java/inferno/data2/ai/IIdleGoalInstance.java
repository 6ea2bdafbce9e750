/*
 * Supplies the default behaviour for idle goal instances: the agent wanders using an idle seek
 * taken from the goal before it, or from its current seek goal if there is no earlier goal. An
 * idle instance never counts as seeking and always reports progress. Implementers provide only
 * getGoal and getEndTime.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;

public interface IIdleGoalInstance extends IGoalInstance, Serializable {

	public static final long serialVersionUID = 1L;

	@Override
	public IIdleGoal getGoal();
	
	@Override
	public default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
		// The first supplier gives the idle seek calculation. The second gives a fixed target at
		// the current seek goal's seek point. Both are passed as lambdas, so they are evaluated
		// only when the steering calls them.
		return SteerUtil.newIdleSteer(kb, occ, () -> {
				return getPreviousIdleSeek(kb, occ);
			},
			() -> {
				ISeekGoalInstance currentGoal = AiUtil.getCurrentSeek(occ);
				return new ITpSource.ConstTpSource(currentGoal.getSeekPoint(kb, occ));
			}	
		);
	}
	
	@Override
	public default void end(KB kb, OccAgent occ) {
	}
	
	@Override
	default boolean isSeeking(KB kb, OccAgent occ) {
		return false;
	}
	
	/** This method retrieves the idle seek of the previous goal, or of the current seek goal
	 * if no previous goal is found. */
	public default ISeekCalc getPreviousIdleSeek(KB kb, OccAgent occ) {
		IGoalInstance previousNonIdleGoal = AiUtil.getPreviousGoal(occ, this);
		if (previousNonIdleGoal == null) {
			previousNonIdleGoal = AiUtil.getCurrentSeek(occ);
		}
		return previousNonIdleGoal.getIdleSeek(kb, occ);
	}

	@Override
	default ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
		// When the previous goal is also an idle instance using this default, its getIdleSeek
		// calls getPreviousIdleSeek in turn, so the lookup walks further back along the goals.
		return getPreviousIdleSeek(kb, occ);
	}
	
	@Override
	default IProgressNote getProgress(KB kb, OccAgent occ) {
		return IProgressNote.PROGRESSING;
	}
	
	double getEndTime(KB kb);	
}
