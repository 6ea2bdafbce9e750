package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.OccAnim;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PathSpeedHistory;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IIdleGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.value.IFunction1d;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * inferno.sim.Occ: occupant simulation element
 */
public class OccAgent implements Serializable, IIdentifiable, IAgent {

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(OccAgent.class.getName());

    private static final boolean TEST_ENGINE_THREAD_CRASH = false;

    private static final boolean TEST_NONENGINE_THREAD_CRASH = false;

    /** Hack: use phys-based accel model. */
    public static final boolean USE_NONLINEAR_ACCEL = false;

    /**
     * Min comfort level: ensures there is always a non-zero buffer around
     * occupants. (m)
     */
    public static final double MIN_COMFORT = 0.01;

    /**
     * Hack: use component-wise acceleration (prevents impossible
     * accelerations).
     */
    public static final boolean USE_COMPONENT_ACCEL = true;

    /**
     * Every new agent starts with this shared updator.
     */
    public static final IUpdator DEFAULT_UPDATOR = new DefaultUpdator();

    /** Tolerance for dist considered to be "hitting a wall" */
    public static final double DIST_TO_WALL_TOL = 1e-3;

    /** Plane for determining Z component of orientation */
    private static final Plane3d Z_PLANE = new Plane3d(new Vector3d(0, 0, 1),
            new Point3d(0, 0, 0));
    /**
     * tan(10 degrees): slopes with actualSlope less than this are considered
     * flatland
     */
    private static final double FLAT_SLOPE_TOL = Math.tan(Math.toRadians(10));

    // Variables

    /** Assigned data for this Occ */
    protected final Occupant d_occ;

    /** Active AI goal and sequence */
    private transient IAiCore d_aiCore;

    /** AI module when lost */
    private transient LostAiCore d_lostAiCore;

    /** Steering used in the last update */
    private transient Steer d_lastSteer = null;

    /** Target solution curve */
    private IParametric3D d_seekCurve;

    /** Target seeking status */
    private boolean d_behaviorIsSeeking;

    /** Occupant colliding with */
    private transient OccAgent d_occHit;

    /** Sampling of occupant speed along the path */
    private transient PathSpeedHistory d_pathSpeedHistory;

    /** Time of last modification */
    private double d_dtModified = 0;

    /** Time modifier for realtime update */
    public double d_realTimeModifier = 1.;

    /** Occ selected? */
    private boolean d_selected = false;

    /** Relations with other objects, keyed by relation class. */
    private transient Map<Class<?>, IRelation> d_relations;

    /**
     * Door nodes the agent has passed through but whose door edges it still
     * overlaps. They are removed once the door edges no longer overlap the
     * occupant's circle.
     */
    private transient List<ANode> d_nonClearedDoors;

    /**
     * Packet computed in preMove, then applied and cleared in update; null when nothing is
     * pending.
     */
    protected transient UpdatePacket d_nextLoc;

    /** Stats on occ. */
    private OccStats.PerAgentData d_stats;

    private transient IUpdator d_updator;

    /**
     * Null until a regroup update reports a value, and reset to null when the goal index changes.
     */
    private Double d_remainingDistance;

    private transient AssistedEvacClientAgent d_assistedEvacClientModule = null;

    /**
     * Create a new agent for the given occupant.
     *
     * @param kb knowledge base
     * @param param global parameters
     * @param occ the occupant
     */
    public OccAgent(KB kb, Param param, Occupant occ) {
        assert occ != null;
        d_occ = occ;
        d_updator = DEFAULT_UPDATOR;
        d_seekCurve = null;
        d_pathSpeedHistory = new PathSpeedHistory(param.max_pathspeed_history,
                param.pathspeed_history_freq);
        // The history starts with a zero sample at time zero.
        d_pathSpeedHistory.record(0., 0.); //start at 0, 0

        // This runs while d_aiCore is still null. That works only because the null queue keeps
        // moveToNode from calling the AI core.
        moveToNode(kb, null, d_occ.tri.node, 0.);

        // Seeded from the occupant's seed, so each occupant gets the same offset in every run. The
        // value lies in [0, 1) and calcNextRealtimeUpdate uses it as a fraction of dt.
        d_realTimeModifier = new Random(d_occ.rseed
                + 154134165521572644L).nextDouble();

        if (d_occ.reqAssistedBy) {
            setAiCore(new ReqAssistedByAiCore());
        } else {
            setAiCore(AiUtil.newCore(this));
        }

        // Starts as the immutable empty map. addRelation swaps in a HashMap on first use, and
        // removeRelation swaps back when the last relation goes.
        d_relations = Collections.emptyMap();
        d_nonClearedDoors = new ArrayList<>(1);
        d_stats = new OccStats.PerAgentData();
    }

    /**
     * Writes the transient fields that default serialization skips. readSelfRefData must read them
     * in exactly this order. The client module's own data follows only when the module is
     * non-null.
     */
    public void writeSelfRefData(ObjectOutputStream out) throws IOException {
        out.writeObject(d_aiCore);
        out.writeObject(d_lostAiCore);
        out.writeObject(d_lastSteer);
        out.writeObject(d_occHit);
        out.writeObject(d_pathSpeedHistory);
        out.writeObject(d_relations);
        out.writeObject(d_nonClearedDoors);
        out.writeObject(d_nextLoc);
        out.writeObject(d_updator);
        out.writeObject(d_assistedEvacClientModule);
        
        if (d_assistedEvacClientModule != null) {
            d_assistedEvacClientModule.writeSelfRefData(out);
        }
    }

    /**
     * Mirrors writeSelfRefData: the order and the null check on the client module must match it
     * field for field.
     */
    public void readSelfRefData(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        d_aiCore = (IAiCore) in.readObject();
        d_lostAiCore = (LostAiCore) in.readObject();
        d_lastSteer = (Steer) in.readObject();
        d_occHit = (OccAgent) in.readObject();
        d_pathSpeedHistory = (PathSpeedHistory) in.readObject();
        d_relations = (Map<Class<?>, IRelation>) in.readObject();
        d_nonClearedDoors = (List<ANode>) in.readObject();
        d_nextLoc = (UpdatePacket) in.readObject();
        d_updator = (IUpdator) in.readObject();
        d_assistedEvacClientModule = (AssistedEvacClientAgent) in.readObject();
        
        if (d_assistedEvacClientModule != null) {
            d_assistedEvacClientModule.readSelfRefData(in);
        }
    }

    public IUpdator getUpdator() {
        return d_updator;
    }

    public void setUpdator(IUpdator updator) {
        d_updator = updator;
    }

    /**
     * An empty behavior stack reads as goal index 0.
     */
    public int getGoalIx() {
        if (d_occ.behaviorStack.isEmpty()) {
            return 0;
        } else {
            return d_occ.behaviorStack.peek().goalIndex;
        }
    }

    public void setGoalIx(int ix) {
        // Requires a non-empty behavior stack. The top entry is replaced by a copy carrying the
        // new goal index. Elevator restrictions and wait time are reset only when the previous
        // goal was not immediate.
        BehaviorSim.BehaviorInProgress top = d_occ.behaviorStack.pop();
        d_occ.behaviorStack.push(new BehaviorSim.BehaviorInProgress(top.behavior, ix));
        d_remainingDistance = null;
        if (!AiUtil.getPreviousGoal(this).getGoal().isImmediate()) {
            if (d_occ.dynamicCompRestrictions != null) {
                d_occ.dynamicCompRestrictions.clearTempElevatorRestrictions();
            }
            if (d_occ.elevatorWaitTime != null) {
                d_occ.elevatorWaitTime.reset();
            }
        }
    }

    /**
     * @param canMove whether the occupant can move
     */
    public void setCanMove(boolean canMove) {
        d_occ.canMove = canMove;
    }

    /** @return whether can move even when waiting */
    public boolean getMoveWhileIdle() {
        return d_occ.canMove;
    }

    /**
     * @return occupant ID
     */
    @Override
    public int getId() {
        return d_occ.id;
    }

    /**
     * Returns a short occ name.
     *
     * @return the Occ name
     */
    public String getName() {
        return d_occ.name;
    }

    /**
     * Associate the relation.
     *
     * @param rel the relation
     */
    public void addRelation(IRelation rel) {
        if (d_relations.isEmpty()) {
            d_relations = new HashMap<>();
        }
        d_relations.put(rel.getClass(), rel);
    }

    /**
     * Remove the relation.
     *
     * @param rel the relation
     */
    public void removeRelation(IRelation rel) {
        d_relations.remove(rel.getClass());
        if (d_relations.isEmpty()) {
            d_relations = Collections.emptyMap();
        }
    }

    /**
     * Get the relation with a specific class
     *
     * @param cls the class
     * @return the relation
     */
    public IRelation getRelation(Class<?> cls) {
        return d_relations.get(cls);
    }

    /**
     * @return occ's relations
     */
    public Collection<IRelation> getRelations() {
        return d_relations.values();
    }

    /** @return AI core */
    public IAiCore getAiCore() {
        return d_aiCore;
    }

    public void setAiCore(IAiCore aiCore) {
        d_aiCore = aiCore;
    }

    /** @return current goal instance of the AI core */
    public IGoalInstance getCurrentGoalInstance(KB kb) {
        return AiUtil.getCurrentGoal(this);
    }

    /**
     * @return current goal (the lost core's goal if in lost state)
     */
    public IGoal getCurrentGoal() {
        if (d_lostAiCore != null) {
            return d_lostAiCore.getCurrentGoalInstance(this).getGoal();
        }
        return AiUtil.getCurrentGoal(this).getGoal();
    }

    /**
     * @param kb knowledge base
     * @return the comfort distance for the current squeeze factor
     */
    public double getComfortDist(KB kb) {
        return getComfortDist(kb, d_occ.squeezeFactor);
    }

    /**
     * @param kb knowledge base
     * @param squeezeFactor squeeze factor
     *
     * @return the comfort distance, enlarged by the amount the collision shape
     * is squeezed
     */
    public double getComfortDist(KB kb, double squeezeFactor) {
        // With both squeeze factors at exactly 1, the stored comfort distance is returned
        // unchanged.
        if (squeezeFactor == 1. && d_occ.nodeSqueezeFactor == 1.f) {
            return d_occ.comfortDist;
        }

        double enclosingRadius = d_occ.bodyShape.getEnclosingRadius();
        IAgentBodyShape shape = getCollisionShape(
                d_occ.getCollisionFactor(squeezeFactor));
        // Adds back the radius lost to squeezing. Example: an enclosing radius of 0.25 m squeezed
        // to 0.20 m adds 0.05 m. The assert requires the adjusted shape never to be larger than
        // the body.
        double squeezeDelta = enclosingRadius - shape.getEnclosingRadius();
        assert squeezeDelta >= 0.;
        return d_occ.comfortDist + squeezeDelta;
    }

    /**
     * @return previous seek goal
     */
    public ISeekGoal getPreviousSeekGoal() {
        return AiUtil.getPreviousSeek(this).getGoal();
    }

    /**
     * @param kb knowledge base
     * @return note describing the occ's progress towards its goal
     */
    public IProgressNote getProgress(KB kb) {
        // Occupants with near-zero max speed always report progress, so they are never treated as
        // stalled.
        if (theUtil.eq0(d_occ.maxVel, 1e-6)) {
            return IProgressNote.PROGRESSING; // stationary occupants
        }

        IProgressNote note = ((d_lostAiCore != null)
                ? d_lostAiCore.getProgress(kb, this)
                : d_aiCore.getProgress(kb, this));

        // Wrapping with the top behavior makes any behavior change count as progress. This assumes
        // a non-empty behavior stack.
        return new OccProgressNote(getOcc().behaviorStack.peek(), note);
    }

    /**
     * Terminate the occ.
     *
     * @param kb simulation data
     */
    public void finish(KB kb) {
        // Leaving to a null node exits the current node and increments its exit count.
        if (d_occ.curNode != null) {
            moveToNode(kb, null, null, kb.getCurrentSimTime());
        }
        d_occ.finish(kb.getCurrentSimTime());
        kb.getPredefTag(PredefTag.FINISHED).tag(kb.getCurrentSimTime(), this);
    }

    /**
     * Terminate the occ without exiting the current node.
     *
     * @param kb simulation data
     */
    public void finishNoExit(KB kb) {
        d_occ.finishNoExit();
        kb.getPredefTag(PredefTag.FINISHED).tag(kb.getCurrentSimTime(), this);
    }

    /**
     * @return occ short name
     */
    @Override
    public String toString() {
        return "[OccAgent] " + d_occ.name + ": " + d_occ.loc;
    }

    /**
     * Set "selected" status.
     *
     * @param selected "selected" status
     */
    public void setSelected(boolean selected) {
        d_selected = selected;
    }

    /** @return is occ selected? */
    public boolean isSelected() {
        return d_selected;
    }

    /**
     * @return the occupant data
     */
    public Occupant getOcc() {
        return d_occ;
    }

    /**
     * @return mass (kg)
     */
    public float getMass() {
        return d_occ.mass;
    }

    /**
     * @return radius (m) used for occupant overlap (design/physical
     * representation of occ)
     */
    public double getOccupantRadius() {
        return d_occ.occupantRadius;
    }

    /**
     * Radius used for geometry (movement through edge) representation of occupant.
     * @return radius used for geometry
     */
    public double getGeometryRadius() {
        return d_occ.geometryRadius;
    }

    /**
     * @return collision factor for (physical shape) collision testing
     */
    public double getCollisionFactor() {
        return d_occ.getCollisionFactor();
    }

    /**
     *
     * @param squeezeFactor
     * @return collisionFactor
     */
    public double getCollisionFactor(double squeezeFactor) {
        return d_occ.getCollisionFactor(squeezeFactor);
    }

    /** @return current velocity */
    public Vector3d getVel() {
        return new Vector3d(d_occ.vel);
    }

    /** @return current location in triangle */
    public TriPoint getLoc() {
        return new TriPoint(d_occ.tri, d_occ.loc);
    }

    /** @return current location */
    public Point3d getPos() {
        return new Point3d(d_occ.loc);
    }

    /** @return orientation unit vector */
    public Vector3d getDirFacing() {
        return new Vector3d(d_occ.orient);
    }

    /**
     *
     * @return already exited?
     */
    @Override
    public boolean isDone() {
        return d_occ.isDone();
    }

    /**
     * @return the time of the last modification
     */
    public double dtModified() {
        return d_dtModified;
    }

    /**
     * Determine the maximum velocity of occ in a given open space environment
     * NOTE: may return zero if occ cannot move
     *
     * @param kb Knowledge Base
     * @param occ the occupant. get geometry and other data from here
     * @return the velocity
     */
    public static double getMaxVel(KB kb, Occupant occ, Vector3d dir) {
        return getMaxVel(kb, occ, 0.0, dir);
    }

