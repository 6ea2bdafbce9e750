/*
 * Narrows begin so that seek goals produce seek goal instances.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public interface ISeekGoal extends IGoal {
	@Override
	ISeekGoalInstance begin(KB kb, OccAgent occ);
}
