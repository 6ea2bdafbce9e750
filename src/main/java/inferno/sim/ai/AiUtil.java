package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;

/**
 * Helpers for querying an agent's goal history.
 */
public class AiUtil {
   private static final Predicate<IGoalInstance> s_seekFilter = new TypeFilter<IGoalInstance>(ISeekGoalInstance.class);

   /**
    * An agent with no behavior gets EmptyAiCore, which finishes the agent on its first update.
    */
   public static IAiCore newCore(OccAgent occ)
   {
      if(occ.getOcc().behavior.isEmpty()) {
         return new EmptyAiCore();
      } else {
         return new DefaultAiCore();
      }
   }

   /**
    * Finds the most recent goal that has a position.
    */
   public static ISeekGoalInstance getCurrentSeek(OccAgent occ) {
      return getGoal(occ, s_seekFilter, 0, () -> getDefaultCurrGoal(occ));
   }

   /**
    * Used when no goals are in the system.
    * @param occ agent
    */
   public static ISeekGoalInstance getDefaultCurrGoal(OccAgent occ) {
      // Builds a new instance on every call and begins it with a null KB.
      PointGoal dummyGoal = new PointGoal(occ.getLoc(), .5);
      return dummyGoal.begin(null, occ);
   }

   /**
    * Attempts to find the goal that has a position that's before the goal captured by getCurrentSeek().
    */
   public static ISeekGoalInstance getPreviousSeek(OccAgent occ) {
      // skip(1) picks the second most recent seek goal. With no such goal, it falls back to a
      // point goal at the agent's initial location.
      return getGoal(occ, s_seekFilter, 1, () -> getDefaultInitGoal(occ));
   }

   /**
    * The difference between this and {@link #getCurrentSeek} is that this will return the most recent goal
    * in the history (and it may not be a ISeekGoalInstance).
    *
    * @param occ agent to extract the goals from
    */
   public static IGoalInstance getCurrentGoal(OccAgent occ) {
      return getGoal(occ, Predicates.alwaysTrue(), 0, () -> getDefaultCurrGoal(occ));
   }

   public static IGoalInstance getPreviousGoal(OccAgent occ) {
      return getGoal(occ, Predicates.alwaysTrue(), 1, () -> getDefaultInitGoal(occ));
   }

   /**
    * Matches by identity. Returns null, with no default, when curr is absent, is the oldest entry,
    * or the core keeps no goal history.
    */
   public static IGoalInstance getPreviousGoal(OccAgent occ, IGoalInstance curr) {
      IAiCore ai = occ.getAiCore();
      if(ai instanceof IGoalAiCore) {
         Collection<IGoalInstance> goals = ((IGoalAiCore) ai).getGoalHistory();
         Iterator<IGoalInstance> itr = goals.iterator();
         while(itr.hasNext()) {
            if(itr.next() == curr) {
               return itr.hasNext() ? itr.next() : null;
            }
         }
      }

      return null;
   }

   /**
    * Returns null when nothing matches.
    */
   public static <T extends IGoalInstance> T findGoal(OccAgent occ, Predicate<IGoalInstance> pred) {
      return getGoal(occ, pred, 0, () -> null);
   }

   private static <T extends IGoalInstance> T getGoal(OccAgent occ, Predicate<IGoalInstance> pred,
                                               int ixAdjust, Supplier<T> defaultGoalMaker) {
      IAiCore ai = occ.getAiCore();
      if(ai instanceof IGoalAiCore) {
         IGoalAiCore goalAi = (IGoalAiCore) ai;
         Collection<IGoalInstance> instances = goalAi.getGoalHistory();
         // History is most recent first, so skip(n) steps back in time. The cast is unchecked: a T
         // that does not match what pred admits fails with ClassCastException at the caller.
         return (T) instances.stream().filter(pred).skip(ixAdjust).findFirst().orElseGet(defaultGoalMaker);
      }

      // Cores that keep no history, such as EmptyAiCore, always get the default goal.
      return defaultGoalMaker.get();
   }

   public static ISeekGoalInstance getDefaultInitGoal(OccAgent occ) {
      PointGoal dummyGoal = new PointGoal(occ.getOcc().initLoc, .5);
      return dummyGoal.begin(null, occ);
   }
}
