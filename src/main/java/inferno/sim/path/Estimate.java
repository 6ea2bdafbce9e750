/*
 * Estimates path lengths from doors to goals on the KB mesh and keeps, for each door, a queue of
 * the agents heading for it. init must run first: it records the smallest occupant geometry
 * radius, makes one DoorQueueEstimate per door node and builds distance fields keyed by room or
 * transport node plus edge. updateDoorQueues empties every queue, puts each active agent with a
 * target door into that door's queue, then finishes all queues in parallel. doorToGoalDistance
 * stores one future per door, goal, room and filter; the A* search, string pull and pruning run on
 * a worker pool, and resetDoors clears these stored results and bumps the change id.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;

public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Incremented by each resetDoors call, so a caller holding an older value knows the stored
	 * door-to-goal results it relied on were dropped.
	 */
	protected int d_changeId;

	private final KB d_kb;
	
	/** Minimum geometry radius of all KB geometry */
	private double d_radiusMin;

	/**
	 * Keyed by door node. The identity map keeps insertion order, so the queue list built in
	 * updateDoorQueues follows the order init added the doors.
	 */
	private final Map<ANode, DoorQueueEstimate> d_doorQueues;
	/**
	 * Transient and built lazily. The list is a snapshot of d_doorQueues values taken on the first
	 * updateDoorQueues call, and the processor reads that same list.
	 */
	private transient List<DoorQueueEstimate> d_doorQueueList;
	private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;

	/**
	 * Guarded by synchronizing on the map itself in getDoorToGoalPair; each value holds the future
	 * for one key.
	 */
	protected Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance;
	/**
	 * Filled only by init; each door edge is stored under both neighbouring rooms, and each
	 * transport edge under its transport node.
	 */
	private Map<Pair<ANode, WingedEdge>, IValueField<Vector3d>> d_distanceFieldMap;


	/**
	 * Transient because a thread pool cannot be serialized; readObject recreates it.
	 */
	transient private ExecutorService d_workerExecutor = null;

	public Estimate(KB kb) {
		d_kb = kb;

		d_doorQueues = new LinkedIdentityHashMap<ANode, DoorQueueEstimate>();
		memo_doorToDoorDistance = new HashMap<DoorToGoalKey, DoorToGoalPair>();

		d_distanceFieldMap = new HashMap<Pair<ANode, WingedEdge>, IValueField<Vector3d>>();

		d_changeId = 0;
		
		d_workerExecutor = createWorkerExecutor();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Stops the worker pool so its threads do not outlive this estimate.
		d_workerExecutor.shutdown();
		
		super.finalize();
	}
	
	private static ExecutorService createWorkerExecutor() {
		// At least two workers, even when Engine reports a single processing thread.
		return Executors.newFixedThreadPool(Math.max(2, Engine.getNumProcThreads()));
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		
		// The transient executor is null after defaultReadObject, so a new pool is needed before
		// any doorToGoalDistance call.
		d_workerExecutor = createWorkerExecutor();
	}

	//** Returns the KB this object is currently bound to */
	public KB getKB() { return d_kb; }

	//** Indicate that some attribute of one or more doors has changed. */
	public void resetDoors() {
		// Clears every stored future; searches still running keep writing into pairs that are no
		// longer reachable from the map.
		memo_doorToDoorDistance.clear();

		d_changeId++;
	}

	/**
	 * Returns an ID that changes any time the memoized door-to-goal results are discarded.
	 */
	public int getChangeId() { return d_changeId; }

	/**
	 * Computes the minimum radius and builds the door queues and distance fields.
	 */
	public void init() {
		// Starts at MAX_VALUE, so with no occupants and no occupant sources the minimum radius
		// stays at MAX_VALUE.
		d_radiusMin = Double.MAX_VALUE;
		for (Occupant occ : d_kb.getOccs()) {
			d_radiusMin = Math.min(d_radiusMin, occ.geometryRadius);
		}
		
		// Take occ sources into account
		for (OccSource source : d_kb.getOccSources()) {
			d_radiusMin = Math.min(d_radiusMin, source.getMinGeomRadius());
		}

		// Accepts null because a door may have no room on one side; a transport node gets one
		// field for each of its transport edges.
		Consumer<ANode> transpNodeConsumer =  tpNode -> {
			if (tpNode != null && tpNode.isTransportNode()) {
				for (WingedEdge edge : tpNode.getTransportEdges()) {
					d_distanceFieldMap.put(new Pair<ANode, WingedEdge>(tpNode, edge), new NaiveDistanceField(edge));
				}
			}
		};
		
		for (ANode doorNode : d_kb.getDoorNodes()) {
			// One queue estimate per door node, reached later through getQueue by the door edge's
			// node.
			d_doorQueues.put(doorNode, new DoorQueueEstimate(d_kb, doorNode));
			
			// Add all distance fields
			ANode r1 = doorNode.doorQueue.getR1();
			ANode r2 = doorNode.doorQueue.getR2();
			for (WingedEdge edge : doorNode.getDoorEdges()) {
				// The same field object is stored under both rooms beside the door; only the key
				// differs.
				NaiveDistanceField field = new NaiveDistanceField(edge);
				// Build distance fields between doors and the rooms on each side
				if (r1 != null) {
					d_distanceFieldMap.put(new Pair<ANode, WingedEdge>(r1, edge), field);
				}
				if (r2 != null) {
					d_distanceFieldMap.put(new Pair<ANode, WingedEdge>(r2, edge), field);
				}
			}
			
			// Do distance fields for any adjacent transport nodes
			transpNodeConsumer.accept(r1);
			transpNodeConsumer.accept(r2);
		}
	}

	public void pauseWorkers() {
	}
	
	public void resumeWorkers() {
	}

	/** Updates the various door queue maps. */
	public void updateDoorQueues() throws ExecutionException {
		// Every queue is emptied first, so agents from the previous update are not counted again.
		for (DoorQueueEstimate queue : d_doorQueues.values()) {
			queue.reset(d_kb);
		}

		for (OccAgent occ : d_kb.getActiveAgents()) {
			final PathFollow pathFollow = occ.getPathFollow();
			// Agents without a path follower or without a path are left out of all queues.
			if (pathFollow == null || pathFollow.getPath() == null) {
				continue;
			}

			Pair<WingedEdge, DoorDir> targetDoor = pathFollow.getPath().getTargetDoor();
			if (targetDoor == null) {
				continue;
			}

			// Assumes the target door's node was registered by init; for any other door getQueue
			// returns null.
			DoorQueueEstimate queue = getQueue(targetDoor.v1);
			// Each door keeps a separate queue per crossing direction, and an agent enters it with
			// its remaining known path distance.
			queue.getQueue(targetDoor.v2).add(occ, pathFollow
					.getRemainingKnownDistance(occ));
		}
		
		if (d_doorQueueList == null) {
			d_doorQueueList = new ArrayList<>(d_doorQueues.values());
		}
		
		// Created once, with a dynamic schedule on the KB's thread pool, and bound to the list
		// snapshot.
		if (d_doorQueueProcessor == null) {
			d_doorQueueProcessor = new MTListProcessor<>(Engine.getNumProcThreads(),
					MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
			d_doorQueueProcessor.setList(d_doorQueueList);
		}
				
		// finish is called once per queue, and different queues may be finished at the same time
		// on different threads.
		d_doorQueueProcessor.process(new MTProcessor.IProc<DoorQueueEstimate>() {
			@Override
			public void process(DoorQueueEstimate item, int startIndex, int endIndex) {
				item.finish(d_kb);
			}
		});
	}

	/** Returns the agents that are on the way through the given door */
	public DoorQueueEstimate getQueue(WingedEdge door) {
		assert door != null && door.isDoor();
		// Returns null for a door whose node init did not register.
		return d_doorQueues.get(door.data.node);
	}

	/** Returns distance field for the given door, or null if no such door exists on given room */
	public IValueField<Vector3d> getDistanceField(KB kb, ANode roomOrigin, WingedEdge doorEnd) {
		Pair<ANode, WingedEdge> key = new Pair<>(roomOrigin, doorEnd);
		// The pair key matches what init stored: the room or transport node on the door's side,
		// plus the edge.
		IValueField<Vector3d> ret = d_distanceFieldMap.get(key);

		assert ret != null;

		return ret;
	}

	private static boolean canCrossDoor(ANode roomOrigin, WingedEdge doorEnd, Predicate<PathChange> pathFilter) {
		// Picks the triangle on the far side of doorEnd from roomOrigin. If node1 is the origin
		// room, t2 is used, otherwise t1, and the filter is asked whether that crossing is
		// allowed.
		Tri tri = doorEnd.getNode1() == roomOrigin ? doorEnd.t2 : doorEnd.t1;
		return pathFilter.test(new PathChange(tri,doorEnd));
	}
	
	/** Estimates distance (and next door) between point and far side of door */
	public Future<DoorToGoalValue> doorToPointDistance(final Mesh mesh, final WingedEdge door1,
			final ITpSource dest, final ANode roomOrigin, Predicate<PathChange> pathFilter) {
		// Build pt goal
		PathGen.PointGoal pathGoal = new PathGen.PointGoal(dest);

		// When the filter forbids the first crossing, no search is submitted and an already
		// completed no-path result with infinite distance is returned.
		if (canCrossDoor(roomOrigin, door1, pathFilter)) {
			return doorToGoalDistance(door1, pathGoal, roomOrigin, pathFilter);
		} else {
			return new CompletedFuture<>(DoorToGoalValue.noPath(door1, pathGoal));
		}
	}

	private DoorToGoalValue doorToGoalDistanceImpl(final WingedEdge doorStart, final PathGen.IPathGoal doorGoal,
			final Predicate<PathChange> pathFilter) {
		Point3d startPt = doorStart.base.midpoint();
		// Starts at the door's midpoint, in t1 when it exists, otherwise t2.
		Tri startTri = doorStart.t1 != null ? doorStart.t1 : doorStart.t2;

		// The search uses the smallest occupant radius, so a route counts as passable if the
		// narrowest agent fits, with no distance cap.
		PathGen.IAStarResult result = PathGen.getPathAStarDetailed(d_kb.getMesh(),
				startTri, doorStart, null, startPt, doorGoal,
				d_radiusMin, Double.MAX_VALUE, pathFilter);

		if (result instanceof PathGen.AStarFailure) {
			return DoorToGoalValue.noPath(doorStart, doorGoal);
		}

		PathGen.AStarSuccess success = (PathGen.AStarSuccess) result;

		// Input to string pull
		List<TriEdge> edgePath = PathGen.getPathEdgePoints(success.node);
		// A null string pull means the edge sequence could not be turned into points, which is
		// treated the same as a failed search.
		List<TriPoint> finalPath = PathGen.stringPullSlidingEndPoints(d_kb.getMesh(), edgePath, doorGoal, success.goalReached, d_radiusMin, Double.MAX_VALUE);
		if (finalPath == null) {
			return DoorToGoalValue.noPath(doorStart, doorGoal);
		}

		Tri neighborTri = edgePath.get(0).tri;
		// The first point is moved into the triangle of the first crossed edge, so the path begins
		// on the door's search side.
		if (finalPath.get(0).tri != neighborTri) {
			finalPath.get(0).set(neighborTri, finalPath.get(0).p);
		}

		// Verify.
		assert edgePath.get(0).edge == doorStart;
		
		// very special version of Path designed purely for pruning door-to-door paths
		FakePath path = new FakePath(finalPath);
		// Pruning runs on a bare path wrapper. If pruning returns null the point array stays
		// empty.
		IPath prunedPath = PathGen.getPrunedPath(d_kb, path, false);
		
		final TriPoint[] finalPathArray;
		if (prunedPath != null) {
			finalPathArray = new TriPoint[prunedPath.getNumPoints(false)];
			for (int i = 0; i < finalPathArray.length; i++) {
				finalPathArray[i] = prunedPath.pointAt(i).getSeekPt();
			}
		} else {
			finalPathArray = new TriPoint[0];
		}

		// the length of the actual string-pulled door-to-door path.
		double realDoorLength = PathGen.getPathLength(Arrays.asList(finalPathArray));

		// Keeps each crossed door once, with the direction of its first crossing, in path order.
		Set<Pair<WingedEdge, DoorDir>> doorWays = new LinkedHashSet<>();
		for (TriEdge triEdge : edgePath) {
			if (triEdge.edge.isDoor()) {
				DoorDir dir = triEdge.edge.getDir(triEdge.tri);
				doorWays.add(new Pair<>(triEdge.edge, dir));
			}
		}

		TriEdge te = edgePath.get(0);
		// dir1 is the direction of the first crossing. dir2 reverses the last crossing's
		// direction, except on a one-edge path where both share dir1.
		final DoorDir dir1 = te.edge.getDir(te.tri);
		final DoorDir dir2;
		if (edgePath.size() == 1) {
			dir2 = dir1;
		} else {
			TriEdge te2 = edgePath.get(edgePath.size() - 1);
			dir2 = te2.edge.getDir(te2.tri).opposite();
		}
		
		// Both distances start as the string-pulled length; callers may later replace naturalDist
		// via setNaturalDist.
		return new DoorToGoalValue(doorStart, doorGoal,
			realDoorLength,
			realDoorLength,
			dir1, dir2,
			finalPathArray, doorWays);
	}

	private static class CameFrom {
		public final WingedEdge door;
		public final DoorDir dir;
		public final TriEdge firstEdge;
		public final TriEdge lastEdge;

		public CameFrom(WingedEdge door, DoorDir dir, TriEdge firstEdge, TriEdge lastEdge) {
			this.door = door;
			this.dir = dir;
			this.firstEdge = firstEdge;
			this.lastEdge = lastEdge;
		}
	}

	/**
	 * Compares door and room by identity but goal and filter by equals, and the hash is computed
	 * once because every field is final.
	 */
	public static class DoorToGoalKey implements Serializable {
		private static final long serialVersionUID = 1L;

		public final WingedEdge doorStart;
		public final PathGen.IPathGoal goal;
		public final ANode roomOrigin;
		public final Predicate<PathChange> pathFilter;

		private final int d_hashCode;

		public DoorToGoalKey(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
			this.doorStart = doorStart;
			this.goal = goal;
			this.roomOrigin = roomOrigin;
			this.pathFilter = pathFilter;

			d_hashCode = calcHashCode();
		}

		private int calcHashCode() {
			// A sum of identity hashes for the door and room plus the goal's and filter's own
			// hashes, consistent with equals.
			return 1118783 + System.identityHashCode(doorStart) + goal.hashCode()
					+ System.identityHashCode(roomOrigin) + pathFilter.hashCode();
		}

		@Override
		public int hashCode() {
			return d_hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof DoorToGoalKey)) {
				return false;
			}

			DoorToGoalKey that = (DoorToGoalKey)obj;

			return this.doorStart == that.doorStart &&
					this.goal.equals(that.goal) &&
					this.roomOrigin == that.roomOrigin &&
					this.pathFilter.equals(that.pathFilter);
		}
	}

	/**
	 * Immutable search result. An infinite dist means no connection, and NaN counts as
	 * uninitialized.
	 */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;

		public final WingedEdge door1;
		public final PathGen.IPathGoal goal;

		public final double dist;
		public final double naturalDist;

		public final TriPoint[] path;
		public final Set<Pair<WingedEdge, DoorDir>> usedDoors;

		private final DoorDir dir1;
		private final DoorDir dir2;

		public DoorToGoalValue(WingedEdge door, PathGen.IPathGoal goal, double dist, double naturalDist,
				DoorDir dir1, DoorDir dir2, TriPoint[] path, Collection<Pair<WingedEdge, DoorDir>> usedDoors) {

			// The ordering check runs only with assertions enabled; the null checks below still
			// guard a null collection.
			assert usedDoors != null && Util.isOrdered(usedDoors);

			this.door1 = door;
			this.goal = goal;

			this.dist = dist;
			this.dir1 = dir1;
			this.dir2 = dir2;

			this.naturalDist = naturalDist;

			this.path = path != null ? path : new TriPoint[0];
			// A collection that is not a Set is copied into a LinkedHashSet to keep its order; a
			// Set is stored as given.
			this.usedDoors = usedDoors != null && ! (usedDoors instanceof Set) ? new LinkedHashSet<>(usedDoors) : (Set<Pair<WingedEdge, DoorDir>>)usedDoors;
		}

		public DoorToGoalValue(DoorToGoalValue that) {
			this(that.door1, that.goal, that.dist, that.naturalDist, that.dir1, that.dir2, that.path, that.usedDoors);
		}

		public static DoorToGoalValue noPath(WingedEdge door, PathGen.IPathGoal goal) {
			// An exit door uses its own exit direction, any other door POSITIVE. The used-door
			// entry carries a null direction.
			DoorDir dir = door.isExit() ? door.getExitDir() : DoorDir.POSITIVE;
			return new DoorToGoalValue(door, goal, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
					dir, dir,
					new TriPoint[0],
					Collections.singleton(new Pair<>(door, (DoorDir)null)));
		}

		public static DoorToGoalValue zeroPath(WingedEdge door, PathGen.IPathGoal goal, ANode roomOrigin) {
			// Zero-length result whose direction is the reverse of the one door.getDir gives for
			// roomOrigin.
			DoorDir dir = door.getDir(roomOrigin).opposite();
			return new DoorToGoalValue(door, goal, 0, 0,
					dir, dir,
					new TriPoint[0],
					Collections.singleton(new Pair<>(door, dir)));
		}

		public DoorToGoalValue setNaturalDist(double d) {
			return new DoorToGoalValue(door1, goal, dist, d, dir1, dir2, path, usedDoors);
		}

		public DoorToGoalValue setDist(double d) {
			return new DoorToGoalValue(door1, goal, d, naturalDist, dir1, dir2, path, usedDoors);
		}

		public boolean areDoorsConnected() { return !Double.isInfinite(dist); }

		public DoorDir getDir(WingedEdge door) {
			// Any door other than door1 gets dir2.
			return door == door1 ? dir1 : dir2;
		}

		public ANode getDestNode(WingedEdge door) {
			DoorDir dir = getDir(door);
			assert dir != null;
			return door.getDestNode(dir);
		}

		private boolean isInitialized() {
			return !Double.isNaN(dist);
		}

		public boolean isValid() {
			// Valid if initialized and either unconnected, zero-length or carrying a first
			// direction.
			return isInitialized() &&
					(!areDoorsConnected() || dist == 0 ||
					dir1 != null); // just use dir1 for now
		}

		private static boolean triContainsEdge(Tri tri, WingedEdge wedge) {
			if (tri == null) return false;

			for (int i = 0; i < 3; i++) {
				// True if any of the triangle's three edge uses refers to wedge.
				if (tri.eu[i].wedge == wedge) return true;
			}

			return false;
		}
	}

	public static class DoorToGoalPair implements Serializable {
		private static final long serialVersionUID = 1L;

		public final WingedEdge door1;
		public final PathGen.IPathGoal goal;

		public Future<DoorToGoalValue> val12; // Future for val if still computing, otherwise a completed value

		public DoorToGoalPair(WingedEdge door1, PathGen.IPathGoal goal) {
			this.door1 = door1;
			this.goal = goal;

			val12 = null;
		}

		/**
		 * Returns the single stored future whatever door is passed.
		 */
		public Future<DoorToGoalValue> getValue(final WingedEdge startDoor) {
			return val12;
		}

		public void setValue(final WingedEdge startDoor, Future<DoorToGoalValue> val) {
			val12 = val;
		}
	}

	protected DoorToGoalPair getDoorToGoalPair(WingedEdge door1, PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		DoorToGoalPair pair;

		DoorToGoalKey key = new DoorToGoalKey(door1, goal, roomOrigin, pathFilter);
		// Locking the map means two callers with equal keys always share one pair object.
		synchronized (memo_doorToDoorDistance) {
			pair = memo_doorToDoorDistance.get(key);
			if (pair == null) {
				pair = new DoorToGoalPair(door1, goal);
				memo_doorToDoorDistance.put(key, pair);
			}
		}

		return pair;
	}

	/** Memoized, asynchronously computed distance from a door to a goal. */
	public Future<DoorToGoalValue> doorToGoalDistance(final WingedEdge doorStart, final PathGen.IPathGoal goal,
			final ANode roomOrigin, final Predicate<PathChange> pathFilter) {
		final DoorToGoalPair pair = getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);

		// Holding the pair's lock, only the first caller finds no future and submits a task; later
		// callers get the same future.
		synchronized (pair) {
			Future<DoorToGoalValue> rv = pair.getValue(doorStart);

			if (rv == null) {
				Callable<DoorToGoalValue> task = new Callable<DoorToGoalValue>() {
					@Override
					public DoorToGoalValue call() throws Exception {
						Engine.TIME_ACCUM.begin("DTD");
						
						DoorToGoalValue rv = doorToGoalDistanceImpl(doorStart, goal, roomOrigin, pathFilter);
						synchronized (pair) {
							// Swaps the pending future for a completed one under the pair's lock.
							// The submitter stores the pending future while still holding that
							// lock, so this completed value always replaces it.
							pair.setValue(doorStart, new CompletedFuture<DoorToGoalValue>(rv));
						}
						
						Engine.TIME_ACCUM.end("DTD");
						
						return rv;
					}
				};

				Future<DoorToGoalValue> future = d_workerExecutor.submit(task);
				pair.setValue(doorStart, future);
				rv = future;
			}

			return rv;
		}
	}

	/** Searches from doorStart to the goal. If the resulting path leads back into roomOrigin,
	 * the search is redone with {@link #doorToDoorDistanceNeverRevistAnyRoom}. */
	protected DoorToGoalValue doorToGoalDistanceImpl(final WingedEdge doorStart, final PathGen.IPathGoal goal,
			final ANode roomOrigin, final Predicate<PathChange> pathFilter) {
		// No path if the filter forbids crossing doorStart from roomOrigin, or the mesh says the
		// smallest radius cannot travel through it.
		if (!canCrossDoor(roomOrigin, doorStart, pathFilter) || !d_kb.getMesh().isEdgeTravellable(doorStart, d_radiusMin)) {
			return DoorToGoalValue.noPath(doorStart, goal);
		}

		if (goal.testReached(new PathChange(null, doorStart)) != null) {
			// Crossing doorStart already reaches the goal. For an exit door the stored goal
			// becomes an edge goal on that door.
			return DoorToGoalValue.zeroPath(doorStart, doorStart.isExit() ? new PathGen.EdgeGoal(doorStart) : goal, roomOrigin);
		}

		// Reused to present the path start as a crossing of doorStart
		final PathChange tempPathChange = new PathChange();
		
		// Presents the search's PATH_BEGIN event as a crossing of doorStart from the start
		// triangle. The one PathChange instance is reused, and each call makes its own.
		Predicate<PathChange> startAsDoorFilter = new Predicate<PathChange>() {
			@Override
			public boolean test(PathChange pathChange) {
				if (pathChange.getType() == PathChange.Type.PATH_BEGIN) {
					assert (pathChange.tri == doorStart.t1 || pathChange.tri == doorStart.t2);

					tempPathChange.set(pathChange.tri, doorStart, pathChange.node);
					pathChange = tempPathChange;
				}
				return pathFilter.test(pathChange);
			}
		};
		
		DoorToGoalValue dtg = doorToGoalDistanceImpl(doorStart, goal, startAsDoorFilter);
		assert dtg.isValid();

		// The room reached through doorStart in the result's direction; if there is none, the
		// result is kept as it is.
		ANode destNode = dtg.getDestNode(doorStart);
		if (destNode == null) return dtg;

		// getAStarFailed returns false, so the search is redone only when the path goes back into
		// roomOrigin. The redo keeps the first search's naturalDist.
		if (destNode == roomOrigin || getAStarFailed(doorStart, goal, roomOrigin, pathFilter, dtg)) {
			dtg = doorToDoorDistanceNeverRevistAnyRoom(doorStart, goal, roomOrigin, pathFilter).setNaturalDist(dtg.naturalDist);
			assert dtg.isValid();
		}

		return dtg;
	}

	private boolean getAStarFailed(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter, DoorToGoalValue dtg) {
		return false;
	}

	private static Set<Pair<WingedEdge, DoorDir>> reverseDirs(
			Collection<Pair<WingedEdge, DoorDir>> desInfo) {
		// Flips each direction while keeping nulls and the original order.
		Set<Pair<WingedEdge, DoorDir>> ret = new LinkedHashSet<>(desInfo.size());

		for (Pair<WingedEdge, DoorDir> el : desInfo) {
			DoorDir newDir = el.v2 != null ? el.v2.opposite() : null;
			ret.add(new Pair<>(el.v1, newDir));
		}

		return ret;
	}

	/** Version of the door-to-goal search that never enters the origin room and never
	 * enters any other room twice. */
	private DoorToGoalValue doorToDoorDistanceNeverRevistAnyRoom(final WingedEdge doorStart, final PathGen.IPathGoal goal,
			final ANode roomOrigin, final Predicate<PathChange> pathFilter) {
		// Reused to present the path start as a crossing of doorStart
		final PathChange tempPathChange = new PathChange();

		DoorToGoalValue dtg = doorToGoalDistanceImpl(doorStart, goal, new Predicate<PathChange>() {
			@Override
			public boolean test(PathChange pathChange) {
				PathChange.Type type = pathChange.getType();
				if (type == PathChange.Type.PATH_BEGIN) {
					// A search that begins inside the origin room is rejected at once.
					if (pathChange.tri.node == roomOrigin) return false;

					// repackage as edge-edge crossing to ensure PathChange triangle is correct
					assert (pathChange.tri == doorStart.t1 || pathChange.tri == doorStart.t2);

					tempPathChange.set(pathChange.tri, doorStart, pathChange.node);
					pathChange = tempPathChange;
				} else if (type == PathChange.Type.TRI_ENTER &&
						pathChange.edge.isDoor() && !pathChange.edge.isInternal()) {
					ANode nodeC = pathChange.tri.node;

					if (nodeC == roomOrigin) return false;

					PathGen.MTSearchNode node1C = pathChange.node;
					// Starts at the parent so the node being entered is not compared with itself;
					// any ancestor whose destination triangle is in the same room rejects the
					// step.
					if (node1C != null) node1C = node1C.parent;

					while (node1C != null) {
						Tri destTri = node1C != null ? node1C.destTri() : null;
						if (node1C != null && destTri != null &&
								destTri.node == nodeC) return false;
						node1C = node1C.parent;
					}
				}

				return pathFilter.test(pathChange);
			}
		});

		return dtg;
	}

	/**
	 * Minimal path wrapper for pruning: it has no target door, reports length 0, and wraps each
	 * point as a waypoint whose filter accepts every edge.
	 */
	private static class FakePath implements IPath {
		private final List<TriPoint> points;
		
		public FakePath(List<TriPoint> points) {
			this.points = points;
		}
		
		@Override
		public int getNumPoints(boolean includeBeforeCurr) {
			return points.size();
		}

		@Override
		public Pair<WingedEdge, DoorDir> getTargetDoor() {
			return null;
		}

		@Override
		public double length(boolean fromCurr) {
			return 0;
		}

		@Override
		public IPathSeek pointAt(int index) {
			return new WaypointSeek(points.get(index),
					Filters.acceptAll(WingedEdge.class));
		}
		
	}
}
