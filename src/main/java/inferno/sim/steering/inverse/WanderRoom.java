package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Wander inside the current room while avoiding the areas near its doors.
 */
public class WanderRoom extends ASeek {

    static final long serialVersionUID = 1L;

    /** The rooms the agent can wander around in. */
    private final Collection<ANode> d_rooms;

    /** The door areas in the current node that the agent is inside of. */
    private final List<DoorArea> d_inAreas;

    /** The door areas in the current node that the agent is outside of. */
    private final List<DoorArea> d_outAreas;

    /** The preferred seek direction; the actual seek curve may differ. Null if not yet determined. */
    private Vector3d d_seekDir;

    /** True iff this agent prefers to stand still. */
    private final boolean d_prefersToStandStill;

    /** Constructs a room wander for the given agent and set of rooms.
     * @param robot The knowledge base.
     * @param occ The agent
     * @param lr The room set.
     * @param prefersToStandStill If true, this prefers to stand still in the room.
     */
    public WanderRoom(final KB robot, final OccAgent occ, final Collection<ANode> lr, final boolean prefersToStandStill) {
        // The third argument is 0.0 when the agent prefers to stand still and NaN otherwise.
        super(robot, occ, prefersToStandStill ? 0.0 : Double.NaN);
        d_rooms = lr;
        d_inAreas = new ArrayList<>();
        d_outAreas = new ArrayList<>();
        d_prefersToStandStill = prefersToStandStill;
    }

    @Override
    public double getTimeLimit(final KB robot, final OccAgent oa) {
        return Double.POSITIVE_INFINITY; // wander indefinitely
    }

    @Override
    public PathFollow getPathFollow(final OccAgent oa) {
        return null;
    }

