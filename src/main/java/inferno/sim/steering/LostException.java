package inferno.sim.steering;

/**
 * Thrown when an agent has no way to its goal, e.g. no path can be planned;
 * the agent then falls back on the lost behavior.
 */
public class LostException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * It carries no message or cause; only its type tells the caller the agent is lost.
     */
    public LostException() {
        super();
    }
}
