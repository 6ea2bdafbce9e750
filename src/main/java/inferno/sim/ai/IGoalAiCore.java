package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.sim.OccAgent;

import java.util.Collection;

/**
 * An AI Core that makes the best effort to track which goals have been actively pursued.
 */
public interface IGoalAiCore extends IAiCore {
   /**
    * Given the state so far, get the collection of goal instances that have been encountered.
    */
   Collection<IGoalInstance> getGoalHistory();

   /**
    * Returns null for an empty history. AGoalAiCore overrides this to fall back to a default goal.
    */
   default IGoalInstance getCurrentGoalInstance(OccAgent occ) {
      return getGoalHistory().stream().findFirst().orElse(null);
   }
}
