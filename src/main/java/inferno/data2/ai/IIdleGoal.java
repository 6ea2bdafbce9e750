/*
 * A goal whose begin returns an idle-goal instance instead of a plain instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public interface IIdleGoal extends IGoal {
	@Override
	public abstract IIdleGoalInstance begin(KB kb, OccAgent agent);
}
