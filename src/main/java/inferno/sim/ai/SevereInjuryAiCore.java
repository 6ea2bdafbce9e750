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
 * Ai of a severely injured occupant: lies where it is and seeks nothing, but stays in
 * the simulation (and is drawn lying down, see {@link OccAgent#isSeverelyInjured()}).
 */
public class SevereInjuryAiCore implements IAiCore, Serializable {
   private static final long serialVersionUID = 1L;

   private final ISteeringBehavior d_steer = new StandStill();

   @Override
   public boolean isSeeking(KB kb, OccAgent occ) {
      return false;
   }

   @Override
   public ISteeringBehavior getSteering(OccAgent occ) {
      return d_steer;
   }

   @Override
   public void init(KB kb, OccAgent occ) {
   }

   @Override
   public void preMove(KB kb, OccAgent occ, double dt) {
   }

   @Override
   public void update(Engine en, KB kb, OccAgent occ) {
      occ.updateStats(kb, en.getCurrentDt());
   }

   @Override
   public void doorCrossed(double preC, OccAgent occ, DoorQueue queue) {
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      return IProgressNote.NOT_PROGRESSING;
   }
}
