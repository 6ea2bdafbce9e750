/*
 * Models one region of the simulation, either a room or, when doorQueue is set, a door, and keeps
 * its occupancy statistics, closure state and cached geometry fields. Occupants move through
 * enter, exit and passThrough, which adjust per-step counters that updateOccupantCounts folds into
 * the totals, while willEnter and willExit track agents committed to arriving so hasRoomFor can
 * count them. When a user-defined limit fills, enter adds direction overrides to the neighbouring
 * door nodes, and exit removes them once space frees. A lazily triangulated sub-mesh feeds
 * per-door distance fields, cached behind soft references and merged by minimum for door sets.
 */
package inferno.data2;

import inferno.geom.ConnectedMesh;
import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.NodeUtil;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.geom.VectorFld;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.path.DoorQueueEstimate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Serialization is split in two. Default serialization covers the non-transient fields. Several
 * transient fields holding agents, meshes and neighbour nodes go through writeSelfRefData and
 * readSelfRefData, which must be called as a pair.
 */
public class ANode implements Serializable, IAnimSrc {
    static final long serialVersionUID = 1L;

    // Static data //
    /** The delta time for distance map updates */
    private static final double DT_DIST_MAP = 1.0;

    /** The distance to a door to consider the door to be active */
    private static final double ACTIVE_DOOR_DIST = 1.0;

    /** The time for a door to consider it active from the last that active people used it */
    private static final double T_DOOR_ACTIVE_MEMORY = 15.0;

    // outputs
	public final String name;
    /**
     * isStairs tests this; createStairData sets it and registers the node with the KB.
     */
    public StairData stairData = null; // null is not a stair

    /**
     * Double.MAX_VALUE means nobody has entered yet. enter lowers the first-entry time by a min
     * test, and the getters report 0 while the sentinel remains.
     */
    private double d_tForFirstPersonEntering;
	private double d_tForLastPersonEntering;
	/**
	 * Last exit time, compared in exit to pick d_lastPersonExiting; it starts at 0 with no exiting
	 * agent recorded.
	 */
	private double d_tForLastPersonExiting;
	/**
	 * Stays NaN until setArea is called, so getDensity yields NaN before then.
	 */
	private double d_area; // m^2
	/**
	 * d_numOccupants is the running net count that updateOccupantCounts folds in. The
	 * corresponding count weights each agent by getCorrespondingOccCount and can also be raised
	 * directly by increaseCorrespondingOccCount. The peak is the highest d_numOccupants seen at a
	 * fold.
	 */
	private int d_numOccupants, d_correspondingNumOccupants, d_peakOccupants;
	/**
	 * Integer.MAX_VALUE means unlimited; hasOccLimit treats any smaller value as a limit,
	 * including 0.
	 */
	private int d_maxOccupants;
	/**
	 * Transient; saved and restored through writeSelfRefData and readSelfRefData instead of
	 * default serialization.
	 */
	private transient OccAgent d_lastPersonExiting;
    /**
     * Sticky flag: setMaxOccupants ORs in its argument, so once a user-defined limit is set, later
     * non-user limits keep it true. updateMaxCapacityReached alters door directions only while it
     * is true.
     */
    private boolean d_maxOccupantsDefinedByUser;
    /**
     * Incremented in exit only when this node is an exit door.
     */
    private int d_numExitedVia;

    // personal counts, not for output
    private int d_tsEntered; // to be carried over to occupants for next timestep
    /**
     * Per-step net weighted entries: enter adds the agent's corresponding count and exit subtracts
     * it, so a passThrough leaves it unchanged. d_tsEntered, declared above, works the same way
     * with unit steps.
     */
    private int d_tsCorrespondingEntered;
    /**
     * Sum of getCorrespondingOccCount over the agents in d_enteringAgents. It changes only when
     * willEnter or willExit actually changes the set, so a repeated willEnter is not counted
     * twice. updateOccupantCounts resets it to zero.
     */
    private int d_enteringCount; // updated with updateOccupantCounts()
    /**
     * Agents announced through willEnter. enter removes the arriving agent, and hasRoomFor admits
     * any agent still in this set.
     */
    private transient HashSet<OccAgent> d_enteringAgents = new HashSet<>();

    /**
     * Null means the door is open; otherwise the estimate gives, per occupant, the time it
     * reopens.
     */
    private ITimeEstimate d_closedFor;

    /**
     * Configured one-way direction, or null for two-way.
     */
    private DoorDir d_doorDir;
    /**
     * Directions added by capacity handling, kept in insertion order. The first one wins in
     * getOnewayDir, and holding two entries makes isCapacityClosed true.
     */
    private Set<DoorDir> d_doorDirOverride;

    /**
     * Non-null marks this node as a door; isDoor, isInternalDoor and isExitDoor read it.
     */
    public transient DoorQueue doorQueue = null; // null is not a queue

    /**
     * Triangles of the main mesh, assigned by addMeshElem. getGeometryBounds reads all of them,
     * while getTerrain uses only the first entry.
     */
    private transient List<Tri> d_mesh; // mesh elements for this node
    /**
     * Neighbours kept unique and never including this node. createDoorQueueData fills it on both
     * the door and its rooms.
     */
    private transient List<ANode> d_adjNodes;
    /**
     * Door edges bounding this node, deduplicated by addDoorEdge. It includes edges whose adjacent
     * node is this node itself, which getDoorsOutOfRoom filters out.
     */
    private transient List<WingedEdge> d_doorEdges;
    // the set of occupants who occupied this node at one time
    private transient Set<Occupant> d_totalUsage;
    /**
     * Agents now on this node: enter adds them and exit removes them. d_totalUsage above keeps the
     * Occupant of each agent that has exited, compared by identity.
     */
    private transient Set<OccAgent> d_currentUsage; // the current set of OccAgents on this node

    /**
     * Starts as EmptyDensityField.INSTANCE and is replaced only when updateDensityField builds a
     * field.
     */
    private transient IDensityField d_densityField;

    /**
     * Cached by getGeometryBounds from d_mesh on the first call.
     */
    private transient AABox d_geometryBounds;
    /**
     * Filled lazily by getDoorsOutOfRoom; not transient, so it is serialized with the node.
     */
    private Set<WingedEdge> d_doorsOutOfRoom; // doors out of this room

    /**
     * -1 until setAnimationId is called. Offset and rotation together form the matrix returned by
     * getAnimXform.
     */
    private int d_animationId;
    private Vector3d d_animOffset;
    private Quat4d d_animRot;

    /**
     * Non-null marks this node as an elevator level. isTransportNode, getTransportEdges,
     * getTransportTime and shouldExitTransport branch on it, and calcElevatorRestrictions skips
     * such nodes.
     */
    private ElevatorLevel d_elevatorLevel;

    /**
     * When set, enter copies it into the occupant's nodeSqueezeFactor as a float, and exit resets
     * that factor to 1.
     */
    private Double d_occRadMod;
    /**
     * Starts as an immutable empty list; setTags replaces it by reference.
     */
    private List<Tag> d_tags;

