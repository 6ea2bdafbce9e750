/*
 * A stateless steering behavior that keeps an agent where it is. It steers with a zero velocity
 * and reports no path follower. Its seek curve is a zero-length segment at the agent's position
 * that rejects all doors. It is a singleton, and stays one across serialization.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/** Do nothing.
 */
public class WaitInPlace implements ISteeringBehavior, Serializable {
    public static final WaitInPlace INSTANCE = new WaitInPlace();
    private WaitInPlace() { }

    // Preserve singleton property
    private Object readResolve() throws ObjectStreamException {
        // Deserialization would otherwise create a second object; returning INSTANCE keeps
        // identity comparisons with WaitInPlace.INSTANCE valid.
        return INSTANCE;
    }
    
    @Override
    public double getTimeLimit(KB kb, OccAgent agent) {
        // Returns zero, where Arrive and MoveToGoal return positive infinity.
        return 0;
    }

    @Override
    public Steer steer(KB kb, OccAgent agent, SeekCurve path, Predicate<OccAgent> avoidPred) {
        // Unlike Arrive, passes the occupant's own squeezeFactor rather than 1, and 0 for the
        // facing argument.
        return new Steer(null, new Vector3d(), 0 /*there's no direction*/, agent.getOcc().priority, agent.getOcc().squeezeFactor, Filters.acceptAll(), false);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent) {
        return null; 
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        // Start and end are the same point, isPath is false and all doors are rejected, so the
        // curve leads nowhere.
        return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(), agent.getPos()), /*isPath*/ false, EdgeFilters.rejectAllDoors());
    }

    @Override
    public void doorCrossed(double time, OccAgent agent, DoorQueue queue) { /*no-op*/  }
}
