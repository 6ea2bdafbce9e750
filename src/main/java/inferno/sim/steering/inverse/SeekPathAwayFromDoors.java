/*
 * Picks a point for an agent to walk to where a per-room distance field is as high as it can
 * reach, and turns that point into a seek curve. generateSeekCurve fans out sample directions
 * around the agent. It adds the field's stored best direction and a null-direction "stay" entry,
 * scores each with getMaxDistInDirection and caches the sorted list in d_dirs. At most once per
 * DT_COLLISIONS it re-scores the leading candidates with getDistAtFirstOccHit, which cuts a
 * direction short at the first predicted collision with another agent, and picks a winner using
 * tolerances and anti-chatter rules. The chosen point, last direction and hit point persist
 * between calls and feed the next tie-breaks, getWeights and getTimeLimit.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.ConnectedMesh;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Steers the agent toward the reachable point furthest away from the doors,
 * taking other agents in the way into account.
 */
public class SeekPathAwayFromDoors extends ASeek implements Serializable{
	static final long serialVersionUID = 1;

	/**
	 * Sim time before which a changed field id alone does not force a d_dirs recompute; set
	 * DT_DISTMAPS ahead on each recompute.
	 */
	private double d_tNextDistMapCalc = 0;
	/**
	 * Sim time of the next collision re-scoring; set to now on each recompute so the fresh list is
	 * scored in the same call.
	 */
	private double d_tNextCollCalc = 0;
	/**
	 * Agent position at the last d_dirs recompute; isSeekDirsDirty measures movement from it.
	 */
	private Point3d d_lastLoc;
	/**
	 * Target chosen at the last collision re-scoring, or null for standing still; reused until the
	 * next one.
	 */
	private Point3d d_lastSeekPoint;
	/**
	 * Collision point of the last chosen candidate, or its end point when nothing was hit;
	 * getWeights works from it.
	 */
	private Point3d d_lastHitPoint;
	/**
	 * Unit direction toward the last target, or the facing direction when there is none; it
	 * anchors sampling and angle tie-breaks.
	 */
	private Vector3d d_lastSeekDir;
	/**
	 * Scored candidates, sorted with the highest field value first.
	 */
	private DirDist[] d_dirs;
	private static final double DT_COLLISIONS = 1.0; // how long we're allowed to hold the last dirs for collision calc
	private static final double DT_DISTMAPS = 1.0;
	/**
	 * Lower bound on personal space when deciding whether nearby agents justify moving on.
	 */
	private static final double HAPPY_GAP = 0.6;
	/**
	 * 0.25 ft in meters, used as the tolerance when comparing field values.
	 */
	private static final double DIST_TOL =
			UnitDouble.convert(0.25, NonSI.FOOT, SI.METER);
	private static final double ANGLE_TOL = Math.toRadians(2);
	private int d_lastDistMapId = -1;
	/**
	 * Copy of the field's dataBounds at the last recompute; getTimeLimit uses element 1 as the
	 * field maximum.
	 */
	private double[] d_lastDistFromDoorsRange = {0, 0};
	/**
	 * Field value at the agent's position at the last recompute.
	 */
	private double d_currDistFromDoors = 0;
	public final boolean avoidAllDoors;
	