    // transient
    private transient Object d_subMeshLock = new Object();
    /**
     * Built once under d_subMeshLock by getSubMesh. The lock object, like d_distMapLock, is
     * transient and recreated in readObject.
     */
    private transient SubMesh d_subMesh; // sub-mesh with inserted door vertices

    private transient Object d_distMapLock = new Object();
    /** The last distance map update time */
    private double d_tDistMapUpdate;
    /** The list of doors that are considered to be active */
    private Set<WingedEdge> d_activeDistMapDoors;
    /** The map of value function ids for sets of active doors for this node */
    private Map<Set<WingedEdge>, Integer> d_distMapIds;
    /** The last time each door of this node was observed active */
    private Map<WingedEdge, Double> d_doorTLastObservedActive;
    /** The current distance map for this node to the active doors. Kept until active door set changes */
    private transient SoftReference<DistFldInfo> d_distMap;
    /**
     * Cache of distance fields keyed by door set, including singleton sets for single doors.
     * Values are soft references, so entries can be reclaimed under memory pressure and are then
     * rebuilt on demand. It is recreated empty on deserialization.
     */
    private transient Map<Set<WingedEdge>, SoftReference<DistFldInfo>> d_doorsDistFlds;

    /**
     * Interpolation data for the sub-mesh triangles, built on first use by getSubMeshTriInfo.
     */
    private transient TriInterpolator3d[] d_subMeshTriInfo;

    /** OccSources that spawn occupants on this node */
    private List<OccSource> d_occSources;

    /**
     * Per elevator, the door edges of this node that belong to one of its levels. It is null when
     * there are none or when this node is itself an elevator level.
     */
    private Map<Elevator, Set<WingedEdge>> d_elevatorRestrictions;

    /**
     * Optional capacity rule applied through updateMaxOccCount. d_maxCapacityReached records
     * whether capacity overrides are currently placed on the doors.
     */
    private Capacity d_capacity;
    private boolean d_maxCapacityReached;

    // Constructors //

    public ANode(String name) {
        this.name = name;
        d_tForFirstPersonEntering = Double.MAX_VALUE;
        d_tForLastPersonEntering = Double.MAX_VALUE;
        d_tForLastPersonExiting = 0;
        d_area = Double.NaN;
        d_numOccupants = 0;
        d_correspondingNumOccupants = 0;
        d_maxOccupants = Integer.MAX_VALUE;
        d_numExitedVia = 0;

        d_tsEntered = 0;
        d_tsCorrespondingEntered = 0;
        d_enteringCount = 0;
        d_lastPersonExiting = null;
        d_closedFor = null;

        d_doorDir = null;
        d_doorDirOverride = new LinkedHashSet<>(2);
        d_maxCapacityReached = false;

        // A Vector, whose individual methods are synchronized.
        d_mesh = new Vector<>();
        d_adjNodes = new ArrayList<>();
        d_doorEdges = new ArrayList<>();
        // Identity-based sets, so agents and occupants are compared by reference rather than
        // equals.
        d_totalUsage = new IdentityHashSet<>();
        d_currentUsage = new IdentityHashSet<>();
        d_densityField = EmptyDensityField.INSTANCE;

        d_distMapIds = new HashMap<>();
        d_doorsDistFlds = new HashMap<>();
        d_doorTLastObservedActive = new IdentityHashMap<>();

        d_animationId = -1;
        d_animOffset = new Vector3d(0, 0, 0);
        d_animRot = new Quat4d();

        d_tags = Collections.emptyList();
        d_occRadMod = null;

        d_tDistMapUpdate = 0;
    }

    /**
     * Write any data that has references to ANodes.
     * @param out The stream to write to
     * @throws IOException
     */
    public void writeSelfRefData(ObjectOutputStream out) throws IOException {
        // The order must match readSelfRefData exactly, because each readObject there is cast to
        // the type expected at that position.
        out.writeObject(doorQueue);
        out.writeObject(d_mesh);
        out.writeObject(d_adjNodes);
        out.writeObject(d_doorEdges);
        out.writeObject(d_totalUsage);
        out.writeObject(d_densityField);
        out.writeObject(d_currentUsage);
        out.writeObject(d_enteringAgents);
        out.writeObject(d_lastPersonExiting);
    }

    /**
     * Read any data that has references to ANodes.
     * @param in The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        doorQueue = (DoorQueue) in.readObject();
        d_mesh = (List<Tri>) in.readObject();
        d_adjNodes = (List<ANode>) in.readObject();
        d_doorEdges = (List<WingedEdge>) in.readObject();
        d_totalUsage = (Set<Occupant>) in.readObject();
        d_densityField = (IDensityField) in.readObject();
        d_currentUsage = (Set<OccAgent>) in.readObject();
        d_enteringAgents = (HashSet<OccAgent>) in.readObject();
        d_lastPersonExiting = (OccAgent) in.readObject();
    }

    /**
     * Read in object
     * @param s The stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // defaultReadObject restores the non-transient fields. The transient locks and the
        // soft-reference cache would otherwise be null, so they are recreated here.
        s.defaultReadObject();
        d_distMapLock = new Object();
        d_subMeshLock = new Object();
        d_doorsDistFlds = new HashMap<>();
        // If the stream held null here, start with an empty map so later put calls work.
        if (d_doorTLastObservedActive == null) {
            d_doorTLastObservedActive = new IdentityHashMap<>();
        }
        if (d_distMapIds == null) {
            d_distMapIds = new HashMap<>();
        }
    }

    // Input/Output routines //

    public synchronized Set<WingedEdge> getDoorsOutOfRoom() {
        // A door node always reports no doors out.
        if (isDoor()) {
            return Collections.emptySet();
        }
        if (d_doorsOutOfRoom == null) {
            // Keeps edges whose adjacent node differs from this node, dropping edges that lead
            // back into the same node. Edge order and identity are preserved.
            d_doorsOutOfRoom = new LinkedIdentityHashSet<>(theUtil.filter(getDoorEdges(),
                                                                          edge -> edge.getAdjNode(this) != this));
            // An empty result is swapped for the shared empty set; being non-null, it is still
            // cached.
            if (d_doorsOutOfRoom.isEmpty()) {
                d_doorsOutOfRoom = Collections.emptySet();
            }
        }
        return d_doorsOutOfRoom;
    }

    public void setRadiusModifier(Double occRadMod) {
        d_occRadMod = occRadMod;
    }
    public Double getRadiusModifier() {
        return d_occRadMod;
    }

    public void setElevatorLevel(ElevatorLevel elevatorLevel) {
        d_elevatorLevel = elevatorLevel;
    }

    public ElevatorLevel getElevatorLevel() {
        return d_elevatorLevel;
    }

    public void setTags(List<Tag> tags) {
        d_tags = tags;
    }

    public List<Tag> getTags() {
        return d_tags;
    }

    // Sub Mesh Routines //

    private static boolean calcIsBoundaryPosition(NodeUtil.TriangulateResult data, ConnectedMesh.Vertex v) {
        // A vertex is on the boundary if any edge touching it has a non-zero type in triEdgeData,
        // indexed tri.id * 3 + e. Edge e runs from verts[e] to the next vertex given by PLUS1MOD3.
        for (ConnectedMesh.Tri tri : v.tris) {
            for (int e = 0; e < 3; e++) {
                final ConnectedMesh.Vertex startV = tri.verts[e];
                final ConnectedMesh.Vertex endV = tri.verts[Util.PLUS1MOD3[e]];
                // Skip edges that do not touch v.
                if (startV != v && endV != v) continue;

                if (data.triEdgeData[tri.id * 3 + e].type != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True once a door distance map has been stored, although the soft reference may since have
     * been cleared.
     */
    public boolean hasDoorDistMap() {
        return d_distMap != null;
    }

