/*
 * Marks a helping relation between occupants, from either side: the helper holds Assisting, the
 * helped holds AssistedBy.
 */
package inferno.sim;

import java.io.Serializable;

public interface IRelation {

  /** Indicates that I'm helping another occupant. */
  public static class Assisting implements IRelation, Serializable {

    private static final long serialVersionUID = 1L;
    public final OccAgent agentBeingHelped;

    public Assisting(final OccAgent p_agentBeingHelped) {

      agentBeingHelped = p_agentBeingHelped;
    }

    @Override
    public int hashCode() {

      // Hash follows the referenced agent, matching equals, which compares that agent by identity
      // rather than by its own equals.
      return (agentBeingHelped.hashCode());
    }

    @Override
    public boolean equals(final Object p_obj) {

      // A relation of the other kind is never equal, even when it names the same agent.
      if ((p_obj == null) || (!(p_obj instanceof Assisting))) {
        return (false);
      }
      return (((Assisting) p_obj).agentBeingHelped == agentBeingHelped);
    }
  }

  /** Indicates that another occupant is helping me. */
  public static class AssistedBy implements IRelation, Serializable {

    private static final long serialVersionUID = 1L;
    public final OccAgent agentHelping;

    public AssistedBy(final OccAgent p_agentHelping) {

      agentHelping = p_agentHelping;
    }

    @Override
    public int hashCode() {

      // Same identity rule as Assisting, keyed on the helping agent.
      return (agentHelping.hashCode());
    }

    @Override
    public boolean equals(final Object p_obj) {

      if ((p_obj == null) || (!(p_obj instanceof AssistedBy))) {
        return (false);
      }
      return (((AssistedBy) p_obj).agentHelping == agentHelping);
    }
  }
}
