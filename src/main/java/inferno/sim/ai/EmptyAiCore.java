/*
 * A do-nothing core for agents with no behavior: it never seeks, always stands still, and finishes
 * the agent on its first update.
 */
package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;

/**
 * Does nothing, used for empty places to avoid lots of null checks.
 */
public class EmptyAiCore implements IAiCore, Serializable {
   private static final long serialVersionUID = 1l;

   @Override
   public boolean isSeeking(KB kb, OccAgent occ) {
      return false;
   }

   @Override
   public ISteeringBehavior getSteering(OccAgent occ) {
      // A new StandStill is built on each call, and nothing holds state between calls.
      return new StandStill();
   }

   @Override
   public void init(KB kb, OccAgent occ) {
   }

   @Override
   public void preMove(KB kb, OccAgent occ, double dt) {
   }

   @Override
   public void update(Engine en, KB kb, OccAgent occ) {
      // No goals are ever run, so the first update ends the agent.
      occ.finish(kb);
   }

   @Override
   public void doorCrossed(double t, OccAgent occ, DoorQueue queue) {
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      return IProgressNote.PROGRESSING;
   }
}
