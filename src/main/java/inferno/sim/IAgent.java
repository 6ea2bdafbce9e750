package inferno.sim;

/**
 * A simulated agent that the {@link Engine} initializes once and then moves each time step: first
 * {@link #preMove} (steering), then {@link #update} (location). Finished agents are skipped.
 */
public interface IAgent {
	/** @return true once the agent takes no further part in the simulation */
	public boolean isDone();

	/** @return false if the agent could not be initialized (the engine then invalidates it) */
	public boolean init(KB kb, Param param);

	/**
	 * dt is the length of the step being taken. Location changes are left to update.
	 */
	public void preMove(KB kb, Param param, double dt);

	public void update(KB kb, Param param, double dt);
}
