/*
 * Steers an agent in a straight line toward the point supplied by an ITpSource, slowing as it
 * nears it. generateSeekCurve builds a segment from the agent's position to that point. steer
 * derives a velocity along the offset, capped at the occupant's maximum speed, and returns a zero
 * velocity once within 0.1 of the point. There is no path follower and no time limit.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/** Move towards the specified position in 3-d.
 */
public class Arrive implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Distance from the target inside which speed falls off linearly; beyond it the agent moves at
     * full speed.
     */
    private final double d_slowingDist;
    private ITpSource d_ptSrc;

    /**
     * Uses a slowing distance of 1.
     */
    public Arrive(ITpSource ptSrc) { this(ptSrc, 1); }
    public Arrive(ITpSource ptSrc, double slowingDist) {
        d_ptSrc = ptSrc;
        d_slowingDist = slowingDist;
    }
    
    @Override public double getTimeLimit(KB kb, OccAgent agent) {
        return Double.POSITIVE_INFINITY;
    }
    
    @Override public void doorCrossed(double t, OccAgent agent, DoorQueue queue)  { /*no influence*/ }
    
    /**
     * Straight-line distance, ignoring walls and any route the agent must take.
     */
    public double getDistanceToGoal(KB kb, OccAgent agent) {
        return agent.getPos().distance(d_ptSrc.getTriPoint().p);
    }
    
    @Override public PathFollow getPathFollow(OccAgent agent) { return null; }
    @Override public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException { 
        LineSeg3D curve = new LineSeg3D(agent.getPos(), d_ptSrc.getTriPoint().p);
        return Util.generateSeekCurve(kb, agent, curve, true, EdgeFilters.acceptAll());
    }

    @Override public Steer steer(KB kb, OccAgent agent, SeekCurve curve, Predicate<OccAgent> pred) {
        Vector3d diff = Util3D.vector(agent.getPos(), d_ptSrc.getTriPoint().p);
        // Close enough counts as arrived: zero velocity, and the agent's current facing is passed
        // on unchanged.
        if(diff.length() < .1) {
            return new Steer(null, Util3D.VEC_ZERO, agent.getDirFacing(), agent.getOcc().priority, 1, Filters.acceptAll(), false);
        }
        
        // slow down linearly once within the slowing distance of the target
        double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), diff);
        double diffLen = diff.length();
        // For example, with maxVel 1.2 and slowing distance 1, an offset of 0.5 gives min(0.6,
        // 1.2) = 0.6, while an offset of 3 gives min(3.6, 1.2) = 1.2. A slowing distance of 0
        // makes the ratio infinite, so the cap applies.
        double velMag = Math.min(maxVel * (diffLen / d_slowingDist), maxVel);
        Vector3d vel = new Vector3d(diff);
        // Rescales the offset to length velMag; diffLen is at least 0.1 here, so there is no
        // division by zero.
        vel.scale(velMag/diffLen);
        // The result of Util.projectAlongZEq with the plane of the agent's current triangle
        // replaces vel, and it serves as both velocity and facing direction.
        vel = Util.projectAlongZEq(agent.getLoc().tri.plane, vel);
        assert Util.isValid(vel);
        return new Steer(null, vel, vel, agent.getOcc().priority, 1, Filters.acceptAll(), false);
    }
}
