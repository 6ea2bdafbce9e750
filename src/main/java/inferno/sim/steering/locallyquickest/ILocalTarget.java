package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A destination within the agent's current room (a door of the room, or a point in it)
 * that {@link LocallyQuickest} weighs against the other local targets.
 */
public interface ILocalTarget {
	/**
	 * @return the vector from the agent to this target, as a cheap estimate of the
	 * distance to it within room
	 */
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room);

	/**
	 * @param filter path filter for the local search
	 * @param goal the global target the local target serves
	 * @param dtg the estimate of the route from this target onwards to the goal
	 * @return whether the agent can reach this target
	 */
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> filter, IGlobalTarget goal,
			Estimate.DoorToGoalValue dtg);

	/**
	 * @return the path from the agent to this target (and the edges it crosses), or null
	 * if there is none
	 */
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> filter,
			IGlobalTarget goal, Estimate.DoorToGoalValue dtg);

	/**
	 * @param tChosen simulation time the target was chosen as the agent's current target,
	 * or infinity if it isn't the current target
	 * @param pathLen estimated length of the agent's path to the target
	 * @return the expected time spent queuing at the target, not counting travel
	 */
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double tChosen,
			double pathLen, Estimate.DoorToGoalValue dtg);

	/**
	 * @param pathLen estimated length of the agent's path to the target
	 * @return the expected time to travel to the target
	 */
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator, double pathLen);
}