	public SeekPathAwayFromDoors(KB kb, OccAgent agent, boolean avoidAllDoors){
		super(kb, agent, DT_DISTMAPS);
		this.avoidAllDoors = avoidAllDoors;
	}
	
	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue queue){
		
	}
	
	@Override
	public PathFollow getPathFollow(OccAgent agent){
		return null;
	}
	
	@Override
	public double getTimeLimit(KB kb, OccAgent agent){
		double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), null);
		return (d_lastDistFromDoorsRange[1] - d_currDistFromDoors) / maxVel;
	}
	
	/**
	 * Recompute when nothing is cached, or when the field id changed and the throttle has elapsed,
	 * or after moving at least 1 unit, or after moving 0.1 units once collision re-scoring is due.
	 */
	private boolean isSeekDirsDirty(KB kb, OccAgent agent, ValueFld fld){
		if(d_lastLoc == null || d_dirs == null)
			return true;
		if(fld.id != d_lastDistMapId && kb.getCurrentSimTime() >= d_tNextDistMapCalc)
			return true;
		
		double dSq = agent.getPos().distanceSquared(d_lastLoc);
		if(dSq >= 1.0)
			return true;
		if(kb.getCurrentSimTime() >= d_tNextCollCalc && dSq >= 0.1*0.1)
			return true;
		return false;
	}
	
	public double getCurrDistFromDoors(){
		return d_currDistFromDoors;
	}
	
	public double[] getDistFromDoorsRange(){
		return d_lastDistFromDoorsRange;
	}
	
	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo info){
		BehaviorWeights result = super.getWeights(kb, info);

		if (d_lastHitPoint != null)
		{
			double d = info.oa.getPos().distance(d_lastHitPoint);
			
			if (d < 2*info.oa.getShape().getEnclosingRadius())
			{
				result.seek = KnownFuncs.linInterp(0, 2, 2*info.oa.getShape().getEnclosingRadius(), result.seek, d);
				// reduce the seek weight
			}
		}
		
		return result;
	}
	
	/**
	 * Twelve headings 30 degrees apart after a NaN in slot 0; the assert after scoring expects the
	 * first sampled direction to be null, which is the stay-in-place candidate.
	 */
	private final static double[] angles = new double[]{
		Double.NaN,
		Math.toRadians(0), Math.toRadians(30), Math.toRadians(60), Math.toRadians(90), Math.toRadians(120), Math.toRadians(150),
		Math.toRadians(180), Math.toRadians(210), Math.toRadians(240), Math.toRadians(270), Math.toRadians(300), Math.toRadians(330)
	};
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent)throws LostException{
		// An agent that cannot move gets a zero-length curve at its own position.
		if(OccAgent.getTotalMaxVel(kb, agent.getOcc()) == 0)
			return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(), agent.getPos()), 
					false, Predicates.alwaysFalse());
		final ANode currNode = agent.getOcc().curNode;
		ANode.DistFldInfo distMap;
		// avoidAllDoors selects the field measured from all doors; otherwise the node's door field
		// is used.
		if(avoidAllDoors)
			distMap = currNode.getAllDoorsDistMap(kb);
		else
			distMap = currNode.getDoorDistMap(kb);
		ValueFld dists = distMap.dists;
		// Anchoring on the last seek direction keeps the sample fan and angle tie-breaks stable
		// between calls.
		final Vector3d startDir = d_lastSeekDir != null ? d_lastSeekDir : agent.getDirFacing();
		// Paths may not cross dangerous edges (one-way doors per the agent's flag) or the doors
		// out of the current room.
		final Predicate<WingedEdge> edgeFilter =
				Filters.and(EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors), EdgeFilters.reject(currNode.getDoorsOutOfRoom()));
		final boolean updateDirs = isSeekDirsDirty(kb, agent, dists);
		if(updateDirs){
			d_tNextCollCalc = kb.getCurrentSimTime();
			List<Vector3d> dirs = Arrays.asList(InvSteerUtil.generateSampleDirs(kb, agent, startDir, angles));
			
			// The field's best direction at the agent's location joins the candidates; the list
			// from Arrays.asList is fixed-size, so it is copied before adding.
			Vector3d maxDistDir = distMap.maxDistDirs.getValue(agent.getLoc());
			
			if(maxDistDir != null && maxDistDir.lengthSquared() > 0){
				dirs = new ArrayList<>(dirs);
				dirs.add(maxDistDir);
			}
			DirDist di[] = new DirDist[dirs.size()];
			for(int i = 0; i < dirs.size(); ++i){
				di[i] = getMaxDistInDirection(kb, agent, dirs.get(i), dists);
			}
			assert di[0].dir == null;
			final double currDistFromDoors = di[0].distFromDoors;
			// Sort by field value descending; on equal values the stay entry comes first, then the
			// smallest 2D angle from startDir.
			Arrays.sort(di, (d1, d2) -> {
				int c = Double.compare(d2.distFromDoors, d1.distFromDoors);
				if(c != 0) return c;
				if(d1.dir == null) return -1;
				if(d2.dir == null) return 1;
				
				// on ties, closer to startDir first
				final Vector3d startDir1 = startDir;
				c = Double.compare(Util.angle2d(d1.dir, startDir1), Util.angle2d(d2.dir, startDir1));
				return c;
			});
			d_dirs = di;
			
			d_lastLoc = agent.getPos();
			d_lastDistMapId = dists.id;
			d_lastDistFromDoorsRange = Arrays.copyOf(dists.dataBounds, dists.dataBounds.length);
			d_currDistFromDoors = currDistFromDoors;
			d_tNextDistMapCalc = kb.getCurrentSimTime() + DT_DISTMAPS;
		}
		// Between collision re-scorings the previous target is reused unchanged.
		Point3d result = d_lastSeekPoint;
		
		if(kb.getCurrentSimTime() >= d_tNextCollCalc){
			DirDist di = null;
			// Starting at -Double.MAX_VALUE lets the first candidate examined win.
			double currDistFromDoors = -Double.MAX_VALUE;
			final double minAntiChatterDist = 1.5 * agent.getShape().getEnclosingRadius();
			
			DirDist zero = null;
			// find the candidate for staying in place
			for(DirDist d : d_dirs)
				if(d.dir == null){
					zero = d;
					break;
				}
			
			// memoized reachability of other agents, avoiding dangerous edges and doors out of the room
			IdentityHashMap<OccAgent, Boolean> test_memo = new IdentityHashMap<>();
			TriPoint testPt = agent.getLoc();
			final Function<OccAgent, Boolean> isTestDestValid = otherAgent -> !kb.getMesh().isPathObstructed(testPt, otherAgent.getLoc(), 0, edgeFilter);
			final Predicate<OccAgent> isTestDestValidMemo = otherAgent -> test_memo.computeIfAbsent(otherAgent, isTestDestValid);
			
			final DirDist[] d_dists = new DirDist[d_dirs.length];
			DirDist noCollisionVelTest = null;
			// Candidates come in descending cached value, so scanning stops once one falls below
			// the current best by more than DIST_TOL.
			for(int i = 0; i < d_dirs.length; ++i){
				DirDist d = d_dirs[i];
				if(theUtil.lt(d.distFromDoors, currDistFromDoors, DIST_TOL))
					break;
				
				DirDist dist1 = getDistAtFirstOccHit(kb, agent, currNode, dists, d, isTestDestValidMemo);
				
				// A NaN marks the stay candidate; it keeps its cached entry.
				if(Double.isNaN(dist1.distFromDoors))
					dist1 = d;
				d_dists[i] = dist1;
				// The first directed candidate after re-scoring, kept as a fallback.
				if(d.dir != null && noCollisionVelTest == null)
					noCollisionVelTest = dist1;
				
				// A negative result means the re-scored candidate beats the current best by more
				// than DIST_TOL; within tolerance the smaller angle from startDir wins, then the
				// longer travel.
				int compare = theUtil.compare(currDistFromDoors, dist1.distFromDoors, DIST_TOL);
				// similar distmap vals -- prefer angle closest to startDir, then max dist
				if(compare == 0){
					compare = theUtil.compare(
							dist1.dir != null ? Util.angle2d(dist1.dir, startDir) : 0,
							di.dir != null ? Util.angle2d(di.dir, startDir) : 0, ANGLE_TOL);
					if(compare == 0){
						compare = Double.compare(di.distAlongDir2d, dist1.distAlongDir2d);
					}
				}
				if(compare < 0){
					// skip directions that are barely better than staying in place
					if(dist1.dir != null && zero != null){
						final double dist = Math.abs(dist1.distFromDoors - zero.distFromDoors);
						if(dist < minAntiChatterDist)
							// make max allowed dist really small if we're near our anchor dir,
							// so we do takeoff in that dir
							if(dist <= KnownFuncs.linInterp(0,0,Math.PI, minAntiChatterDist,
								Util.angle2d(startDir, dist1.dir)))
								continue;
					}
					di = dist1;
					currDistFromDoors = di.distFromDoors;
				}
			}
			
			// staying in place won, but a better ranked candidate was blocked by moving agents:
			// take the first directed candidate instead
			if(di.dir == null && d_dirs[0].dir != null && noCollisionVelTest != null){
				boolean hitCollision = false;
				for(DirDist d : d_dists){
					if(d == di)
						break;
					hitCollision |= d.hitSeekingOccs;
					if(hitCollision)
						break;
				}
				if(hitCollision)
					di = noCollisionVelTest;
			}
			
			// A null result means standing still.
			if(di.dir == null)
				result = null;
			else
				result = di.endPt;
			
			// With door-only avoidance, the agent keeps moving only when another agent or an
			// active door is close.
			if(di.dir != null && avoidAllDoors == false){
				// only keep moving if another agent or an active door is close by
				final Set<OccAgent> group = getGroup(agent);
				// The check applies only when every group member is in the current room.
				final boolean commonRoom = group.stream().allMatch(occ -> occ.getOcc().tri.node == currNode);
				if(commonRoom){
					final double oaRad = agent.getShape().getEnclosingRadius();
					final double personalSpace = Math.max(HAPPY_GAP, agent.getOcc().comfortDist);
					final double r = personalSpace + oaRad;
					// Vertical cylinder of radius personal space plus own radius, from the agent's
					// z up to its height.
					final ITest testOccs = OccLocator.testCyl(agent.getPos(), r * r, agent.getPos().z, agent.getPos().z + agent.getOcc().height);
					final Vector3d dir = di.dir;
					final DirDist zeroDir = zero;
					// Group members never count, and an agent avoiding this one always counts.
					// Others must be within personal space; one behind or beside counts, and one
					// ahead counts only if it stands where the field is lower than at our stay
					// point.
					Predicate<OccAgent> intersectsSeekDir = otherOcc -> {
						if(group.contains(otherOcc))
							return false;
						if(otherOcc.getAvoidOcc() == agent)
							return true;
						final double dist = Util.dist2d(agent.getPos(), otherOcc.getPos());
						final double personalSpaceDist = dist - oaRad - otherOcc.getShape().getEnclosingRadius();
						// reject if we're not close to him
						if(personalSpaceDist > personalSpace)
							return false;
						
						Vector3d dPos = Util.vector2d(agent.getPos(), otherOcc.getPos());
						
						// ahead of us: only counts if closer to the doors than staying in place
						if(Util.dot2d(dPos, dir) >= 0){
							return dists.getValue(otherOcc.getLoc()) < zeroDir.distFromDoors;
						}
						return true;
					};
					boolean hitOcc[] = new boolean[]{false};
					try{
						// CancellationException ends the search at the first hit; it is caught
						// right below.
						kb.findOccs(testOccs, true, (occ,containment) -> {
							if(intersectsSeekDir.test(occ)){
								hitOcc[0] = true;
								throw new CancellationException();
							}
						});
					}
					catch(CancellationException ex){}
					
					// A door counts when the agent is within its largest source geometry radius
					// plus the agent's collision radius. An empty source list leaves the radius at
					// -Double.MAX_VALUE, so that door never counts.
					for(WingedEdge e : currNode.getActiveDistanceMapDoors()){
						final double doorRadius;
						if(e.data.node.getOccSources() != null){
							double r1 = -Double.MAX_VALUE;
							for(OccSource src : e.data.node.getOccSources())
								if(src.getMaxGeomRadius() > r1)
									r1 = src.getMaxGeomRadius();
							doorRadius = r1;
						}
						else
							doorRadius = 0;
						double d = Inter.pointLineSegDistance(agent.getPos(), e.base.n1.p, e.base.n2.p);
						if(d < doorRadius + OccAgent.getGeomCollisionShape(agent.getOcc(), kb, agent.getLoc().p, false, false).getEnclosingRadius()){
							hitOcc[0] = true;
							break;
						}
					}
					// Nothing pressing nearby, so stand still.
					if(!hitOcc[0])
						result = null;
				}
			}
			d_lastSeekPoint = result;
			d_lastHitPoint = di.hitPt;
			if(result != null){
				d_lastSeekDir = Util3D.vector(agent.getPos(), result);
				// If the target coincides with our position the direction has no length, so the
				// facing direction is used.
				double mag = Util3D.safeNormalize(d_lastSeekDir, 1E-12);
				if(mag == 0)
					d_lastSeekDir = agent.getDirFacing();
			}
			else
				d_lastSeekDir = agent.getDirFacing();
			d_tNextCollCalc = kb.getCurrentSimTime() + DT_COLLISIONS;
		}
		
		LineSeg3D path;
		// Standing still is a zero-length segment, and curve generation is told the path is empty.
		if(result == null)
			path = new LineSeg3D(agent.getPos(), agent.getPos());
		else
			path = new LineSeg3D(agent.getPos(), result);
		SeekCurve curve = Util.generateSeekCurve(kb, agent, path, path.lengthSq() > 0, edgeFilter);
		return curve;
	}
	
	/**
	 * Formation members in an identity set when there is a leader, otherwise just the agent
	 * itself.
	 */
	private static Set<OccAgent> getGroup(OccAgent agent){
		IFormationLeaderAgent lead = agent.getOcc().formationLeader;
		if(lead != null)
			return new IdentityHashSet<>(lead.getFormation());
		return Collections.singleton(agent);
	}
	
	// returns the dir, distance along the dir and distance from doors of given dir,
	// given the distmap specified by fld
	private DirDist getMaxDistInDirection(KB kb, OccAgent agent, Vector3d dir, ValueFld fld){
		// A null direction is the stay candidate: the field at our location, with NaN read as 0.
		if(dir == null){
			Point3d pt = agent.getPos();
			double d = fld.getValue(agent.getLoc());
			if(Double.isNaN(d))
				d=0;
			return new DirDist(dir, d, 0, pt, pt, false);
		}
		ConnectedMesh.Tri start = fld.mesh.find(agent.getPos());
		if(start == null)
			return new DirDist(dir, 0, 0, agent.getPos(), agent.getPos(), false);
		Vector3d dir2d = new Vector3d(dir.x, dir.y, 0);
		// A purely vertical direction scores the field at the current position.
		if(Util3D.safeNormalize(dir2d, 0) == 0)
			return new DirDist(dir, fld.getValue(start, agent.getPos()), 0, agent.getPos(), agent.getPos(), false);
		ConnectedMesh.EdgeCrossing cr = null;
		try{
			cr = fld.mesh.getCrossedEdges(start, agent.getPos(), dir2d, Double.MAX_VALUE);
		}
		catch(ConnectedMesh.CrossedEdgesException ex){
		}
		// With no crossings (or a crossing failure) the field is sampled one unit along dir, but
		// the end point stays at the agent.
		if(cr == null){
			// no crossings: sample the field one unit along dir
			Point3d newPt = Util3D.linePoint(agent.getPos(), dir, 1);
			final Tri newTri = kb.getMesh().getTri(newPt);
			if(newTri == null)
				return new DirDist(dir, 0, 0, agent.getPos(), agent.getPos(), false);
			double d = fld.getValue(new TriPoint(newTri, newPt));
			return new DirDist(dir, d, 0, agent.getPos(), agent.getPos(), false);
		}
		
		// stop short of the wall by the agent's reach
		double geomWidth = agent.getGeomCollisionShape(kb, false, false).getDistToFront();
		// The crossing chain runs from the outermost crossing back through parents with smaller t.
		// Travel is capped at the outermost t minus the agent's front distance. For example, t=5
		// with front 0.4 caps it at 4.6 and drops crossings at t of 4.6 or more.
		double maxDistAlongDirWall = Math.max(0, cr.t - geomWidth);
		for(;cr != null && cr.t >= maxDistAlongDirWall; cr = cr.parent);
		
		if(cr == null){
			Point3d endPt = Util.projectAlongZEq(Util3D.linePoint(agent.getPos(), dir2d, maxDistAlongDirWall), start.plane);
			return new DirDist(dir, fld.getValue(start, endPt), maxDistAlongDirWall, endPt, endPt, false);
		}
		
		// End point at the cap, projected onto the plane of the triangle entered at the last
		// crossing kept.
		Point3d endPt = Util.projectAlongZEq(Util3D.linePoint(cr.enterLoc, dir2d, maxDistAlongDirWall - cr.t),
				cr.enterTri.plane);
		double currMaxDistSum = fld.getValue(cr.enterTri, endPt);
		double distAlongDir = maxDistAlongDirWall;
		// walk back over the crossed edges, keeping the crossing with the highest value
		while(cr != null && cr.t > 0){
			ConnectedMesh.Vertex v1 = cr.edge.n1;
			ConnectedMesh.Vertex v2 = cr.edge.n2;
			double t = Util3D.tOnLineSeg(v1.p, v2.p, cr.enterLoc);
			
			// Field value at the crossing, linearly interpolated between the edge's vertex values
			// by the crossing's position on the edge.
			double d = theUtil.lerp(fld.vertVals.applyAsDouble(v1.id), fld.vertVals.applyAsDouble(v2.id), t);
			// on ties, prefer the closer crossing
			if(d >= currMaxDistSum){
				distAlongDir = cr.t;
				currMaxDistSum = d;
				endPt = cr.enterLoc;
			}
			cr = cr.parent;
		}
		
		return new DirDist(dir, currMaxDistSum, distAlongDir, endPt, endPt, false);
	}
	
	private DirDist getDistAtFirstOccHit(KB kb, OccAgent agent, ANode startNode, ValueFld fld, 
			DirDist dest, Predicate<OccAgent> isTestDestValid){
		// The stay candidate returns NaN so the caller keeps its cached entry.
		if(dest.dir == null)
			return new DirDist(null, Double.NaN, 0, agent.getPos(), agent.getPos(), false);
		Vector3d dir = dest.dir;
		Vector3d tri2d = Util.vector2d(agent.getPos(), dest.endPt);
		double mag = tri2d.length();
		if(mag == 0) // end point is where we already are
			return dest;
		// The direction to the candidate's end point is projected onto our triangle's plane and
		// normalized, and the travel length is converted to match.
		Util.projectAlongZEq(agent.getOcc().tri.plane, tri2d);
		double mag2 = Util3D.safeNormalize(tri2d, 0);
		if(mag2 == 0)
			return dest;
		// dist to travel, projected onto our tri's plane
		double travelDist2d = Util.projectTAlongZ(tri2d, mag);
		try {
			Mesh.EdgeCrossing ec = agent.getCrossedEdges(kb.getMesh(), agent.getLoc(), tri2d,
					Predicates.alwaysTrue(), travelDist2d);
			List<Mesh.EdgeCrossing> crossedEdges = ec != null ? ec.flatten() : Collections.<Mesh.EdgeCrossing>emptyList();
			if(ec != null)
				travelDist2d = ec.type.terminal ? ec.t : travelDist2d;
			
			Point3d[] collRect = getCollRect(agent, tri2d, travelDist2d);
			final Set<OccAgent> group = getGroup(agent);
			List<OccAgent> neighbors = new ArrayList<>();
			final ANode endNode = startNode;
			// Only agents in the start node, outside our group and reachable per the memoized test
			// are collision neighbours.
			kb.findOccs(new RectAABoxTest(collRect), true, (oa, containment) -> {
				if(oa.getOcc().curNode == endNode && !group.contains(oa) && isTestDestValid.test(oa))
					neighbors.add(oa);
			});
			double vel = OccAgent.getMaxVel(kb, agent.getOcc(), tri2d);
			Vector3d p = Util3D.scale(tri2d, vel);
			IAgentBodyShape orieShape = agent.getShape().orientTo(tri2d);
			// Collision is predicted over travel time at max speed, so the hit time times vel
			// gives the distance reached.
			Pair<OccAgent, Double> hit = agent.getOccCollision(travelDist2d / vel, OccAgent::getShape, OccAgent::getVel, otherAgent -> otherAgent.getVel().length(),
					newPos -> {
						return orieShape.moveTo(newPos); 
					}, p, agent.getPos(), crossedEdges, neighbors,
					isTestDestValid, false);
			if(hit.v1 != null){
				travelDist2d = hit.v2 * vel;
				TriPoint hitPt = Mesh.EdgeCrossing.find(agent.getLoc(), tri2d, ec, travelDist2d);
				Point3d endPt;
				// hitSeekingOccs marks a hit on an agent that is not waiting, which the caller
				// uses to override standing still.
				boolean hitSeekingOccs = !hit.v1.isWaiting(kb);
				// With collision factor 0 the target becomes the hit point; otherwise the original
				// end point is kept and only the value changes.
				if(agent.getCollisionFactor() == 0){
					endPt = hitPt.p;
				}
				else
					endPt = dest.endPt;
				return new DirDist(tri2d, fld.getValue(hitPt), travelDist2d, hitPt.p, endPt, hitSeekingOccs);
			}
		} catch (Mesh.CrossedEdgesException e) {
		}
		// no occs hit, leave it as we found it
		return new DirDist(tri2d, dest.distFromDoors, travelDist2d, dest.endPt, dest.endPt, false);
	}
	
	/**
	 * Rectangle in the xy plane at the agent's z: 2r wide, from r behind to distToFront + r ahead,
	 * corners back-left, back-right, front-right, front-left. For example, r=0.3 and distToFront=2
	 * give 0.6 by 2.6.
	 */
	private static Point3d[] getCollRect(OccAgent agent, Vector3d v, double distToFront){
		Point3d[] rect = new Point3d[4];
		Point3d p = agent.getPos();
		Vector3d d_orth = new Vector3d(v.x, v.y, 0);
		Util3D.safeNormalize(d_orth, 0);
		Vector3d d_parallel = d_orth;
		d_orth = new Vector3d(-d_parallel.y, d_parallel.x, p.z);
		
		double w2 = agent.getShape().getEnclosingRadius();
		d_parallel.scale(w2);
		d_orth.scale(w2);
		// back corners one radius behind us, front corners distToFront + radius ahead
		rect[0] = new Point3d(p.x + d_orth.x - d_parallel.x, p.y + d_orth.y - d_parallel.y, p.z);
		rect[1] = new Point3d(p.x - d_orth.x - d_parallel.x, p.y - d_orth.y - d_parallel.y, p.z);
		d_parallel.scale((distToFront + w2) / w2);;
		rect[2] = new Point3d(p.x - d_orth.x + d_parallel.x, p.y - d_orth.y + d_parallel.y, p.z);
		rect[3] = new Point3d(p.x + d_orth.x + d_parallel.x, p.y + d_orth.y + d_parallel.y, p.z);
		return rect;
	}
	
	/**
	 * One candidate: a null dir means staying put. distFromDoors is the field value reached, and
	 * hitPt equals endPt unless a collision was predicted.
	 */
	private static class DirDist implements Serializable{
		public final Vector3d dir;
		public final double distFromDoors;
		public final double distAlongDir2d;
		public final Point3d hitPt;
		public final Point3d endPt;
		public final boolean hitSeekingOccs;
		
		public DirDist(Vector3d dir, double distFromDoors, double distAlongDir2d, Point3d hitPt, Point3d endPt, boolean hitSeekingOccs){
			this.dir = dir;
			this.distFromDoors = distFromDoors;
			this.distAlongDir2d = distAlongDir2d;
			this.hitPt = hitPt;
			this.endPt = endPt;
			this.hitSeekingOccs = hitSeekingOccs;
		}
		
		@Override
		public String toString(){
			return String.format("%s: distFromDoors=%g distAlongDir=%g hitSeekingOccs=%s", 
					dir, distFromDoors, distAlongDir2d, Boolean.toString(hitSeekingOccs));
		}
	}
	
	/**
	 * Broad-phase test for findOccs: the box's mmm, Mmm, MMm and mMm corners are checked for 2D
	 * overlap with the rectangle, giving only INTERSECTS or OUTSIDE. The corner buffer is reused
	 * across calls.
	 */
	private static class RectAABoxTest implements ITest<AABox>{
		public final Point3d[] rect;
		private final Point3d[] d_bbPoints = new Point3d[]{
				new Point3d(), new Point3d(), new Point3d(), new Point3d()
		};
		
		public RectAABoxTest(Point3d[] rect){
			this.rect = rect;
		}
		
		@Override
		public Containment test(AABox bb){
			bb.mmm(d_bbPoints[0]);
			bb.Mmm(d_bbPoints[1]);
			bb.MMm(d_bbPoints[2]);
			bb.mMm(d_bbPoints[3]);
			return Inter.testRectRect2d(rect, d_bbPoints, 1E-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}
}
