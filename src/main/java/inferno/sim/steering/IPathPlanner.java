package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.util.function.Predicate;

/**
 * Plans the paths that {@link PathFollow} steers along.
 */
public interface IPathPlanner {
    /**
     * @param kb Knowledge base
     * @param oa the agent to plan for
     * @param force if true the current path is invalid and must be replanned
     * @return the path to follow, or null if the goal can't be reached now
     */
    IPath getPath(KB kb, OccAgent oa, boolean force);

    /**
     * @param lastPlanTime simulation time the current path was started
     * @return whether the current path should be replanned
     */
    boolean needsNewPath(KB kb, OccAgent oa, double lastPlanTime);

    /**
     * The agent has crossed a door.
     * @param t simulation time of the crossing
     */
    void doorCrossed(double t, OccAgent oa, DoorQueue queue);

    /**
     * @return the edges the agent may cross while steering along the current path
     */
    Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa);

    /**
     * Called while the agent has no path, before a new one is asked for.
     */
    default void update(KB kb, OccAgent oa) {
    }

    /**
     * The agent has been moved into room (e.g. by an elevator).
     */
    default void setRoom(ANode room, OccAgent oa) {
    }
}
