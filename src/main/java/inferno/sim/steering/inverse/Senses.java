/*
 * Gathers one agent's perception for one steering step and answers queries about it. The
 * constructor runs the only expensive pass: it finds nearby occupants for each AgentFilter and
 * checks line of sight, using a Memory that is passed in and lives across steps. Later calls ask
 * for walls near the agent, wall hits along a direction, collision distances to nearby occupants,
 * and a flow class for a neighbor. Near walls, wall hits and flow results are computed on first
 * request and reused for the rest of this object's life.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class Senses implements Serializable
	{
	static final long serialVersionUID = 1L;

	private final Memory d_memory;
	/**
	 * Keyed by the direction vector and the current body's enclosing radius only. A later call
	 * with the same key but a different source, range, filter or body gets the first stored
	 * result.
	 */
	private final Map<Pair<Vector3d,Double>, WallHit> d_wallHits;
	private final Map<Integer, NearOccs> d_nearOccs;
	private final WallSlider d_wallSlider;
	private final double d_wallSenseRadius;
	/**
	 * Null until the first getNearWalls call, then filled once. Being transient, it is not
	 * serialized.
	 */
	private transient List<WingedEdge> d_nearWalls;
	/**
	 * Starts as the shared immutable empty map. getFlow swaps in an identity map, keyed by
	 * neighbor, on its first real query.
	 */
	private Map<OccAgent, Flow> d_flow;

	public Senses(KB kb, Memory mem, OccAgent oa, IParametric3D path, WallSlider wallSlider, double wallSenseRadius, Collection<AgentFilter> filters)
		{
		d_memory = mem;

		d_wallHits = new HashMap<Pair<Vector3d,Double>, WallHit>();
		d_nearOccs = senseNearOccs(kb, mem, oa, path, filters);
		// Copy of the slider that also rejects closed doors, or null when no slider is given.
		d_wallSlider = (wallSlider != null) ? wallSlider.tweak(EdgeFilters.rejectAllClosedDoors()) : null;
		d_wallSenseRadius = wallSenseRadius;
		d_flow = Collections.emptyMap();
		}



	public Memory getMemory()
		{ return d_memory; }

	public List<WingedEdge> getNearWalls(final KB kb, final OccInfo oi)
		{
		// After the first call the stored list is returned whatever kb and oi are passed.
		if (d_nearWalls != null)
			return d_nearWalls;

		final Occupant occ = oi.oa.getOcc();
		final Predicate<PathChange> openEdges = PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors());
		// Mesh boundaries within d_wallSenseRadius of the occupant's position, reduced to their
		// edges. An edge must pass the open-edge filter and, when a slider is set, the slider's
		// own edge filter as well.
		d_nearWalls = new ArrayList<WingedEdge>(theUtil.map(kb.getMesh().getCloseBoundaries(
			occ.tri, occ.loc, occ.curNode,
			d_wallSenseRadius,
			(d_wallSlider != null) ? d_wallSlider.getEdgeFilter().and(openEdges) : openEdges), dist -> dist.edge));

		return d_nearWalls;
		}

	public WallSlider getWallSlider()
		{ return d_wallSlider; }

	public WallHit senseNearestWallHit(KB kb, TriPoint src, Vector3d dir,
		double maxRadius,
		Predicate<PathChange> segFlt,
		IAgentBodyShape agentBody,
		IAgentBodyShape curAgentBody)
		{
		final Pair<Vector3d,Double> key = new Pair<Vector3d,Double>(dir,
			curAgentBody.getEnclosingRadius());
		// containsKey is used instead of a null check on get, so a stored null ("nothing hit") is
		// also served from the cache.
		if (d_wallHits.containsKey(key)) return d_wallHits.get(key);

		final WallHit hit = senseNearestWallHitUncached(kb, src, dir, maxRadius, segFlt, agentBody);
		d_wallHits.put(key, hit);
		return hit;
		}

	public WallHit senseNearestWallHitUncached(KB kb, TriPoint src, Vector3d dir, double maxRadius, Predicate<PathChange> segFlt, IAgentBodyShape agentBody)
		{
		// With no direction, only polygon bodies are traced. Every other body shape yields no hit.
		if (dir == null)
			{
			if (!(agentBody instanceof PolygonShape))
				return null;

			/* A polygon body is traced with a zero-length
			 * direction vector instead of a null direction.
			 */
			dir = new Vector3d();
			}

		Mesh.ShapeTrace trace = kb.getMesh().traceMovingShape(
			src, dir, segFlt, maxRadius, agentBody);
		// A null trace gives a wall-less hit at distance 0 at the source. A trace with no boundary
		// means the path is clear, so null is returned.
		if (trace == null)
			return new WallHit(null, 0, src);
		else if (trace.boundary == null)
			return null;
		else
			{
			// trace.t is measured in units of dir, so it is scaled by dir's length. For example, t
			// = 0.5 with |dir| = 4 gives a distance of 2.
			double dist = trace.t*dir.length();
			return new WallHit(trace.boundary, dist, trace.loc);
			}
		}

	public void senseNearestOccHits(KB kb,
		int filterId,
		OccInfo oi,
		Vector3d dir,
		List<Pair<OccAgent,Double>> occHits,
		List<Pair<OccAgent,Double>> staticOccHits)
		{
		// Offset 0 and stretch 1 leave neighbor shapes unchanged and keep the skip for neighbors
		// behind the agent.
		senseNearestOccHits(kb, filterId, oi, dir, occHits, staticOccHits, 0.0, 1.0);
		}

	public void senseNearestOccHits(KB kb,
		int filterId,
		OccInfo oi,
		Vector3d dir,
		List<Pair<OccAgent,Double>> occHits,
		List<Pair<OccAgent,Double>> staticOccHits,
		double offset,
		double stretch)
		{
		// Neighbors found for filterId are narrowed further by the agent's own collision filter.
		senseNearestOccHits(kb, getNearOccs(filterId, oi),
			oi, dir, occHits, staticOccHits, offset, stretch);
		}


	public void senseNearestOccHits(KB kb,
		Collection<OccAgent> nearOccs,
		OccInfo oi,
		final Vector3d dir,
		List<Pair<OccAgent,Double>> occHits,
		List<Pair<OccAgent,Double>> staticOccHits,
		double offset,
		double stretch)
		{
		// A null dir tests the agent as stationary with its shape unturned. Otherwise its velocity
		// is dir scaled by its max velocity, and its shape is turned to face dir.
		IAgentBodyShape curShape = oi.shapeAgents;
		final Vector3d curDir;
		if (dir == null)
			{
			curDir = new Vector3d(0.0, 0.0, 0.0);
			}
		else
			{
			curDir = Inter.scale(dir, oi.cache.maxVel);
			curShape = curShape.orientTo(dir);
			}

		final Vector3d relDir = new Vector3d();
		final boolean curAgentIsVeh = (oi.oa instanceof VehicleAgent);
		for (final OccAgent occ : nearOccs)
			{
			// relDir is one scratch vector reused for every neighbor; it points from the agent to
			// the neighbor.
			relDir.sub(occ.getPos(), oi.oa.getPos());

			final boolean occIsVeh = occ instanceof VehicleAgent;

			/* Skip occupant if it and the current agent are both
			 * vehicles or both not, the other occupant is "behind"
			 * along our max direction of travel, and no offset is used.
			 */
			if (dir != null &&
				Util.dot2d(dir, relDir) < 0.0 &&
				!(curAgentIsVeh ^ occIsVeh) &&
				offset == 0.0)
				{
				continue;
				}

			final IAgentBodyShape nearShape;
			// A nonzero offset shifts the neighbor's shape along its last steering velocity, or
			// along its facing when it has no steer, then applies stretch.
			if (offset != 0.0)
				{
				IAgentBodyShape shp = occ.getCollisionShape();
				Vector3d curDir2 = occ.getLastSteer() != null ? occ.getLastSteer().vel : occ.getDirFacing();
				shp = shp.moveInDirBy(curDir2, offset);
				nearShape = shp.adjust(stretch);
				}
			else
				{
				/* No adjustments necessary */
				nearShape = occ.getCollisionShape();
				}

			// Dynamic hits use the neighbor's collision velocity, while static hits treat it as
			// still. An infinite distance means no collision, and that neighbor is left out of the
			// list.
			if (occHits != null)
				{
				final Vector3d nearVel = InvSteerUtil.getCollisionVel(occ);
				final double dist = Inter.getOccCollision(
					curShape, curDir,
					nearShape, nearVel, 1e-06);
				if (!Double.isInfinite(dist))
					{
					occHits.add(new Pair<OccAgent,Double>(occ, dist));
					}
				}
			if (staticOccHits != null)
				{
				final double dist = Inter.getOccCollision(
					curShape, curDir,
					nearShape, GeomConstants.VEC3D_ZERO, 1e-06);
				if (!Double.isInfinite(dist))
					{
					staticOccHits.add(new Pair<OccAgent,Double>(occ, dist));
					}
				}
			}

		// Both lists are sorted by ascending distance, so index 0 is the nearest hit. Entries
		// already in the caller's lists are sorted in with the new ones.
		if (staticOccHits != null)
			Collections.sort(staticOccHits, s_occHitComp);
		if (occHits != null)
			Collections.sort(occHits, s_occHitComp);
		}

	/**
	 * True when aDir points away from b or at right angles to it. When aDir is null, bDir is
	 * tested against the vector from b to a, so bDir must then be non-null.
	 */
	private static boolean movingAway(OccAgent a, Vector3d aDir,
		OccAgent b, Vector3d bDir)
		{
		final Vector3d relVec = Util3D.vector(a.getPos(), b.getPos());
		if (aDir != null)
			return aDir.dot(relVec) <= 0.0;
		else
			{
			relVec.negate();
			return bDir.dot(relVec) <= 0.0;
			}
		}

	public Collection<OccAgent> getNearOccs(int filterId, OccInfo oi)
		{
		final NearOccs occInfo = d_nearOccs.get(filterId);
		// An unknown filter id or an empty set gives an empty list rather than null.
		return (occInfo == null || occInfo.occs.isEmpty()) ? Collections.emptyList() :
			theUtil.filter(occInfo.occs, oi.collisionFilter);
		}

	/**
	 * Uses the seek curve's tangent at parameter 0. It returns null when there is no curve or when
	 * normalizing the tangent returns 0.
	 */
	public static Vector3d getSeekDir(final OccAgent oa)
		{
		final IParametric3D curve = oa.getSeekCurve();
		if (curve != null)
			{
			final Vector3d dir = curve.getTangent(0.0);
			if (Util3D.safeNormalize(dir, 0.0) != 0.0)
				return dir;
			}

		return null;
		}

	public Flow getFlow(KB kb, OccAgent oa, SeekInfo si, OccAgent onearest, Vector3d nearvel)
		{
		// This early result is not stored in d_flow.
		if (nearvel == null || nearvel.lengthSquared() == 0.0) return Flow.OBSTRUCT;
		// A reference test against the shared empty map means the identity map is allocated only
		// when a flow is actually computed.
		if (d_flow == Collections.EMPTY_MAP) d_flow = new IdentityHashMap<>();
		// Cached per neighbor object. Later calls for the same neighbor return the first result
		// even when si or nearvel differ.
		return d_flow.computeIfAbsent(onearest, oa2 -> getCounterflowStatusImpl(kb, oa, si.seekDir, onearest, nearvel));
		}

	/**
	 * Walks the agent's remaining seeks. The callback yields true when a seek point's triangle
	 * belongs to node and null otherwise, and an empty result becomes false.
	 */
	private static boolean plansToEnter(final KB kb, final OccAgent oa, final ANode node)
		{
		final PathFollow pathFollow = oa.getPathFollow();
		if(pathFollow == null) return false;

		return pathFollow.processRemainingSeeks(kb, true, oaSeek ->
			{
			if(oaSeek.getSeekPt().tri.node == node) return true;
			return null;
			}).orElse(false);
		}

	/**
	 * The checks run in order, and the first one that decides wins: target door pairs, then
	 * current node, then the path ahead, then a plain heading dot product.
	 */
	public static Flow getCounterflowStatusImpl(KB kb, OccAgent oa, Vector3d seekDir, OccAgent neighbor, Vector3d neighborVel)
		{
		assert seekDir != null;

		final Pair<?, ?> oaTargetDoorinfo = oa.getTargetDoor(true);
		final Pair<?, ?> neighborTargetDoorinfo = neighbor.getTargetDoor(false);
		if(oaTargetDoorinfo != null && neighborTargetDoorinfo != null)
			{
			// Equal door pairs mean MERGE. A pair with the same first element but a different
			// second element means COUNTER. Any other pairing falls through to the later checks.
			if(oaTargetDoorinfo.equals(neighborTargetDoorinfo)) return Flow.MERGE;
			if(oaTargetDoorinfo.v1 == neighborTargetDoorinfo.v1 && oaTargetDoorinfo.v2 != neighborTargetDoorinfo.v2)
				return Flow.COUNTER;
			}

		/* Agents in different nodes merge unless the neighbor is avoiding us */
		final ANode oaCurNode = oa.getOcc().curNode;
		if (neighbor.getOcc().curNode != oaCurNode && neighbor.getAvoidOcc() != oa) return Flow.MERGE;

		final Optional<Flow> pathFlow = getCounterflowStatusPath(kb, oa, seekDir, neighbor, neighborVel);
		if (pathFlow.isPresent()) return pathFlow.get();

		/* Fall back on velocity */
		return getFlow(projectNormalizedVecToZ(seekDir).dot(projectNormalizedVecToZ(neighborVel)));
		}

	/**
	 * Flattens a vector to the horizontal plane and renormalizes it. A vector whose z is already 0
	 * is returned as is, so its length is kept.
	 */
	private static Vector3d projectNormalizedVecToZ(final Vector3d dir)
		{
		if(dir.z == 0.0) return dir;
		final Vector3d dir2 = new Vector3d(dir.x, dir.y, 0.0);
		Util3D.safeNormalize(dir2, 0.0);
		return dir2;
		}

	/**
	 * Turns an angle into a cosine threshold. For example, 60 degrees gives 0.5.
	 */
	public static double toDotTol(final double degs)
		{
		return Math.cos(Math.toRadians(degs));
		}
	private static final double CROSS_EPS;
	static
		{
		CROSS_EPS = toDotTol(60.0);
		}

	/**
	 * With CROSS_EPS = 0.5: a dot below 0 is COUNTER, a dot from 0 to 0.5 is CROSS, and anything
	 * above 0.5 is MERGE. Unit headings 90 degrees apart give 0 (CROSS); headings 30 degrees apart
	 * give about 0.87 (MERGE).
	 */
	private static Flow getFlow(final double dot)
		{
		if(dot < 0.0) return Flow.COUNTER;
		if(dot <= CROSS_EPS) return Flow.CROSS;
		return Flow.MERGE;
		}

	/**
	 * Finds the segment or segments of the agent's upcoming path nearest the neighbor. The flow
	 * comes from the dot of that segment's direction with the neighbor's velocity.
	 */
	private static Optional<Flow> getCounterflowStatusPath(KB kb, OccAgent oa, Vector3d seekDir, OccAgent neighbor, Vector3d neighborVel)
		{
		final PathFollow pathFollow = oa.getPathFollow();
		if(pathFollow == null) return Optional.empty();

		/* Check if we might bump into them */
		final List<Point3d> seekPts = new ArrayList<>();
		// The look-ahead is twice the distance to the neighbor. A neighbor 3 away, for example,
		// gives 6 of path.
		pathFollow.getSeekPoints(kb, oa.getPos(), oa.getPos().distance(neighbor.getPos()) * 2.0, false, true, seekPts);

		if(seekPts.isEmpty()) return Optional.empty();

		final Point3d neighborPos = neighbor.getPos();

		// Get closest seek line seg to neighbor pos
		final List<Point3d[]> closestSegPts = new ArrayList<>(2);
		double minDistSq = Double.POSITIVE_INFINITY;
		final double epsDistSq = 1e-12;
		// The first segment starts at the agent's own position.
		Point3d lastPoint = oa.getPos();
		for(int i = 0; i < seekPts.size(); ++i)
			{
			final Point3d curPoint = seekPts.get(i);
			// Segments shorter than 1e-6 in the plane (squared length 1e-12) are skipped, because
			// they have no usable direction.
			if(theUtil.eq0(Util.distSq2d(lastPoint, curPoint), epsDistSq)) continue; // Skip degenerates

			final double newDistSq = Inter3D.distSqToNearestPtOnLineSeg(lastPoint, curPoint, neighborPos);

			// Distances within the tolerance count as ties, so every tied segment is kept.
			final int cmp = theUtil.compare(newDistSq, minDistSq, epsDistSq);
			if(cmp <= 0)
				{
				if(cmp < 0) // Strictly closer, restart the set
					{
					minDistSq = newDistSq;
					closestSegPts.clear();
					}

				closestSegPts.add(new Point3d[] { lastPoint, curPoint });
				}

			lastPoint = curPoint;
			}

		if(closestSegPts.isEmpty()) return Optional.empty();

		double twist = 0.0;
		if(closestSegPts.size() == 1)
			{
			// No ambiguity, just get dot
			final Point3d[] line = closestSegPts.get(0);
			final Vector3d lineVec = Util3D.vector(line[0], line[1]);
			lineVec.normalize();
			// neighborVel is not normalized, so its speed scales twist before twist is compared
			// with the 0.5 threshold.
			twist = (lineVec.dot(neighborVel));
			}
		else
			{
			// Ambiguity, find max twist
			double maxTwist = Double.NEGATIVE_INFINITY;
			double curTwist = 0.0;
			final Vector3d lineVec = new Vector3d();
			for(int i = 0; i < closestSegPts.size(); ++i)
				{
				final Point3d[] line = closestSegPts.get(i);
				lineVec.sub(line[1], line[0]);
				lineVec.normalize();
				curTwist = lineVec.dot(neighborVel);
				final double t = Math.abs(curTwist);
				if(t > maxTwist)
					{
					maxTwist = t;
					twist = curTwist;
					}
				}

			// No usable segment direction
			if (Double.isInfinite(maxTwist)) return Optional.empty();
			}
		return Optional.of(getFlow(twist));
		}

	/**
	 * Planar squared distance; z is ignored.
	 */
	private static double distsq2d(Point3d v1, Point3d v2)
		{
		final double dx = v1.x - v2.x;
		final double dy = v1.y - v2.y;
		return dx * dx + dy * dy;
		}

	private static double dist2d(Point3d v1, Point3d v2)
		{ return Math.sqrt(distsq2d(v1, v2)); }

	/**
	 * One visibility check result, with the absolute sim time at which Memory drops it.
	 */
	private static class OccVis implements Serializable
		{
		public final boolean visible;
		public final double tExpire;

		public OccVis(boolean visible, double tExpire)
			{ this.visible = visible; this.tExpire = tExpire; }
		}

	/**
	 * Visibility results keyed by occupant identity. It outlives each Senses, so checks are reused
	 * across steps until they expire.
	 */
	public static class Memory implements Serializable
		{
		public final Map<Occupant, OccVis> occVis;
		public Memory()
			{
			occVis = new IdentityHashMap<>();
			}
		public void expire(KB kb)
			{
			final double now = kb.getCurrentSimTime();
			for(final Iterator<Map.Entry<Occupant, OccVis>> iter = occVis.entrySet().iterator(); iter.hasNext(); )
				{
				final Map.Entry<Occupant, OccVis> ent = iter.next();
				// An entry goes once its expiry time is reached or its occupant is done.
				if(now >= ent.getValue().tExpire || ent.getKey().isDone()) iter.remove();
				}
			}
		public boolean isEmpty()
			{ return occVis.isEmpty(); }
		}

	/**
	 * A visible occupant is remembered for 4 sim-time units and a hidden one for 0.5, so hidden
	 * occupants are rechecked sooner.
	 */
	private static final double VISIBLE_MEMORY = 4.0;
	private static final double HIDDEN_MEMORY  = 1.0/2.0;

	/**
	 * Rotates a copy of vec about plExNm by angle, reusing the caller's scratch axis-angle and
	 * matrix.
	 */
	private static Vector3d rotateVec(final Vector3d vec, final double angle, final Vector3d plExNm, final AxisAngle4d axisAngle4d, final Matrix3d plyRot)
		{
		axisAngle4d.set(plExNm, angle);
		plyRot.set(axisAngle4d);
		Vector3d res = new Vector3d(vec);
		plyRot.transform(res);
		return res;
		}

	private static Map<Integer, NearOccs> senseNearOccs(KB kb, Memory mem, OccAgent oa, IParametric3D path, Collection<AgentFilter> filters)
		{
		final TriPoint seekStart = oa.getLoc();
		// Sight is traced from the agent's location and from each extra body point that lies on a
		// mesh triangle.
		final Point3d[] extraVisibilitySourcePoints = oa.getOcc().bodyShape.getExtraVisibilitySourcePoints();
		final List<TriPoint> visSourcePoints = new ArrayList<>(1 + extraVisibilitySourcePoints.length);
		visSourcePoints.add(oa.getLoc());
		for(final Point3d p : extraVisibilitySourcePoints)
			{
			final Tri tri = kb.getMesh().getTri(p);
			if(tri != null) visSourcePoints.add(new TriPoint(tri, p));
			}
		final Mesh mesh = kb.getMesh();

		// An empty plane array, so the cylinder test uses no plane clipping.
		final Plane3d[] planes = new Plane3d[0];

		// Stale entries are removed before lookups so that expired occupants are checked again.
		mem.expire(kb);

		final Map<Integer, NearOccs> nearOccs = new HashMap<>();
		// Visible if the straight path to the occupant's location is clear. Otherwise each extra
		// point of its body is tried. occPtCache is shared by all sources for one occupant, so
		// each point's triangle lookup runs only once.
		final TriFunction<TriPoint, Occupant, Map<Point3d, TriPoint>, Boolean> isOccVis = (src, occ, occPtCache) ->
			{
			if(!mesh.isPathObstructed(src.tri, src.p, occ.tri, occ.loc, 0.0, EdgeFilters.acceptAll()))
				return true;

			final Point3d[] extraPoints = occ.bodyShape.getExtraVisibilitySourcePoints();
			for(final Point3d extraPoint : extraPoints)
				{
				occPtCache.computeIfAbsent(extraPoint, k ->
					{
					final Tri tri = kb.getMesh().getTri(k);
					return tri != null ? new TriPoint(tri, k) : null;
					});
				}

			return occPtCache.values().stream().anyMatch(tp -> !(tp == null || mesh.isPathObstructed(src.tri, src.p, tp.tri, tp.p, 0.0, EdgeFilters.acceptAll())));
			};
		final double now = kb.getCurrentSimTime();
		final Function<Integer, NearOccs> newNearOccs = x -> new NearOccs();
		final Function<Occupant, OccVis> newOccVis = occ ->
			 {
			 boolean vis = false;
			 final Map<Point3d, TriPoint> occPtCache = new HashMap<>();
			 for(final TriPoint curTp : visSourcePoints)
				{
				if(isOccVis.apply(curTp, occ, occPtCache))
					{
					vis = true;
					break;
					}
				}

			 // For example, at now = 10 a visible result expires at 14 and a hidden one at 10.5.
			 final double expiryTime = vis ? now + VISIBLE_MEMORY : now + HIDDEN_MEMORY;
			 return new OccVis(vis, expiryTime);
			 };

		final IResult onOccFound = (x, containment) ->
			{
			final OccAgent otherAgent = (OccAgent)x;

			// Don't include us
			if(otherAgent == oa) return;

			OccVis occVis = null;
			for(final AgentFilter filter : filters)
				{
				// Are they too far?
				final double agentRadius = otherAgent.getCollisionShape().getEnclosingRadius();
				// Compares edge distance, not center distance. A center 5.3 away with a 0.3 radius
				// gives 5.0, which passes a filter radius of 5.
				if((dist2d(seekStart.p, otherAgent.getPos()) - agentRadius) > filter.radius) continue;

				// Accept and add to result set?
				if(!filter.filter.test(otherAgent)) continue;

				// Visibility is computed at most once per occupant per call, and only after some
				// filter has accepted it. The result is then stored in memory.
				if(occVis == null) occVis = mem.occVis.computeIfAbsent(otherAgent.getOcc(), newOccVis);

				// A hidden occupant is excluded from every remaining filter, not just this one.
				if(!occVis.visible) break;

				nearOccs.computeIfAbsent(filter.id, newNearOccs).occs.add(otherAgent);
				}
			};


		// One cylinder query covers all filters by using the largest radius. testCyl takes the
		// squared radius, and the cylinder runs from the agent's z up by its height.
		double searchRadius = 0.0;
		for(final AgentFilter filter : filters)
			{ if(filter.radius > searchRadius) searchRadius = filter.radius; }
		kb.findOccs(OccLocator.testCyl(
			seekStart.p,
			searchRadius*searchRadius,
			seekStart.p.z,
			seekStart.p.z + oa.getOcc().height,
			planes), false, onOccFound);


		// For a selected agent, a debug hook is registered that returns the union of all filter
		// sets. Otherwise the hook is cleared.
		if (oa.isSelected()) kb.getProps().setDbgFunc(oa.getOcc(), "nearoccs", () ->
			{
			final IdentityHashSet result = new IdentityHashSet();
			for(final Map.Entry<Integer, NearOccs> ent : nearOccs.entrySet()) result.addAll(ent.getValue().occs);
			return result;
			});
		else kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);

		return nearOccs;
		}

	/**
	 * A collision along a traced direction. wall is null with dist 0 when the trace itself failed.
	 */
	public static class WallHit implements Serializable
		{
		static final long serialVersionUID = 1L;
		public final WingedEdge wall;
		public final double dist;
		public final TriPoint loc;

		public WallHit(WingedEdge xwall, double xdist, TriPoint xloc)
			{ wall = xwall; dist = xdist; loc = xloc; }
		}

	/**
	 * Orders hits by ascending distance.
	 */
	private static final Comparator<Pair<OccAgent,Double>> s_occHitComp =
		new Comparator<Pair<OccAgent,Double>>()
			{
			public int compare(Pair<OccAgent,Double> p1, Pair<OccAgent,Double> p2)
				{
				return Double.compare(p1.v2, p2.v2);
				}
			};

	public static class NearOccs implements Serializable
		{
		static final long serialVersionUID = 1L;
		public final List<OccAgent> occs;

		public NearOccs() { this(new ArrayList<OccAgent>()); }
		public NearOccs(List<OccAgent> xoccs)
			{ occs = xoccs; }
		}

	/**
	 * OBSTRUCT comes only from getFlow, when the neighbor's velocity is missing or zero.
	 */
	public static enum Flow { MERGE, COUNTER, CROSS, OBSTRUCT }

	/**
	 * id keys the result map of senseNearOccs. radius bounds the edge distance from the agent, and
	 * filter must accept the occupant.
	 */
	public static class AgentFilter
		{
		public final int id;
		public final Predicate<OccAgent> filter;
		public final double radius;
		public final double fov;
		public AgentFilter(int id, Predicate<OccAgent> filter, double radius, double fov)
			{ this.id = id; this.filter = filter; this.radius = radius; this.fov = fov; }
		}

	public static final String PROX_FRUS_KEY = "prox_frustum";
	}
