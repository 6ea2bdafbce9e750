/*
 * Holds one occupant profile: a set of typed properties, each with a key, a default and usually a
 * random seed, plus the overrides this profile stores. getProperty returns the stored override or
 * the property's default. applyToOcc walks ALL_OCC_PROPS, with PROP_DIAMETER always first, and
 * each property's apply lambda writes fields on an Occupant. Values that come from distributions
 * are drawn with a Random reseeded to the occupant seed XOR the property seed, so one occupant
 * always gets the same draws in any order. The stair and ramp speed settings are assembled from
 * four sub-properties, and equal results share one instance.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.NodeFilters;
import inferno.sim.path.TriFilters;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Serializable holder of one profile's overrides; equality compares only the stored overrides.
 */
public class OccProfileSim implements Serializable {
  static final long serialVersionUID = 1L;

  /**
   * Sentinel returned by getProperty(Object) for keys that are not Prop instances; callers must
   * compare against it by identity.
   */
  public static final Object NOT_SUPPORTED = new Object();

  /**
   * Through newSlopeProp this is both the default and the only predefined entry of the two stair
   * slope-fraction props.
   */
  public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.,
    1., .5, 0.8785714285714287, .541, 0.8285714285714285, .638, 0.7714285714285716, .748,
    0.7142857142857143, 1.8, 0.02428571428571429);
  public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.,
    1., 1., 1.);

  /**
   * Unit that max-velocity draws are converted into before being stored as a float.
   */
  public static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);

  /**
   * A plain Prop, not an IOccProp, so it appears in PROP_TYPES but never in ALL_OCC_PROPS and is
   * never applied to an occupant.
   */
  public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false, String.class);
  public static final Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false, String.class);

  /**
   * Max occupant velocity.
   */
  public static final OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL",
    160705858904975L,
    constCurve(1.19, SI.METER.divide(SI.SECOND)), false, ICurve.class,
    applyCurveToOcc(SPEED_UNIT, (occ, val) -> occ.maxVel = (float)val));

  /**
   * Level speed-density function. Its default comes from getSFPEFundamentalCurve(0.15), which runs
   * from (0.55, 1.0) to about (3.28, 0.15). FromLevelFundamental returns this value, so every
   * stair and ramp speed-density prop falls back to it unless set.
   */
  public static final Function1dProp PROP_FUNDAMENTAL = newFundamentalProp(
    "OccProfile.FUNDAMENTAL",
    "Speed-Density Profile",
    "Modifies an occupant's maximum speed as a function of local occupant density.",
    getSFPEFundamentalCurve(0.15),
      (o, fund) -> o.fundamental = fund);

  /**
   * No occupant setter is passed, so applying this prop alone does nothing; its value reaches
   * occupants only through PROP_STAIR_SPEED.
   */
  public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp(
    "OccProfile.SPEED_STAIR_UP",
    "Speed Fraction Up",
    "<html>Modifies an occupant's maximum speed up stairs as a function"
    + "<br>of stair slope (tread rise/tread run).",
    SFPE_STAIR_FUNCTION,
    null);

  /**
   * The wrapper reuses the key of its Function1dProp and defaults to FromLevelFundamental, so an
   * unset stair-up function resolves to PROP_FUNDAMENTAL when read.
   */
  public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(
    newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
      "Speed-Density Up",
      "The speed-density function to use when the occupant travels up stairs.",
      null, null));

  public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp(
    "OccProfile.SPEED_STAIR_DOWN",
    "Speed Fraction Down",
    "<html>Modifies an occupant's maximum speed down stairs as a function"
    + "<br>of stair slope (tread rise/tread run).",
    SFPE_STAIR_FUNCTION,
    null);

  public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(
    newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
      "Speed-Density Down",
      "The speed-density function to use when the occupant travels down stairs.",
      null, null));

  /**
   * Has no stored value of its own: getProperty builds its SlopeSpeed from these four props, and
   * the setter copies the result onto the occupant.
   */
  public static final SlopeSpeedProp PROP_STAIR_SPEED = new SlopeSpeedProp(
    PROP_STAIR_SPEED_UP,
    PROP_STAIR_FUNDAMENTAL_UP,
    PROP_STAIR_SPEED_DOWN,
    PROP_STAIR_FUNDAMENTAL_DOWN,
    (o, speed) -> o.stairSpeed = speed);

  public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp(
    "OccProfile.SPEED_RAMP_UP",
    "Speed Fraction Up",
    "<html>Modifies an occupant's maximum speed up ramps as a function"
    + "<br>of ramp slope.",
    SFPE_RAMP_FUNCTION,
    null);

  public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(
    newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
      "Speed-Density Up",
      "The speed-density function to use when the occupant travels up ramps.",
      null, null));

  public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp(
    "OccProfile.SPEED_RAMP_DOWN",
    "Speed Fraction Down",
    "<html>Modifies an occupant's maximum speed down ramps as a function"
    + "<br>of ramp slope.",
    SFPE_RAMP_FUNCTION,
    null);

  public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(
    newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
      "Speed-Density Down",
      "The speed-density function to use when the occupant travels down ramps.",
      null, null));

   /**
    * The default is built from PROP_MAXVEL's default, so this field must stay declared after
    * PROP_MAXVEL; placed above it, class initialization would read null.
    */
   public static final Function1dProp PROP_VISIBILITY_REDUCTION = newVisibilityProp(
    "OccProfile.VISIBILITY_REDUCTION",
      "Reduce Speed",
      "Reduce Speed cuz is",
      getDefaultFridolfVisibilityCurve(),
      null);

  public static final SlopeSpeedProp PROP_RAMP_SPEED = new SlopeSpeedProp(
    PROP_RAMP_SPEED_UP,
    PROP_RAMP_FUNDAMENTAL_UP,
    PROP_RAMP_SPEED_DOWN,
    PROP_RAMP_FUNDAMENTAL_DOWN,
    (o, speed) -> o.rampSpeed = speed);

  /**
   * Stores the reciprocal of the drawn time. The default 1.1 s gives accelFactor ≈ 0.909; a drawn
   * 0 yields float Infinity rather than an exception.
   */
  public static final OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME",
              3772195293760533400L,
    constCurve(1.1, SI.SECOND), false, ICurve.class,
    applyCurveToOcc(SI.SECOND, (o, val) -> o.accelFactor = 1.f / (float)val));

  public static final OccProp<ICurve> PROP_DIAMETER = new OccProp<>("OccProfile.DIAMETER",
              70367L,
    constCurve(.4558, SI.METER), true, ICurve.class,
    applyCurveToOcc(SI.METER, (o, val) -> {
      // Both radii start from one draw, so the default 0.4558 m gives 0.2279 m each.
      // PROP_GEOM_DIAMETER may later replace geometryRadius, which is why sortOccProps applies
      // this prop first.
      o.occupantRadius = val * .5;
      o.geometryRadius = val * .5;
      // Rebuilds the body shape so it uses the new radius.
      o.initCylinderShape();
    }));

  public static final OccProp<Double> PROP_GEOM_DIAMETER = new OccProp<>
    ("OccProfile.GEOM_DIAMETER",
      1122783L,
      null, true,
      Double.class,
      (random, prop, val, occ, seed, kb) -> {
       // Replaces the geometry radius only when a value is set and the KB's reactive_steering
       // parameter is on; otherwise the radius from PROP_DIAMETER stays. No draw is made, so the
       // Random is not reseeded.
       if (val != null && kb.getParams().reactive_steering) occ.geometryRadius = val * 0.5;
     });

  /**
   * Fraction of OccProfile.DIAMETER an occupant can squeeze.
   */
  @Deprecated public static final OccProp<ICurve> PROP_MIN_SQUEEZE_FACTOR = new OccProp<>
    ("OccProfile.MIN_SQUEEZE_FACTOR",
     9424230529087L,
    constCurve(.7, Unit.ONE), false, ICurve.class,
    applyCurveToOcc(Unit.ONE, (o, val) -> o.minSqueezeFactor = (float)val));

  /**
   * Factor proportional to the squeeze radius of the occupant
   * (how closely they try to approach other occupants).
   */
  public static final OccProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST =
    new NullableProp<>
    ("OccProfile.MIN_SQUEEZE_FACTOR_CONST",
      9424230529086L,
      .7,
      false,
      Double.class,
      (random, prop, val, occ, seed, kb) -> occ.minSqueezeFactor = val != null? val.floatValue() : 1.f,
      1.);

  /**
   * Uses neither seed nor Random. Each component is converted with theUtil.toCCb, so every
   * occupant gets the same color for the default (0.4, 0.4, 1.0).
   */
  public static final OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR",
    new Point3f(.4f, .4f, 1.f), false, Point3f.class,
    (random, prop, val, occ, seed, kb) -> occ.visColor = new Color3b(theUtil.toCCb(val.x),
      theUtil.toCCb(val.y), theUtil.toCCb(val.z)));

  /**
   * Draws one avatar path from an urn over getDefaultAvatars(), using this prop's seed.
   */
  public static final OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL",
              59846346733L, new Urn<>(getDefaultAvatars()), false, IUrn.class,
      applyDistToOcc((occ, val) -> occ.avatar = val));

  public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL",
    691837209914168L,
    new Urn<>(0), false, IUrn.class,
    (random, prop, val, occ, seed, kb) -> {
      // The level comes from the urn with the prop's own seed.
      int priorityLevel = (int)getDistVal(val, prop.seed, random, seed);
      ICurve randCurve = new UniformCurve(new UnitDouble(0., Unit.ONE), new UnitDouble(1., Unit.ONE));

      // Reseeds with a fixed mask XOR the occupant seed, so this second draw is reproducible per
      // occupant and uses a different seed from the level draw.
      random.setSeed(seed ^ 0x245afe234e32L);
      // A value from the uniform 0 to 1 curve, passed with the level to OccPriority.init.
      double randNum = randCurve.getValue(random).getValue(Unit.ONE);

      occ.priority = OccPriority.init(priorityLevel, randNum);
    });

  public static final OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME",
              4501553410181778L,
    constCurve(1., SI.SECOND), false, ICurve.class,
    applyCurveToOcc(SI.SECOND, (o, val) -> o.persistTime = (float)val));

  public static final OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>
    ("OccProfile.COLLISION_RESPONSE_TIME",
    2872109906997839L,
    constCurve(1.5, SI.SECOND), false, ICurve.class,
    applyCurveToOcc(SI.SECOND, (o, val) -> o.collisionResponseTime = (float)val));

  /**
   * A plain Prop, so it is never applied; an occupant's comfortDist is set by PROP_SPACING
   * instead.
   */
  public static final Prop<ICurve> PROP_COMFORT_DIST = new Prop<>("OccProfile.COMFORT_DIST",
              29593671191177727L,
    constCurve(0.08, SI.METER), false, ICurve.class);

  public static final OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING",
              685236812626031156L,
    new Spacing(SpacingType.COMFORT_DIST, constCurve(0.08, SI.METER)), false, Spacing.class,
    (r, p, spacing, occ, seed, kb) -> {
      // Uses the same reseed as getSpacingVal, so both give the same value for one occupant seed.
      UnitDouble spacingVal = getDistVal(spacing.val, p.seed, r, seed);
      // The first argument is occ.occupantRadius, which PROP_DIAMETER has already set because
      // sortOccProps puts it first. With COMFORT_DIST the drawn value passes through unchanged
      // (default 0.08 m).
      occ.comfortDist = (float) spacing.type.comfortDist.get(new UnitDouble(occ.occupantRadius,
        SI.METER), spacingVal).get(SI.METER);
    });

  public static final OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR",
    41361678648555699L,
    constCurve(0.1), false, ICurve.class,
    applyCurveToOcc(Unit.ONE, (o, val) -> o.slowFactor = (float)val));

  public static final OccProp<ICurve> PROP_HEIGHT = new OccProp<>("OccProfile.HEIGHT",
    4823856332702527L,
    constCurve(1.8288, SI.METER), true, ICurve.class,
    applyCurveToOcc(SI.METER, (o, val) -> {
      // If a vehicle body has already installed a PolygonShape, its height is kept. If the body is
      // applied later it overwrites height anyway, so a vehicle's height wins in either order.
      if (!(o.bodyShape instanceof PolygonShape)) o.height = (float)val;
    }));

  /**
   * The default is given in centimetres and converted to metres when applied, so 15 cm becomes
   * 0.15.
   */
  public static final OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<>
    ("OccProfile.BOUNDARY_LAYER",
              265469670362069667L,
    constCurve(15., SI.CENTI(SI.METER)), false, ICurve.class,
                                  applyCurveToOcc(SI.METER, (o, val) -> o.boundaryLayer = (float)val));

  public static final OccProp<IUrn<Boolean>> PROP_ASSIST = new OccProp<>
    ("OccProfile.ASSIST",
              9435912272635L,
    new Urn<>(false), false, IUrn.class,
          applyDistToOcc((o, val) -> o.reqAssistedBy = val));

  public static final OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>
    ("OccProfile.OBEY_ONEWAY_DOORS",
              1527562427425878947L,
    new Urn<>(true), false, IUrn.class,
                                   applyDistToOcc((o, val) -> o.obeyOnewayDoors = val));

  public static final OccProp<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new OccProp<>
    ("OccProfile.WALK_ON_ESCALATORS",
              -8844344359005193422L,
    new Urn<>(false), false, IUrn.class,
                                    applyDistToOcc((o, val) -> o.walkOnMovingTerrain = val));

  /**
   * Kept as a double, with no float cast as in most setters.
   */
  public static final OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L,
    constCurve(1.), false, ICurve.class,
    applyCurveToOcc(Unit.ONE, (o, val) -> o.localQueueTimeFactor = val));

  public static final OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L,
    constCurve(1.), false, ICurve.class,
    applyCurveToOcc(Unit.ONE, (o, val) -> o.localTravelTimeFactor = val));

  public static final OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR", 686610875145200458L,
    constCurve(1.), false, ICurve.class,
    applyCurveToOcc(Unit.ONE, (o, val) -> o.tailTimeFactor = val));

  /**
   * The percentage converts to a fraction, so the default 35% gives currDoorFactor = 1 − 0.35 =
   * 0.65. Draws above 100% clamp to 0 and negative draws clamp to 1.
   */
  public static final OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", 9478288431L,
    constCurve(35, NonSI.PERCENT), false, ICurve.class,
      applyCurveToOcc(Unit.ONE, (o, val) -> o.currDoorFactor = Util.clampT(1. - val, 0., 1.)));

  /**
   * ln 2 divided by the distance, so exp(factor × d) reaches 2 when d equals the drawn value. The
   * default 35 m gives about 0.0198 per metre, and a zero distance maps to 0 instead of dividing
   * by zero.
   */
  public static final OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L,
    constCurve(35., SI.METER), false, ICurve.class,
      applyCurveToOcc(SI.METER, (o, val) -> o.distTravelledFactor = (val == 0.) ? 0. : Math.log(2.) / val));

  /**
   * The drawn boolean is stored as the int flag 1 or 0.
   */
  public static final OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L,
    new Urn<>(false), false, IUrn.class,
          applyDistToOcc((o, val) -> o.outputTimeHistory = val ? 1 : 0));

  public static final OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>
    ("OccProfile.REQUIRES_ASSISTANCE",
    281103528794162L,
    new Urn<>(false), true, IUrn.class,
          applyDistToOcc((o, val) -> o.requiresAssistance = val));

  /**
   * The default draws an angle uniformly over one full turn in radians.
   */
  public static final OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT",
    new UniformCurve(new UnitDouble(0., SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN)),
    true, ICurve.class,
    applyCurveToOcc(SI.RADIAN, (o, val) -> {
      // Starts from the +x unit vector and rotates it in the plane about the origin by the drawn
      // angle, so the heading stays unit length.
      Vector3d orient = new Vector3d(1., 0., 0.);
      Inter.rotateTuple2D(orient,
        (float)val,
        new Point3d(0., 0., 0.));
      o.orient = orient;
    }));

  public static final OccProp<VehicleBody> PROP_VEHICLE_BODY = new OccProp<>("OccProfile.VEHICLE_BODY",
    null, true, VehicleBody.class,
    applyDirectToOcc((o, body) -> {
      if (body != null) {
        // Uses the occupant's current loc and orient, so placement depends on what orient holds
        // when this prop runs; sortOccProps only guarantees that PROP_DIAMETER runs before it.
        o.bodyShape = new PolygonShape(o.loc, o.orient, o.id,
          body);
        // PROP_HEIGHT skips polygon bodies, so this height is not overwritten.
        o.height = (float)body.height;
      }
      else o.initCylinderShape();}));

  /**
   * Applied as stored, with no distribution or Random draw.
   */
  public static final OccProp<Float> PROP_REAC_TIME = new OccProp<>("OccProfile.REAC_TIME",
    0.1f,
    false, Float.class,
    applyDirectToOcc((occ, reacTime) -> occ.reacTime = reacTime));

  public static final OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new OccProp<>
    ("OccProfile.REMOVE_WHEN_FINISHED",
    new Urn<>(true), false, IUrn.class,
          applyDistToOcc((o, val) -> o.removeWhenFinished = val));

  public static final OccProp<Boolean> PROP_LEADER_FLAG = new OccProp<>("OccProfile.LEADER_FLAG",
    false, false, Boolean.class,
    applyDirectToOcc((occ, flag) -> occ.isGroupLeader = flag));

  public static final OccProp<OccGroup> PROP_OCCUPANT_GROUP = new OccProp<>
    ("OccProfile.OCCUPANT_GROUP",
    null, false, OccGroup.class,
    applyDirectToOcc((occ, group) -> occ.occupantGroup = group));

  /**
   * A node set that is a block list when reject is true and an allow list otherwise.
   * elevatorsFromBehavior changes how elevator nodes are treated, depending on whether the goal is
   * an elevator goal.
   */
  public static class CompRestrictions implements Serializable {
    static final long serialVersionUID = 1L;
    public Set<ANode> nodes;
    public boolean reject;
    public boolean elevatorsFromBehavior;

    public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
      this.nodes = nodes;
      this.reject = reject;
      this.elevatorsFromBehavior = elevatorsFromBehavior;
    }

    /**
     * The default is an empty block list, which restricts nothing.
     */
    public CompRestrictions() {
      this.nodes = new HashSet<>();
      this.reject = true;
      this.elevatorsFromBehavior = false;
    }

    /**
     * Applies the same block or allow set to doors through EdgeFilters.filterDoors.
     */
    public Predicate<WingedEdge> getRestrictedDoorsFilter() {
      return EdgeFilters.filterDoors(
        reject ? Filters.reject(nodes) : Filters.accept(nodes)
      );
    }

    /**
     * In block mode with an elevator goal and the flag on, elevator nodes pass even if listed. In
     * allow mode with any other goal and the flag on, listed elevator nodes are dropped: allow {A,
     * E} with E an elevator passes only A.
     */
    public Predicate<Tri> getRestrictedCompsFilter(IGoal goal) {
      boolean isElevatorGoal = goal instanceof ElevatorGoal;
      if (reject) {
          return TriFilters.filterNodes(isElevatorGoal && elevatorsFromBehavior? Filters.reject
            (nodes).or(NodeFilters.acceptElevators()) : Filters.reject(nodes));
      } else {
          return TriFilters.filterNodes(!isElevatorGoal && elevatorsFromBehavior? Filters.accept
            (nodes).and
            (NodeFilters.rejectElevators()) : Filters.accept(nodes));
      }
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof CompRestrictions)) return false;
      return reject == ((CompRestrictions)obj).reject
          && elevatorsFromBehavior == ((CompRestrictions)obj).elevatorsFromBehavior
          && nodes.equals(((CompRestrictions)obj).nodes);
    }

    /**
     * Matches equals: equal objects have equal node sets and flags, so their hashes agree.
     */
    public int hashCode() {
      return nodes.hashCode() + (reject? 1 : 0) + (elevatorsFromBehavior? 10 : 0);
    }

    /**
     * Merges another restriction into this one in place, ignoring null. With the same mode the
     * node sets are united. With allow plus block, blocked nodes leave the allow list. With block
     * plus allow, the result is the other's allow list minus our blocked nodes: block {A} merged
     * with allow {A, B} gives allow {B}. Mixed modes always end in allow mode.
     */
    public void add(CompRestrictions other) {
      if (other == null) return;
      if (reject == other.reject) nodes.addAll(other.nodes);
      else {
        if (!reject) nodes.removeAll(other.nodes);
        else {
          Set<ANode> newNodes = new HashSet<>(other.nodes);
          newNodes.removeAll(nodes);
          // A new set replaces nodes, so other.nodes is left unmodified.
          nodes = newNodes;
        }
        reject = false;
      }
      // Once either side sets the elevator flag it stays set.
      elevatorsFromBehavior |= other.elevatorsFromBehavior;
    }
  }

  /**
   * The default is one CompRestrictions instance created here, and getProperty returns it for
   * every profile that has not stored its own.
   */
  public static final Prop<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new OccProp<>
    ("OccProfile.RESTRICTED_COMPONENTS",
    new CompRestrictions(),
    true, CompRestrictions.class,
    applyDirectToOcc((occ, val) -> occ.compRestrictions = val));

  /**
   * Per-elevator edge sets that limit elevator use to certain floors; a null map means no
   * restriction.
   */
  public static class DynamicCompRestrictions implements Serializable {
    static final long serialVersionUID = 1L;
    private Map<Elevator, Set<WingedEdge>> tempElevatorRestrictions;

    /**
     * The first call copies the map into an insertion-ordered map. Later calls add only elevators
     * not yet present, so each elevator keeps its earliest restriction until
     * clearTempElevatorRestrictions. A null argument is ignored.
     */
    public void addTempElevatorRestrictions(Map<Elevator, Set<WingedEdge>> newElevRestrictions) {
      if (newElevRestrictions == null) return;
      if (tempElevatorRestrictions == null) tempElevatorRestrictions = new LinkedHashMap<>
        (newElevRestrictions);
      else {
        newElevRestrictions.keySet().forEach(elevator -> tempElevatorRestrictions.putIfAbsent
          (elevator,
          newElevRestrictions.get(elevator)));
      }
    }

    public void clearTempElevatorRestrictions() {
      this.tempElevatorRestrictions = null;
    }

    /**
     * After a clear every edge passes.
     */
    public Predicate<WingedEdge> getRestrictedDoorsFilter() {
      return tempElevatorRestrictions != null?
        EdgeFilters.restrictElevatorUseToFloor(tempElevatorRestrictions) :
        Predicates.alwaysTrue();
    }
  }

  /**
   * Each occupant gets a new ElevatorWaitTime built from its own draw, so wait budgets are not
   * shared between occupants.
   */
  public static final Prop<ICurve> PROP_ELEVATOR_WAIT_TIME = new OccProp<>
    ("OccProfile.ELEVATOR_WAIT_TIME",
     new ConstantCurve(new UnitDouble(0., SI.SECOND)), false, ICurve.class,
     applyCurveToOcc(SI.SECOND, (o, val) -> o.elevatorWaitTime = new ElevatorWaitTime(val)));

  /**
   * A countdown: remaining starts at the maximum, callers subtract from it, and reset restores the
   * maximum.
   */
  public static class ElevatorWaitTime implements Serializable {
    public static long serialVersionUID = 1L;
    public final double maxWaitTime;
    private double remainingWaitTime;

    public ElevatorWaitTime(double maxWaitTime) {
      this.maxWaitTime = maxWaitTime;
      this.remainingWaitTime = maxWaitTime;
    }

    public void decreaseRemainingWaitTime(double decreaseAmount) {
      // Not clamped, so the remaining time can go negative.
      this.remainingWaitTime -= decreaseAmount;
    }

    public boolean canWait() {
      // Strictly greater than zero, so the default 0 s budget makes canWait false from the start.
      return this.remainingWaitTime > 0.;
    }

    public void reset() {
      this.remainingWaitTime = maxWaitTime;
    }

    public String toString() {
      return "[rem: " + remainingWaitTime + " s, max: " + maxWaitTime + " s]";
    }
  }

  /**
   * A plain Prop with no occupant effect.
   */
  public static final Prop<Boolean> PROP_NO_CHANGE = new Prop<>("OccProfile.NO_CHANGE",
    false, false, Boolean.class);

  public static final Set<Object> PROP_TYPES;
  /**
   * Collected at this declaration, after every prop field above is initialized; a public static
   * prop declared below this line would still be null here.
   */
  public static final List<IPropertySet.Prop<?>> ALL_PROPS = getAllPropTypes();
  public static final Map<Object, IPropertySet.Prop<?>> PROP_TYPES_MAP;
  public static final List<IOccProp<?>> ALL_OCC_PROPS;
  private static final Random s_curveSeedGen;
  private static final int CROSSOVER_SIZE = 5;
  /**
   * Explicit overrides keyed by Prop.key; keys missing here fall back to each prop's default.
   */
  private Map<Object, Object> d_data = new ListMap();

  static {
    // Keeps only props that can be applied to occupants: OccProp, its subclasses and
    // Function1dProp. ProfileFunctionProp and plain Prop are left out.
    Set<IOccProp<?>> occProps = theUtil.map(theUtil.filter(ALL_PROPS , IOccProp.class), i ->
      (IOccProp<?>)i);

    ALL_OCC_PROPS = new ArrayList<>(occProps);
    sortOccProps(ALL_OCC_PROPS);

    PROP_TYPES = new LinkedHashSet<>(ALL_PROPS);

    // Keyed by prop key; if two props share a key, the later one in ALL_PROPS replaces the
    // earlier.
    PROP_TYPES_MAP = getAllPropTypesMap(ALL_PROPS);

    // Unseeded, so newSeed differs between runs; reproducible draws come from the occupant seeds
    // passed to applyToOcc.
    s_curveSeedGen = new Random();

  }

  /**
   * A dimensionless constant curve.
   */
  private static final ConstantCurve constCurve(double val) {
    return constCurve(val, Unit.ONE);
  }

  private static final ConstantCurve constCurve(double val, Unit unit) {
    return new ConstantCurve(new UnitDouble(val, unit));
  }

  private interface ApplyDoubleToOcc {
    void accept(Occupant occ, double val);
  }

  /**
   * Moves PROP_DIAMETER to the front by ranking it 0 and every other prop 1. Collections.sort is
   * stable, so the other props keep their relative order. Diameter must run first because
   * PROP_GEOM_DIAMETER and PROP_SPACING replace or read the radii it sets.
   */
  public static void sortOccProps(List<? extends IOccProp<?>> props) {
    Collections.sort(props, (a, b) -> {
        return Integer.compare(a == PROP_DIAMETER ? 0 : 1, b == PROP_DIAMETER ? 0 : 1);
    });
  }

  public static long newSeed() {
    return theUtil.randomSeed(s_curveSeedGen);
  }

  /**
   * The model name is used twice through %1$s: "BMan0001" becomes "md5/BMan0001/BMan0001.bea".
   */
  private static String avatarPath(String model_name) {
    return String.format("md5/%1$s/%1$s.bea", model_name);
  }

  /**
   * The same names as getDefault3dModels, turned into full paths.
   */
  public static Collection<String> getDefaultAvatars() {
    return Arrays.asList(avatarPath("BMan0001"), avatarPath("BMan0002"),
            avatarPath("BMan0003"), avatarPath("BMan0012"),
            avatarPath("BWom0001"), avatarPath("BWom0002"), avatarPath("BWom0011"),
            avatarPath("CMan0001"), avatarPath("CMan0002"), avatarPath("CMan0003"),
            avatarPath("CMan0012"), avatarPath("CWom0001"), avatarPath("CWom0018"),
            avatarPath("CWom0019"));
  }

  /**
   * Two profiles are equal when their stored overrides are equal, whatever the defaults.
   */
  @Override public boolean equals(Object o) {
    return o == this || (o instanceof OccProfileSim && ((OccProfileSim)o).d_data.equals(d_data));
  }

  /**
   * Reflective lookup of this class's public static props through IPropertySet.
   */
  private static List<IPropertySet.Prop<?>> getAllPropTypes() {
    return IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class);
  }

  private static LinkedHashMap<Object, IPropertySet.Prop<?>> getAllPropTypesMap(
    Collection<IPropertySet.Prop<?>> ps) {
    LinkedHashMap<Object, IPropertySet.Prop<?>> ret = new LinkedHashMap<>();
    for (IPropertySet.Prop<?> p : ps) {
      ret.put(p.key, p);
    }
    return ret;
  }

  /**
   * Ignores includeFlags; every profile returns the same shared set.
   */
  public Set<Object> getPropTypes(int includeFlags) {
    return PROP_TYPES;
  }

  /**
   * @return NOT_SUPPORTED if prop is unknown to this object.
   */
  public <T> Object getProperty(Object prop) {
    // Any key that is not a Prop returns the NOT_SUPPORTED sentinel rather than null.
    if (prop instanceof IPropertySet.Prop) {
      return getProperty((IPropertySet.Prop<?>) prop);
    }
    else return NOT_SUPPORTED;
  }

  /**
   * True only for explicitly stored keys, even when the stored value is null or equals the
   * default.
   */
  public <T> boolean isDefined(IPropertySet.Prop<T> p) {
    return d_data.containsKey(p.key);
  }

  public <T> T getProperty(IPropertySet.Prop<T> prop) {
    T ret;
    // A slope-speed value is built on each call from the two slope-fraction functions and the two
    // speed-density functions. The latter are resolved by applying their IProfileFunction to this
    // profile.
    if (prop instanceof SlopeSpeedProp) {
      SlopeSpeedProp sProp = (SlopeSpeedProp)prop;
      SlopeSpeed s = new SlopeSpeed(getProperty(sProp.fracUpProp),
        getProperty(sProp.fundUpProp).apply(this),
        getProperty(sProp.fracDownProp),
        getProperty(sProp.fundDownProp).apply(this));
      // Interns by equality under a lock on the shared map, so profiles with equal settings return
      // the same SlopeSpeed and concurrent callers do not race on the map.
      synchronized(s_slopeSpeedMap) {
        SlopeSpeed s2 = s_slopeSpeedMap.putIfAbsent(s, s);
        ret = (T)(s2 != null? s2 : s);
      }
      return ret;
    }

    // Uses containsKey instead of a null check, so an explicitly stored null overrides a non-null
    // default.
    ret = (T) (d_data.containsKey(prop.key) ? d_data.get(prop.key) : prop.defVal);
    return ret;
  }

  public <T> void applyToOcc(Occupant occ, Random r, long occSeed, IOccProp<T> parm, KB kb) {
    assert parm instanceof IPropertySet.Prop<?>;
    // The value is the override or default; any random draw happens later inside parm.apply.
    T val = getProperty((IPropertySet.Prop<T>)parm);
    parm.apply(occ, r, occSeed, val, kb);
  }

  public <T> void applyToOcc(Occupant occ, Random r, long occSeed,
    Predicate<? super IOccProp<?>> filter, KB kb) {
    // Props are applied in ALL_OCC_PROPS order, diameter first; the filter only skips props and
    // does not reorder the rest.
    ALL_OCC_PROPS.stream().filter(filter).forEach(p -> applyToOcc(occ, r, occSeed, p, kb));
  }

  public <T> T getDistVal(Prop<? extends IDistributedVal<T>> p, Random r, long occSeed) {
    T ret = getDistVal(getProperty(p), p.seed, r, occSeed);
    return ret;
  }

  /**
   * Reseeding before each draw makes the result depend only on occSeed XOR propSeed, not on
   * earlier draws. Two props with equal seeds get the same random stream for one occupant. A null
   * value returns null without touching r.
   */
  public static <T> T getDistVal(IDistributedVal<T> val, long propSeed, Random r, long occSeed) {
    if (val == null) return null;
    r.setSeed(occSeed ^ propSeed);
    T ret = val.getValue(r);
    return ret;
  }

  /**
   * Reproduces the draw that PROP_SPACING's apply lambda makes for the same occupant seed, because
   * it uses the same seed.
   */
  public UnitDouble getSpacingVal(Random r, long occSeed) {
    Spacing s = getProperty(PROP_SPACING);
    assert s != null;
    r.setSeed(occSeed ^ PROP_SPACING.seed);
    return s.val.getValue(r);
  }

  /**
   * Converts the drawn spacing through the spacing type, using the diameter the caller supplies.
   */
  public UnitDouble getComfortDistance(Random r, long occSeed, UnitDouble occDiam) {
    Spacing s = getProperty(PROP_SPACING);
    UnitDouble spacingVal = getSpacingVal(r, occSeed);
    return s.type.comfortDist.get(occDiam, spacingVal);
  }

  /**
   * Keys that are not Props are dropped without error.
   */
  public <T> void setProperty(Object prop, T val) {
    // Ignore if not recognized.
    if (prop instanceof IPropertySet.Prop<?>) {
      setProperty((IPropertySet.Prop<T>) prop, val);
    }
  }

  /**
   * The value is not checked against the prop's class; any value is stored under the key.
   */
  public <T> void setProperty(IPropertySet.Prop<T> prop, T val) {
    d_data.put(prop.key, val);
  }

  public String getName() {
    return getProperty(PROP_NAME);
  }

  public void setName(String name) {
    setProperty(PROP_NAME, name);
  }

  @Override public String toString() {
    return "OccProfile[name=" + getName() + "]";
  }

  /**
   * Counts only explicit overrides, not all props.
   */
  public int getNumLocal() {
    return d_data.size();
  }

  public static Collection<String> getDefault3dModels() {
    return Arrays.asList("BMan0001", "BMan0002", "BMan0003", "BMan0012", "BWom0001",
    "BWom0002", "BWom0011", "CMan0001", "CMan0002", "CMan0003", "CMan0012", "CWom0001",
    "CWom0018", "CWom0019");
  }

