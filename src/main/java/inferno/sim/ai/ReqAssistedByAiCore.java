package inferno.sim.ai;

import inferno.data2.Mesh;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collections;
import java.util.List;

/**
 * The AI for an occupant that has been assisted by another
 * occupant.<p>
 *
 * This AI performs the following functions
 * <li>Creates a MoveToGoal if there is an assisting agent present<br>
 * <p>
 * <li>Creates a waiting steering behavior if there is no assisting agent<br>
 */
public class ReqAssistedByAiCore extends AGoalAiCore {

   private static final long serialVersionUID = 1L;

   /** Steering used while there is no assistant (stand still) */
   private final ISteeringBehavior d_wait;

   /** The follow steering behavior that will allow the assisted agent to follow his
    * or her assistant
    */
   private ISteeringBehavior d_follow;

   private boolean d_seeking;

   @Override
   public boolean isSeeking(KB kb, OccAgent occ) {
      return d_seeking;
   }

   /**
    * Default constructor.
    */
   public ReqAssistedByAiCore() {
      d_wait = new StandStill();
      d_follow = null;
      d_seeking = false;
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      return getCurrentGoalInstance(occ).getProgress(kb, occ);
   }

   /**
    *
    * @param occ agent this AI controls
    * @return the steering behavior for the assisted agent
    */
   public ISteeringBehavior getSteering(OccAgent occ) {
      if (null == d_follow) {
         // There is currently no expected assistant
         return d_wait;
      }
      else {
         // We have an expected assistant now do we have one present?
         IRelation.AssistedBy ab = (IRelation.AssistedBy)occ.getRelation(IRelation.AssistedBy.class);
         OccAgent assistant = (null == ab) ? null : ab.agentHelping;

         if (null == assistant) {
            // No assistant present
            return d_wait;
         }
         else {
            // We found an assistant return a follow steering behavior
            return d_follow;
         }
      }
   }
   @Override
   public void init(KB kb, OccAgent occ) {
      initGoal(kb, occ, occ.getGoalIx());
   }

   private void initGoal(KB kb, OccAgent occ, int ix) {
      recordGoal(kb, occ, occ.getOcc().behavior.goals.get(ix).begin(kb, occ));
   }

   @Override
   public void preMove(KB kb, OccAgent occ, double dt) {
      // Nothing to do here
   }

   /**
    * Update follow steering behaviors and other AI state
    */
   public void update(Engine en, KB kb, OccAgent occ) {
      try {
         boolean usePassedICore = false;
         boolean wantChangeAiCore = false;
         IRelation.AssistedBy ab = (IRelation.AssistedBy) occ.getRelation(IRelation.AssistedBy.class);
         OccAgent assistant = (null == ab) ? null : ab.agentHelping;

         if ((null == this.d_follow) && (null != ab)) {
            assert (this.d_follow == null);
            // We have an agent helping but dont have a follow steering
            // behavior yet, so create one
            double dist = assistant.getOccupantRadius() + occ.getOccupantRadius() + 0.05;
            ITpSource.OffsetTpSource tpSource = new ITpSource.OffsetTpSource(assistant, kb.getMesh(), occ, dist);
            LocallyQuickest locallyQuickest = new LocallyQuickest(occ,
                  new LocalTimeEstimate.QueueSizes(), new PointTarget(tpSource));

            d_follow = new MoveToGoal(kb, occ, locallyQuickest);
         }
         else if ((null != d_follow) && (null == ab)) {
            // Agent has no assistant to go to let them do the default stand still
            // steering behavior
            this.d_follow = null;
         }

         // Determine if we have an assistant that this agent can be
         // assisted by
         if (null == assistant) {
            return;
         }

         final List<IGoal> goals = occ.getOcc().behavior.goals;
         final int goalIx = occ.getGoalIx();
         final IGoal goal = goals.get(goalIx);
         final IGoalInstance reqGoalInstance = getCurrentGoalInstance(occ);

         if (reqGoalInstance.isReached(kb, occ)) {
            // We are close enough to the goal then we shouldnt be
            // assisted anymore lets remove the relation and change the
            // ai core
            usePassedICore = true;
            wantChangeAiCore = true;

            reqGoalInstance.end(kb, occ);

            if ((goalIx + 1) >= goals.size()) {
               // We are at the end of our goals duties so lets be finished
               occ.finish(kb);
            }
            else {
               // Start up the next goal
               initGoal(kb, occ, goalIx + 1);
               occ.setGoalIx(goalIx + 1);
            }
         }
         else if (isExitCloseEnough(kb, goal, occ)) {
            usePassedICore = true;
            wantChangeAiCore = true;
         }

         if ((usePassedICore) && (null != ab)) {
            // Remove the assisted-by relation, and the helper's assisting relation if there is one
            en.pushOp(new EngineOp.RemoveRelation(occ, ab));

            IRelation assisting = ab.agentHelping.getRelation(IRelation.Assisting.class);

            if (assisting != null) {
               en.pushOp(new EngineOp.RemoveRelation(ab.agentHelping, assisting));
            }
         }

         if (wantChangeAiCore == true) {
            // Switch back to the default AI core
            en.pushOp(new EngineOp.SetAi(AiUtil::newCore, Collections.singletonList(occ)));
         }
      }
      finally {
         updateSeeking(kb, occ);
         d_seeking = getSteering(occ) != d_wait;
         occ.updateStats(kb, en.getCurrentDt());
      }
   }

   /**
    * Determine whether we're close enough to the exit that we should change AI state.
    *
    * @param kb simulation data
    * @param goal the goal on the occupant's stack
    * @param occ the assisted occupant
    * @return true if the assisted agent is close enough to the exit to consider their goal
    * finished
    */
   public static boolean isExitCloseEnough(KB kb, IGoal goal, OccAgent occ) {
      if(goal instanceof ExitGoal) {
         Mesh mesh = kb.getMesh();
         final double minDistance = 2D;
         Mesh.SplitEdge[] shorten = mesh.getShortenedEdges(occ.getGeometryRadius());
         for(PathGen.EdgeGoal edgeGoal : Shortest.getExitGoals(kb, (ExitGoal) goal)) {
            // If this exit is closed keep looking if not closed then maybe it is in close
            // enough
            if(!edgeGoal.edge.data.node.isClosed(kb, occ)) {
               double distance = edgeGoal.getMinDistance(shorten, occ.getPos());
               if(distance < minDistance) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   @Override
   public void doorCrossed(double t, OccAgent occ, DoorQueue queue) {
      this.getCurrentGoalInstance(occ).doorCrossed(occ, queue);
      this.d_wait.doorCrossed(t, occ, queue);

      if (null != this.d_follow) {
         this.d_follow.doorCrossed(t, occ, queue);
      }
   }
}
