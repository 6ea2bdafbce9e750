package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;

/**
 * Keeps track of previously executed goals using the ISeekGoalInstance interface. This class
 * contains abstracted functionality of tracking the history stack of goals.
 */
public abstract class AGoalAiCore implements IGoalAiCore, Serializable {
   private static final long serialVersionUID = 1l;

   /** Maximum number of seek goals kept in the history. */
   private static final int MAX_SEEK_GOALS = 2;

   /** Goal history, most recent first. */
   private final ArrayDeque<IGoalInstance> d_goals;

   /**
    * Number of seek goals currently in d_goals. Never exceeds MAX_SEEK_GOALS.
    */
   private int d_seekCount = 0;

   private int d_nonseekCount = 0;

   /** Cached result of the current goal's isSeeking(), refreshed by updateSeeking(). */
   private boolean d_seeking;

   public AGoalAiCore() { d_goals = new ArrayDeque<>(); }

   /**
    * isSeeking returns only this cached value. Subclasses must call this after changing the
    * current goal, or once per tick.
    */
   protected void updateSeeking(KB kb, OccAgent occ) { d_seeking = getCurrentGoalInstance(occ).isSeeking(kb, occ); }

   @Override
   public boolean isSeeking(KB kb, OccAgent occ) {
      return d_seeking;
   }

   /**
    * The newest goal goes to the head. When a seek goal arrives and two are already held, the tail
    * is trimmed through the oldest seek goal. Example: [S2, N, S1, N0] plus S3 becomes [S3, S2,
    * N]. Non-seek goals are only trimmed this way, so they can accumulate between seek goals.
    */
   protected void recordGoal(KB kb, OccAgent occ, IGoalInstance goal) {
      d_goals.addFirst(goal);

      if (goal instanceof ISeekGoalInstance) {
         if (d_seekCount == MAX_SEEK_GOALS) {
            while (!(d_goals.peekLast() instanceof ISeekGoalInstance)) {
               d_goals.removeLast();
            }

            d_goals.removeLast();
         } else {
            ++d_seekCount;
         }
      }

      updateSeeking(kb, occ);
   }

   /**
    * A goal that was added with {@link AGoalAiCore#recordGoal} last is returned first.
    */
   @Override
   public Collection<IGoalInstance> getGoalHistory() {
      return d_goals;
   }

   @Override
   public IGoalInstance getCurrentGoalInstance(OccAgent occ) {
      return !d_goals.isEmpty() ? d_goals.peekFirst() : AiUtil.getDefaultCurrGoal(occ);
   }
}
