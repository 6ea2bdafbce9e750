/*
 * Runs an agent through the goals of the behavior on top of its behavior stack, one at a time.
 * init begins the goal at the agent's current goal index. Each update then lets that goal work,
 * swaps in new steering when the goal asks for it, and once the goal is reached ends it and either
 * starts the next goal or unwinds finished behaviors. When no behaviors are left, the agent is
 * finished. The history kept by AGoalAiCore supplies the current goal, so every recordGoal call
 * changes what the other methods delegate to.
 */
package inferno.sim.ai;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.util.Deque;
import java.util.List;

/**
 * The "core" of the AI. Manages goals and steering combos.
 */
public class DefaultAiCore extends AGoalAiCore {
   private static final long serialVersionUID = 1L;

   /**
    * Stays null until initGoal runs, so isInitialized reads a non-null value as a sign that init
    * has been called.
    */
   private ISteeringBehavior d_steer = null;

   private boolean isInitialized() {
      return d_steer != null;
   }

   @Override
   public ISteeringBehavior getSteering(OccAgent occ) {
      assert isInitialized();
      return d_steer;
   }

   @Override
   public IProgressNote getProgress(KB kb, OccAgent occ) {
      return getCurrentGoalInstance(occ).getProgress(kb, occ);
   }

   @Override
   public void doorCrossed(double t, OccAgent occ, DoorQueue queue) {
      assert isInitialized();
      getCurrentGoalInstance(occ).doorCrossed(occ, queue);

      // let the steering behaviors know that a door was crossed as well
      d_steer.doorCrossed(t, occ, queue);
   }

   @Override
   public void init(KB kb, OccAgent occ) {
      assert !isInitialized();
      initGoal(kb, occ, occ.getGoalIx());
   }

   private void initGoal(KB kb, OccAgent occ, int ix) {
      // The goal comes from the behavior on top of the stack, so after update pops levels the next
      // goal is taken from the new top.
      IGoal goal = occ.getOcc().behaviorStack.peek().behavior.goals.get(ix);
      IGoalInstance instance = goal.begin(kb, occ);
      // Recording must come before generating steering: recordGoal makes this instance the current
      // goal and refreshes the cached seeking flag from it.
      recordGoal(kb, occ, instance);
      d_steer = instance.generateSteeringBehavior(kb, occ);
   }

   @Override
   public void update(Engine en, KB kb, OccAgent occ) {
      assert isInitialized();

      Deque<BehaviorSim.BehaviorInProgress> stack = occ.getOcc().behaviorStack;

      // try to advance through behavior if needed
      IGoalInstance goal = getCurrentGoalInstance(occ);

      // the goal does any work that it needs to do
      goal.update(occ);

      if(goal.needsNewSteeringBehavior(kb, occ)) {
         d_steer = goal.generateSteeringBehavior(kb, occ);
      }

      if(goal.isReached(kb, occ)) {
         // advance goal
         goal.end(kb, occ);

         // goals of the current behavior
         List<IGoal> goals = stack.peek().behavior.goals;
         boolean nextGoal = true;
         // For example, with 3 goals and goal index 2, 2 + 1 >= 3, so this behavior is done and
         // its level is popped.
         if(occ.getGoalIx() + 1 >= goals.size()) {
            // we have finished the goals for this behavior - go up one level
            stack.pop();

            // A terminal goal drops every remaining behavior level, so the loop below is skipped
            // and the agent finishes.
            if(goal.isAlwaysTerminal()) {
               stack.clear();
            }

            // Outer levels whose index has no following goal are popped as well, so the next goal
            // is always looked up where one exists.
            while(!stack.isEmpty() && occ.getGoalIx() + 1 >= stack.peek().behavior.size()) {
               stack.pop();
            }

            if(stack.isEmpty()) {
               nextGoal = false;
               occ.finish(kb);
            }
         }

         if(nextGoal) {
            int ix = occ.getGoalIx();
            initGoal(kb, occ, ix + 1);
            occ.setGoalIx(ix + 1);
         }
      }

      // This runs on every update, not only when a goal advances, so isSeeking follows the current
      // goal's state each step.
      updateSeeking(kb, occ);
      occ.updateStats(kb, en.getCurrentDt());
   }

   @Override
   public void preMove(KB kb, OccAgent occ, double dt) {
      getCurrentGoalInstance(occ).preMove(kb, occ, dt);
   }

   @Override
   public void processLost(OccAgent occ) {
      getCurrentGoalInstance(occ).processLost();
   }
}
