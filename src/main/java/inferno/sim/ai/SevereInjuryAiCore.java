package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Ai of a severely injured occupant: lies where it is and seeks nothing, but stays in
 * the simulation (and is drawn lying down, see {@link OccAgent#isSeverelyInjured()}).
 */
public class SevereInjuryAiCore extends EmptyAiCore {
   private static final long serialVersionUID = 1L;

   @Override
   public void update(Engine en, KB kb, OccAgent occ) {
      // Only the stats advance for the current step. There is no steering or movement.
      occ.updateStats(kb, en.getCurrentDt());
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      // The occupant seeks no goal, so it never reports progress.
      return IProgressNote.NOT_PROGRESSING;
   }
}