    /**
     * @param kb Knowledge Base
     * @param occ the occupant. get geometry and other data from here
     * @param density local density
     * @param dir - gross direction of travel (low-freq approx to current dir)
     * @return the speed that the occ can travel
     */
    public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir) {
        // Returns 0 for an occupant that cannot move; callers that divide by this speed must allow
        // for it.
        if (!occ.canMove) {
            return 0;
        }
        Tri.Terrain t = occ.tri.terrain;
        double maxSpeed = occ.maxVel;

        switch (t) {
        case STAIR:
            maxSpeed = occ.stairSpeed.getMaxSpeed(occ, density, dir);
            break;
        case RAMP:
            maxSpeed = occ.rampSpeed.getMaxSpeed(occ, density, dir);
            break;
        default:
            maxSpeed = getMaxOpenVel(kb, occ, density);
        }

        // In dev mode, reduce the maximum movement speed according to
        // soot visibility.
        if (Engine.isDev()) {
            return clampOnVisibility(kb.getOccEnvData(), occ, maxSpeed);
        } else {
            return maxSpeed;
        }
    }

    /**
     *
     * @param env
     * @param maxSpeed
     * @return max speed
     */
    private static double clampOnVisibility(OccEnvData env, Occupant occ, double maxSpeed) {
        return maxSpeed * getVisibilityReduction(env, occ);
    }

    /**
     *
     * @param env
     * @param occ
     * @return reduction from visibility
     */
    private static double getVisibilityReduction(OccEnvData env, Occupant occ) {
        OccEnvData.QInfo inf = env.getSupportedQuantities().get(
                "SOOT VISIBILITY");
        // With no soot visibility quantity, or no values for this occupant, the factor is 1 and
        // speed is not reduced.
        if (inf == null) {
            return 1.0;
        }
        Map<?, ?> map = env.getValues(occ);
        if (map == null) {
            return 1.0;
        }
        IFunction1d visReduction = occ.parentProfile.getProperty(OccProfileSim.PROP_VISIBILITY_REDUCTION);
        // The value map is keyed by the QInfo object itself, and the profile function maps that
        // value to a speed factor.
        return visReduction.get((Double) map.get(inf));
    }

    /**
     * @param kb
     * @param occ the occupant
     * @return open-terrain speed
     */
    private static double getMaxOpenVel(KB kb, Occupant occ, double density) {

        return KnownFuncs.getOpenSpeed(occ.maxVel, occ.walkOnMovingTerrain,
                occ.fundamental, occ.tri, density);
    }

    /**
     * This is the absolute maximum speed the occupant would be
     * allowed to use in any circumstance.
     * @param kb knowledge base info
     * @param occ the occupant. get geometry and other data from here
     * @return the velocity
     */
    public static double getTotalMaxVel(KB kb, Occupant occ) {
        if (!occ.canMove) {
            return 0;
        }
        Tri.Terrain t = occ.tri.terrain;

        switch (t) {
        case STAIR:
            return occ.stairSpeed.getAbsoluteMaxSpeed(occ, 0.);
        case RAMP:
            return occ.rampSpeed.getAbsoluteMaxSpeed(occ, 0.);
        default:
            return getMaxOpenVel(kb, occ, 0);
        }
    }

    /**
     * @param kb used for global behavior parameters
     * @return occ's time to accelerate from 0 to max velocity
     *
     */
    public double getAccelTime(KB kb) {
        // Time from rest to maxVel is 1 / accelFactor, matching getMaxStartAccel; accelFactor 2
        // gives 0.5 s. Without inertia speed changes instantly, hence 0.
        return kb.getParams().inertia ? 1. / d_occ.accelFactor : 0.;
    }

    /**
     * @param kb used for global behavior parameters
     * @return max acceleration for normal unimpeded close to zero velocity
     */
    public double getMaxStartAccel(KB kb) {
        // Example: maxVel 1.2 m/s and accelFactor 2 give 2.4 m/s^2, reaching 1.2 m/s in 0.5 s.
        return Math.abs(d_occ.maxVel) * d_occ.accelFactor;
    }

    /**
     * @param kb used for global behavior parameters
     * @return max accel for normal unimpeded stop (accel is positive value)
     */
    public double getMaxStopAccel(KB kb) {
        // The stop and radial limits scale the start acceleration; decelFactor 1 with the example
        // above also gives 2.4 m/s^2.
        double f = d_occ.decelFactor;
        return (getMaxStartAccel(kb) * f);
    }

    /** Returns max radial acceleration (for turning curves) */
    public double getMaxRadialAccel(KB kb) {
        double f = d_occ.radialAccelFactor;
        return (getMaxStartAccel(kb) * f);
    }

    public double getAverageSpeedAlongPath(KB kb, double dist) {
        return getPathSpeedHistory().getAverage(kb.getCurrentSimTime(), dist);
    }

    /**
     * @param vel current speed
     * @param decel deceleration
     * @return time to stop
     */
    public static double calcStopTime(double vel, double decel) {
        return vel / decel;
    }

    /**
     * @param vel current speed
     * @param maxvel max speed
     * @param accel acceleration
     * @return time to reach max speed
     */
    public static double calcSpeedupTime(double vel, double maxvel,
            double accel) {
        return (maxvel - vel) / accel;
    }

    /**
     *
     * @param vel
     * @param maxvel
     * @param accel
     * @param dist
     * @return time to travel the distance
     */
    public static double calcTravelTime(double vel, double maxvel, double accel,
            double dist) {
        // vel*t + accel*t*t/2 = dist
        double discr = Math.sqrt(vel * vel + 2 * accel * dist);
        // The larger numerator picks the positive root when accel > 0, and accel must be non-zero.
        // Example: vel 0, maxvel 1, accel 1, dist 2 give t = 2. Speed-up ends at 1 s after 0.5 m,
        // so the result is 1 + 1.5 / 1 = 2.5 s.
        double t = Math.max(-vel + discr, -vel - discr) / accel;

        double tSpeedup = calcSpeedupTime(vel, maxvel, accel);
        if (t <= tSpeedup) {
            return t;
        }

        double distSpeedup = calcDistance(vel, accel, tSpeedup);
        // Holds because a t beyond tSpeedup means dist was not reached during the speed-up.
        assert dist > distSpeedup;
        return tSpeedup + (dist - distSpeedup) / maxvel;
    }

    /**
     *
     * @param vel
     * @param maxvel
     * @param accel
     * @param t
     * @return distance travelled in time t
     */
    public static double calcTravelDist(double vel, double maxvel, double accel,
            double t) {
        // Inverse of calcTravelTime for the same profile: vel 0, maxvel 1, accel 1 and t 2.5 give
        // 0.5 + 1 * 1.5 = 2.0 m.
        double tSpeedup = calcSpeedupTime(vel, maxvel, accel);
        if (t <= tSpeedup) {
            return vel * t + 0.5 * accel * t * t;
        } else {
            return vel * tSpeedup + 0.5 * accel * tSpeedup * tSpeedup
                    + maxvel * (t - tSpeedup);
        }
    }

    /**
     *
     * @param vel
     * @param newVel
     * @param accel
     * @return distance needed to change speed
     */
    public static double calcVelChangeDist(double vel, double newVel,
            double accel) {
        // abs makes the result independent of the sign of accel and of speeding up versus slowing
        // down. Going from 1 to 0 m/s at 2 m/s^2 needs 0.25 m.
        return Math.abs((newVel * newVel - vel * vel) / (2 * accel));
    }

    /**
     * @param vel current speed
     * @param decel deceleration
     * @return stopping distance
     */
    public static double calcStopDist(double vel, double decel) {
        // Example: 1.2 m/s at 2.4 m/s^2 stops in 0.3 m, and calcVelToStop(0.3, 2.4) returns 1.2.
        return 0.5 * vel * vel / decel;
    }

    public static double calcDistance(double vel, double accel, double time) {
        return vel * time + 0.5 * accel * time * time;
    }

    /**
     *
     * @param dist
     * @param decel
     * @return speed from which the occ can stop within dist
     */
    public static double calcVelToStop(double dist, double decel) {
        return Math.sqrt(2 * dist * decel);
    }

    /**
     * @param d
     * @param v
     * @param a
     * @return the max velocity
     */
    public static double calcMaxVelToStop(double d, double v, double a) {
        return Math.sqrt(v * a + 0.5 * d * d);
    }

    /**
     * @param dist
     * @param vel
     * @param a1 speedup acceleration
     * @param a2 slowdown acceleration
     * @param s distance
     * @return the max velocity
     */
    public static double calcMaxVel(double dist, double vel, double a1, double a2,
            double s) {
        assert a1 != 0.0 && a2 != 0.0;
        // Example: dist 0, vel 0, a1 = a2 = 1 and s = 2 give ss = 2 and a result of about 1.414.
        // a1 + a2 must also be non-zero.
        double ss = (2 * s * a1 * a2 + a2 * dist * dist + a1 * vel * vel)
                / (a1 + a2);
        return Math.sqrt(ss);
    }

    /**
     * @return current path follow steering
     */
    public PathFollow getPathFollow() {
        return d_aiCore.getSteering(this).getPathFollow(this);
    }

    /**
     * @return is occ stopped (e.g., lost or not seeking).
     */
    public boolean isWaiting(KB kb) {
        // True if the occupant is lost, the behavior is not labelled seeking, or the AI core is
        // not seeking.
        return d_lostAiCore != null || !d_behaviorIsSeeking || !d_aiCore.isSeeking(kb, this);
    }

    /**
     * @return is the behavior labelled as seeking.
     */
    public boolean isBehaviorSeeking() {
        return d_behaviorIsSeeking;
    }

    /**
     * @param kb
     * @return time when waiting ends (-1 if not waiting)
     */
    public double getWaitingEndTime(KB kb) {
        // getCurrentGoalInstance ignores its KB argument, so null is accepted. A waiting assist
        // goal never ends on its own, hence infinity; -1 means not waiting.
        IGoalInstance goal = getCurrentGoalInstance(null);
        if (goal instanceof IIdleGoalInstance) {
            return ((IIdleGoalInstance) goal).getEndTime(kb);
        } else if (goal instanceof AssistOccupantsGoal.Instance
                && ((AssistOccupantsGoal.Instance) goal).isWaiting()) {
            return Double.POSITIVE_INFINITY;
        } else {
            // not waiting
            return -1.;
        }
    }

    /**
     * @param kb knowledge base info
     * @return the priority of the agent
     */
    public double getPriority(KB kb) {
        return d_occ.priority;
    }

    /**
     * Moves to the given node.
     *
     * @param kb KB used for tag and elevator events.
     * @param queue if moving from a door, the door queue.
     * @param dest the destination node, may also be null (exit)
     */
    public void moveToNode(KB kb, DoorQueue queue, ANode dest, double simTime) {
        ANode orig = d_occ.curNode;
        // Order matters: the old node is exited before the new one is entered, then door and
        // formation callbacks run. When dest is null, the old node's tags are kept; they are
        // removed only when moving to another node.
        if (orig != dest) {
            d_occ.curNode = dest;
            if (orig != null) {
                orig.exit(kb, this, queue, simTime);
                if (dest != null) {
                    for (Tag tag : orig.getTags()) {
                        tag.untag(simTime, this);
                    }
                }
            }
            if (dest != null) {
                dest.enter(kb, this, queue, simTime);
                for (Tag tag : dest.getTags()) {
                    tag.tag(simTime, this);
                }
            }
            // Door callbacks run only for a door-queue move, so this method needs no AI core when
            // queue is null.
            if (queue != null) {
                d_aiCore.doorCrossed(simTime, this, queue);

                // notify the formation leader of the door crossing
                IFormationLeaderAgent ldr = getOcc().formationLeader;
                if (ldr != null) {
                    ldr.formationCrossingDoor(queue, this, queue.getDir(dest));
                }
            }
        }

        // Counted only when leaving the model from a real node.
        if ((dest == null) && (orig != null)) {
            orig.incrementExitCount();
        }
    }

    /** @return steering behavior of the AI core */
    public ISteeringBehavior getSteeringBehavior() {
        return getAiCore().getSteering(this);
    }

    /**
     * @param kb global simulation data
     * @return whether init succeeded
     */
    @Override
    public boolean init(KB kb, Param param) {
        d_aiCore.init(kb, this);

        try {
            SeekCurve seekCurve = d_aiCore.getSteering(this).generateSeekCurve(kb, this);
            d_seekCurve = seekCurve.curve;
            d_behaviorIsSeeking = seekCurve.seeking;
        } catch (LostException e) {
            // A goal that cannot produce a seek curve starts in the lost core. This path returns
            // before the orientation setup below, so orient keeps its prior value.
            d_lostAiCore = getLostAiCore(kb);
            try {
                SeekCurve seekCurve = d_lostAiCore.getSteering(this).
                        generateSeekCurve(kb, this);
                d_seekCurve = seekCurve.curve;
                d_behaviorIsSeeking = seekCurve.seeking;
                return true;
            } catch (LostException e2) {
                LOGGER.log(Level.SEVERE, String.format(
                        "[error] occ %s: unable to start wait forever behavior.\n", d_occ.name));
                LOGGER.log(Level.SEVERE, e2.toString(), e2);
                return false;
            }
        }

        // Initialize the orientation
        Vector3d dir = d_seekCurve.getTangent(0);
        // Only cylinder bodies adopt the initial travel direction. Other shapes keep their
        // orientation, which is still flattened onto the horizontal plane.
        if (dir.lengthSquared() > 0 && d_occ.bodyShape instanceof CylinderShape) {
            dir.normalize();
            d_occ.orient = dir;
        }
        Util.projectAlongZEq(Z_PLANE, d_occ.orient);
        // displayOrient is assigned the same vector object as orient, not a copy.
        d_occ.displayOrient = d_occ.orient;
        return true;
    }

    /**
     * Return performance statistics
     *
     * @return stats
     */
    public OccStats.PerAgentData getStats() {
        return d_stats;
    }

    /**
     * @return occ colliding with (null if no occ hit)
     */
    public OccAgent getAvoidOcc() {
        // The first occupant avoided by the last steer takes precedence over the last collision
        // recorded by update.
        if (d_lastSteer != null && d_lastSteer.avoidOccs.length > 0) {
            return d_lastSteer.avoidOccs[0];
        }
        return d_occHit;
    }

    /**
     * @return occs being avoided (empty if no steer yet)
     */
    public OccAgent[] getAvoidOccs() {
        // Returns the steer's own array, not a copy.
        return (d_lastSteer != null ? d_lastSteer.avoidOccs : new OccAgent[]{});
    }

    /**
     * @return current steer
     */
    public Steer getLastSteer() {
        return d_lastSteer;
    }

    public PathSpeedHistory getPathSpeedHistory() {
        return d_pathSpeedHistory;
    }

    /**
     * @param kb knowledge base
     * @return whether occupants is moving slowly (relative to maximum speed)
     */
    public boolean isSlow(KB kb) {
        return isSlow(kb, d_occ.vel.length());
    }

    /**
     * Test if the speed is slow based on the occupant's slow factor (relative
     * to max speed).
     *
     * @param kb knowledge base
     * @param speed the speed
     * @return whether the speed is relatively low
     */
    public boolean isSlow(KB kb, double speed) {
        return (isSlow(kb, speed, d_occ.slowFactor));
    }

    /**
     * Test if the speed is slow based on given slow factor (relative to max
     * speed).
     *
     * @param kb knowledge base
     * @param speed the speed
     * @param factor the "close to" factor
     * @return whether the speed is relatively low
     */
    public boolean isSlow(KB kb, double speed, double factor) {
        return (getSpeedFraction(kb, speed) <= factor);
    }

    /**
     *
     * @param kb
     * @param speed
     * @return fraction of velocity used
     */
    private double getSpeedFraction(KB kb, double speed) {
        return (speed / getMaxVel(kb, d_occ, d_occ.vel));
    }

    /**
     * @return is the person stuck (e.g., nudging into another occ)
     */
    public boolean isStuck(KB kb) {
        // Stuck means active and seeking, yet the velocity has no positive component along the
        // seek direction.
        return (!isDone() && !d_occ.waiting && !isWaiting(kb)
                && theUtil.le0(getVel().dot(getSeekDir()), 1e-9));
    }

    /**
     * Return direction of travel of the occ.
     *
     * @return direction of travel
     */
    protected Vector3d getSeekDir() {
        if (d_seekCurve == null) {
            // Returns the shared zero constant, so callers must not modify the result.
            return GeomConstants.VEC3D_ZERO;
        }
        Vector3d dir = d_seekCurve.getTangent(0);
        Util.safeNormalize(dir, 1e-6);
        return dir;
    }

    /**
     * Get seek curve if there is one.
     *
     * @return curve if there is one
     */
    public IParametric3D getSeekCurve() {
        return d_seekCurve;
    }

    /**
     * @return time until can first exit (assuming free pass)
     */
    private double getFreePassTime(KB kb, double dt) {
        OccAgent hit = getAvoidOcc();
        if (hit == null) {
            return dt * 1.01;
        }

        Vector3d dir = getSeekCurve().getTangent(0);
        double dist;

        dir.normalize();
        // This is twice the separation projected onto the travel direction.
        dist = 2.0 * dir.dot(Util3D.vector(getPos(), hit.getPos()));
        if (dist <= 0.) {
            return dt * 1.01;
        } else if (kb.getParams().inertia) {
            double maxa = getMaxStartAccel(kb);
            // Time to cover dist from rest at max start acceleration is sqrt(2*a*d)/a; a 2 and d 1
            // give 1 s. The 1.01*dt floor keeps the result past the current step.
            return Math.max(dt * 1.01, Math.sqrt(2 * maxa * dist) / maxa);
        } else {
            double maxVel;
            if (kb.getParams().vel_from_density) {
                // Density is ignored when the occupant is alone in its node.
                double density = d_occ.tri.node.getNumOccupants() > 1 ? d_occ.tri.node.getDensity() : 0.0;
                maxVel = getMaxVel(kb, getOcc(), density, dir);
            } else {
                maxVel = getMaxVel(kb, getOcc(), dir);
            }
            return Math.max(dt * 1.01, dist / maxVel);
        }
    }

    /**
     * Compute the pending update for this tick.
     *
     * @param kb knowledge base
     * @param g_params global params
     * @param dt current update time step
     */
    @Override
    public void preMove(KB kb, Param g_params, double dt) {
        // The AI core runs first on every tick, including for passive waiting occupants that
        // return below without a packet.
        d_aiCore.preMove(kb, this, dt);

        if (d_occ.waiting && d_occ.isPassive) {
            // passive agents cannot switch doors
            return;
        }

        assert !isDone();

        try {
            // Forced idle sends every occupant except directly controlled ones through the lost
            // branch, where the lost core's steering takes over.
            if (kb.getForceIdle() && !(getCurrentGoal() instanceof ControlledOccGoal)) {
                throw new LostException();
            }
            SeekCurve seek = d_aiCore.getSteering(this).generateSeekCurve(kb, this);

            // A queued occupant produces no packet this tick. If its path now targets a different
            // door node than the stored targetDoor, it leaves the queue first.
            if (d_occ.waiting) {
                assert !d_occ.isPassive : "Passive agents cannot switch doors.";
                // check for a change of target door while queued
                if (d_occ.doorQueue != null) {
                    Pair<WingedEdge, DoorDir> p = getTargetDoor(true);
                    ANode seekNewNode = p != null ? p.v1.data.node : null;
                    ANode curNode = d_occ.targetDoor != null ? d_occ.targetDoor.v1.data.node : null;
                    if (seekNewNode != curNode) {
                        d_occ.doorQueue.v1.removeFromQueue(this);
                        return;
                    }
                }
                return;
            }

            Steer s = steer(kb, g_params, dt, seek);
            d_nextLoc = d_updator.calcUpdate(kb, g_params, dt, this, s, seek);
        } catch (LostException le) {
            // A lost occupant that is in a door queue gets no packet and keeps its queue place.
            if (d_occ.doorQueue != null) {
                return;
            }

            // The main core is told about being lost before the lost core is fetched.
            // getLostAiCore reuses an active lost core, so the packet usually carries the same
            // instance each tick.
            d_aiCore.processLost(this);

            LostAiCore lostAiCore = getLostAiCore(kb);
            try {
                SeekCurve seek = lostAiCore.getSteering(this).
                        generateSeekCurve(kb, this);
                Steer s = steer(kb, g_params, dt, lostAiCore, seek);
                d_nextLoc = d_updator.calcUpdate(kb, g_params, dt, this, s, seek);
                // The lost core is only stored in the packet. d_lostAiCore, and with it isLost,
                // changes only when update applies the packet.
                d_nextLoc.lostAiCore = lostAiCore;
            } catch (LostException e2) {
                LOGGER.log(Level.SEVERE, String.format(
                        "[error] occ %s: unable to start wait forever behavior.\n", d_occ.name));
                LOGGER.log(Level.SEVERE, e2.toString(), e2);
                // With no packet, update applies nothing this tick.
                d_nextLoc = null;
            }
        }
    }

    /**
     * @return the lost ai core (a new, initialized one if none is active)
     */
    protected LostAiCore getLostAiCore(KB kb) {
        LostAiCore core = d_lostAiCore;
        if (core == null) {
            core = new LostAiCore();
            core.init(kb, this);
        }

        return core;
    }

    /** @return is occ lost? */
    public boolean isLost() {
        return (d_lostAiCore != null);
    }

    /**
     * Assign a velocity for "impulsing" the occ, as when they are being
     * directly controlled.
     *
     * @param vel velocity
     * @param endTime time when velocity should end
     */
    public void impell(Vector3d vel, double endTime) {
        // Requires a single behavior whose current goal is controlled; the steering must then be
        // the controls, or the cast fails.
        assert d_occ.behavior.size() == 1
                && getCurrentGoal() instanceof ControlledOccGoal;
        ControlledOccGoal.Controls controls = (ControlledOccGoal.Controls) d_aiCore.getSteering(this);
        controls.set(vel, endTime);
    }

    /**
     * Compute steering this frame using the AI core.
     *
     * @param g_params - global parameters
     * @param dt - time step
     * @param seek - seek target information
     * @return steering
     */
    private Steer steer(KB kb, Param g_params, double dt, SeekCurve seek) {
        return steer(kb, g_params, dt, d_aiCore, seek);
    }

    /**
     * Compute steering this frame using the given AI core.
     *
     * @param g_params - global parameters
     * @param dt - time step
     * @param aiCore - the AI core
     * @param seek - seek target information
     * @return steering
     */
    private Steer steer(KB kb, Param g_params, double dt, IAiCore aiCore,
            SeekCurve seek) {
        return aiCore.getSteering(this).steer(kb, this, seek,
                Filters.acceptAll(OccAgent.class));
    }

    /**
     * Force occupant into the door queue.
     *
     * @param q the queue
     * @param dir the direction through the queue
     * @param time the current time
     */
    public void enterQueue(DoorQueue q, DoorDir dir, double time) {
        // Only marks the occupant as waiting in this queue; its node does not change here.
        d_occ.waiting = true;
        d_occ.doorQueue = new Pair<>(q, dir);
    }

    /**
     * Exit the queue
     *
     * @param kb the kb
     * @param q the queue
     * @param node the output node
     * @param time the simulation time
     */
    public void exitQueue(KB kb, DoorQueue q, ANode node, double time) {
        d_occ.waiting = false;
        d_occ.prevNode = d_occ.curNode; // still in previous node
        if (d_occ.doorQueue == null) {
            LOGGER.log(Level.FINER, "a");
        }
        if (q != d_occ.doorQueue.v1) {
            LOGGER.log(Level.FINER, "b");
        }
        assert d_occ.doorQueue != null && q == d_occ.doorQueue.v1;
        // The queue's node is exited before moving into the output node. The move passes q, so the
        // AI core's door-crossing callback runs.
        q.getNode().exit(kb, this, q, time);
        moveToNode(kb, q, node, time);
        modified(time);
    }

    private void modified(double simTime) {
        d_dtModified = simTime;
    }

    /**
     * Calculate new position & velocity.
     * 
     * @param g_params - global data
     * @param dt - time step
     * @param steer - steering this frame
     * @param seek - seek target information
     * @return update this frame
     */
    private UpdatePacket calcTravel(KB kb, Param g_params, double dt,
            Steer steer, SeekCurve seek) {
        final TriPoint loc = getLoc();

        Vector3d vel; // new velocity
        // Passive occupants take the steering velocity as is, with no acceleration limits.
        if (d_occ.isPassive) {
            // no component-wise computation should occur for passive agents
            vel = steer.vel;
        } else if (g_params.inertia) {
            // With inertia, the desired change over dt is split into a tangential part along the
            // current velocity and a sideways part, and each is clamped to its own limit.
            Vector3d delta = Inter.sub(steer.vel, getVel());
            Vector3d force;

            if (delta.length() == 0) {
                force = new Vector3d(0, 0, 0);
            } else {
                Vector3d desaccel = Util3D.scale(delta, 1. / dt);
                Vector3d tangent = new Vector3d(getVel());
                double dist = Util3D.safeNormalize(tangent, 1e-9);
                // From rest there is no tangent, so the whole requested speed per dt is treated as
                // tangential, along the steering direction.
                double comp = dist > 0. ? desaccel.dot(tangent)
                        : steer.vel.length() / dt;

                // Slowing uses the stop limit and speeding up uses the start limit. Example: a
                // start limit of 2.4 m/s^2 and dt 0.025 s, going from rest toward 1.2 m/s,
                // requests 48 m/s^2. That is clamped to 2.4, giving 0.06 m/s after the step.
                double climit = comp < 0 ? getMaxStopAccel(kb)
                        : getMaxStartAccel(kb);
                comp = Math.signum(comp) * Math.min(climit, Math.abs(comp));

                // tangential component
                Vector3d comp1;
                if (dist > 0) {
                    comp1 = Util3D.scale(tangent, comp);
                } else {
                    Vector3d svdir = new Vector3d(steer.vel);
                    Util.safeNormalize(svdir, 1e-9);
                    svdir.scale(comp);
                    comp1 = svdir;
                }

                // radial component
                final Vector3d comp2;
                Plane3d tplane = new Plane3d(GeomConstants.VEC3D_ZPOS, loc.p);
                // tangent is flattened before the horizontal side vector is built from it. dist
                // was measured earlier, from the full 3D velocity.
                Util.projectAlongZEq(tplane, tangent);
                final double vmag = steer.vel.length();
                // There is no sideways part when currently at rest or when the target speed is
                // near zero.
                if (theUtil.eq0(dist, 1e-6) || theUtil.eq0(vmag, 1e-6)) {
                    comp2 = GeomConstants.VEC3D_ZERO;
                } else {
                    final Vector3d side = Util3D.cross(GeomConstants.VEC3D_ZPOS,
                            tangent);
                    Util3D.safeNormalize(side, 1e-9);
                    double sideComp = desaccel.dot(side);
                    final double sideMax = getMaxRadialAccel(kb);
                    comp2 = Util3D.scale(side,
                            Math.signum(sideComp) * Math.min(sideMax, Math.abs(sideComp)));
                }

                Vector3d comp3 = Util3D.add(comp1, comp2);
                Util.projectAlongZEq(loc.tri.plane, comp3);
                // Multiplying by mass here and dividing below leaves the acceleration unchanged.
                force = Inter.scaleEq(comp3, getMass());
            }
            Vector3d accel = Inter.scale(force, 1. / getMass());

            // Now update the velocity
            vel = Inter.add(d_occ.vel, Inter.scale(accel, dt));
            if (d_occ.bodyShape instanceof PolygonShape) {
                PolygonShape bodyShape = (PolygonShape) d_occ.bodyShape;
                // The turn allowed this step is half a turn per minimum turnaround time. A 2 s
                // turnaround with dt 0.1 allows about 0.157 rad.
                double maxRotPerUpdate = Math.PI
                        / bodyShape.getMinTurnaroundTime() * dt;
                vel = bodyShape.snapVelToOrient(vel, maxRotPerUpdate);
            }

            // Need to flush out numerical instability.
            if (vel.dot(vel) < 1E-6) {
                // Speeds below 1e-3 m/s (1e-6 squared) snap to zero.
                vel.set(0, 0, 0);
            }
        } else {
            double maxLen;
            // Without inertia the speed jumps straight to the limit. With density, the limit is
            // also capped by the steering speed; without it, the full max speed is used whatever
            // the steering magnitude. A zero steering velocity stays zero.
            if (g_params.vel_from_density) {
                double density = loc.tri.node.getNumOccupants() > 1 ? loc.tri.node.getDensity() : 0.0;
                maxLen = Math.min(steer.vel.length(),
                        getMaxVel(kb, getOcc(), density, steer.vel));
            } else {
                maxLen = getMaxVel(kb, getOcc(), steer.vel);
            }
            vel = new Vector3d(steer.vel);
            if (vel.lengthSquared() > 0) {
                vel.normalize();
                vel.scale(maxLen);
            }
        }

        List<OccAgent> potentialOccHits = Collections.emptyList();
        // Speed is captured before projection and sliding. Those steps only change the direction,
        // and vel is rescaled to this speed afterwards.
        double speed = vel.length();
        if (speed > 0) {
            Util.projectAlongZEq(loc.tri.plane, vel);

            if (seek.wallSlider != null) {
                // vel is passed as both the input and the output.
                correctTravelDirForWallSlide(kb, vel, vel, seek.wallSlider);
            }

            if (g_params.handle_collisions && !d_occ.isPassive) {
                potentialOccHits = getPotentialAgentHits(kb, vel, speed, dt, steer);
                // Agent sliding applies only without inertia. With inertia, the hits are still
                // used for collision timing in calcTravel.
                if (!g_params.inertia) {
                    Vector3d v = new Vector3d();
                    OccAgent n = correctTravelDirForAgentSlide(potentialOccHits, vel, v);
                    if (n != null) {
                        steer = steer.applyAvoidOccs(n);
                    }
                    vel.set(v);
                }
            }
            double lenPost = vel.dot(vel);
            // A slide that cancels the motion leaves vel zero, so the occupant stops this step.
            if (lenPost > 0.0) {
                vel.scale(speed / Math.sqrt(lenPost));
                Util.projectAlongZEq(loc.tri.plane, vel);
            }
        }

        UpdatePacket result = calcTravel(kb, g_params, dt, potentialOccHits,
                vel, steer, seek.transientPathFilter);
        result.orient = calcOrient(kb, g_params, dt, steer, result.vel);
        result.displayOrient = calcDisplayOrient(kb, g_params, dt, steer, result.vel, result.loc, result.orient, seek);
        result.anim = calcAnim(result.loc, result.vel);
        result.steer = steer;
        result.seek = seek;

        // The packet's target door comes from the live path. The elevator check on the next line
        // uses the stored target door from the previous update instead.
        result.targetDoor = getTargetDoor(true);
        result.callElevator = getCallElevator(kb, result.loc);
        result.tempElevatorRestrictions = result.loc.tri.node.getElevatorRestrictions();
        return result;
    }

    public Pair<WingedEdge, DoorDir> getTargetDoor(boolean usePath) {
        // usePath false returns the door stored by the last update. true asks the current path and
        // yields null when there is no path follow or path.
        if (!usePath) {
            return d_occ.targetDoor;
        }

        PathFollow pf = getPathFollow();
        if (pf == null) {
            return null;
        }

        IPath p = pf.getPath();
        if (p == null) {
            return null;
        }
        
        return p.getTargetDoor();
    }

    public boolean isSeverelyInjured() {
        return getAiCore() instanceof SevereInjuryAiCore;
    }
    
    public boolean isAwaitingAssistance() {
        return getAiCore() instanceof ReqAssistedByAiCore
                && getRelation(IRelation.AssistedBy.class) == null;
    }

    public boolean isControlled() {
        return getCurrentGoal() instanceof ControlledOccGoal;
    }
    
    protected OccAnim calcAnim(TriPoint loc, Vector3d vel) {
        // Speed above the terrain's own speed under 4 mm/s counts as standing, so an occupant
        // carried by moving terrain is shown idle. Awaiting assistance is checked before severe
        // injury.
        if (Math.max(0, vel.length() - loc.tri.getSpeedModifier().
                getTerrainSpeed()) < 4e-3) {
            if (isAwaitingAssistance()) {
                return OccAnim.INJUREDSIT;
            }
            
            if (isSeverelyInjured()) {
                return OccAnim.INJUREDLAY;
            }
            return OccAnim.STANDIDLE;
        }

        // On tris steeper than the flat tolerance, the sign of vel.z picks up or down, with zero
        // counting as up.
        if (Math.abs(loc.tri.actualSlope) <= FLAT_SLOPE_TOL) {
            return OccAnim.MOVEFLAT;
        }

        return (vel.z >= 0. ? OccAnim.WALKUPSTAIRS : OccAnim.WALKDOWNSTAIRS);
    }

    private Vector3d calcOrient(KB kb, Param params, double dt, Steer steer,
            Vector3d vel) {
        return calcOrient(kb, params, dt, d_occ.orient,
                steer.goalOrient, steer.turnVel, vel, steer.vel,
                steer.collisionFilter);
    }

    private Vector3d calcOrient(KB kb, Param params, double dt,
            Vector3d curOrient, Vector3d goalOrient, double turnVel, Vector3d vel,
            Vector3d steerVel, Predicate<OccAgent> collisionFilter) {
        // The branches differ only when a goal orientation is given: with inertia the turn is
        // rate-limited, and without it the goal is adopted at once. A null goal with a turn rate
        // spins at that rate; otherwise the occupant faces its velocity.
        if (params.inertia) {
            if (goalOrient == null || GeomConstants.VEC3D_ZERO.equals(goalOrient)) {
                if (goalOrient == null && !Double.isNaN(turnVel)) {
                    return getNewOrientation(curOrient, turnVel, dt);
                } else {
                    return Util.projectAlongZ(Z_PLANE, vel);
                }
            } else {
                return getNewOrientation(kb, curOrient,
                        Util.projectAlongZ(Z_PLANE, goalOrient), d_occ.vel, vel, steerVel, dt,
                        collisionFilter);
            }
        } else {
            if (goalOrient == null || GeomConstants.VEC3D_ZERO.equals(goalOrient)) {
                if (goalOrient == null && !Double.isNaN(turnVel)) {
                    return getNewOrientation(curOrient, turnVel, dt);
                } else {
                    return Util.projectAlongZ(Z_PLANE, vel);
                }
            } else {
                return Util.projectAlongZ(Z_PLANE, goalOrient);
            }
        }

    }

    /**
     * Display orientation differs from seek orientation for agents
     * that prefer lateral rather than forward avoidance.
     */
    private Vector3d calcDisplayOrient(KB kb, Param params, double dt, Steer steer,
            Vector3d vel, TriPoint loc, Vector3d orient, SeekCurve seek) {
        if (!getShape().getPrefersLateralAvoidance()) {
            return orient;
        }

        // Faces from the current location toward the curve's point at parameter 1.0, and NaN
        // turnVel forces the goal-orientation branch. The previous display orientation is kept
        // when there is no curve or that point coincides with the location.
        if (seek.curve != null) {
            Vector3d goalOrient = Util3D.vector(loc.p, seek.curve.get(1.0));
            Util3D.safeNormalize(goalOrient, 1e-6);
            if (goalOrient.lengthSquared() > 0) {
                return calcOrient(kb, params, dt, d_occ.displayOrient, goalOrient, Double.NaN,
                        vel, steer.vel, steer.collisionFilter);
            }
        }
        return d_occ.displayOrient;
    }

    private Collection<ANode> getPossibleElevatorRooms(KB kb) {
        // Controlled occupants may call any elevator; others only the one at the destination of
        // their stored target door.
        if (getCurrentGoal() instanceof ControlledOccGoal) {
            return kb.getElevatorControl().getAllElevatorRooms();
        }
        Pair<WingedEdge, DoorDir> target = getTargetDoor(false);
        if (target != null) {
            ANode dest = target.v1.getDestNode(target.v2);
            if (dest != null && dest.getElevatorLevel() != null) {
                return Collections.singleton(dest);
            }
        }
        return Collections.emptySet();
    }

    private ElevatorLevel getCallElevator(KB kb, TriPoint loc) {
        final Collection<ANode> elevatorRooms = getPossibleElevatorRooms(kb);
        if (!elevatorRooms.isEmpty()) {
            // The collection is non-empty here, so max always has a value.
            final double maxCallDist = elevatorRooms.stream().mapToDouble(
                    n -> n.getElevatorLevel().getElevator().getCallDistance())
                    .max().getAsDouble();
            // small distance margin for short call distances
            final double margin = maxCallDist <= 0.1 ? 0.1 : 0.;
            // Example: a call distance of 0.05 m and geometry radius 0.25 m give margin 0.1 and
            // dist 0.4. The edge search adds the radius again, reaching 0.65 m, and each room is
            // then checked against its own call distance.
            final double dist = maxCallDist + (margin + getGeometryRadius());
            final Predicate<PathChange> edgeFilter = p -> p.edge != null && p.edge.isDoor();
            final Mesh mesh = kb.getMesh();
            for (Mesh.EdgeDist ed : mesh.getCloseEdges(loc.tri, loc.p,
                    loc.tri.node, dist + d_occ.geometryRadius, edgeFilter)) {
                WingedEdge e = ed.edge;
                assert e.isDoor();
                for (ANode n : new ANode[]{e.getNode1(), e.getNode2()}) {
                    if (n != null && n.getElevatorLevel() != null
                            && elevatorRooms.contains(n)) {
                        final double dist2 = Math.sqrt(ed.distSq);
                        final double allowedDist = n.getElevatorLevel()
                                .getElevator().getCallDistance();
                        // Returns the first matching room in getCloseEdges order, with both sides
                        // of every door checked.
                        if (theUtil.le(dist2 - getGeometryRadius() - margin,
                                allowedDist, 1e-6)) {
                            // Only need to process elevator call once.
                            return n.getElevatorLevel();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param vel
     * @param slideVel
     */
    private void correctTravelDirForWallSlide(KB kb, Vector3d vel,
            Vector3d slideVel, WallSlider wallSlider) {
        assert slideVel != null;
        // At the call in calcTravel, slideVel and vel are the same object, so vel must be read
        // before slideVel is set.
        Vector3d dist = Util.getSlideDir(this, vel, wallSlider, false, false);
        kb.getProps().setDbg(getOcc(), "geom_collide", dist != null);
        if (dist == null) {
            slideVel.set(vel);
        } else {
            slideVel.set(dist);
        }
    }

    /**
     *
     * @param potentialHits
     * @param vel
     * @param slideVel
     * @return returns whichever agent was responsible for the correction
     */
    private OccAgent correctTravelDirForAgentSlide(List<OccAgent> potentialHits,
            Vector3d vel, Vector3d slideVel) {
        slideVel.set(vel);
        if (potentialHits.isEmpty()) {
            return null;
        }

        Point2d org1 = new Point2d(d_occ.loc.x, d_occ.loc.y);
        Vector2d vel2d = new Vector2d(vel.x, vel.y);
        OccAgent worstHit = null;
        double bestDot = 0.;
        // Picks the occupant most directly ahead among those that overlap vertically and lie
        // within the sum of enclosing radii (1 cm tolerance). bestDot starting at 0 ignores anyone
        // behind.
        for (OccAgent hit : potentialHits) {
            Occupant hitOcc = hit.getOcc();
            Point3d dest = hitOcc.loc;
            Point2d org2 = new Point2d(dest.x, dest.y);
            if (d_occ.loc.z + d_occ.height < dest.z
                    || d_occ.loc.z > dest.z + hitOcc.height) {
                continue;
            }
            final double dist = org1.distance(org2);
            final double minDist = getCollisionShape().getEnclosingRadius()
                    + hit.getCollisionShape().getEnclosingRadius();
            if (!theUtil.le(dist, minDist, 1e-2)) {
                continue;
            }
            Vector2d toTarget = Util2D.vector(org1, org2);
            toTarget.normalize();
            double dot = vel2d.dot(toTarget);
            if (dot >= bestDot) {
                bestDot = dot;
                worstHit = hit;
            }
        }

        if (worstHit != null) {
            Point3d dest = worstHit.getOcc().loc;
            // This is a horizontal unit vector perpendicular to the line between the centres.
            // Scaling it by the facing's component keeps only the sideways part, of length at most
            // 1, which the caller rescales to the original speed.
            Vector3d perp = new Vector3d(d_occ.loc.y - dest.y,
                    dest.x - d_occ.loc.x, 0.);
            perp.normalize();
            Vector3d dirfacing = Util3D.normalize(vel);
            double dot = dirfacing.dot(perp);
            if (theUtil.eq0(dot, .17)) {
                // Nearly perpendicular to the sliding direction: don't slide.
                perp.scale(0);
            } else {
                perp.scale(dot);
            }

            slideVel.set(perp);
        }
        return worstHit;
    }

    /**
     * Find other occs near enough for collision tests.
     *
     * @param vel velocity
     * @param speed speed
     * @param dt the update time interval
     * @param steer steering this frame
     *
     * @return list of possible agent hits
     */
    private List<OccAgent> getPotentialAgentHits(KB kb, Vector3d vel,
            double speed, double dt, Steer steer) {
        // With no horizontal movement there is nothing to test.
        if (theUtil.eq0(vel.x * vel.x + vel.y * vel.y, 1e-6)) {
            return Collections.emptyList();
        }
        final Predicate<OccAgent> filter = OccLocator.exclude(this,
                steer.collisionFilter);
        // The search radius covers anyone who could close the gap in one step: (speed + fastest
        // in-use speed) * dt + own radius. Example: 1.2 and 1.5 m/s, dt 0.1 s and radius 0.25 m
        // give 0.52 m.
        final List<OccAgent> people = kb.findOccs(OccLocator.testCyl(this,
                (speed + kb.getMaxInUseVel()) * dt
                        + getCollisionShape().getEnclosingRadius()), filter,
                /* nearestOnly= */false);

        // without reactive steering, only occs with the same goal are
        // considered for collisions
        if (!kb.getParams().reactive_steering) {
            IGoal curGoal = getCurrentGoal();

            if (curGoal instanceof WaitUntilInsideGoal) {
                // The list returned by findOccs is edited in place here and below.
                people.clear();
            } else {
                // Removal by index runs from the end so earlier indices stay valid.
                for (int i = people.size() - 1; i >= 0; --i) {
                    if (!isCollidable(people.get(i), curGoal)) {
                        people.remove(i);
                    }
                }
            }
        }

        return people;
    }

    private boolean isCollidable(OccAgent o, IGoal curGoal) {
        if (!o.getCurrentGoal().equals(curGoal)) {
            // not doing same thing, so can't collide
            return false;
        }

        // Occupants with the same idle goal always collide. Seeking ones collide only when their
        // directions are within 90 degrees, perpendicular included, and both need a seek curve.
        if (curGoal instanceof IIdleGoal) {
            return true;
        }

        // seeking: they can collide if they are going the same way
        double myDot = Util3D.normalize(getSeekCurve().getTangent(0)).dot(
                Util3D.normalize(o.getSeekCurve().getTangent(0)));
        return (myDot >= 0.);
    }

    public IAgentBodyShape getShape() {
        return d_occ.bodyShape;
    }

    public IAgentBodyShape getCollisionShape() {
        return d_occ.bodyShape.adjust(d_occ.getCollisionFactor());
    }

    public IAgentBodyShape getCollisionShape(double collisionFactor) {
        return d_occ.bodyShape.adjust(collisionFactor);
    }

    /**
     * Lower bound on time to contact: the gap between enclosing circles over the closing speed if
     * both head straight at each other. Example: centres 2 m apart, radii 0.25 each, speeds 1 and
     * 0.5 give 1 s. Overlapping shapes give a negative time, and a positive gap with both at rest
     * gives infinity.
     */
    private static double getEarliestPossibleHitTime(final Point3d pos, double radius1, double speed1,
            OccAgent o2, double radius2, double speed2) {

        final Point3d pos2 = o2.getPos();
        return (Util.dist2d(pos, pos2) - radius1 - radius2) / (speed1 + speed2);
    }

    public Pair<OccAgent, Double> detectOccCollision(Collection<OccAgent> occs,
            Function<OccAgent, IAgentBodyShape> physicalShapeFn,
            Function<OccAgent, Vector3d> velocityFn,
            IAgentBodyShape physicalShape,
            Point3d pos,
            Vector3d vel,
            double dtStart,
            double dtEnd) {
        OccAgent bestAgent = null;
        double earliestTime = Double.MAX_VALUE;
        final double speed1 = vel.length();
        final double radius = physicalShape.getEnclosingRadius();

        for (OccAgent occ2 : occs) {
            if (occ2 == this) {
                continue;
            }
            IAgentBodyShape otherPhysicalShape = physicalShapeFn.apply(occ2);
            Vector3d velocity2 = velocityFn.apply(occ2);
            double speed2 = velocity2.length();
            final double radius2 = otherPhysicalShape.getEnclosingRadius();

            // occs are sorted by earliest possible hit time, so once that
            // exceeds the current earliest collision, no later occ can be hit first.
            if (getEarliestPossibleHitTime(physicalShape.getCenter(), radius, speed1, occ2, radius2, speed2) > earliestTime) {
                break;
            }
            final double ocollTime = Inter.getOccCollision(physicalShape, vel,
                    otherPhysicalShape, velocity2, 1e-6);
            // Negative times (already overlapping) are clamped to 0. Hits at or beyond the segment
            // length dtEnd - dtStart, or not earlier than the best so far, are ignored.
            if (!Double.isInfinite(ocollTime)
                    && !(ocollTime >= (dtEnd - dtStart))
                    && !(ocollTime >= earliestTime)) {

                bestAgent = occ2;
                earliestTime = Math.max(0, ocollTime);
            }
        }

        // offset by the start of the interval
        earliestTime = (earliestTime < Double.MAX_VALUE ? earliestTime + dtStart : earliestTime);

        // With no hit the pair is (null, Double.MAX_VALUE). Otherwise the time is measured from
        // the start of the whole travel.
        return new Pair<>(bestAgent, earliestTime);
    }


    /**
     * Sorts the occs by earliest possible hit time, returning a new list.
     *
     * @param physicalShapeFn physical shape for each agent
     * @param speedFn speed of each agent
     * @param physicalShape this agent's shape
     * @param speed this agent's speed
     * @param occs the agents
     * @return sorted agents
     */
    public List<OccAgent> sortPotentialCollisionAgents(Function<OccAgent, IAgentBodyShape> physicalShapeFn,
                                                       ToDoubleFunction<OccAgent> speedFn,
                                                       IAgentBodyShape physicalShape,
                                                       double speed,
                                                       Collection<OccAgent> occs) {

        final List<OccAgent> arr;
        // The input is never modified: a random-access list is read directly, and anything else is
        // copied first.
        if (occs instanceof RandomAccess && occs instanceof List) {
            arr = (List<OccAgent>) occs;
        } else {
            arr = new ArrayList<>(occs);
        }

        final Point3d pos = physicalShape.getCenter();
        final double radius = physicalShape.getEnclosingRadius();
        final Function<OccAgent, Double> earliestTime = obj ->
                getEarliestPossibleHitTime(pos, radius, speed, obj, physicalShapeFn.apply(obj).getEnclosingRadius(), speedFn.applyAsDouble(obj));

        // Each bound is computed once up front, so the comparator does not recompute shapes.
        final double[] timesByObj = new double[arr.size()];
        for (int i = 0; i < arr.size(); ++i) {
            timesByObj[i] = earliestTime.apply(arr.get(i));
        }

        // Sorting indices keeps times and agents aligned, and ties keep their input order.
        return IntStream.range(0, arr.size()).boxed()
                .sorted((x, y) -> Double.compare(timesByObj[x], timesByObj[y]))
                .map(arr::get).collect(Collectors.toList());
    }

    public Pair<OccAgent, Double> getOccCollision(double totalTime,
            Function<OccAgent, IAgentBodyShape> physicalShapeFn,
            Function<OccAgent, Vector3d> velocityFn,
            ToDoubleFunction<OccAgent> speedFn,
            Function<Point3d, IAgentBodyShape> pointToShapeFn,
            Vector3d velEnd,
            Point3d loc,
            List<Mesh.EdgeCrossing> crossings,
            Collection<OccAgent> occs,
            boolean sorted) {
        return getOccCollision(totalTime, physicalShapeFn, velocityFn, speedFn,
                pointToShapeFn, velEnd, loc, crossings, occs, Predicates.alwaysTrue(), sorted);
    }

    /**
     * @param totalTime
     * @param physicalShapeFn
     * @param velocityFn velocity of each agent
     * @param speedFn
     * @param pointToShapeFn
     * @param velEnd
     * @param loc
     * @param crossings edge crossings along the travel
     * @param occs
     * @param validFn
     * @param sorted whether occs are already sorted
     * @return earliest colliding agent and collision time
     */
    public Pair<OccAgent, Double> getOccCollision(double totalTime,
            Function<OccAgent, IAgentBodyShape> physicalShapeFn,
            Function<OccAgent, Vector3d> velocityFn,
            ToDoubleFunction<OccAgent> speedFn,
            Function<Point3d, IAgentBodyShape> pointToShapeFn,
            Vector3d velEnd,
            Point3d loc,
            List<Mesh.EdgeCrossing> crossings,
            Collection<OccAgent> occs,
            Predicate<OccAgent> validFn,
            boolean sorted) {

        // The default result is no agent and the full travel time; it is returned as is when occs
        // is empty.
        Pair<OccAgent, Double> earliestCollision = new Pair<>(null, totalTime);
        if (occs.isEmpty()) {
            return earliestCollision;
        }

        final Collection<OccAgent> occArr = sorted ? occs : sortPotentialCollisionAgents(physicalShapeFn, speedFn,
                pointToShapeFn.apply(loc), velEnd.length(), occs);
        // The filter step is skipped when validFn is the always-true predicate.
        final Collection<OccAgent> validOccs = Predicates.alwaysTrue(validFn) ? occArr : theUtil.filter(occArr, validFn);
        Vector3d velStart = velEnd;
        Vector3d vl = new Vector3d(velStart);
        double vs = Util3D.safeNormalize(vl, 1e-9);

        Point3d ptStart = loc;
        double dtStart = 0.;
        // Travel is walked one straight segment at a time. A crossing that keeps the same
        // direction is merged into the current segment, since continue skips the setup below.
        for (int i = 0; i < crossings.size(); ++i) {
            final Mesh.EdgeCrossing crossing = crossings.get(i);
            Vector3d tl1 = new Vector3d(crossing.tangentVel);
            double vs1 = Util3D.safeNormalize(tl1, 1e-9);

            if (vl.epsilonEquals(tl1, 1e-6)) {
                // same direction: continue the segment up to the next crossing
                continue;
            }
            // Zero-speed segments are not tested.
            if (vs > 0.) {
                final Pair<OccAgent, Double> collision;
                collision = detectOccCollision(validOccs, physicalShapeFn, velocityFn, pointToShapeFn.apply(ptStart),
                        ptStart,
                        velStart,
                        dtStart,
                        crossing.t);

                if (collision.v2 < earliestCollision.v2) {
                    earliestCollision = collision;
                    dtStart = earliestCollision.v2;
                    // Segments come in time order, so the first hit found is the earliest. Setting
                    // dtStart to it also makes the last-segment test below fail.
                    break;
                }
            }
            // setup next segment
            ptStart = crossing.enterLoc.p;
            dtStart = crossing.t;
            velStart = crossing.tangentVel;
            vl = tl1;
            vs = vs1;
        }
        // last segment
        if (dtStart < earliestCollision.v2) {
            final Pair<OccAgent, Double> collision = detectOccCollision(validOccs, physicalShapeFn, velocityFn, pointToShapeFn.apply(ptStart),
                    ptStart,
                    velStart,
                    dtStart,
                    earliestCollision.v2);
            if (collision.v2 < earliestCollision.v2) {
                earliestCollision = collision;
            }
        }

        return earliestCollision;
    }

    /**
     * Generate a predicate for filtering graph paths (see path planning package).
     * @param kb knowledge base
     * @param triPredicate triangle predicate
     * @param edgePredicate edge predicate
     * @param type path filter type
     */
    public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triPredicate,
            Predicate<WingedEdge> edgePredicate, PathFilterType type) {
        Predicate<WingedEdge> allowedEdges = getEdgeFilter(kb, edgePredicate, type);
        Predicate<Tri> allowedTris = getTriFilter(kb, triPredicate, type);

        // The order is the edge filter, then the one-way rule, then corrections OR'ed in, so
        // corrections bypass both. The triangle filter is AND'ed last and always applies.
        Predicate<PathChange> filter = PathFilters.filterEdges(allowedEdges);
        if (d_occ.obeyOnewayDoors) {
            filter = Predicates.and(filter, PathFilters.rejectInvalidOnewayCrossings());
        }
        // LOCAL and TRANSIENT share the correction case; DOOR_TO_GOAL gets none.
        switch (type) {
        case LOCAL:
        case TRANSIENT:
            filter = Predicates.or(filter, getCorrectionFilter(allowedEdges));
        }
        return Predicates.and(filter, PathFilters.filterTriangles(true, allowedTris));
    }

    private Predicate<WingedEdge> getEdgeFilter(KB kb,
            Predicate<WingedEdge> allowedEdges, PathFilterType type) {
        switch (type) {
        case DOOR_TO_GOAL:
        case LOCAL: {
            // don't route through a permanently closed door
            allowedEdges = Predicates.and(allowedEdges,
                    EdgeFilters.rejectPermanentlyClosedDoors());
            // The formation's partially traversed doors are OR'ed in after the closed-door rule,
            // so they pass even when closed. The restricted-door filter is AND'ed last and still
            // applies.
            IFormationLeaderAgent ldr = getOcc().formationLeader;
            if (ldr != null) {
                allowedEdges = Predicates.or(allowedEdges,
                        new EdgeFilters.AcceptPartiallyTraversedDoors(ldr));
            }
            return Predicates.and(allowedEdges, getOcc().getRestrictedDoorsFilter());
        }
        case TRANSIENT: {
            // only allow the goal's exits, or reject all exits if not seeking an exit goal
            if (getCurrentGoal() instanceof ExitGoal) {
                ExitGoal exitGoal = (ExitGoal) getCurrentGoal();
                if (exitGoal.nodes != null) {
                    allowedEdges = Predicates.and(allowedEdges,
                            EdgeFilters.filterExits(Filters.accept(exitGoal.nodes)));
                }
            } else if (!(getCurrentGoal() instanceof ControlledOccGoal)) {
                allowedEdges = Predicates.and(allowedEdges, EdgeFilters.rejectAllExits());
            }

            // transient plans reject all closed doors
            allowedEdges = Predicates.and(allowedEdges, EdgeFilters.rejectAllClosedDoors());
            IFormationLeaderAgent ldr = getOcc().formationLeader;
            if (ldr != null) {
                allowedEdges = Predicates.or(allowedEdges,
                        new EdgeFilters.AcceptPartiallyTraversedDoors(ldr));
            }
            return Predicates.and(allowedEdges, getOcc().getRestrictedDoorsFilter());
        }
        default: {
            return allowedEdges;
        }
        }
    }

    private Predicate<Tri> getTriFilter(KB kb, Predicate<Tri> allowedTris, PathFilterType type) {
        // Group restrictions take precedence over the occupant's own.
        OccProfileSim.CompRestrictions restrictions = getOcc().occupantGroup != null
                ? getOcc().occupantGroup.componentRestrictions
                : getOcc().compRestrictions;
        if (restrictions != null) {
            allowedTris = Predicates.and(allowedTris, restrictions.getRestrictedCompsFilter(getCurrentGoal()));
        }
        return allowedTris;
    }

    private Predicate<PathChange> getCorrectionFilter(Predicate<WingedEdge> allowedEdges) {
        Predicate<PathChange> corrections = PathFilters.acceptNodeCorrections(d_occ.curNode);
        // allow crossing disallowed self-edges of the current triangle
        for (int i = 0; i < 3; ++i) {
            WingedEdge edge = d_occ.tri.eu[i].wedge;
            if (!edge.isBoundary() && !allowedEdges.test(edge) && edge.getNode1() == edge.getNode2()) {
                corrections = Predicates.or(corrections, PathFilters.acceptDoorDir(edge, edge.getDir(d_occ.tri)));
            }
        }
        return corrections;
    }

    /**
     * Get edge crossings, including the edge to the current node if the occ
     * is not yet inside it.
     *
     * @param mesh the mesh
     * @param loc start location
     * @param vel velocity
     * @param pathChanger path filter
     * @param maxTime max travel time
     * @return the crossings
     */
    public Mesh.EdgeCrossing getCrossedEdges(Mesh mesh, TriPoint loc, Vector3d vel,
            Predicate<PathChange> pathChanger, double maxTime) throws Mesh.CrossedEdgesException {
        Mesh.EdgeCrossing crossings = mesh.getCrossedEdges(loc.tri, loc.p, vel, pathChanger, maxTime);
        // This applies only when curNode differs from the node of the occupant's triangle and the
        // occupant is moving. The edge back to curNode is then prepended as the first crossing.
        if (d_occ.curNode != loc.tri.node && vel.lengthSquared() > 0.0) {
            WingedEdge lastEdge = getEdge(loc);
            if (lastEdge == null) {
                LOGGER.log(Level.WARNING, String.format(
                        "[OccAgent.getCrossedEdges] failed to find current"
                                + " edge: occ=%s, curNode=%s, tri.node=%s, loc=%s%n",
                        d_occ.name, d_occ.curNode.name, loc.tri.node.name,
                        loc));
                return crossings;
            }

            // First, check if the crossings already start at the current edge.
            Mesh.EdgeCrossing prev = crossings;
            if (prev != null) {
                while (prev.parent != null) {
                    prev = prev.parent;
                }
                if (prev.enterLoc.tri == lastEdge.t1
                        || prev.enterLoc.tri == lastEdge.t2) {
                    return crossings;
                }
            }

            // The edge is added only when vel's direction across it differs from curNode's. A
            // rejected crossing replaces the whole chain with a zero-time BOUNDARY at the current
            // point, which yields no movement in getEdgeCrossings. An accepted one becomes the new
            // root with t 0.
            if (lastEdge.getDir(vel) != lastEdge.getDir(d_occ.curNode)) {
                if (!pathChanger.test(new PathChange(loc.tri, lastEdge))) {
                    crossings = new Mesh.EdgeCrossing(null, lastEdge, loc.p, loc.tri, loc.p,
                            new Vector3d(vel), 0.0, Mesh.EdgeCrossing.Type.BOUNDARY);
                } else {
                    Point3d newLoc = Util3D.linePoint(loc.p, vel, maxTime);
                    Mesh.EdgeCrossing newCrossing = new Mesh.EdgeCrossing(null, lastEdge, loc.p,
                            loc.tri, newLoc, new Vector3d(vel), 0.0,
                            Mesh.EdgeCrossing.Type.CROSS);
                    if (prev != null) {
                        prev.parent = newCrossing;
                    } else {
                        crossings = newCrossing;
                    }
                }
                crossings.finalizeCrossings();
            }
        }
        return crossings;
    }

    private WingedEdge getEdge(TriPoint loc) {
        // With one edge adjacent to curNode, the point must lie on it. With several, the nearest
        // within about 3e-5 m (1e-9 squared) is chosen. Null results when none is adjacent or none
        // is that close.
        int cNum = 0;
        WingedEdge cEdge = null;
        for (int i = 0; i < 3; ++i) {
            WingedEdge edge = loc.tri.eu[i].wedge;
            if (edge.getAdjNode(loc.tri.node) == d_occ.curNode) {
                ++cNum;
                cEdge = edge;
            }
        }

        if (cNum == 1) {
            assert cEdge.whichSide(loc.p, 1e-6) == 0.0;
            return cEdge;
        } else if (cNum == 0) {
            return null;
        }

        WingedEdge mnEdge = null;
        double mnDistSq = 1e-9;
        for (int i = 0; i < 3; ++i) {
            WingedEdge edge = loc.tri.eu[i].wedge;
            if (edge.getAdjNode(loc.tri.node) == d_occ.curNode) {
                final double distSq = Inter3D.distSqToNearestPtOnLineSeg(
                        edge.p1(), edge.p2(), loc.p);
                if (distSq < mnDistSq) {
                    mnDistSq = distSq;
                    mnEdge = edge;
                }
            }
        }
        return mnEdge;
    }

    /**
     * Get the radius used for collision detection.
     *
     * @param mesh mesh with useful helper functions
     * @param occ the occ
     * @param tight use the geometry radius instead of the occupant radius
     * @return the radius in meters
     */
    private static double getCollisionRadius(Mesh mesh, Occupant occ, boolean tight) {
        double radius = tight ? occ.geometryRadius : occ.occupantRadius;
        return mesh.getCachedRadius(radius) + 1e-6;
    }

    /**
     * @return geometry-based collision shape at the agent's current location
     */
    public IAgentBodyShape getGeomCollisionShape(KB kb, boolean reactiveSteering, boolean tightGeometry) {
        return getGeomCollisionShape(kb, getPos(), reactiveSteering, tightGeometry);
    }

    /**
     * @return geometry-based collision shape at the given location
     */
    public IAgentBodyShape getGeomCollisionShape(KB kb, Point3d pos,
            boolean reactiveSteering, boolean tightGeometry) {
        return getGeomCollisionShape(getOcc(), kb, pos, reactiveSteering,
                tightGeometry);
    }

    /**
     * @return geometry-based collision shape at the given location
     */
    public static IAgentBodyShape getGeomCollisionShape(Occupant occ,
            KB kb, Point3d loc, boolean reactiveSteering, boolean tightGeometry) {
        IAgentBodyShape shape = occ.bodyShape;

        // A non-cylinder body keeps its own shape only when reactive steering is on globally and
        // the caller did not request it. Otherwise a cylinder of the collision radius is used.
        if (!(shape instanceof CylinderShape) && !reactiveSteering
                && kb.getParams().reactive_steering) {
            // non-cylinder shapes use their own shape
            return shape.moveTo(loc);
        } else {
            double radius = getCollisionRadius(kb.getMesh(), occ, tightGeometry);
            return new CylinderShape(loc, radius, occ.height, shape.getDir(),
                    occ.id);
        }
    }

    /**
     * @return does the occupant define a geometry radius differing from its
     * occupant radius?
     */
    public boolean hasTightGeomRepresentation() {
        return getOcc().occupantRadius != getOcc().geometryRadius;
    }

    /**
     * @return terrain boundary or exit crossings and maxt along path
     */
    private EdgeCrossings getEdgeCrossings(KB kb, Param g_params, double dt,
            Collection<OccAgent> potentialHits, Vector3d vel,
            Predicate<PathChange> pathChanger, Steer steer) {
        // Zero velocity means no crossings and no travel time.
        if (vel.dot(vel) <= 1e-12) {
            return new EdgeCrossings(Collections.emptyList(), 0.0, null);
        }

        try {
            double maxt = dt;
            List<Mesh.EdgeCrossing> crossings = Collections.emptyList();

            Mesh mesh = kb.getMesh();
            TriPoint loc = getLoc();

            Mesh.EdgeCrossing boundary = getCrossedEdges(mesh, loc, vel, pathChanger, maxt);
            // time limit given by the edge crossings alone
            double maxtCrossings = maxt;
            // A terminal crossing caps the travel time.
            if (boundary != null && boundary.type.terminal) {
                maxt = boundary.t;
                maxtCrossings = maxt;
            }

            final IAgentBodyShape pshape = getGeomCollisionShape(kb, loc.p, false, steer.tightGeometry);
            Mesh.EdgeCrossing terrainCollision = mesh.getBoundaryHit(loc.tri, loc.p,
                    vel,
                    pathChanger,
                    maxt,
                    pshape);

            // vehicles with free pass retry with the alternate geometry shape
            // when stopped immediately by the geometry
            boolean hasFreePass = this instanceof VehicleAgent && 
                    ((VehicleAgent) this).getFreePass() && 
                    terrainCollision != null && terrainCollision.t <= 1e-6;
            if (hasFreePass) {
                final IAgentBodyShape lineFollowingShape = getGeomCollisionShape(kb, loc.p, true, steer.tightGeometry);
                terrainCollision = mesh.getBoundaryHit(loc.tri, loc.p,
                                vel,
                                pathChanger,
                                maxt,
                                lineFollowingShape);
            }
            if (terrainCollision != null) {
                assert terrainCollision.t < maxt || (terrainCollision.t == 0.0 && maxt == 0.0);
                maxt = terrainCollision.t;
                // Blocked by geometry at the very start means no movement this step.
                if (theUtil.eq0(maxt, 1e-6)) {
                    return new EdgeCrossings(Collections.emptyList(), 0.0, null);
                }

                // Only crossings before the geometry hit are kept. The chain starts at the latest
                // crossing, so walking parents moves back in time.
                while (boundary != null) {
                    if (boundary.t < maxt) {
                        break;
                    }
                    boundary = boundary.parent;
                }
            }

            if (boundary != null) {
                crossings = boundary.flatten();
            }

            final double collisionFactor = getCollisionFactor(steer.squeezeFactor);
            // Other occupants are tested as stationary, since their velocities and speeds are
            // given as zero.
            Pair<OccAgent, Double> occCollision = getOccCollision(maxt, OccAgent::getCollisionShape,
                                                                  agent -> GeomConstants.VEC3D_ZERO, agent -> 0.0,
                                                                  (Point3d p) -> d_occ.bodyShape.adjust(p, collisionFactor),
                                                                  vel,
                                                                  loc.p,
                                                                  crossings,
                                                                  potentialHits,
                                                                  /* sorted= */false);
            // Free-pass vehicles ignore an occupant hit at the very start of the step.
            hasFreePass = this instanceof VehicleAgent && ((VehicleAgent) this).getFreePass() &&
                    occCollision != null && occCollision.v2 <= 1e-6;

            if (occCollision.v2 < maxt && !hasFreePass) {
                maxt = occCollision.v2;
                if (theUtil.eq0(maxt, 1e-6)) {
                    return new EdgeCrossings(Collections.emptyList(), 0.0, occCollision.v1);
                }
            }

            // recalculate the crossings for the shortened travel
            if (maxt < maxtCrossings) {
                boundary = getCrossedEdges(mesh, loc, vel, pathChanger, maxt);
                if (boundary != null) {
                    if (boundary.type.terminal) {
                        maxt = boundary.t;
                    }

                    crossings = boundary.flatten();
                } else {
                    crossings = Collections.emptyList();
                }
            }

            // A path that ends at a boundary means no movement.
            if (!crossings.isEmpty()
                    && crossings.get(crossings.size() - 1).type
                    == Mesh.EdgeCrossing.Type.BOUNDARY) {
                return new EdgeCrossings(Collections.emptyList(), 0.0, null);
            }

            return new EdgeCrossings(crossings, maxt, occCollision.v1);
        } catch (Mesh.CrossedEdgesException cee) {
            // A crossing exception also results in no movement.
            assert false : String.format("Agent `%s` had a problem with edge crossing.", getOcc().name);
            cee.printStackTrace();
            return new EdgeCrossings(Collections.emptyList(), 0.0, null);
        }
    }

    /**
     * Calculate new position & velocity.
     *
     * @param kb knowledge base
     * @param g_params global data
     * @param dt time step
     * @param potentialHits occs that could be hit
     * @param vel requested velocity
     * @param steer steering this frame
     * @param pathChanger path filter
     * @return update this frame
     */
    private UpdatePacket calcTravel(KB kb, Param g_params, double dt,
            Collection<OccAgent> potentialHits, Vector3d vel, Steer steer,
            Predicate<PathChange> pathChanger) {
        UpdatePacket result = new UpdatePacket(d_occ);
        EdgeCrossings edgeCrossings = getEdgeCrossings(kb, g_params, dt, potentialHits,
                vel, pathChanger, steer);
        List<Mesh.EdgeCrossing> crossings = edgeCrossings.crossings;
        double maxt = edgeCrossings.maxt;

        // Without inertia every vehicle has a free pass. Otherwise, zero travel time, or any
        // cut-short step for a polygon body, zeroes the velocity.
        boolean hasFreePass = this instanceof VehicleAgent ? ((VehicleAgent) this).getFreePass() : false;
        if (!g_params.inertia && this instanceof VehicleAgent) {
            hasFreePass = true;
        }
        if ((maxt == 0 && hasFreePass == false) ||
                (d_occ.bodyShape instanceof PolygonShape && maxt < dt && !hasFreePass)) {
            vel = Util3D.scale(vel, 0);
        }
        result.occHit = edgeCrossings.occHit;

        // Remaining distance is reported only for grouped occupants whose regroup planner seeks
        // its goal.
        if (getOcc().occupantGroup != null) {
            PathFollow pf = getPathFollow();
            if (pf != null) {
                IPathPlanner planner = pf.getPathPlanner();
                if (planner instanceof RegroupPlanner
                        && ((RegroupPlanner) planner).seeksGoal()) {
                    result.remainingDistance = pf.getRemainingDistance(this, true);
                }
            }
        }

        return calcTravel(kb, g_params, dt, potentialHits, vel, maxt,
                crossings, result);
    }

    private UpdatePacket calcTravel(KB kb, Param g_params, double dt,
            Collection<OccAgent> potentialHits, Vector3d vel, double maxt,
            List<Mesh.EdgeCrossing> crossings, UpdatePacket result) {

        // A reentry ends the step here with zero velocity and no crossings recorded. loc stays
        // where the packet constructor put it.
        DoorDir reenterDir = getReenterDir(kb, vel, maxt, crossings, d_occ.doorQueue);
        if (reenterDir != null) {
            result.reenterDir = reenterDir;
            result.vel = new Vector3d(0, 0, 0);
            return result;
        }

        Mesh.EdgeCrossing queueCrossing = null;
        DoorQueue prevQueue = d_occ.doorQueue != null ? d_occ.doorQueue.v1 : null;
        final List<Mesh.EdgeCrossing> crossList = new ArrayList<>(crossings.size());
        // Door edges are scanned in time order. After the first queueable door, crossings later
        // than it (beyond 1e-9) are dropped, and an exit edge ends the scan.
        for (int i = 0; i < crossings.size(); i++) {
            Mesh.EdgeCrossing crossing = crossings.get(i);

            // accepted for recording as door edge
            if (getRecordAsDoorEdge(kb, crossing.edge, prevQueue)) {
                // stop at door crossings later than the queued door
                if (queueCrossing != null
                        && theUtil.gt(crossing.t, queueCrossing.t, 1e-9)) {
                    break;
                }

                crossList.add(crossing);

                DoorDir dir = crossing.edge.getExitDir(crossing.enterLoc.tri);
                boolean isQueueable = isQueueableDoor(kb, crossing.edge, dir, crossing.enterLoc.tri);
                if (isQueueable) {
                    queueCrossing = crossing;
                }

                if (crossing.edge.isExit()) {
                    break;
                }
            }
        }

        // record the doors crossed, up to the queued door
        for (Mesh.EdgeCrossing crossing : crossList) {
            if (crossing == queueCrossing) {
                break;
            }
            result.crossedDoors.add(new Pair<>(crossing.edge.data.node,
                    crossing.edge.getExitDir(crossing.enterLoc.tri)));
        }

        // compute the new location
        TriPoint loc;
        Vector3d locVel;
        // The new location is next to the queued door, on the straight line when nothing is
        // crossed, next to an exit edge, or at the end point of the last crossing in the full
        // list.
        if (queueCrossing != null) {
            result.queueDoor = new Pair<>(queueCrossing.edge.data.node,
                    queueCrossing.edge.getExitDir(queueCrossing.enterLoc.tri));
            maxt = queueCrossing.t;
            loc = adjustQueueLoc(queueCrossing, kb.getMesh().getShortenedEdge(getGeometryRadius(), queueCrossing.edge));
            locVel = queueCrossing.tangentVel.lengthSquared() == 0.0 ? vel
                    : queueCrossing.tangentVel;
        } else if (crossings.isEmpty()) {
            loc = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, vel, maxt));
            locVel = vel;
        } else {
            final Mesh.EdgeCrossing lastCrossing = crossings.get(crossings.size() - 1);
            if (lastCrossing.edge.isExit()) {
                maxt = lastCrossing.t;
                loc = adjustQueueLoc(lastCrossing, kb.getMesh().getShortenedEdge(getGeometryRadius(), lastCrossing.edge));
                locVel = lastCrossing.tangentVel;
            } else {
                loc = new TriPoint(lastCrossing.enterLoc.tri, lastCrossing.destPt);
                locVel = lastCrossing.tangentVel;
            }
        }

        // Distance travelled is speed times the possibly shortened time.
        calcLoc(kb, loc, locVel, vel.length() * maxt, dt, result);
        return result;
    }

    /**
     * Find a valid location inside a triangle next to the crossed edge.
     *
     * @param crossing the crossing
     * @param e2add the shortened edge, if any
     * @return the location
     */
    private TriPoint adjustQueueLoc(Mesh.EdgeCrossing crossing, Mesh.SplitEdge e2add) {
        // usable triangles have a non-zero normal z component
        final boolean ok1 = crossing.edge.t1 != null && !theUtil.eq0(crossing.edge.t1.normal.z, 1e-9);
        final boolean ok2 = crossing.edge.t2 != null && !theUtil.eq0(crossing.edge.t2.normal.z, 1e-9);

        final Tri tri;
        // When both triangles are usable, the one holding the point wins if it contains it
        // exactly. Otherwise the one facing more upward is used.
        if (ok1 && ok2) {
            Tri nNodeTri = crossing.edge.triForPt(crossing.enterLoc.p);
            if (nNodeTri.containsExact(crossing.enterLoc.p)) {
                return new TriPoint(nNodeTri, crossing.enterLoc.p);
            } else {
                tri = (crossing.edge.t1.normal.z > crossing.edge.t2.normal.z ? crossing.edge.t1 : crossing.edge.t2);
            }
        } else if (!ok1 && !ok2) {
            LOGGER.log(Level.WARNING, String.format(
                    "[0x22f9] Trying to queue at a door between two bad triangles: " + d_occ.name));
            LOGGER.log(Level.WARNING, String.format(
                    "[0x22f9] T1=%s, T2=%s", crossing.edge.t1, crossing.edge.t2));
            return crossing.enterLoc;
        } else if (ok1) {
            tri = crossing.edge.t1;
        } else {
            tri = crossing.edge.t2;
        }

        // move slightly away from the edge into the triangle
        final WingedEdgeUse eu;
        if (crossing.edge == tri.eu[0].wedge) {
            eu = tri.eu[0];
        } else if (crossing.edge == tri.eu[1].wedge) {
            eu = tri.eu[1];
        } else {
            eu = tri.eu[2];
        }

        final Vector3d dirInTri = eu.edgeDir();
        // This is the horizontal perpendicular to the edge; factor flips its sign so the nudge
        // goes into tri.
        final Vector3d dirNeeded = new Vector3d(dirInTri.y, -dirInTri.x, 0);
        final double onLeft = eu.wedge.whichSide(dirNeeded, 1e-9);
        final double factor = onLeft != 0 && eu.wedge.getTri(onLeft) == tri ? 1e-9 : -1e-9;

        final Point3d ptClosest;
        if (e2add != null) {
            ptClosest = e2add.findClosest(crossing.enterLoc.p);
        } else {
            ptClosest = Inter3D.nearestPointOnLineSeg(crossing.edge.p1(), crossing.edge.p2(),
                    crossing.enterLoc.p);
        }

        // Tries offsets of 1e-9 to 4e-9 m from the closest point on the possibly shortened edge,
        // and falls back to enterLoc if none lands inside.
        for (double extra = 1.0; extra < 5.0; ++extra) {
            Point3d p = Util3D.linePoint(ptClosest, dirNeeded, factor * extra);
            if (tri.containsExact(p)) {
                return new TriPoint(tri, p);
            }
        }

        LOGGER.log(Level.WARNING, String.format(
                "[0x92384] Could not find a valid triangle location for occ: " + d_occ.name));
        return crossing.enterLoc;
    }

    private DoorDir getReenterDir(KB kb, Vector3d vel, double maxt,
            List<Mesh.EdgeCrossing> crossings, Pair<DoorQueue, DoorDir> dest) {
        // Applies only to doors between two different rooms whose door is not a free pass for the
        // formation.
        boolean reentry = dest != null && dest.v1.getR1() != dest.v1.getR2()
                && !(getOcc().formationLeader != null
                && getOcc().formationLeader.isFreePassDoor(dest.v1));
        if (!reentry) {
            return null;
        }

        boolean startedInNode = d_occ.prevNode == d_occ.curNode;
        boolean stayingInNode = stayingInNode(vel, maxt, crossings, dest.v1);

        // Reentry happens when the occupant starts and ends on different sides relative to
        // prevNode. Starting in the node re-enters in the queued direction; otherwise it uses the
        // opposite direction.
        if (startedInNode != stayingInNode) {
            // re-entering the door queue
            if (startedInNode) {
                return dest.v2;
            } else {
                return dest.v2.opposite();
            }
        }

        return null;
    }

    private boolean stayingInNode(Vector3d vel, double maxt,
            List<Mesh.EdgeCrossing> crossings, DoorQueue dest) {
        assert dest != null;
        // The first crossing decides if it is the queued door and within maxt. Otherwise staying
        // requires movement while the triangle is still in prevNode, so zero velocity counts as
        // not staying.
        if (!crossings.isEmpty()) {
            Mesh.EdgeCrossing crossing = crossings.get(0);
            if (crossing.edge.isDoor()
                    && crossing.edge.data.node.doorQueue == dest
                    && crossing.t <= maxt) {
                return crossing.enterLoc.tri.node == d_occ.prevNode;
            }
        }

        return vel.lengthSquared() > 0. && d_occ.tri.node == d_occ.prevNode;
    }

    /**
     * Calculate the next location and velocity.
     *
     * @param kb
     * @param loc next location
     * @param locVel velocity direction at the new location
     * @param lenx distance travelled
     * @param dt time step
     * @param result packet to fill
     */
    private void calcLoc(KB kb, TriPoint loc, Vector3d locVel, double lenx,
            double dt, UpdatePacket result) {
        final double avgVel = locVel.length() * dt;
        // The tolerance for "moved" is 1% of the step length, at most 1e-4 m. Example: 1.2 m/s
        // over 0.1 s is 0.12 m, giving 1e-4.
        final double closeEnough = Math.min(0.01 * avgVel, 1e-4);

        result.locModified = (d_occ.tri != loc.tri
                || !d_occ.loc.epsilonEquals(loc.p, closeEnough));
        result.loc = loc;
        // displayLoc is adjusted below if needed
        result.displayLoc = loc;

        // Helpers attached to a lateral-avoiding carrier are drawn at their attached spot; their
        // simulated location is unchanged.
        if (d_occ.formationLeader instanceof AssistedEvacClientAgent && d_occ.formationLeader.getOccAgent().getShape().getPrefersLateralAvoidance()) {
            AssistedEvacClientAgent leader = (AssistedEvacClientAgent) d_occ.formationLeader;
            int spot = leader.getAttachedSpot(this);
            if (spot != -1) {
                // display the helper at its attached spot next to the carrier
                OccAgent carrier = leader.getOccAgent();
                result.displayLoc = leader.getDesiredHelperPosition(kb, carrier.getPos(),
                        carrier.getOcc().displayOrient, spot, this, d_occ.displayLoc, Predicates.alwaysTrue());
            }
        }

        // Speed is rescaled to the distance actually covered over the whole step. A 0.12 m step
        // with 0.06 m travelled gives 0.6 m/s. A zero-length locVel gives zero velocity.
        if (avgVel == 0.) {
            result.vel = new Vector3d(0, 0, 0);
        } else {
            result.vel = new Vector3d(locVel);
            result.vel.scale(lenx / avgVel);
        }
    }

    private boolean getNodesConsistent() {
        // Always returns true, so the assert that calls it only logs a mismatch, and only with
        // assertions enabled. Occupants outside their triangle are not checked.
        if (d_occ.curNode == null) {
            // not checking exited occ's
            return true;
        }

        if (d_occ.tri.test(d_occ.loc, 1e-6) != Tri.PointTest.INSIDE) {
            return true;
        }

        if (d_occ.tri.node != d_occ.curNode) {
            LOGGER.log(Level.WARNING, String.format(
                    "[OccAgent.checkNodeConsistency] failed: occ=%s,"
                    + " tri.node=%s, curNode=%s; loc=%s%n",
                    d_occ.name, d_occ.tri.node.name, d_occ.curNode,
                    getLoc()));
        }
        return true;
    }

    public double getMaxRotationalSpeed(KB kb) {
        // Rotation is unlimited unless the occupant cannot move.
        if (!d_occ.canMove) {
            return 0.0;
        }
        return Double.POSITIVE_INFINITY;
    }

    private Vector3d getNewOrientation(KB kb, Vector3d curDir,
            Vector3d goalDir, Vector3d velCur, Vector3d velNext, Vector3d velSteer, double dt,
            Predicate<OccAgent> collisionFilter) {

        final OccAgent agent = this;
        if (goalDir.lengthSquared() <= 0.0) {
            return curDir;
        }

        double maxRotVel = getMaxRotationalSpeed(kb);
        if (maxRotVel == 0.0) {
            return curDir;
        }

        final Vector3d newGoalDir = new Vector3d(goalDir);
        newGoalDir.normalize();

        // already at the goal dir
        if (curDir.epsilonEquals(newGoalDir, 0.001)) {
            return newGoalDir;
        }

        final Vector3d vl = new Vector3d(velSteer);
        Util.safeNormalize(vl, 1e-6);
        // if the goal is the steering direction, turn towards the computed velocity
        final Vector3d useGoal;
        if (newGoalDir.epsilonEquals(vl, 1e-6)) {
            Vector3d vf = new Vector3d(velNext);
            double vs1 = Util.safeNormalize(vf, 1e-6);

            useGoal = vs1 > 0 ? vf : newGoalDir;
        } else {
            useGoal = newGoalDir;
        }

        final double maxSpeed = getMaxVel(kb, d_occ, curDir);
        final double tstop = calcStopTime(maxSpeed,
                agent.getMaxStopAccel(kb));
        final double tstart = calcSpeedupTime(0.0, maxSpeed,
                agent.getMaxStartAccel(kb));
        // The per-second turn limit is half a turn over the shorter of stop-plus-start time and
        // minimum turnaround. Example: 1.2 m/s max speed with 2.4 m/s^2 start and stop limits
        // gives 0.5 + 0.5 = 1 s. With a 2 s turnaround that is pi rad/s, or about 0.314 rad at dt
        // 0.1.
        final double maxFrameRot = Math.min(Math.PI / Math.min(tstop + tstart,
                d_occ.bodyShape.getMinTurnaroundTime()),
                maxRotVel);

        // The axis comes from the normalized goal, not useGoal, and parallel vectors fall back to
        // +Z. The angle is brought into [0, 2pi) and its sign follows the axis' z.
        final Vector3d turnAxis = Util3D.cross(curDir, newGoalDir);
        if (turnAxis.lengthSquared() == 0.0) {
            turnAxis.set(GeomConstants.VEC3D_ZPOS);
        }
        final double turnAngle = Util3D.angle(curDir, useGoal, turnAxis);
        final double remainingAngle = turnAngle < 0.0 ? turnAngle + 2 * Math.PI : turnAngle;

        final double limitedAngle = Math.signum(turnAxis.dot(GeomConstants.VEC3D_ZPOS)) *
                Math.min(remainingAngle, maxFrameRot * dt);

        if (d_occ.bodyShape instanceof PolygonShape) {
            final Vector3d newDir = rotateZ(curDir, limitedAngle);
            // Polygon bodies are assumed to belong to a VehicleAgent; any other agent fails this
            // cast.
            if (((VehicleAgent) this).getFreePass()) {
                return newDir;
            } else {
                // don't turn if the turn would collide with someone
                final PolygonShape shape = (PolygonShape) d_occ.bodyShape;
                final PolygonShape testShape = shape.translateToAndRotate(shape.getCenter(), limitedAngle);
                return testShape.testCollisionAll(kb, 0.0, collisionFilter, this) ? curDir : newDir;
            }
        } else {
            return rotateZ(curDir, limitedAngle);
        }
    }


    private static Vector3d getNewOrientation(Vector3d orientDir, double angSpeed, double dt) {
        // A near-zero turn rate returns a copy.
        if (theUtil.eq0(angSpeed, 1e-6)) {
            return new Vector3d(orientDir);
        }
        return rotateZ(orientDir, angSpeed * dt);
    }

    private static Vector3d rotateZ(Vector3d orientDir, double delta) {
        Matrix3d rz = new Matrix3d();
        // Rotates counter-clockwise about +Z by delta radians; the input is not changed.
        rz.rotZ(delta);
        final Vector3d rotated = new Vector3d(orientDir);
        rz.transform(rotated);
        return rotated;
    }

    /**
     * @param edge the edge crossed
     * @param dest the queue of the door
     * @return should the edge be recorded as a crossed door edge?
     */
    private boolean getRecordAsDoorEdge(KB kb, WingedEdge edge,
            DoorQueue dest) {
        if (edge == null) {
            return false;
        }
        EdgeData data = edge.data;
        // Only door edges of a door node other than the current node count. The queued door is
        // excluded unless the formation has a free pass through it.
        return data != null && edge.isDoor()
                && data.node != d_occ.curNode
                && (data.node.doorQueue != dest
                || (getOcc().formationLeader != null
                && getOcc().formationLeader.isFreePassDoor(dest)));
    }

    private boolean isQueueableDoor(KB kb, WingedEdge edge, DoorDir dir, Tri tri) {
        // With reactive steering the queue itself can refuse. Free-pass or partially entered
        // formation doors are never queued. Otherwise a door is queueable unless it leads back
        // into the current node, or, for self-edges, back into the current triangle.
        if (kb.getParams().reactive_steering
                && !edge.data.node.doorQueue.isQueueable(kb, dir)) {
            return false;
        }
        if (getOcc().formationLeader != null
                && (getOcc().formationLeader.isFreePassDoor(edge.getDoorQueue())
                || getOcc().formationLeader.isPartiallyInNodeFormation(edge.getDestNode(dir)))) {
            return false;
        }
        if (edge.getNode1() != edge.getNode2()) {
            return edge.getDestNode(dir) != d_occ.curNode;
        } else {
            return edge.getDestTri(dir) != d_occ.tri;
        }
    }

    protected UpdatePacket getUpdatePacket() {
        return d_nextLoc;
    }

    /**
     * Perform the update specified by preMove
     *
     * @pre preMove()
     */
    @Override
    public void update(KB kb, Param g_params, double dt) {
        // Each packet is applied once and then discarded. A waiting occupant with no packet only
        // has its animation refreshed as if standing still.
        if (d_nextLoc != null) {
            update(kb, g_params, dt, d_nextLoc);
            d_nextLoc = null;
        } else if (d_occ.waiting) {
            d_occ.anim = calcAnim(new TriPoint(d_occ.tri, d_occ.loc),
                    new Vector3d(0., 0., 0.));
        }
    }

    /**
     * Calculate the time of the next update.
     *
     * @param kb - simulation global data
     * @param dt - time step
     * @return the next update time
     */
    public double calcNextUpdate(KB kb, double dt) {
        if (kb.getParams().realtime) {
            return calcNextRealtimeUpdate(d_realTimeModifier, dt,
                    kb.getCurrentSimTime());
        } else {
            return kb.getCurrentSimTime() + dt;
        }
    }

    /**
     * @return the next simulation time, offset by the agent's modifier
     */
    private static double calcNextRealtimeUpdate(double modifier, double dt,
            double time) {
        // offset the update times by a per-agent fraction of dt so that
        // agents don't all update at the same times
        double newTime = modifier * dt + dt * Math.ceil(
                (time - modifier * dt) / dt);
        // Example: modifier 0.3, dt 1 and time 5 give 5.3. At time 5.3 the formula gives 5.3
        // again, so dt is added for 6.3. Updates fall on times k*dt + 0.3*dt.
        if (theUtil.le(newTime, time, 1e-6)) {
            newTime += dt;
        }
        assert dt == 0 || newTime > time;
        return newTime;
    }

    /**
     * Perform the update specified by preMove
     *
     * @param g_params
     * @param dt - time step
     * @param packet - pending update
     * @pre preMove()
     */
    private void update(KB kb, Param g_params, double dt, UpdatePacket packet) {
        // Applies the packet in a fixed order. Distance is added before loc is overwritten, the
        // queue state is cleared before the door events below run, and the steer's postOp runs
        // last so it sees everything already applied.
        assert d_nextLoc != null;

        double currentSimTime = kb.getCurrentSimTime();

        // Must run before loc is replaced, because it measures the step from the old position to
        // the new one.
        d_occ.totalDistanceMeters += d_occ.loc.distance(packet.loc.p);

        d_occ.loc = packet.loc.p;
        d_occ.tri = packet.loc.tri;
        d_occ.displayLoc = packet.displayLoc;
        d_occ.vel = packet.vel;
        d_pathSpeedHistory.record(currentSimTime, this, d_occ.vel);
        d_occ.orient = packet.orient;
        d_occ.displayOrient = packet.displayOrient;
        d_occ.anim = packet.anim;
        d_occ.priority = packet.steer.priority;
        d_occ.squeezeFactor = (float) packet.steer.squeezeFactor;
        d_occ.targetDoor = packet.targetDoor;

        if (packet.locModified) {
            modified(currentSimTime);
        }
        d_lastSteer = packet.steer;
        d_seekCurve = packet.seek.curve;
        d_behaviorIsSeeking = packet.seek.seeking;
        d_occHit = packet.occHit;

        // Reset the door queue state.
        Pair<DoorQueue, DoorDir> myQueue = d_occ.doorQueue;
        // prevNode and doorQueue are cleared on every applied packet. The saved myQueue is what
        // the reentry call below uses.
        d_occ.prevNode = null;
        d_occ.doorQueue = null;

        if (d_occ.bodyShape instanceof CylinderShape) {
            ((CylinderShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
        }

        // trigger the door events
        if (packet.reenterDir != null) {
            assert myQueue != null;
            myQueue.v1.reEnter(kb, this, currentSimTime, packet.reenterDir);
        } else {
            // Doors the occupant has now fully cleared are pruned before new crossings are
            // handled, so a door it still overlaps is not treated as a fresh pass.
            for (int i = d_nonClearedDoors.size() - 1; i >= 0; i--) {
                if (isDoorCleared(d_nonClearedDoors.get(i), d_occ)) {
                    d_nonClearedDoors.remove(i);
                }
            }
            for (Pair<ANode, DoorDir> enter : packet.crossedDoors) {
                ANode evnt = enter.v1; // door node
                // backFromDoor is true unless the door is still in the uncleared list. A crossed
                // door whose edges the occupant still overlaps is remembered, so the next crossing
                // of that door passes false.
                boolean backFromDoor = !d_nonClearedDoors.contains(evnt);
                evnt.doorQueue.passThrough(kb, currentSimTime, this, enter.v2, backFromDoor);
                if (backFromDoor && !isDoorCleared(evnt, d_occ)) {
                    d_nonClearedDoors.add(evnt);
                }
            }
            // The door node is entered first, then its queue, in the direction of the crossing.
            if (packet.queueDoor != null) {
                packet.queueDoor.v1.enter(kb, this,
                        packet.queueDoor.v1.doorQueue, currentSimTime);
                packet.queueDoor.v1.doorQueue.enter(kb, this,
                        currentSimTime, packet.queueDoor.v2);
            }
        }

        // waiting for an elevator
        if (packet.callElevator != null
                || ((packet.targetDoor != null) && packet.targetDoor.v1.isElevatorDoor()
                    && getOcc().curNode.getElevatorLevel() == null && getAvoidOcc() != null)) {
            d_occ.elevatorWaitTime.decreaseRemainingWaitTime(dt);
        }

        // A packet from a normal tick carries a null lostAiCore, so this both enters and leaves
        // the lost state. modified is stamped only when the core reference actually changes.
        if (d_lostAiCore != packet.lostAiCore) {
            d_lostAiCore = packet.lostAiCore;
            modified(kb.getCurrentSimTime());
        }

        if (packet.callElevator != null) {
            packet.callElevator.call();
        }
        
        d_occ.terrainSpeed = d_occ.tri != null ? (float) d_occ.tri.getSpeedModifier().getTerrainSpeed() : 0;

        assert getNodesConsistent();

        // Only regroup-planned updates supply a distance; otherwise the last known value is kept.
        d_remainingDistance = packet.remainingDistance != null ? packet.remainingDistance : d_remainingDistance;

        // Restrictions accumulate across updates. setGoalIx clears them when the previous goal was
        // not immediate.
        if (packet.tempElevatorRestrictions != null) {
            if (getOcc().dynamicCompRestrictions == null) {
                getOcc().dynamicCompRestrictions = new  OccProfileSim.DynamicCompRestrictions();
            }
            getOcc().dynamicCompRestrictions.addTempElevatorRestrictions(packet.tempElevatorRestrictions);
        }
        
        // A client module that reports willEnd is dropped after its final update, together with
        // the formation leader link.
        getAssistedEvacClientModule().ifPresent(client -> {
            client.update(kb, g_params, dt);
            
            if (client.willEnd()) {
                d_assistedEvacClientModule = null;
                getOcc().formationLeader = null;
            }
        });

        packet.steer.postOp.accept(kb, this);
    }

    /**
     * Will this occupant no longer collide with door?
     *
     * @param door door
     * @param occ occupant
     * @return Will this occupant no longer collide with door?
     */
    private static boolean isDoorCleared(ANode door, Occupant occ) {
        // for the door node, test the door edges
        for (WingedEdge e : door.getDoorEdges()) {
            // The door is cleared when every door edge is at least geometryRadius away
            // horizontally. The test compares squares, so 0.25 m needs 0.0625.
            if (theUtil.lt(Inter2D.distSqToNearestPtOnLineSeg(e.base.n1.p.x,
                    e.base.n1.p.y, e.base.n2.p.x, e.base.n2.p.y,
                    occ.loc.x, occ.loc.y), occ.geometryRadius * occ.geometryRadius,
                    1e-9)) {
                return false;
            }
        }
        return true;
    }

    public boolean isActive() {
        return !isDone() && !(getCurrentGoal() instanceof IIdleGoal);
    }

    public void updateStats(KB kb, double dt) {
        OccStats.PerAgentData stats = d_stats;

        // Slow time counts only while active. The continuous slow run resets on any tick that is
        // not slow, and per-terrain totals need a current node.
        boolean active = isActive();
        if (active) {
            stats.tActive += dt;
        }
        double vel = getVel().length();
        boolean isLowSpeed = active
                && (vel <= kb.getParams().low_speed_threshold);
        ANode node = getOcc().curNode;

        if (isLowSpeed) {
            stats.tSlowTotal += dt;
            stats.tSlowMaxContinuousCurrent += dt;
            stats.tSlowMaxContinuous = Math.max(stats.tSlowMaxContinuous,
                    stats.tSlowMaxContinuousCurrent);

            if (node != null) {
                if (node.getTerrain().isStair()) {
                    stats.tStairsSlowTotal += dt;
                } else if (node.getTerrain().isRamp()) {
                    stats.tRampsSlowTotal += dt;
                } else {
                    stats.tOpenSlowTotal += dt;
                }
            }
        } else {
            stats.tSlowMaxContinuousCurrent = 0;
        }
    }

    // additional behaviors for coordinating occupants with/without formations

    /** @return number of corresponding occupants that are with Occ */
    public int getCorrespondingOccCount() {
        return 1;
    }

    /**
     * If part of formation, get the formation's corresponding occ count.
     * Otherwise, this occ's count.
     *
     * @return corresponding occ count
     */
    public int getFormationCorrespondingOccCount() {
        if (d_occ.formationLeader == null) {
            return getCorrespondingOccCount();
        }
        return d_occ.formationLeader.getFormationCorrespondingOccCount();
    }

    public int getFormationSize() {
        if (d_occ.formationLeader == null) {
            return 1;
        }
        return d_occ.formationLeader.getFormationSize();
    }

    /**
     * @return distance of travel remaining.
     */
    public Double getRemainingDistance() {
        return d_remainingDistance;
    }

    public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
        return Optional.ofNullable(d_assistedEvacClientModule);
    }

    public List<Point3d> getStaticAttachedAgentsPositions() {
        return Collections.emptyList();
    }

    public void initAssistedEvacClientModule(KB kb) {
        d_assistedEvacClientModule = new AssistedEvacClientAgent(d_occ, this, getStaticAttachedAgentsPositions(), kb);
    }

    /**
     * Pending update computed in preMove and applied in update.
     */
    public static class UpdatePacket implements Serializable {

        static final long serialVersionUID = 1L;

        /** Updated location in new triangle */
        public TriPoint loc;
        public TriPoint displayLoc;
        /** Updated velocity */
        public Vector3d vel;
        /** Updated orientation */
        public Vector3d orient;
        /** Updated display orientation */
        public Vector3d displayOrient;
        /** Updated animation */
        public OccAnim anim;
        /** location modified */
        public boolean locModified = false;
        /** Steering applied this frame */
        public Steer steer;
        /** Seek curve for this frame */
        public SeekCurve seek = null;
        /** last occupant hit during this frame */
        public OccAgent occHit = null;
        /** new crossed doors */
        public List<Pair<ANode, DoorDir>> crossedDoors = new ArrayList<>(2);
        /** door to queue at */
        public Pair<ANode, DoorDir> queueDoor = null;
        /** required reentry door */
        public DoorDir reenterDir = null;
        /** possible update to lost module */
        public LostAiCore lostAiCore = null;
        /** Elevator level to call */
        public ElevatorLevel callElevator = null;
        /** target door */
        public Pair<WingedEdge, DoorDir> targetDoor = null;
        public Double remainingDistance = null;
        public Map<Elevator, Set<WingedEdge>> tempElevatorRestrictions = null;

        /**
         * @param occ occupant for which to update data
         */
        public UpdatePacket(Occupant occ) {
            // A fresh packet means staying in place. vel and orient refer to the occupant's own
            // vectors until replaced, and displayOrient starts from orient.
            this.loc = new TriPoint(occ.tri, occ.loc);
            this.displayLoc = loc;
            this.vel = occ.vel;
            this.orient = occ.orient;
            this.displayOrient = occ.orient;
            this.anim = occ.anim;
        }
    }

    /**
     * Result of getEdgeCrossings: the crossings up to maxt, the allowed travel time, and the
     * occupant that cut it short, if any. maxt 0 with no crossings means no movement.
     */
    private static class EdgeCrossings {

        public final List<Mesh.EdgeCrossing> crossings;
        public final double maxt;
        public final OccAgent occHit;

        public EdgeCrossings(List<Mesh.EdgeCrossing> crossings, double maxt,
                OccAgent occHit) {
            this.crossings = crossings;
            this.maxt = maxt;
            this.occHit = occHit;
        }
    }

    /**
     * LOCAL and TRANSIENT accept node corrections. LOCAL and DOOR_TO_GOAL reject permanently
     * closed doors, while TRANSIENT rejects all closed doors and limits exits by goal.
     */
    public static enum PathFilterType {
        LOCAL, DOOR_TO_GOAL, TRANSIENT
    };

    public static class DefaultUpdator implements IUpdator, Serializable {

        static final long serialVersionUID = 1L;

        @Override
        public UpdatePacket calcUpdate(KB kb, Param params,
                double dt, OccAgent occ, Steer steer, SeekCurve seek) {
            // The class holds no state, so the one shared DEFAULT_UPDATOR serves every agent.
            return occ.calcTravel(kb, params, dt, steer, seek);
        }
    }

    /**
     * Computes the pending packet from steering. It is set per agent and written with the agent's
     * self-referencing data.
     */
    public static interface IUpdator {

        UpdatePacket calcUpdate(KB kb, Param params, double dt, OccAgent occ, Steer steer, SeekCurve seek);
    }

    private static class OccProgressNote implements IProgressNote {

        private final BehaviorSim.BehaviorInProgress d_behaviorInProgress;
        private final IProgressNote d_goalProgress;

        public OccProgressNote(BehaviorSim.BehaviorInProgress behaviorInProgress, IProgressNote goalProgress) {
            d_behaviorInProgress = behaviorInProgress;
            d_goalProgress = goalProgress;
        }

        @Override
        public boolean isMakingProgress(KB kb, Object source, IProgressNote last) {
            // A different note type or a different behavior-in-progress object counts as progress;
            // otherwise the goal's own notes decide.
            if (!(last instanceof OccProgressNote)) {
                return true;
            }

            OccProgressNote previous = (OccProgressNote) last;
            if (previous.d_behaviorInProgress != d_behaviorInProgress) {
                return true;
            }

            return d_goalProgress.isMakingProgress(kb, source, previous.d_goalProgress);

        }

    }
}
