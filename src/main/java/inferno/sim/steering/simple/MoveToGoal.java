package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.WanderRoom;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/** Move to the destination following the path defined by the IPathPlanner used to construct this steering behavior. This 
 * steering behavior simply follows the path, taking the shortest distance between each pair of points in the path.
 * It is up to the IPathPlanner to ensure that there are enough path points to guarantee there are no collisions.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Holds the last valid non-zero velocity. It is reused whenever a new desired velocity is zero
     * or invalid, so the agent never stalls on a degenerate tangent.
     */
    private Vector3d d_lastVel = new Vector3d();
    private final PathFollow d_pathFollow;
    private WanderRoom d_currRoomWander;

    public MoveToGoal(KB kb, OccAgent agent, IPathPlanner pathPlanner)  { this(new PathFollow(kb, agent, pathPlanner)); }
    public MoveToGoal(PathFollow pathFollow) {
        d_pathFollow = pathFollow;
    }

    @Override public double getTimeLimit(KB kb, OccAgent agent) {
        return Double.POSITIVE_INFINITY;
    }
    
    public String getName() { return "Direct Navigation, No Reactive Steering"; }

    @Override public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
        d_pathFollow.getPathPlanner().doorCrossed(t, agent, queue);
    }
	
	@Override public PathFollow getPathFollow(OccAgent agent) { return d_pathFollow; }
	
    @Override public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        d_pathFollow.planPath(kb, agent);
        // A virtual seek for the current node means there is no real target, so the agent wanders
        // the current room. The wander curve is rebuilt with its last flag set to false.
        if(d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
            SeekCurve sc = getCurrentRoomWander(kb, agent).generateSeekCurve(kb, agent);
            return new SeekCurve(sc.curve, sc.wallSlider, sc.transientPathFilter, false);
        }
        
        LineSeg3D ls3d;
        Point3d p1 = agent.getPos();
        TriPoint p2 = d_pathFollow.getSeekPt();
        // If the agent already stands on the seek point, the segment would have zero length and no
        // tangent. A short segment along the predicted direction is used instead.
        if(p1.epsilonEquals(p2.p, 1e-6)) {
            Vector3d dir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
            ls3d = new LineSeg3D(p1, Util3D.add(p1, dir));
        }
        else {
            ls3d = new LineSeg3D(agent.getPos(), p2.p);   
        }
        return Util.generateSeekCurve(kb, agent, ls3d, /*isPath*/ true, d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent));
    }

    /** Returns a WanderRoom for the current occupant node. If agent has moved onto a different occupant node
     * since last call, this method caches a different WanderRoom instance.
     */
    public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
        // The cached WanderRoom is replaced when none exists or when it does not cover the agent's
        // current node.
        if(d_currRoomWander == null || !d_currRoomWander.getRooms().contains(agent.getOcc().curNode)) {
            d_currRoomWander = new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), false);
        }
        return d_currRoomWander;
    }

    @Override public Steer steer(KB kb, OccAgent agent, SeekCurve sc, Predicate<OccAgent> avoidPred) {
        Vector3d goalVel = getDesiredVel(sc.curve, agent.getOcc(), kb);
        // Only a valid, non-zero velocity replaces the stored one.
        if(Util.isValid(goalVel) && goalVel.lengthSquared() > 0) {
            d_lastVel = goalVel;
        }

        // outVel, outDir and d_lastVel are the same Vector3d instance, so mutating one changes all
        // three.
        Vector3d outVel = d_lastVel;
        Vector3d outDir = d_lastVel;
        return new Steer(null, outVel, outDir, agent.getOcc().priority, 1, Filters.acceptAll(), agent.hasTightGeomRepresentation());
    }

    public static Vector3d getDesiredVel(IParametric3D seekCurve, Occupant occ, KB kb) {
        Vector3d v = seekCurve.getTangent(0);
        // A zero-length tangent is left unscaled and comes back as a zero vector.
        if(theUtil.gt0(v.length(), 0)) {
            v.normalize();
            v.scale(OccAgent.getMaxVel(kb, occ, v));
        }
        Util.projectAlongZEq(occ.tri.plane, v);
        assert Util.isValid(v);
        return v;
    }
}
