/*
 * A goal description whose begin turns it into a running instance for one agent.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

public interface IGoal {
	public abstract boolean isImmediate();
	public abstract IGoalInstance begin(KB kb, OccAgent agent);
}