    @Override
    public SeekCurve generateSeekCurve(final KB robot, final OccAgent oa) throws LostException {
        final ANode curNode = oa.getOcc().curNode;
        // Clearing the direction makes this call choose a fresh one from the current node's doors.
        if (!d_rooms.contains(curNode)) {
            // agent outside its rooms: force recalculation of the seek direction
            d_seekDir = null;
        }

        List<DoorArea> allDoors = getDoorAreas(curNode, oa);
        List<DoorArea> inDoors = new ArrayList<>(); // door areas the agent is inside of
        for (DoorArea door: allDoors) {
            if (door.contains(oa)) {
                inDoors.add(door);
            }
        }

        if (d_prefersToStandStill) {
            // This is reset on every call, so d_seekDir is never null here and the nearest-door
            // and random picks are skipped. Door areas the agent is in still overwrite it below.
            d_seekDir = new Vector3d(0, 0, 0); // stand still
        }
        // The nearest-door fallback runs only while no direction is chosen. Away from all door
        // areas, a chosen direction is kept.
        if (inDoors.isEmpty() && (d_seekDir == null)) {
            // use the nearest door(s) instead
            double minDist = Double.MAX_VALUE;
            for (DoorArea door: getDoorAreas(curNode, oa)) {
                Point3d p0 = door.door.v1().p, p1 = door.door.v2().p;
                // Squared distance in the xy plane only; height is ignored.
                double distSq = Inter2D.distSqToNearestPtOnLineSeg(p0.x, p0.y, p1.x, p1.y, oa.getPos().x, oa.getPos().y);
                // Doors within 1e-6 of the current minimum count as ties and are all kept. A
                // strictly nearer door discards the earlier ones.
                if (theUtil.lt(distSq, minDist, 1e-6)) {
                    inDoors.clear();
                    inDoors.add(door);
                    minDist = distSq;
                } else if (theUtil.eq(distSq, minDist, 1e-6)) {
                    // keep all equally near doors
                    inDoors.add(door);
                }
            }
        }

        // This is empty only if the node has no avoided doors, or a direction was already chosen
        // outside every door area.
        if (inDoors.isEmpty()) {
            if (d_seekDir == null) {
                // no doors: pick a random direction once
                Random rgen = new Random(oa.getOcc().rseed ^ Double.doubleToLongBits(robot.getCurrentSimTime()));
                d_seekDir = Util3D.newRandomVector(rgen);
            }
        } else {
            Vector2d dir = new Vector2d(0, 0);
            for (DoorArea door: inDoors) {
                Point3d p0 = door.door.v1().p, p1 = door.door.v2().p;
                // On the door means within the agent's geometry radius of the door segment,
                // compared squared.
                boolean insideDoor =
                        Inter2D.distSqToNearestPtOnLineSeg(p0.x, p0.y, p1.x, p1.y, oa.getPos().x, oa.getPos().y)
                                < oa.getGeometryRadius() * oa.getGeometryRadius();

                if (insideDoor) {
                    // on the door: follow the door's inward direction
                    dir.add(door.inDir);
                } else {
                    // direction away from the door area's center
                    Vector2d fromCenter = new Vector2d(oa.getPos().x - door.center.x, oa.getPos().y - door.center.y);
                    fromCenter.normalize();

                    // Vehicles follow the inward normal even off the door line, instead of moving
                    // radially away.
                    if (oa instanceof VehicleAgent) {
                        // vehicles use the door's inward direction
                        dir.add(door.inDir);
                    } else {
                        dir.add(fromCenter);
                    }

                }

            }

            // Returns the length before normalising. It is 0 when below 1e-6, for example when
            // pushes from opposite doors cancel.
            double len = Util2D.safeNormalize(dir, 1e-6);

            // discard the direction if it points against a door area the agent is inside of
            if (len != 0.0) {
                // Only areas that actually contain the agent can veto. Nearest-door entries the
                // agent is outside of never do.
                for (DoorArea door: inDoors) {
                    if (door.contains(oa)) {
                        // A negative dot with the inward normal means the direction heads back out
                        // through that door.
                        if (door.inDir.dot(dir) < 0.0) {
                            len = 0.0;
                            break;
                        }
                    }
                }
            }

            if (len == 0.0) {
                // fall back to the sum of the doors' inward directions
                dir.set(0.0, 0.0);
                for (DoorArea door: inDoors) {
                    dir.add(door.inDir);
                }
                len = Util2D.safeNormalize(dir, 1e-6);
                // Inward normals can cancel too, e.g. facing doors on opposite walls: (0,1) +
                // (0,-1) = 0.
                if (len == 0.0) {
                    // worst case, just grab a random one
                    Random rgen = new Random(oa.getOcc().rseed ^ Double.doubleToLongBits(robot.getCurrentSimTime()));
                    dir = Util2D.newRandomVec2D(rgen);
                }
            }

            // Kept planar. Near doors this is recomputed on every call.
            d_seekDir = new Vector3d(dir.x, dir.y, 0);
        }

        LineSeg3D seek = new LineSeg3D(oa.getPos(), Util3D.add(oa.getPos(), d_seekDir));

        // Dangerous edges are rejected; one-way handling follows the occupant's obeyOnewayDoors
        // flag.
        final Predicate segs = EdgeFilters.rejectAllDangerous(oa.getOcc().obeyOnewayDoors);
        // The flag is true only for a non-zero seek line, so a standing-still agent passes false.
        return Util.generateSeekCurve(robot, oa, seek, (seek.lengthSq() > 0), segs);
    }

    @Override
    public void init(final KB robot, final OccInfo info, final IParametric3D endSegment) {
        // Door areas are split into in and out once per init. getWeights, getSeparation and
        // getCost use that split until the next init, even if the agent moves.
        final ANode curNode = info.oa.getOcc().curNode;
        d_inAreas.clear();
        d_outAreas.clear();
        for (DoorArea door: getDoorAreas(curNode, info.oa)) {
            if (door.contains(info.oa)) {
                d_inAreas.add(door);
            } else {
                d_outAreas.add(door);
            }
        }
        super.init(robot, info, endSegment);
    }

