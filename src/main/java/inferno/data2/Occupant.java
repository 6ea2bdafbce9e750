package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * The data of one occupant: identity, the properties sampled from its profile, its behavior and
 * its state in the simulation. The parser and the profiles fill in the properties; the occupant's
 * agent ({@link inferno.sim.OccAgent}) updates the state.
 */
public class Occupant implements Serializable {
	static final long serialVersionUID = 1L;

	/** Diameter and height of the default body, as in {@link OccProfileSim}'s defaults (m). */
	private static final double DEFAULT_DIAMETER = 0.4558;
	/**
	 * These defaults hold until the profile sets the properties. Both default radii come to 0.4558
	 * / 2 = 0.2279 m.
	 */
	private static final float DEFAULT_HEIGHT = 1.8288f;

	// identity
	public final int id;
	public final String name;
	/** Seed for this occupant's random choices. */
	public final long rseed;
	/** Seed for this occupant's initial orientation. */
	public final long orientSeed;
	public OccProfileSim parentProfile;
	/** The initial behavior. */
	public final BehaviorSim behavior;
	/** Behaviors in progress, the current one on top. */
	public final Deque<BehaviorSim.BehaviorInProgress> behaviorStack;
	/** Location at creation. */
	public final TriPoint initLoc;
	/** Time of creation. */
	public final double tStarted;
	/** Time of finishing, NaN until finished. */
	public double tFinished = Double.NaN;
	/**
	 * Kept apart from tFinished because finishNoExit marks an occupant done without a finish time,
	 * leaving tFinished NaN.
	 */
	private boolean d_finished;

	// state
	public Tri tri;
	public Point3d loc;
	/** Location shown, may differ from {@link #loc} for occupants carried along. */
	public TriPoint displayLoc;
	public Vector3d vel = new Vector3d();
	/** Unit vector the occupant faces. */
	public Vector3d orient = new Vector3d(1, 0, 0);
	/**
	 * Starts as the very same vector as orient, so in-place changes to orient show here until
	 * either field gets a new vector.
	 */
	public Vector3d displayOrient = orient;
	/** Transform from {@link #loc} to the shown location while carried by an elevator, else null. */
	public Matrix4d xform;
	public ANode curNode;
	/** Node left through the door being crossed. */
	public ANode prevNode;
	public OccAnim anim = OccAnim.STANDIDLE;
	/** Speed of the moving terrain under the occupant. */
	public float terrainSpeed;
	public double totalDistanceMeters;
	/** Waiting in a door queue. */
	public boolean waiting;
	public boolean canMove = true;
	public boolean isPassive;
	/** Door queue waited in and the direction of the crossing. */
	public Pair<DoorQueue, DoorDir> doorQueue;
	/** Door edge headed for and the direction of the crossing. */
	public Pair<WingedEdge, DoorDir> targetDoor;
	/** See {@link OccPriority}. */
	public double priority;
	/** Current squeeze of the collision shape, 1 for none. */
	public float squeezeFactor = 1;
	/** Squeeze of the collision shape set by the current node, 1 for none. */
	public float nodeSqueezeFactor = 1;

	// groups and assistance
	public IFormationLeaderAgent formationLeader;
	public OccGroup occupantGroup;
	public boolean isGroupLeader;
	/** Needs to be assisted by an assisted evacuation team. */
	public boolean reqAssistedBy;
	public boolean requiresAssistance;

	// properties
	public IAgentBodyShape bodyShape;
	/** Radius for overlap with other occupants (m). */
	public double occupantRadius = DEFAULT_DIAMETER / 2;
	/** Radius for movement past walls (m). */
	public double geometryRadius = DEFAULT_DIAMETER / 2;
	/**
	 * initCylinderShape uses this together with occupantRadius. Changing either one leaves the
	 * body shape as it was until that method runs again.
	 */
	public float height = DEFAULT_HEIGHT;
	/** Mass (kg). */
	public float mass = 80;
	public float maxVel;
	/** Inverse of the time to reach full speed (1/s). */
	public float accelFactor = 1;
	/** Stopping acceleration as a multiple of the starting acceleration. */
	public float decelFactor = 1;
	/** Turning acceleration as a multiple of the starting acceleration. */
	public float radialAccelFactor = 1;
	public IFunction1d fundamental;
	public SlopeSpeed stairSpeed;
	public SlopeSpeed rampSpeed;
	public float comfortDist;
	public float minSqueezeFactor = 1;
	public float persistTime;
	public float collisionResponseTime;
	public float reacTime;
	public float slowFactor;
	public float boundaryLayer;
	public double localQueueTimeFactor = 1;
	public double localTravelTimeFactor = 1;
	public double tailTimeFactor = 1;
	public double currDoorFactor = 1;
	public double distTravelledFactor;
	public boolean obeyOnewayDoors;
	public boolean walkOnMovingTerrain;
	public boolean removeWhenFinished = true;
	/** Greater than 0 to write this occupant's time history. */
	public int outputTimeHistory;
	public OccProfileSim.CompRestrictions compRestrictions;
	public OccProfileSim.DynamicCompRestrictions dynamicCompRestrictions;
	public OccProfileSim.ElevatorWaitTime elevatorWaitTime;
	public String avatar;
	public Color3b visColor;

