package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * How an agent moves each step: the curve it seeks along and the steer it takes
 * towards it.
 */
public interface ISteeringBehavior {
    /**
     * @return how long the behavior may run before it must be asked again
     */
    double getTimeLimit(KB kb, OccAgent oa);

    /**
     * The agent has crossed a door.
     * @param t simulation time of the crossing
     */
    void doorCrossed(double t, OccAgent oa, DoorQueue queue);

    /**
     * @return the curve the agent seeks along this step
     * @throws LostException if the agent can't find its way
     */
    SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

    /**
     * @return the path follower of the behavior, or null if it follows no path
     */
    PathFollow getPathFollow(OccAgent oa);

    /**
     * @param curve the curve from {@link #generateSeekCurve(KB, OccAgent)}
     * @param filter the other agents to take into account
     * @return the steer for this step
     */
    Steer steer(KB kb, OccAgent oa, SeekCurve curve, Predicate<OccAgent> filter);
}