    @Override
    public BehaviorWeights getWeights(final KB robot, final OccInfo info) {
        BehaviorWeights weights = super.getWeights(robot, info);

        // Applies only while inside some door area at init and when nodeSqueezeFactor differs from
        // exactly 1.0.
        if (!d_inAreas.isEmpty() && info.oa.getOcc().nodeSqueezeFactor != 1.0) {
            // inside a door area while squeezed: ignore other occupants and separation
            weights.avoidOccs = 0.0;
            weights.seekSep = 0.0;
        }

        return weights;
    }

    @Override
    public IdleSeparation getSeparation(final KB robot, final OccInfo info) {
        // Separation is turned off entirely while the agent was inside any door area at init.
        return d_inAreas.isEmpty() ? new IdleSeparation(robot, info, true) : new IdleSeparation(false, 0.0);
    }

    private double getDirCost(final KB robot, final OccInfo info, final List<DoorArea> doors, final Vector3d dir) {
        final OccAgent oa = info.oa;

        Point2d pos = to2d(oa.getPos());
        double stopDistLow = 0.0, stopDistHigh = 0.0;
        // With no doors the cost loop never runs, so the stopping distances are left at zero.
        if (!doors.isEmpty()) {
            double accel = oa.getMaxStopAccel(robot);
            // The low bound is the stopping distance at the current speed; the high bound is at
            // max speed.
            stopDistLow = OccAgent.calcStopDist(info.cache.currVel, accel);
            stopDistHigh = OccAgent.calcStopDist(info.cache.maxVel, accel);
        }

        return getDirCost(robot, info, doors, dir, pos, stopDistLow, stopDistHigh);
    }

    private double getDirCost(@SuppressWarnings("unused") final KB robot,
                              @SuppressWarnings("unused") final OccInfo info,
                              final List<DoorArea> doors, final Vector3d dir,
                              final Point2d pos, final double stopDistLow, final double stopDistHigh) {
        if (dir == null) {
            // no direction: medium cost
            return 0.5;
        }

        Vector2d dir2d = new Vector2d(dir.x, dir.y);
        dir2d.normalize();

        double avoidCost = 0.0;
        for (DoorArea door: doors) {
            // dir2d is unit length, so the intersection parameters are distances along the ray.
            // isect[1] <= 0 means the circle lies entirely behind.
            double[] isect = Inter2D.lineCircleIsect(pos.x, pos.y, dir2d.x, dir2d.y, door.center.x, door.center.y, door.radius, 1e-6);

            if (isect != null && !(isect[1] <= 0.0)) {
                // Relies on the agent being outside these areas; checked only with assertions
                // enabled.
                assert isect[0] >= 0.0;

                // cost rises from 0 at the max-speed stopping distance to 1 at the current stopping distance
                double close = InvSteerUtil.clampCost(
                        KnownFuncs.linInterp(stopDistHigh, 0.0, stopDistLow, 1.0, isect[0]));
                // The nearest threatening door decides the cost; costs from several doors are not
                // summed. Example: high 4, low 1, hit at 2.5 gives 0.5.
                if (close > avoidCost) {
                    avoidCost = close;
                }
            }
        }

        return avoidCost;
    }

    @Override
    public double[] getCost(final KB robot, final OccInfo info, final Senses senses, final SeekInfo seekInfo, final Vector3d initialDir, final Vector3d currentDir) {
        double[] superInfo = super.getCost(robot, info, senses, seekInfo, initialDir, currentDir);

        double avoidCost = getDirCost(robot, info, d_outAreas, currentDir);

        // The larger of the inherited cost and the door cost wins; the second entry passes through
        // unchanged.
        return new double[] {Math.max(superInfo[0], avoidCost), superInfo[1]};
    }

    /**
     * Gets the areas around the doors of the given node that lead to another node.
     * @param node The node whose doors to build an area list for. May not be null.
     * @param oa The agent whose size determines the area radii.
     * @return The door areas of the given node. This is never null.
     */
    public static List<DoorArea> getDoorAreas(final ANode node, final OccAgent oa) {
        List<DoorArea> result = new ArrayList<>(node.getDoorEdges().size());
        for (WingedEdge door: node.getDoorEdges()) {
            // Only doors that pass isAvoidDoor get an area.
            if (isAvoidDoor(door, node)) {
                result.add(getDoorArea(node, door, oa));
            }
        }
        return result;
    }