    public boolean hasAllDoorDistMap(KB kb) {
        synchronized (d_distMapLock) {
            // Checks the cache for the full valid door set without building a field, though
            // getSubMesh may triangulate on its first call.
            return getDoorDistancesUncached(new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb),
                                                                                      kb))) != null;
        }
    }

    /**
     * Lookup only: returns null if the set was never built or its soft reference was cleared.
     */
    private DistFldInfo getDoorDistancesUncached(Set<WingedEdge> doors) {
        return get(d_doorsDistFlds.get(doors));
    }

    /**
     * Each door's own field is taken from the cache or computed from that door's sub-mesh
     * vertices. The set's distances are then the per-vertex minimum over the doors, and both
     * single-door and set fields are cached. Callers hold d_distMapLock, because the HashMap
     * caches are mutated here.
     */
    private DistFldInfo getDoorDistances(KB kb, Set<WingedEdge> doors) {
        // Tolerance passed to calcMaxDistVectorFld for every field built here.
        final double distTolerance = 0.25;

        DistFldInfo distFld = getDoorDistancesUncached(doors);
        if (distFld != null) {
            return distFld;
        } else {
            final SubMesh subMesh = getSubMesh(kb);

            // Assigns ids in first-seen order: the id is the map size when the set is first added,
            // so the first set gets 0 and the third gets 2. A known set keeps its id.
            Function<Set<WingedEdge>, Integer> mapIdOf = set -> {
                return d_distMapIds.computeIfAbsent(set, s -> d_distMapIds.size());
            };

            Function<WingedEdge, DistFldInfo> fieldOf = door -> {
                Set<WingedEdge> doorSet = Collections.singleton(door);
                DistFldInfo field = get(d_doorsDistFlds.get(doorSet));
                if (field != null) {
                    return field;
                } else {
                    int fldId = mapIdOf.apply(doorSet);
                    TriInterpolator3d[] triInfo = getSubMeshTriInfo(subMesh);
                    // A door with no sub-mesh vertices gets an empty source list, though
                    // getValidIngressDoors already filters such doors.
                    ValueFld distValues = NodeUtil.getNodeDoorDistances(fldId, subMesh.mesh, triInfo,
                                                                        subMesh.doorVerts.getOrDefault(door, Collections.emptyList()));
                    VectorFld maxDirs = NodeUtil.calcMaxDistVectorFld(subMesh.mesh, triInfo, distValues, distTolerance);
                    DistFldInfo fld = new DistFldInfo(distValues, maxDirs);
                    SoftReference<DistFldInfo> entry = new SoftReference<>(fld);
                    d_doorsDistFlds.put(doorSet, entry);
                    return fld;
                }
            };

            List<DistFldInfo> fields = doors.stream().map(fieldOf).collect(Collectors.toList());
            int id = mapIdOf.apply(doors);
            // Merges the per-door distances by minimum. A null result is handled below as the case
            // with no doors.
            ValueFld dists = NodeUtil.getMinValues(id, theUtil.map(fields, f -> f.dists));
            VectorFld maxDist;

            // With no doors, every vertex gets distance 0 and the direction field is a sink field
            // with no sources.
            if (dists == null) {
                // Empty value func
                dists = new ValueFld(id, subMesh.mesh, getSubMeshTriInfo(subMesh), new ConstantVertVals(0),
                                     new double[] { 0, 0 });
                maxDist = NodeUtil.calcSinkVectorFld(subMesh.mesh, getSubMeshTriInfo(subMesh), Collections.emptyList());
            } else if (fields.size() == 1) {
                // They gave one door, reuse max dist vector fld
                maxDist = fields.get(0).maxDistDirs;
            } else {
                // With several doors, directions are recomputed from the merged minimum field
                // rather than taken from any single door.
                maxDist = NodeUtil.calcMaxDistVectorFld(subMesh.mesh, getSubMeshTriInfo(subMesh), dists, distTolerance);
            }
            DistFldInfo fld = new DistFldInfo(dists, maxDist);
            SoftReference<DistFldInfo> entry = new SoftReference<>(fld);
            // Cached under the caller's set object, so later lookups match any equal set.
            d_doorsDistFlds.put(doors, entry);
            return fld;
        }
    }

    /**
     * Ingress doors are door edges that have sub-mesh vertices. An exit edge is kept only when its
     * door node has an OccSource on that same node with a positive flowrate at the current sim
     * time, so the result can change as time passes.
     */
    private Collection<WingedEdge> getValidIngressDoors(SubMesh subMesh, KB kb) {
        Function<WingedEdge, Boolean> isUsedExit = door -> {
            if (!door.isExit()) return false;
            if (door.data.node.getOccSources() == null) return false;

            for (OccSource src : door.data.node.getOccSources()) {
                if (src.getComponent() == door.data.node && src.getFlowrate(kb.getCurrentSimTime()) > 0) {
                    return true;
                }
            }

            return false;
        };

        return theUtil.filter(getDoorEdges(), door -> {
            // Filter exit edges that do not spawn occupants
            if (door.isExit() && !isUsedExit.apply(door)) return false;

            // Filter out doors without sub-mesh vertices
            if (subMesh.doorVerts.getOrDefault(door, Collections.emptyList()).isEmpty()) return false;

            //noinspection RedundantIfStatement
            return true;
        });
    }

    /**
     * Get the distance map from doors that are usable to the node
     * @param kb The current KB
     * @return The distance function
     */
    public DistFldInfo getAllDoorsDistMap(KB kb) {
        // Unlike getDoorDistMap, this uses every valid ingress door regardless of queues or recent
        // activity.
        synchronized (d_distMapLock) {
            return getDoorDistances(kb, new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb),
                                                                                   kb)));
        }
    }

    /**
     * Get the door distance map from doors that are currently active to the node. This does not consider doors that are
     * closed.
     * Note: This will be cleared if a door's active status changes.
     * @param kb The current KB
     * @return The distance function
     */
    public DistFldInfo getDoorDistMap(KB kb) {
        synchronized (d_distMapLock) {
            // Refreshes the active door set at most once per DT_DIST_MAP seconds; the first call
            // always refreshes because the set is still null.
            if (d_activeDistMapDoors == null || kb.getCurrentSimTime() >= d_tDistMapUpdate) {
                final SubMesh subMesh = getSubMesh(kb);
                Set<WingedEdge> activeDoors = new LinkedIdentityHashSet<>();
                for (WingedEdge door : getValidIngressDoors(subMesh, kb)) {
                    if (!door.isExit()) {
                        DoorQueueEstimate queue = kb.getPathEstimates().getQueue(door);
                        if (queue == null) continue;

                        // Looks only at the first entry of the queue for this node's direction
                        // through the door.
                        DoorQueueEstimate.OccQueue occQueue = queue.getQueue(door.getDir(this));
                        if (occQueue.size() != 0) {
                            DoorQueueEstimate.OccDist occDist = occQueue.get(0);
                            // A door is active when its nearest queued occupant is within the
                            // occupant's enclosing radius plus max(2 * comfort distance,
                            // ACTIVE_DOOR_DIST). For radius 0.25 and comfort 0.3 this gives 0.25 +
                            // max(0.6, 1.0) = 1.25, so an occupant at distance 1.1 marks the door
                            // active.
                            final double doorActiveDist = occDist.occ.getOcc().bodyShape.getEnclosingRadius()
                                    + Math.max(occDist.occ.getComfortDist(kb) * 2, ACTIVE_DOOR_DIST);
                            final boolean isActive = occDist.dist <= doorActiveDist;
                            if (isActive) {
                                d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
                            }
                        }
                    } else {
                        //  Give some leniency with exit nodes, these must always be considered active
                        d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
                    }

                    // Only include door if it was considered active in the last few seconds
                    Double lastObservedActive = d_doorTLastObservedActive.get(door);
                    // Doors never seen active are left out. With T_DOOR_ACTIVE_MEMORY of 15, a
                    // door last seen at t=10 stays included through t=25 and is dropped and
                    // forgotten once the gap exceeds 15.
                    if (lastObservedActive == null) {
                        continue;
                    } else if (kb.getCurrentSimTime() - lastObservedActive > T_DOOR_ACTIVE_MEMORY) {
                        d_doorTLastObservedActive.remove(door);
                    } else {
                        activeDoors.add(door);
                    }
                }

                // Compares sets by equality, so the cached map is discarded only when membership
                // changes; a refresh that finds the same doors keeps it.
                if (!activeDoors.equals(d_activeDistMapDoors)) {
                    // Clear
                    d_distMap = null;
                    d_activeDistMapDoors = activeDoors;
                }
                // With DT_DIST_MAP of 1.0, a refresh at t=3.2 schedules the next one for t=4.2,
                // and calls in between reuse the stored set.
                d_tDistMapUpdate = kb.getCurrentSimTime() + DT_DIST_MAP;
            }

            // The soft reference may have been cleared even when the door set is unchanged; the
            // map is then fetched again through the shared cache.
            DistFldInfo distMap = get(d_distMap);
            if (distMap != null) return distMap;

            distMap = getDoorDistances(kb, d_activeDistMapDoors);
            d_distMap = new SoftReference<>(distMap);
            return distMap;
        }
    }

    /**
     * Returns null if the reference is absent or its value was reclaimed.
     */
    private static <T> T get(SoftReference<T> ref) {
        return ref == null ? null : ref.get();
    }

    /**
     * Gets the sub-mesh of this node. The sub-mesh has been obtained by triangulating the node's geometry and
     * enforcing doors as boundary edges. Doors that do not have valid entry positions are not inserted. This is
     * non-null.
     * @param kb The current KB
     * @return The triangulate result
     */
    public SubMesh getSubMesh(KB kb) {
        synchronized (d_subMeshLock) {
            if (d_subMesh == null) {
                // Triangulate
                final NodeUtil.TriangulateResult data = NodeUtil.triangulate(this, kb.getMinOccArea() * 1);
                final RTree<ConnectedMesh.Vertex> positionSearch = new RTree<>();
                final VertData[] positionData = new VertData[data.mesh.verts.length];
                // Vertices are processed in parallel. Each task writes only its own slot
                // positionData[vert.id], while inserts into the shared RTree are synchronized on
                // it.
                Stream<ConnectedMesh.Vertex> stream = Stream.of(data.mesh.verts).parallel();
                stream.forEach(vert -> {
                    // Get enclosing tri
                    final Tri tri = kb.getMesh().getTri(vert.p);
                    // Calculate data
                    final boolean isBoundary = calcIsBoundaryPosition(data, vert);
                    positionData[vert.id] = new VertData(tri, isBoundary);
                    // Update search structure
                    final AABox bBox = new AABox(vert.p);
                    synchronized (positionSearch) {
                        positionSearch.insert(bBox, vert);
                    }
                });
                d_subMesh = new SubMesh(data, positionSearch, positionData);
            }
        }
        // Read after the lock is released; the field is only assigned inside the lock, and only
        // while it is null.
        return d_subMesh;
    }

    public boolean hasSubMesh() {
        return d_subMesh != null;
    }

    /**
     * Built from the first sub-mesh passed in and returned on later calls; callers pass the result
     * of getSubMesh.
     */
    private TriInterpolator3d[] getSubMeshTriInfo(SubMesh subMesh) {
        if (d_subMeshTriInfo == null) {
            d_subMeshTriInfo = ValueFld.calcTriInfo(subMesh.mesh);
        }
        return d_subMeshTriInfo;
    }

    // Mesh routines //

	public synchronized AABox getGeometryBounds() {
        // Grows an empty box over every vertex of every triangle. With no triangles the box stays
        // as constructed, which updateDensityField checks with isValid.
        if (d_geometryBounds == null) {
            final AABox geomBounds = new AABox();
            for (final Tri tri : d_mesh) {
                for (final Vertex vert : tri.v) {
                    geomBounds.add(vert.p);
                }
            }
            d_geometryBounds = geomBounds;
        }
        return d_geometryBounds;
	}

    /* Infrastructure methods */

    public void setDoorDir(DoorDir dir) {
        d_doorDir = dir;
    }

    /**
     * Get the one way direction if any
     * @return The door direction if it is a one way door, else null
     */
	public DoorDir getOnewayDir() {
        // An override, if any, replaces the configured direction; with several overrides, the
        // first one added is returned.
        return d_doorDirOverride.isEmpty() ? d_doorDir : d_doorDirOverride.iterator().next();
	}

    /**
     * Returns true only if the direction was not already present.
     */
    public boolean addDoorDirOverride(DoorDir dir) {
        return d_doorDirOverride.add(dir);
    }

    public boolean removeDoorDirOverride(DoorDir dir) {
        return d_doorDirOverride.remove(dir);
    }

    /**
     * Set the door closed until the given time. Doors closed forever can be set with a high time such as
     * <code>Double.MAX_VALUE</code>.
     * @param closedFor The time estimate when this door is open, null indicates the door is always open
     */
	public void setClosed(ITimeEstimate closedFor) {
        d_closedFor = closedFor;
	}

    /**
     * Checks if the door is closed for the mental model of the input occupant
     * @param occ The occupant to check
     */
    public boolean isClosed(KB kb, OccAgent occ) {
        // Capacity closure takes precedence over the time estimate. Otherwise the door is closed
        // while the occupant's estimated reopening time is still in the future, so a time equal to
        // now counts as open.
        if (isCapacityClosed()) {
            return true;
        }
        if (d_closedFor == null) return false;
        return d_closedFor.getTime(kb, occ) > kb.getCurrentSimTime();
    }

    /**
     * Checks if the door is physically closed
     * @return true if all occupants will find this door closed
     */
    public boolean isPhysicallyClosed() {
        // After the capacity check, this defers to the estimate's physical state rather than any
        // one occupant's view.
        if (isCapacityClosed()) {
            return true;
        }
        if (d_closedFor == null) return false;
        return d_closedFor.isPhysicallyClosed();
    }

    private boolean isCapacityClosed() {
        // Closed when two directions are overridden, or when the single override is the opposite
        // of the configured direction. For example, configured d plus override d.opposite() counts
        // as closed, while override d alone does not.
        if (d_doorDirOverride.size() == 2) {
            return true;
        }
        if (!d_doorDirOverride.isEmpty() && d_doorDir != null) {
            final DoorDir addedDir = d_doorDirOverride.iterator().next();
            if (addedDir.opposite() == d_doorDir) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the next open time in seconds for the given input occupant.
     * @param kb The current KB
     * @param occ The occupant to check
     * @return The time the door is open
     */
    public double getNextOpenTime(KB kb, OccAgent occ) {
        // With no closure estimate the door is open now, so the current sim time is returned.
        if (d_closedFor == null) {
            return kb.getCurrentSimTime();
        } else {
            return d_closedFor.getTime(kb, occ);
        }
    }

    public ITimeEstimate getNextOpenTimeEst() {
        return d_closedFor;
    }

    /**
     * Applies the estimate to the door node of every door edge of this node, not to this node
     * itself.
     */
    public void setDoorsClosed(ITimeEstimate nextOpenTimeEst) {
        for (WingedEdge edge : getDoorEdges()) {
            edge.data.node.setClosed(nextOpenTimeEst);
        }
    }

    // Density Field functions //

    public void updateDensityField(KB kb) {
        // Only rooms get a density field.
        if (isDoor()) {
            return;
        }

        // Build possible traversable lines
        final AABox geoBounds = new AABox(getGeometryBounds());
        if (!geoBounds.isValid()) return;
        // A box with zero width or depth has no area in plan, so no field is built.
        if (geoBounds.getWidth() == 0 || geoBounds.getDepth() == 0) return;

        // Add obstacles
        final Set<LineSeg> obstacles = new LinkedHashSet<>();
        for (Tri tri : getMesh()) {
            for (int e = 0; e < 3; e++) {
                WingedEdge edge = tri.eu[e].wedge;
                // Edges that are not internal, or are marked as boundary, become obstacle
                // segments.
                if (!edge.isInternal() || edge.isBoundary()) {
                    obstacles.add(new LineSeg(edge.p1(), edge.p2()));
                }
            }
        }

        // Add bounds
        AABox bounds = geoBounds.scale(10);
        // The locations start as the four sides of geoBounds.scale(10), placed at its minimum z;
        // occupants are then added as sites.
        final Set<LineSeg> locations = new LinkedHashSet<>();
        Point3d nw = new Point3d(bounds.getMinX(), bounds.getMaxY(), bounds.getMinZ());
        Point3d ne = new Point3d(bounds.getMaxX(), bounds.getMaxY(), bounds.getMinZ());
        Point3d se = new Point3d(bounds.getMaxX(), bounds.getMinY(), bounds.getMinZ());
        Point3d sw = new Point3d(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ());
        locations.add(new LineSeg(nw, ne));
        locations.add(new LineSeg(ne, se));
        locations.add(new LineSeg(se, sw));
        locations.add(new LineSeg(sw, nw));

        final VorDensityField.Builder fldBuilder = new VorDensityField.Builder(locations);

        // Add occupants
        for (OccAgent occ : kb.getActiveAgents()) {
            // Only agents whose current node is this one contribute, each at its x,y position with
            // weight 1.
            if (occ.getOcc().curNode != this) continue;

            final Point3d loc = occ.getOcc().loc;
            fldBuilder.add(new Point2d(loc.x, loc.y), 1, occ);
        }

        IDensityField densityField = fldBuilder.build(obstacles);
        // A failed build keeps the previous field and logs the failure to stderr.
        if (densityField != null) {
            d_densityField = densityField;
        } else {
            System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());
        }
    }

    public IDensityField getDensityField() {
        return d_densityField;
    }

    // Data Related Methods //

    public boolean isStairs() {
        return stairData != null;
    }

    public void createStairData(KB kb, double riserHeight, double treadDepth) {
        stairData = new StairData(riserHeight, treadDepth);
        kb.registerStair(this);
    }

    /**
     * Turns this node into a door between r1 and r2 and links each side with the door as mutual
     * neighbours; a null side is skipped.
     */
    public void createDoorQueueData(KB kb, Param params, ANode r1, ANode r2, IDoorFlowrate flowrate, double flowrateParam,
                                    IDistributedVal<UnitDouble> serviceTime) {
        doorQueue = new DoorQueue(params, this, r1, r2, flowrate, flowrateParam, serviceTime);
        if (r1 != null) {
            r1.addAdjacentNode(this);
            addAdjacentNode(r1);
        }
        if (r2 != null) {
            r2.addAdjacentNode(this);
            addAdjacentNode(r2);
        }
        kb.registerDoor(this);
    }

    /**
     * Ignores null, self and duplicates, so a door with r1 == r2 adds that room once.
     */
    private void addAdjacentNode(ANode adjNode) {
        if (adjNode != null && adjNode != this && !d_adjNodes.contains(adjNode)) {
            d_adjNodes.add(adjNode);
        }
    }

    /**
     * Read-only view of the live list.
     */
    public Collection<ANode> getAdjacentNodes() {
        return Collections.unmodifiableCollection(d_adjNodes);
    }

    public boolean isAdjacent(ANode node) {
        return d_adjNodes.contains(node);
    }

    /**
     * Uses a linear contains check, so duplicates are ignored.
     */
    public void addDoorEdge(WingedEdge door) {
        if (door != null && !d_doorEdges.contains(door)) {
            d_doorEdges.add(door);
        }
    }

    /**
     * Method getDoorEdges.
     * @return List<WingedEdge>
     */
    public List<WingedEdge> getDoorEdges() {
        // Returns the live list, not a copy.
        return d_doorEdges;
    }

    /**
     * Method setAnimationId.
     * @param id int
     */
    public void setAnimationId(int id) {
        d_animationId = id;
    }

    /**
     * Method getAnimationId.
     * @return int
     */
    @Override
    public int getAnimationId() {
        return d_animationId;
    }

    /**
     * Method setAnimationXform.
     * @param offset Vector3d
     * @param rot Quat4d
     */
    public void setAnimationXform(Vector3d offset, Quat4d rot) {
        d_animOffset = offset;
        d_animRot = rot;
    }

    /**
     * Method getAnimOffset.
     * @return Vector3d
     */
    public Vector3d getAnimOffset() {
        return d_animOffset;
    }

    /**
     * Method getAnimRot.
     * @return Quat4d
     */
    public Quat4d getAnimRot() {
        return d_animRot;
    }

    @Override
    public Matrix4d  getAnimXform() {
        // Builds translation times rotation, so a point is rotated by d_animRot first and then
        // moved by d_animOffset.
        final Matrix4d  mat = new Matrix4d ();
        mat.setIdentity();
        mat.setTranslation(d_animOffset);
        Matrix4d  rot = new Matrix4d ();
        rot.setIdentity();
        rot.setRotation(d_animRot);
        mat.mul(rot);
        return mat;
    }

    /**
     * Method getArea.
     * @return double
     */
    public double getArea() {
        return d_area;
    }

    /**
     * Method setArea.
     * @param area double
     */
    public void setArea(double area) {
        d_area = area;
    }

    /**
     * Converts a density to a head count using the current area, so setArea must be called first.
     * An infinite density means no limit, and any finite density yields at least 1.
     */
    public void setMaxOccDensity(double maxDensity, boolean userDefined) {
        int maxOccupants = Density.calcMaxOccupants(maxDensity, d_area);
        setMaxOccupants(maxOccupants, userDefined);
    }

    /**
     * The flag is ORed in, so a later non-user call keeps an earlier user-defined mark.
     */
    public void setMaxOccupants(int maxOccupants, boolean userDefined) {
        assert 0 <= maxOccupants;
        d_maxOccupants = maxOccupants;
        d_maxOccupantsDefinedByUser |= userDefined;
    }

    public boolean hasOccLimit() {
        return d_maxOccupants < Integer.MAX_VALUE;
    }

    public int getMaxOccupants() {
        return d_maxOccupants;
    }

    public boolean hasRoomForOneMore(KB kb) {
        if (!hasOccLimit()) return true;

        // Counts corresponding occupants plus announced entrants. With a maximum of 10, 8 present
        // and 1 entering, 10 - 9 = 1 > 0, so there is room.
        final int elevatorCorrespondingOccCount = getCorrespondingNumOccupants() + d_enteringCount;
        return getMaxOccupants() - elevatorCorrespondingOccCount > 0;
    }

    public boolean hasRoomFor(OccAgent occ, KB kb) {
        if (!hasOccLimit()) return true;
        // An announced agent was counted when it announced, so it is admitted.
        if (d_enteringAgents.contains(occ)) return true;

        final boolean reactive_steering = kb.getParams().reactive_steering;
        final boolean isUserOccLimit = d_maxOccupantsDefinedByUser && getMaxOccupants() != Integer.MAX_VALUE;
        // Weighted counts are used with reactive steering, a user-defined limit or an elevator
        // level; otherwise plain heads are counted.
        final boolean useCorrespondingOccupants = reactive_steering || isUserOccLimit || (getElevatorLevel() != null);

        final int elevatorCorrespondingOccCount = getCorrespondingTotalNumOccupants(useCorrespondingOccupants);
        final int occCount = useCorrespondingOccupants ? occ.getFormationCorrespondingOccCount() : occ.getFormationSize();
        // There is room if the limit still covers the present and entering agents plus the whole
        // formation. For example, with a maximum of 10 and 7 counted, a formation of 3 gives 10 -
        // 7 - 3 = 0 >= 0 and passes, while a formation of 4 fails.
        return getMaxOccupants() - elevatorCorrespondingOccCount - occCount >= 0;
    }

    private int getCorrespondingTotalNumOccupants(boolean corresponding) {
        // Build formations
        final Set<OccAgent> counted = new HashSet<>();
        final Set<OccAgent> allOccs = new HashSet<>();
        allOccs.addAll(getEnteringAgents());
        allOccs.addAll(getCurrentUsage());
        // Each present or entering agent expands to its leader's whole formation, so members not
        // yet on this node are counted too; the HashSet removes repeats.
        for (OccAgent occ : allOccs) {
            if (occ.getOcc().formationLeader != null) {
                counted.addAll(occ.getOcc().formationLeader.getFormation());
            } else {
                counted.add(occ);
            }
        }

        if (!corresponding) {
            return counted.size();
        }

        // Each counted agent adds its getCorrespondingOccCount.
        int elevatorCorrespondingOccCount = 0;
        for (OccAgent occAgent : counted) {
            elevatorCorrespondingOccCount += occAgent.getCorrespondingOccCount();
        }
        return elevatorCorrespondingOccCount;
    }

    /**
     * Method updateOccupantCounts.
     * This should be called after all passthroughs.
     */
    public void updateOccupantCounts() {
        // Folds this step's net entries into the running totals and clears the step counters; the
        // peak is taken after the fold.
        d_numOccupants += d_tsEntered;
        d_correspondingNumOccupants += d_tsCorrespondingEntered;
        d_tsEntered = 0;
        d_tsCorrespondingEntered = 0;
        d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
        d_enteringCount = 0;
    }

    /**
     * Registers an occupant that is about to enter this node and adds it to the entering count.
     */
    public void willEnter(OccAgent occ) {
        // Only a newly added agent adds its weight, so repeated calls have no further effect.
        if (d_enteringAgents.add(occ)) {
            d_enteringCount += occ.getCorrespondingOccCount();
        }
    }

    public void willExit(OccAgent occ) {
        // Undoes willEnter for an agent still waiting, and does nothing otherwise.
        if (d_enteringAgents.remove(occ)) {
            d_enteringCount -= occ.getCorrespondingOccCount();
        }
    }

    /**
     * Method getNumOccupants.
     * @return int
     */
    public int getNumOccupants() {
        return d_numOccupants;
    }

    public int getCorrespondingNumOccupants() {
        return d_correspondingNumOccupants;
    }

    /**
     * Method getEnteringCount.
     * @return int
     */
    public int getEnteringCount() {
        return d_enteringCount;
    }

    /**
     * Live set, not a copy; getCorrespondingTotalNumOccupants reads it.
     */
    public HashSet<OccAgent> getEnteringAgents() {
        return d_enteringAgents;
    }

    /**
     * Method getPeakNumberOfOccupants.
     * @return int
     */
    public int getPeakNumberOfOccupants() {
        return d_peakOccupants;
    }

    /**
     * Method getTotalUsageSet.
     * get the set of people who occupied this node
     * @return Set<Occupant>
     */
    public Set<Occupant> getTotalUsageSet() {
        return d_totalUsage;
    }

    public int getTotalUsage() {
        return d_totalUsage.size();
    }

    /**
     * Method getTimeFirstPersonEntered.
     * @return double
     */
    public double getTimeFirstPersonEntered() {
        // Reports 0 when nobody has entered, hiding the MAX_VALUE sentinel.
        return d_tForFirstPersonEntering == Double.MAX_VALUE ? 0 : d_tForFirstPersonEntering;
    }

    /**
     * Method getTimeLastPersonEntered.
     * @return double
     */
    public double getTimeLastPersonEntered() {
        return d_tForLastPersonEntering == Double.MAX_VALUE ? 0 : d_tForLastPersonEntering;
    }

    /**
     * Method getTimeLastPersonExited.
     * @return double
     */
    public double getTimeLastPersonExited() {
        return d_tForLastPersonExiting;
    }

    /**
     * Method getNameLastPersonExited.
     * @return String
     */
    public String getNameLastPersonExited() {
        // Null until an exit has been recorded.
        return d_lastPersonExiting != null ? d_lastPersonExiting.getName() : null;
    }

    /**
     * Method enter.
     * @param occ OccAgent
     * @param prevNode DoorQueue
     * @param tStart double
     */
    public synchronized void enter(KB kb, OccAgent occ, DoorQueue prevNode, double tStart) {
        // Only the per-step counters change here; the totals change at updateOccupantCounts.
        d_tsEntered++;
        d_tsCorrespondingEntered += occ.getCorrespondingOccCount();
        // The agent's reservation is dropped from the set. d_enteringCount is not lowered here;
        // updateOccupantCounts zeroes it.
        d_enteringAgents.remove(occ);
        d_currentUsage.add(occ);
        // An agent arriving in a room from a door marks that door's edges as active at tStart,
        // which feeds the activity window in getDoorDistMap.
        if (prevNode != null && !isDoor()) {
            // Update door last active times
            final Double tTransition = tStart;
            for (WingedEdge d_e : prevNode.getNode().getDoorEdges()) {
                d_doorTLastObservedActive.put(d_e, tTransition);
            }
        }

        // Runs after the agent is added to d_currentUsage, so the fullness test includes it.
        updateMaxCapacityReached(kb, true);

        if (tStart < d_tForFirstPersonEntering) {
            d_tForFirstPersonEntering = tStart;
        }
        // The last entry time is the tStart of the latest call, not a maximum.
        d_tForLastPersonEntering = tStart;
        if (d_occRadMod != null) {
            final float radMod = d_occRadMod.floatValue();
            occ.getOcc().nodeSqueezeFactor = radMod;
        }
    }

    /**
     * On an entry that fills the node, each door's entering direction is added as an override on
     * its door node. On an exit from a full node that now has space, those overrides are removed.
     * This applies only to rooms with user-defined limits, and path estimates are reset only if
     * some override changed the effective one-way state.
     */
    private void updateMaxCapacityReached(KB kb, boolean entering) {
        if (!d_maxOccupantsDefinedByUser || isDoor() || !hasOccLimit()) return;

        boolean changedOneway = false;
        Supplier<Boolean> isFull = () -> {
            final int elevatorCorrespondingOccCount = getCorrespondingTotalNumOccupants(true);
            final int maxOcc = getMaxOccupants();
            final int availSpaces = maxOcc - elevatorCorrespondingOccCount;
            return availSpaces <= 0;
        };
        if (entering && isFull.get()) {
            for (final WingedEdge edge : getDoorEdges()) {
                final DoorDir enterDir = edge.getDir(edge.getAdjNode(this));
                // Counts as a change only if the door's effective direction was not already
                // enterDir and the override was new.
                boolean hadExistingOneway = edge.data.node.getOnewayDir() != enterDir;
                boolean changed = edge.data.node.addDoorDirOverride(enterDir);
                changedOneway |= (hadExistingOneway && changed);
            }
            d_maxCapacityReached = true;
        } else if (!entering && d_maxCapacityReached && !isFull.get()) {
            for (final WingedEdge edge : getDoorEdges()) {
                final DoorDir enterDir = edge.getDir(edge.getAdjNode(this));
                // On release, counts as a change if the door had any one-way direction and an
                // override was actually removed.
                boolean hadExistingOneway = edge.data.node.getOnewayDir() != null;
                boolean changed = edge.data.node.removeDoorDirOverride(enterDir);
                changedOneway |= (hadExistingOneway && changed);
            }
            d_maxCapacityReached = false;
        } else {
            return;
        }

        if (changedOneway) {
            kb.getPathEstimates().resetDoors();
        }
    }

    /**
     * Method passThrough.
     * @param occ OccAgent
     * @param prevNode DoorQueue
     * @param tStart double
     */
    public synchronized void passThrough(KB kb, OccAgent occ, DoorQueue prevNode, double tStart) {
        // Entering and then exiting at the same time leaves the net step counts unchanged, but
        // still records usage, door activity and exit statistics.
        enter(kb, occ, prevNode, tStart);
        exit(kb, occ, prevNode, tStart);
    }

    public int getExitedVia() {
        return d_numExitedVia;
    }

    public synchronized void incrementExitCount() {
        ++d_numExitedVia;
    }

    /**
     * Method exit.
     * @param occ OccAgent
     * @param nextRoom DoorQueue
     * @param tEnd double
     */
    public synchronized void exit(KB kb, OccAgent occ, DoorQueue nextRoom, double tEnd) {
        // Reverses the step counters changed by enter, and adds the agent's Occupant to the
        // lifetime usage set.
        d_tsEntered--;
        d_tsCorrespondingEntered -= occ.getCorrespondingOccCount();
        d_totalUsage.add(occ.getOcc());
        d_currentUsage.remove(occ);
        // When the agent belongs to a formation, every member's entering reservation is cleared
        // here.
        if (occ.getOcc().formationLeader != null) {

            for (OccAgent member : occ.getOcc().formationLeader.getFormation()) {
                willExit(member);
            }
        }

        // Runs after the agent is removed from d_currentUsage, so the freed space is seen.
        updateMaxCapacityReached(kb, false);

        // The latest tEnd wins. On a tie, an agent whose priority is higher by more than 1e-6
        // replaces the recorded one.
        if (d_lastPersonExiting == null || tEnd > d_tForLastPersonExiting) {
            d_lastPersonExiting = occ;
            d_tForLastPersonExiting = tEnd;
        } else if (tEnd == d_tForLastPersonExiting && theUtil.gt(occ.getPriority(kb), d_lastPersonExiting.getPriority(kb), 1e-6)) {
            d_lastPersonExiting = occ;
            d_tForLastPersonExiting = tEnd;
        }
        // Undoes the squeeze factor set in enter.
        if (d_occRadMod != null) {
            occ.getOcc().nodeSqueezeFactor = 1;
        }

        // An exit door counts each agent that leaves it.
        if (doorQueue != null && doorQueue.isExitDoor()) {
            incrementExitCount();
        }
    }

    public void addMeshElem(Tri tri) {
        // Duplicate triangles are rejected only when assertions are enabled.
        assert !d_mesh.contains(tri);
        d_mesh.add(tri);
    }

    public List<Tri> getMesh() {
        return Collections.unmodifiableList(d_mesh);
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isDoor() {
        return doorQueue != null;
    }

    public boolean isInternalDoor() {
        return doorQueue != null && doorQueue.getR1() == doorQueue.getR2();
    }

    public boolean isExitDoor() {
        // A null side marks an exit door.
        return doorQueue != null && (doorQueue.getR1() == null || doorQueue.getR2() == null);
    }

    public Set<OccAgent> getCurrentUsage() {
        return d_currentUsage;
    }

    /**
     * Uses the folded count, so agents entered this step are not yet included; NaN before setArea.
     */
    public double getDensity() {
        return d_numOccupants / d_area;
    }

    public void increaseCorrespondingOccCount(int count) {
        d_correspondingNumOccupants += count;
    }

    public Set<WingedEdge> getActiveDistanceMapDoors() {
        return d_activeDistMapDoors;
    }

    public void addOccSource(OccSource occSource) {
        // The list is created on the first add; until then getOccSources returns null, which
        // getValidIngressDoors checks.
        if (d_occSources == null) {
            d_occSources = new ArrayList<>();
        }
        d_occSources.add(occSource);
    }

    public List<OccSource> getOccSources() {
        return d_occSources;
    }

    public void calcElevatorRestrictions() {
        // Rebuilds the map on each call, grouping door edges tied to an elevator level by
        // elevator, in edge order.
        Map<Elevator, Set<WingedEdge>> newMap = null;

        if (getElevatorLevel() == null) {
            // Create map from elevator to doors associated with that elevator
            for (final WingedEdge edge : getDoorEdges()) {
                if (edge.isDoor()) {
                    Optional<ElevatorLevel> elevatorLevelOpt = edge.getElevatorLevel();
                    if (elevatorLevelOpt.isPresent()) {
                        if (newMap == null) {
                            newMap = new LinkedIdentityHashMap<>();
                        }
                        // Store single edge
                        newMap.compute(elevatorLevelOpt.get().getElevator(), (elev, doors) -> {
                            if (doors == null) {
                                doors = new LinkedHashSet<>();
                            }
                            doors.add(edge);
                            return doors;
                        });
                    }
                }
            }
        }

        // The outer map is wrapped read-only; a node with no such edges stores null.
        d_elevatorRestrictions = newMap != null ? Collections.unmodifiableMap(newMap) : null;
    }

    public Map<Elevator, Set<WingedEdge>> getElevatorRestrictions() {
        return d_elevatorRestrictions;
    }

    public boolean isTransportNode() {
        if (getElevatorLevel() != null) {
            return true;
        }
        return false;
    }

    public Set<WingedEdge> getTransportEdges() {
        Set<WingedEdge> edges = null;
        // If elevator then edge to other level
        ElevatorLevel elevatorLevel = getElevatorLevel();
        if (elevatorLevel != null) {
            // Pick elevator edge
            edges = new LinkedIdentityHashSet<>();
            // Transport edges are the doors out of the discharge node for this level, not this
            // node's own doors.
            for (WingedEdge e : elevatorLevel.getElevator().getDischargeNodeFor(elevatorLevel).getDoorsOutOfRoom()) {
                edges.add(e);
            }
        }
        return edges != null ? edges : Collections.emptySet();
    }

    public double getTransportTime() {
        ElevatorLevel elevatorLevel = getElevatorLevel();
        if (elevatorLevel != null) {
            // Uses the level's total discharge time for its elevator; non-elevator nodes get 0.
            return elevatorLevel.getDischargeTimeTot(elevatorLevel.getElevator());
        }
        return 0;
    }

    public boolean shouldExitTransport() {
        ElevatorLevel elevatorLevel = getElevatorLevel();
        if (elevatorLevel != null) {
            return elevatorLevel.isDischargeLevel();
        }
        return false;
    }

    public void setCapacity(Capacity capacity) {
        d_capacity = capacity;
    }

    public Capacity getCapacity() {
        return d_capacity;
    }

    public void updateMaxOccCount(boolean override) {
        if (d_capacity == null) return;

        final int maxOcc = d_capacity.getMaxOccCount();
        // Applies the capacity count as a user-defined limit when forced, or when it is no larger
        // than the current limit, so without override the limit can only tighten. For example,
        // with a current limit of 20, a capacity of 15 applies and a capacity of 25 is ignored.
        if (override || theUtil.le(maxOcc, getMaxOccupants(), 0.0)) {
            setMaxOccupants(maxOcc, true);
        }
    }

    public Tri.Terrain getTerrain() {
        // Terrain comes from the first triangle alone; an empty mesh gives null.
        if (d_mesh.isEmpty()) {
            return null;
        }
        final Tri firstTri = d_mesh.get(0);
        return firstTri.terrain;
    }

    // Inf classes //

	public static class VertData implements Serializable {
        static final long serialVersionUID = 1L;
        /**
         * For each sub-mesh vertex: the main-mesh triangle containing it, and whether it lies on
         * an edge with a non-zero type.
         */
        public final Tri tri;
        public final boolean isBoundary;

        public VertData(Tri tri, boolean isBoundary) {
            this.tri = tri;
            this.isBoundary = isBoundary;
        }
    }

	/**
	 * Bundles the triangulation with the lookups built in getSubMesh. positionData is indexed by
	 * vertex id, and doorVerts lists the sub-mesh vertices for each door.
	 */
	public static class SubMesh implements Serializable {
        static final long serialVersionUID = 1L;
        public final ConnectedMesh                              mesh;
        public final Map<WingedEdge, List<ConnectedMesh.Vertex>> doorVerts;
        public final EdgeData[]                                 triEdgeData; // size is 3 * num tris, [tri_id * 3 + edge] data
        public final RTree<ConnectedMesh.Vertex>                positionSearch;
        public final VertData[]                                 positionData;

        public SubMesh(NodeUtil.TriangulateResult subMesh, RTree<ConnectedMesh.Vertex> positionSearch, VertData[] positionData) {
            this.mesh = subMesh.mesh;
            this.doorVerts = subMesh.doorVerts;
            this.triEdgeData = subMesh.triEdgeData;
            this.positionSearch = positionSearch;
            this.positionData = positionData;
        }

        public boolean isBoundaryPosition(int vertId) {
            return positionData[vertId].isBoundary;
        }

        public Tri getPositionTri(int vertId) {
            return positionData[vertId].tri;
        }
    }

    /**
     * Gives every vertex the same value; used to build the zero field for an empty door set.
     */
    private static class ConstantVertVals implements Serializable, IntToDoubleFunction {
        public final double val;

        public ConstantVertVals(double val) {
            this.val = val;
        }

        @Override
        public double applyAsDouble(int value) {
            return val;
        }
    }

    /**
     * Pairs a distance field with the direction field computed from it.
     */
    public static class DistFldInfo implements Serializable {
        static final long serialVersionUID = 1L;

        public final ValueFld dists;
        public final VectorFld maxDistDirs;

        public DistFldInfo(ValueFld dists, VectorFld maxDistDirs) {
            this.dists = dists;
            this.maxDistDirs = maxDistDirs;
        }
    }

    /**
     * Source of the count applied by updateMaxOccCount.
     */
    public interface Capacity {
        int getMaxOccCount();
    }

    /**
     * Holds its node so that each count uses the node's current area.
     */
    public static final class Density implements Capacity, Serializable {
        static final long serialVersionUID = 1L;

        private final double density;
        private final ANode node;

        public Density(double density, ANode node) {
            this.density = density;
            this.node = node;
        }

        @Override
        public int getMaxOccCount() {
            return calcMaxOccupants(density, node.getArea());
        }

        public double getDensity() {
            return density;
        }

        private static int calcMaxOccupants(double maxOccDens, double area) {
            // An infinite density means no limit; otherwise the count is floored at 1.
            if (Double.isInfinite(maxOccDens)) {
                return Integer.MAX_VALUE;
            }
            return Math.max(1, KnownFuncs.maxPersons(area, maxOccDens));
        }
    }

    /**
     * Fixed head count, independent of area.
     */
    public static final class Count implements Capacity, Serializable {
        static final long serialVersionUID = 1L;

        private final int count;

        public Count(int count) {
            this.count = count;
        }

        @Override
        public int getMaxOccCount() {
            return count;
        }
    }
}
