package inferno.util;

import inferno.sim.OccAgent;

/**
 * Set of agents keyed by their ids.
 */
public class AgentSet extends IdSet<OccAgent>
{
    static final long serialVersionUID = 1L;

    public AgentSet()
    {
    }

    /**
     * @param expectedSize number of agents expected
     */
    public AgentSet(int expectedSize)
    {
        // Sizes the backing map for expectedSize agents.
        super(expectedSize);
    }
}
