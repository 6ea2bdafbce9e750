package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

public interface IGoalInstance {
	public abstract IGoal getGoal();

   /**
    * true when the steering behavior has to be generated again
    */
   public default boolean needsNewSteeringBehavior(KB kb, OccAgent agent) { return false; }

	public abstract ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);
	public abstract void end(KB kb, OccAgent agent);

	public abstract boolean isSeeking(KB kb, OccAgent agent);

	/**
	 * true once the goal's "terminal event" has occurred.
	 * For seek goals, when the destination is reached.
	 */
	public abstract boolean isReached(KB kb, OccAgent agent);

	public abstract ISeekCalc getIdleSeek(KB kb, OccAgent agent);
	public abstract IProgressNote getProgress(KB kb, OccAgent agent);

	/**
	 * lets the goal "notice" when the intended exit door has been crossed (for example).
	 */
	public abstract void doorCrossed(OccAgent agent, DoorQueue queue);

	/**
	 * These hooks do nothing by default. Instances override only the ones they need.
	 */
	public default void preMove(KB kb, OccAgent agent, double dt) {}
	public default void update(OccAgent agent) {}
	/**
	 * Called with no arguments, so an instance can react only from its own state.
	 */
	public default void processLost() {}

	/**
	 * isAlwaysTerminal can be tested when the goal seek fails to find a path,
	 * if true - this indicates the occupant should go to it's goal's end state
	 * immediately, instead of becoming scheduled for movement [again].
	 */
	public default boolean isAlwaysTerminal() { return false; }
}
