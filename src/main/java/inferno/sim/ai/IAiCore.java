package inferno.sim.ai;

import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * Brain of the agent, besides steering.
 */
public interface IAiCore {
   /**
    * Called when an agent is determined to be off-mesh. Does nothing by default.
    */
   default void processLost(OccAgent occ) {
   }

   /**
    * Checks to see if the occupant is currently seeking, i.e. moving toward a goal.
    * @param kb data structures coming out of the data pipeline
    * @param occ agent we're asking the question about
    * @return true if the agent is currently seeking in this AI
    */
   boolean isSeeking(KB kb, OccAgent occ);

   ISteeringBehavior getSteering(OccAgent occ);

   /**
    * Called once, before the other methods. DefaultAiCore asserts this order.
    */
   void init(KB kb, OccAgent occ);

   /**
    * Runs before movement in each step. dt is the step length.
    */
   void preMove(KB kb, OccAgent occ, double dt);

   void update(Engine en, KB kb, OccAgent occ);

   /**
    * t is the crossing time. Implementations pass the event to the current goal and to the
    * steering they hold.
    */
   void doorCrossed(double t, OccAgent occ, DoorQueue queue);

   IProgressNote getProgress(KB kb, OccAgent occ);
}
