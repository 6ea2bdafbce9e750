/*
 * Used once an agent has gone off-mesh. init begins a single wait-forever goal and builds its
 * steering. After that, progress and door crossings go to that goal, and update only records
 * stats, so the goal never advances.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Ai set up if we have gone off-mesh; waits forever.
 */
public class LostAiCore implements IGoalAiCore, Serializable {
   /**
    * Both fields are null until init; callers must run init before asking for steering, progress
    * or door events.
    */
   private IGoalInstance d_goalInstance;
   private ISteeringBehavior d_steer;

   @Override
   public boolean isSeeking(KB kb, OccAgent occ) {
      return false;
   }

   @Override
   public Collection<IGoalInstance> getGoalHistory() {
      // Before init this yields a one-element list holding null.
      return Arrays.asList(d_goalInstance);
   }

   @Override
   public ISteeringBehavior getSteering(OccAgent occ) {
      return d_steer;
   }

   @Override
   public void init(KB kb, OccAgent occ) {
      d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, occ);
      d_steer = d_goalInstance.generateSteeringBehavior(kb, occ);
   }

   @Override
   public void preMove(KB kb, OccAgent occ, double dt) {
   }

   @Override
   public void update(Engine en, KB kb, OccAgent occ) {
      // The goal is never checked for being reached or ended, so the agent stays in this core.
      occ.updateStats(kb, en.getCurrentDt());
   }

   @Override
   public void doorCrossed(double t, OccAgent occ, DoorQueue queue) {
      d_goalInstance.doorCrossed(occ, queue);
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      return d_goalInstance.getProgress(kb, occ);
   }
}