// ---------------------------------------------------------------------
// -- Utilities
  private interface ApplyToOcc<T> {
    /**
     * The prop is passed in so a lambda can read prop.seed for its draw.
     */
    void apply(Random r, Prop<T> prop, T val, Occupant occ, long occSeed, KB kb);
  }

  /**
   * Draws from the curve with the prop's seed and converts it to u before calling the setter. The
   * curve must be non-null; applyNullableCurveToOcc is the variant that maps null to NaN.
   */
  private static <T extends ICurve> ApplyToOcc<T> applyCurveToOcc(Unit u,
                                                                  ApplyDoubleToOcc setter) {
    return (r, prop, val, occ, seed, kb) ->
      setter.accept(occ, OccProfileSim.getDistVal(val, prop.seed, r, seed).get(u));
  }

  private static <T extends ICurve> ApplyToOcc<T> applyNullableCurveToOcc(Unit u,
                                                                          ApplyDoubleToOcc setter) {
    return (r, prop, val, occ, seed, kb) ->
      setter.accept(occ, val != null? OccProfileSim.getDistVal(val, prop.seed, r, seed).get(u) : Double.NaN);
  }

  /**
   * Passes the stored value straight to the setter, with no Random involved.
   */
  private static <T> ApplyToOcc<T> applyDirectToOcc(BiConsumer<Occupant, T> setter) {
    return (r, prop, val, occ, seed, kb) -> setter.accept(occ, val);
  }

  /**
   * Draws from any distributed value, such as an urn, with the prop's seed and passes the raw
   * draw.
   */
  private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc(BiConsumer<Occupant,
    T> setter) {
    return (r, prop, val, occ, seed, kb) ->
      setter.accept(occ, OccProfileSim.getDistVal(val, prop.seed, r, seed));
  }

  /**
   * The predefined list always holds the curve from getSFPEFundamentalCurve(0.15), whatever defVal
   * is; the stair and ramp speed-density props pass a null defVal.
   */
  private static Function1dProp newFundamentalProp(
    String key,
    String desc,
    String longDesc,
    IFunction1d defVal,
    BiConsumer<Occupant, IFunction1d> applyToOcc
  ) {
    Pair<String, IFunction1d>[] predef = new Pair[] {
      new Pair("SFPE", getSFPEFundamentalCurve(0.15))
    };

    return new Function1dProp(key, defVal, applyToOcc, desc, longDesc,
      new UnitDouble[] {
        new UnitDouble(0., Unit.ONE),
        new UnitDouble(0., Unit.ONE),
        null,
        null},
      predef
    );
  }

  /**
   * Here defVal is also the only predefined entry.
   */
  private static Function1dProp newSlopeProp(
    String key,
    String desc,
    String longDesc,
    IFunction1d defVal,
    BiConsumer<Occupant, IFunction1d> applyToOcc
  ) {
    Pair<String, IFunction1d>[] predef = new Pair[] {
      new Pair("SFPE", defVal)
    };

    return new Function1dProp(key, defVal, applyToOcc, desc, longDesc,
      new UnitDouble[] {
        new UnitDouble(0., Unit.ONE),
        null,
        new UnitDouble(0., Unit.ONE),
        null
      },
      predef
    );
  }

  private static Function1dProp newVisibilityProp(
    String key,
    String desc,
    String longDesc,
    IFunction1d defVal,
    BiConsumer<Occupant, IFunction1d> applyToOcc
  ) {
    Pair<String, IFunction1d>[] predef = new Pair[] {
      new Pair("Fridolf", defVal)
    };

    return new Function1dProp(key, defVal, applyToOcc, desc, longDesc,
      new UnitDouble[] {
        SIUS.newud(0., 0),
        null,
        new UnitDouble(0., Unit.ONE),
        null},
      predef
    );
  }

  /**
   * Reads PROP_MAXVEL's default average; for the constant 1.19 m/s this gives the curve traced
   * below.
   */
  private static IFunction1d getDefaultFridolfVisibilityCurve() {
    return getFridolfVisibilityCurve(PROP_MAXVEL.defVal.getAvg());
  }

  /**
   * Visibility-based speed curve.
   */
  private static IFunction1d getFridolfVisibilityCurve(final UnitDouble averageSpeed) {
    List<Double> valsDens = new ArrayList<>();
    List<Double> valsSpeed = new ArrayList<>();

    double maxOccupantDensity = 3.0;
    double minSpeed = 1.0;

    double avgSpeedMetricVal = averageSpeed.get(SI.METER.divide(SI.SECOND));

    // With 1.19 m/s: 0.2 / 1.19 ≈ 0.168.
    double speedAtBoundaryLayer = 0.2 / avgSpeedMetricVal;
    double sfpeCurveDiff = -0.020000000000000018;
    // (0.168 + 0.02) / 0.34 ≈ 0.553.
    double densityAtBoundaryLayer = (speedAtBoundaryLayer - sfpeCurveDiff) / 0.34;

    // Constant speed from zero density up to the boundary density.
    if(densityAtBoundaryLayer > 0.0){
        valsDens.add(0.0);
        valsSpeed.add(speedAtBoundaryLayer);
    }
        valsDens.add(densityAtBoundaryLayer);
        valsSpeed.add(speedAtBoundaryLayer);

        valsDens.add(maxOccupantDensity);
        valsSpeed.add(minSpeed);

        return new PiecewiseFunction1d(valsDens.stream().mapToDouble(i -> i).toArray(), valsSpeed.stream().mapToDouble(i -> i).toArray(), false);
    }


  // Comfort distance derived from an area density and the occupant diameter.
  private static double getComfortDistanceFromDensity(double areaDensity, double diameter) {
	// Density 1 per m² with diameter 0.4558 m gives 2 / 12^0.25 ≈ 1.075, minus 0.912, which is ≈
	// 0.163 m. A density high enough to make the result negative clamps to 0, and density 0
	// divides by zero and yields Infinity.
	return Math.max(2/(Math.sqrt(areaDensity)*Math.pow(12,0.25)) - 2*diameter, 0);
  }
  
  /**
   * Adds a random seed, a geometric flag and a declared value class to the base key and default.
   */
  public static class Prop<T> extends IPropertySet.Prop<T> implements Serializable {
    static final long serialVersionUID = 1L;

    public final long seed;
    public final boolean geometric;

    private Class<? super T> clazz;


    public Prop(String displayName, T defVal, boolean geometric, Class<? super T> clazz) {
      // The seed is 0 when none is given.
      this(displayName, 0l, defVal, geometric, clazz);
    }

    public Prop(String displayName, long seed, T defVal, boolean geometric,
      Class<? super T> clazz) {
      super(displayName, defVal);
      this.seed = seed;
      this.geometric = geometric;
      this.clazz = clazz;
    }

    /**
     * Decided by the default's type, not by any value stored in a profile.
     */
    public boolean isDistributed() {
      return defVal instanceof IDistributedVal;
    }

    /**
     * Wraps one value in the same kind of distribution as the default, either a one-element urn or
     * a constant curve; any other default type gives null.
     */
    public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
      if (defVal instanceof IUrn) {
        return (IDistributedVal<T2>) new Urn(Collections.singleton(val)); // note raw
      }
      else if (defVal instanceof ICurve) {
        assert (defVal instanceof ICurve && val instanceof UnitDouble);
        return (IDistributedVal<T2>) new ConstantCurve((UnitDouble)val);
      }
      return null;
    }

    public String toString() {
      return "[OccProfile.Prop:" + key + "]";
    }

    /**
     * True when clazz is type itself or a subtype of it, and false when no class was given.
     */
    public boolean isAssignableFrom(Class<?> type) {
      return clazz != null && type.isAssignableFrom(clazz);
    }
  }

  public interface IOccProp <T> {
    public void apply(Occupant occ, Random r, long occSeed, T val, KB kb);
  }

  public static class OccProp<T> extends Prop<T> implements IOccProp<T> {
    static final long serialVersionUID = 1L;

    public final ApplyToOcc<T> applyToOcc;

    public OccProp(String displayName, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
      this(displayName, 0l, defVal, geometric, clazz, applyToOcc);
    }

    public OccProp(String displayName, long seed, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
      super(displayName, seed, defVal, geometric, clazz);
      this.applyToOcc = applyToOcc;
    }

    @Override
    public void apply(Occupant occ, Random r, long occSeed, T val, KB kb) {
      // Passes itself as the prop so the lambda reads this prop's seed.
      applyToOcc.apply(r, this, val, occ, occSeed, kb);
    }
  }

  /**
   * To handle occupant setting props that could take <code>null</code> values.
   */
  public static class NullableProp<T> extends OccProp<T> {
    public static final String NULL_KEY = "null";

    /**
     * The value that stands for null; PROP_MIN_SQUEEZE_FACTOR_CONST uses 1, matching the 1.0 its
     * lambda applies for null.
     */
    public final T nullValue;

    public NullableProp(String displayName, long seed, T defVal, boolean geometric,
                        Class<? super T> clazz, ApplyToOcc<T> applyToOcc, T nullValue) {
      super(displayName, seed, defVal, geometric, clazz, applyToOcc);
      this.nullValue = nullValue;
    }
  }

  public static class UnitDoubleOccProp extends OccProp<UnitDouble> {
    public final Unit defaultUnit;

    public UnitDoubleOccProp(String displayName, long seed, UnitDouble defVal, boolean geometric, Class<? super UnitDouble> clazz, ApplyToOcc<UnitDouble> applyToOcc, Unit defaultUnit) {
      super(displayName, seed, defVal, geometric, clazz, applyToOcc);
      this.defaultUnit = defaultUnit;
    }
  }

  /**
   * A function-valued property with no seed or geometric flag; apply ignores the Random and the
   * occupant seed.
   */
  public static class Function1dProp extends IPropertySet.Prop<IFunction1d>
    implements IOccProp<IFunction1d>{
    public final String desc;
    public final String longDesc;
    public Pair<String, IFunction1d>[] predef;
    public UnitDouble[] bounds;
    public final BiConsumer<Occupant, IFunction1d> applyToOcc;

    public Function1dProp(Object key,
      IFunction1d defVal,
      BiConsumer<Occupant, IFunction1d> applyToOcc,
      String desc,
      String longDesc,
      Pair<String, IFunction1d>... predef) {
      // With this constructor all four bounds are null.
      this(key, defVal, applyToOcc, desc, longDesc,
        new UnitDouble[]{null, null, null, null}, predef);
    }

    public Function1dProp(Object key,
      IFunction1d defVal,
      BiConsumer<Occupant, IFunction1d> applyToOcc,
      String desc,
      String longDesc,
      UnitDouble[] bounds,
      Pair<String, IFunction1d>... predef) {
      super(key, defVal);
      this.desc = desc;
      this.longDesc = longDesc;
      this.predef = predef;
      this.bounds = bounds;
      this.applyToOcc = applyToOcc;
    }

    @Override
    public void apply(Occupant o, Random r, long occSeed, IFunction1d p1d, KB kb) {
      // Every slope-fraction prop is built with a null setter, which makes apply a no-op for them.
      if (applyToOcc != null)
        applyToOcc.accept(o, p1d);
    }
  }

  public interface IProfileFunction extends Function<OccProfileSim, IFunction1d> {

  }

  public static class FromLevelFundamental implements IProfileFunction, Serializable {
    static final long serialVersionUID = 1;
    /**
     * Single shared instance; the constructor is private and readResolve returns it.
     */
    public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

    private FromLevelFundamental() { }

    @Override
    public IFunction1d apply(OccProfileSim sim) {
      return sim.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
    }

    public boolean equals(Object obj) {
      return obj == this;
    }

    /**
     * Returning INSTANCE after deserialization keeps the identity-based equals true for restored
     * profiles.
     */
    public Object readResolve() throws ObjectStreamException {
      return INSTANCE;
    }
  }

  public static class ConstProfileFunction implements IProfileFunction, Serializable {
    static final long serialVersionUID = 1L;

    public final IFunction1d function;

    public ConstProfileFunction(IFunction1d function) {
      this.function = function;
    }

    @Override
    public IFunction1d apply(OccProfileSim sim) {
      return function;
    }

    /**
     * Equal when the wrapped functions are equal; hashCode mixes in the same function's hash, so
     * the two stay consistent.
     */
    public boolean equals(Object obj) {
      return obj == this
          || obj instanceof ConstProfileFunction
             && ((ConstProfileFunction)obj).function.equals(function);
    }

    public int hashCode() {
      return 0x1908f3e ^ function.hashCode();
    }
  }

  public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> {
    public final Function1dProp fprop;

    public ProfileFunctionProp(Function1dProp fprop) {
      // Takes the wrapped prop's key, so stored overrides are found under that key.
      super(fprop.key, FromLevelFundamental.INSTANCE);
      this.fprop = fprop;
    }
  }

  public static class SlopeSpeedProp extends OccProp<SlopeSpeed> {
    public final Function1dProp fracUpProp;
    public final ProfileFunctionProp fundUpProp;
    public final Function1dProp fracDownProp;
    public final ProfileFunctionProp fundDownProp;
    public final BiConsumer<Occupant, SlopeSpeed> setter;

    public SlopeSpeedProp(Function1dProp fracUpProp, ProfileFunctionProp fundUpProp,
      Function1dProp fracDownProp, ProfileFunctionProp fundDownProp,
      BiConsumer<Occupant, SlopeSpeed> setter) {
      // Empty name and null default; the default is never read because getProperty builds the
      // value from the four sub-props.
      super("", null, false, SlopeSpeed.class,
        (r, p, val, occ, seed, kb) -> setter.accept(occ, val));
      this.fracUpProp = fracUpProp;
      this.fundUpProp = fundUpProp;
      this.fracDownProp = fracDownProp;
      this.fundDownProp = fundDownProp;
      this.setter = setter;
    }
  }

  /**
   * Shared intern table for SlopeSpeed values; accessed only under its own lock in getProperty.
   */
  private static final WeakHashMap<SlopeSpeed, SlopeSpeed> s_slopeSpeedMap = new WeakHashMap<>();

  public static IFunction1d getSFPEFundamentalCurve(double densityForAverageSpeed) {
    double x = .55;
    double m = -.31158486587794304; // slope
    double specificSpeed = 1 - m * x;

    double px = .55;
    double py = 1.;

    // specificSpeed = 1 − (−0.3116 × 0.55) ≈ 1.171, so for 0.15 the end point is at (0.15 − 1.171)
    // / −0.3116 ≈ 3.278.
    double sx = (densityForAverageSpeed - specificSpeed) / m;
    double sy = densityForAverageSpeed;

    return new PiecewiseFunction1d(
      new double[] {
        px, sx},
      new double[] {
        py, sy},
      false);
  }

  /**
   * Pairs a SpacingType with a distribution whose meaning depends on the type: a distance, a
   * density or an area per occupant.
   */
  public static class Spacing implements Serializable {
    static final long serialVersionUID = 1L;
    public final SpacingType type;

    public final ICurve val;

    public Spacing(SpacingType type, ICurve val) {
      this.type = type;
      this.val = val;
    }

    @Override public boolean equals(Object obj) {
      // The type is compared by identity, which is enough for enum constants.
      return obj == this || obj instanceof Spacing
          && ((Spacing)obj).type == type
          && ((Spacing)obj).val.equals(val);
    }

    @Override public int hashCode() {
      return 0xa234ff3e ^ Objects.hash(type, val);
    }

    @Override public String toString() {
      return String.format("%s=%s", type.desc, val.toString());
    }
  }

  /**
   * Narrows a generic property to this class's Prop, or gives empty for other kinds such as
   * Function1dProp.
   */
  public static <T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> p) {
    return p instanceof Prop? Optional.of((Prop<T>)p) : Optional.empty();
  }

  public static enum SpacingType {
    /**
     * Ignores the diameter and returns the drawn distance.
     */
    COMFORT_DIST("Comfort Distance", (d, s) -> s),
    /**
     * Reads the value as occupants per square metre.
     */
    DENSITY("From Queue Density", (d, s) ->
      new UnitDouble(
        OccProfileSim.
          getComfortDistanceFromDensity(s.getValue(Unit.ONE.divide(SI.METER.pow(2))),
          d.getValue(SI.METER)),
        SI.METER)),
    /**
     * Inverts the area per occupant into a density first, so 0.5 m² becomes 2 per m².
     */
    AREA("From Queue Area", (diam, comfortArea) ->
      new UnitDouble(
        OccProfileSim.
          getComfortDistanceFromDensity(1/comfortArea.getValue(SI.METER.pow(2)),
          diam.getValue(SI.METER)),
        SI.METER)
    );

    public final String desc;
    public final ComfortDistFunc comfortDist;

    SpacingType(String desc, ComfortDistFunc comfortDist) {
      this.desc = desc;
      this.comfortDist = comfortDist;
    }
  }

  private interface ComfortDistFunc  {
    public UnitDouble get(UnitDouble occDiam, UnitDouble spacingVal);
  }

  public double getMaxOccWidth() {
    return getOccWidth(false, false);
  }

  public double getMinOccWidth() {
    return getOccWidth(true, false);
  }

  public double getOccWidthForGeometry() { return getOccWidth(true, true); }

  /**
   * A vehicle body takes precedence. Otherwise the geometric diameter is used when forGeometry is
   * set and it is non-null; failing that, the bounds of the diameter curve.
   */
  private double getOccWidth(boolean min, boolean forGeometry) {
    VehicleBody body = getProperty(PROP_VEHICLE_BODY);
    if (body != null) {
      return body.radiusUnattached * 2.;
    }
    if (forGeometry) {
      Double geomDiam =  getProperty(PROP_GEOM_DIAMETER);
      if (geomDiam != null) return geomDiam;
    }
    ICurve diam = getProperty(PROP_DIAMETER);
    // For the constant default both bounds are 0.4558 m.
    return min? diam.getMin().getValue(SI.METER) : diam.getMax().getValue(SI.METER);
  }
}