    /**
     * Returns whether a door is an open, non-exit door connecting the given node to a different node.
     */
    private static boolean isAvoidDoor(final WingedEdge door, final ANode node) {
        // Exits and physically closed doors are never avoided.
        if (door.isExit() || door.data.node.isPhysicallyClosed()) {
            return false;
        } else {
            final ANode node1 = door.getNode1(), node2 = door.getNode2();
            // The edge must border this node.
            if (!(node1 == node || node2 == node)) { return false; }

            // A door whose two sides are the same node leads nowhere else.
            if (node1 == node2) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns the area around the given door of the given node.
     * @param node The node the door belongs to. May not be null.
     * @param ed The door.
     * @param oa The oa.
     * @return The info about the door.
     */
    private static DoorArea getDoorArea(final ANode node, final WingedEdge ed, final OccAgent oa) {
        final Vector3d inDir3d;
        // The edge is flipped for the second node, so each side gets the opposite normal.
        final boolean forward = (ed.getNode1() == node);
        if (forward) {
            inDir3d = Util3D.vector(ed.base.n1.p, ed.base.n2.p);
        } else {
            inDir3d = Util3D.vector(ed.base.n2.p, ed.base.n1.p);
        }

        // (x,y) to (-y,x) rotates 90 degrees counterclockwise. Example: edge (0,0)->(2,0) gives
        // (0,2), normalised to (0,1).
        Vector2d inDir = new Vector2d(-inDir3d.y, inDir3d.x);
        inDir.normalize();

        // half the door length plus the agent's comfort distance and enclosing radius
        final double dist = 0.5 * Math.sqrt(lengthSq2d(ed)) + (oa.getOcc().comfortDist + oa.getOcc().bodyShape.getEnclosingRadius());

        // Radius example: a 1.0 door with comfort 0.3 and enclosing radius 0.25 gives 0.5 + 0.55 =
        // 1.05.
        return new DoorArea(ed, getMidPoint2d(ed), dist, inDir, forward);
    }

    private static double lengthSq2d(final WingedEdge edge) {
        double dx = edge.base.n1.p.x - edge.base.n2.p.x, dy = edge.base.n1.p.y - edge.base.n2.p.y;
        return dx * dx + dy * dy;
    }

    private static Point2d getMidPoint2d(final WingedEdge edge) {
        return new Point2d((edge.base.n1.p.x + edge.base.n2.p.x) * 0.5, (edge.base.n1.p.y + edge.base.n2.p.y) * 0.5);
    }

    private static Point2d to2d(final Point3d p) {
        return new Point2d(p.x, p.y);
    }

    public static class DoorArea implements Serializable {
        static final long serialVersionUID = 1L;
        /** The door edge. */
        public final WingedEdge door;
        /**
         * Midpoint of the door in the xy plane; the area circle is centred here.
         */
        public final Point2d center;
        /** Radius of the area around the door's midpoint. */
        public final double radius;
        /** Unit direction perpendicular to the door. */
        public final Vector2d inDir;
        /** True iff the node is the door's first node. */
        public final boolean inDirPos;

        public DoorArea(final WingedEdge door, final Point2d center, final double radius, final Vector2d inDir, final boolean inDirPos) {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
            this.inDirPos = inDirPos;
        }

        /**
         * Returns whether the oa is in the area or not.
         * @param oa The oa. This may not be null.
         * @return True iff the agent's position is within the radius of the center.
         * @throws NullPointerException If the param is null.
         */
        public boolean contains(final OccAgent oa) {
            double dx = center.x - oa.getPos().x, dy = center.y - oa.getPos().y;
            // Points exactly on the circle count as inside.
            return (dx * dx + dy * dy <= radius * radius);
        }

    }

    /** Gets the rooms this occupant wanders in.
     * @return The rooms it wanders in.
     */
    public Collection<ANode> getRooms() {
        return d_rooms;
    }

}