	/** Debug data, null while no debug view records it. */
	public Map<String, Object> dbgProps;

	/**
	 * Creates an occupant with a cylinder body of the default size.
	 *
	 * @param id occupant id
	 * @param name occupant name
	 * @param rseed seed for the occupant's random choices
	 * @param orientSeed seed for the occupant's initial orientation
	 * @param profile the profile the properties are sampled from
	 * @param behavior the initial behavior
	 * @param tri triangle under the location
	 * @param loc initial location
	 * @param tStarted time of creation
	 */
	public Occupant(int id, String name, long rseed, long orientSeed, OccProfileSim profile,
			BehaviorSim behavior, Tri tri, Point3d loc, double tStarted) {
		this.id = id;
		this.name = name;
		this.rseed = rseed;
		this.orientSeed = orientSeed;
		this.parentProfile = profile;
		this.behavior = behavior;
		this.behaviorStack = new ArrayDeque<>();
		// The stack starts with the initial behavior in progress, so it is not empty at creation.
		this.behaviorStack.push(new BehaviorSim.BehaviorInProgress(behavior));
		this.tri = tri;
		// Copied, so moving the occupant never moves the caller's point. initLoc gets a further
		// copy and stays at the start when loc changes in place.
		this.loc = new Point3d(loc);
		this.displayLoc = new TriPoint(tri, this.loc);
		this.initLoc = new TriPoint(tri, new Point3d(loc));
		this.tStarted = tStarted;
		// Builds the body from the default radius and height. Call initCylinderShape again after
		// setting them to resize it.
		initCylinderShape();
	}

	/** Gives the occupant a cylinder body of its radius and height. */
	public void initCylinderShape() {
		bodyShape = new CylinderShape(loc, occupantRadius, height, orient, id);
	}

	/**
	 * @return the seed with which a profile property is sampled for this occupant
	 */
	public long getSeed(IPropertySet.Prop<?> prop) {
		// Only the initial orientation is drawn from orientSeed; every other property uses rseed.
		return prop == OccProfileSim.PROP_INIT_ORIENT ? orientSeed : rseed;
	}

	/** @return the scale of the collision shape for the current squeeze */
	public double getCollisionFactor() {
		return getCollisionFactor(squeezeFactor);
	}

	/** @return the scale of the collision shape for the given squeeze */
	public double getCollisionFactor(double squeezeFactor) {
		// The two factors multiply: a squeeze of 0.8 in a node that squeezes to 0.9 scales the
		// shape by 0.72.
		return squeezeFactor * nodeSqueezeFactor;
	}

	/**
	 * @param collision true for the box of the (squeezed) collision shape, false for the whole body
	 * @return the bounding box of the body at the occupant's location
	 */
	public AABox getBoundingBox(boolean collision) {
		return getBoundingBox(loc, collision);
	}

	/**
	 * @param p the location
	 * @param collision true for the box of the (squeezed) collision shape, false for the whole body
	 * @return the bounding box of the body at p
	 */
	public AABox getBoundingBox(Point3d p, boolean collision) {
		// The whole-body box uses factor 1, so both squeezes are ignored.
		return bodyShape.adjust(p, collision ? getCollisionFactor() : 1).getAABox3D();
	}

	/** @return the location where the occupant is shown */
	public Point3d getDisplayLoc() {
		final Point3d p = displayLoc != null ? displayLoc.p : loc;
		// The elevator transform applies only while xform is set. Otherwise the point returned is
		// displayLoc.p or loc itself, not a copy.
		return xform != null ? Util3D.xform(xform, p) : p;
	}

	/**
	 * @return the filter of the doors the occupant's (or its group's) component restrictions and
	 *         temporary elevator restrictions allow
	 */
	public Predicate<WingedEdge> getRestrictedDoorsFilter() {
		// In a group, the group's restrictions replace the occupant's own. This holds even when
		// the group's are null, which then allows every door.
		final OccProfileSim.CompRestrictions restrictions = occupantGroup != null
				? occupantGroup.componentRestrictions
				: compRestrictions;
		Predicate<WingedEdge> filter = restrictions != null
				? restrictions.getRestrictedDoorsFilter()
				: Predicates.alwaysTrue();
		if (dynamicCompRestrictions != null) {
			// Dynamic restrictions only narrow the filter: a door passes when both filters accept
			// it.
			filter = Predicates.and(filter, dynamicCompRestrictions.getRestrictedDoorsFilter());
		}
		return filter;
	}

	/** Marks the occupant finished at time t. */
	public void finish(double t) {
		tFinished = t;
		// Both finish and finishNoExit leave the occupant done. Only finish records a time, and a
		// later finish overwrites an earlier one.
		d_finished = true;
	}

	/** Marks the occupant finished, leaving the finish time as it is. */
	public void finishNoExit() {
		d_finished = true;
	}

	public boolean isDone() {
		return d_finished;
	}
}
