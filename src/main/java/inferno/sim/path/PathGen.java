package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.util.IdSet;
import inferno.util.Util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A utility class to provide pathfinding functions and classes.
 */
@SuppressWarnings("boxing")
public class PathGen implements Serializable {
	static final long serialVersionUID = 1L;
	private PathGen() {}
	/**
	 * Keeps X and Y only; height is dropped.
	 */
	private static Point2d p2d(IPathSeek p) {
		return new Point2d(p.getSeekPt().p.x, p.getSeekPt().p.y);
	}
	/**
	 * inspect path starting at point startIndex and return the last index to prune, or startIndex if there's nothing to prune.
	 */
	public static int prunePoints(KB kb, IPath path, int startIndex, boolean ignoreDoors) {
		
		/* find first point in the set of adjacent coordinate duplicates.
		 * don't allow duplicates that include doors if ignoreDoors==false */
		int n = path.getNumPoints(false);
		// An empty path gives -1; getPrunedPath returns null before it could ask.
		if(n == 0) return -1;
		// With at most two points from startIndex on, nothing between them can go, so the last
		// index is returned; e.g. n 5 and startIndex 3 give 4.
		if(startIndex >= n - 2) return n - 1;
		
		IPathSeek point1 = path.pointAt(startIndex);
		
		Point2d p1 = p2d(point1);
		WingedEdge we1 = Inter.getEdgeForTriPoint(point1.getSeekPt());
		boolean isDoor1 = we1 != null && we1.isTransportDoor();
		int i = startIndex + 1;
		for(; i < n; ++i) {
			IPathSeek point2 = path.pointAt(i);
			// Duplicates are matched in XY only, within 1e-12; height is ignored.
			if(!p1.epsilonEquals(p2d(point2), 1e-12)) break;
			// A duplicate run starting on a transport door stops at the next transport-door point,
			// so stacked door points are both kept.
			if(isDoor1) {
				WingedEdge we = Inter.getEdgeForTriPoint(point2.getSeekPt());
				if(we != null && we.isTransportDoor()) break;
			}
		}
		// the next distinct point is the last one
		if(i == n - 1) return i;
		
		// this was the last point- process it and return early
		if(i >= n) return n - 1;
		
		// establish a vector from the first nonduplicate point, and
		// test each point between that point and the end for incidence.
		IPathSeek startingPt = path.pointAt(i);
		Point2d firstp2d = p2d(startingPt);
		Vector2d vect = Util2D.vector(p1, firstp2d);
		double prevr = 1;
		// Without ignoreDoors, the loop starts at the first distinct point so a door there stops
		// pruning at it. That point lies at r 1 on the line, so the collinear test alone would
		// pass it.
		if(ignoreDoors) ++i;
		for(; i < n; ++i) {
			IPathSeek point = path.pointAt(i);
			if(!ignoreDoors) {
				WingedEdge we = Inter.getEdgeForTriPoint(point.getSeekPt());
				// Here any door, not only transport doors, ends the run, and the door point is the
				// index kept.
				if(we != null && we.isDoor()) return i; // break if door!
			}
			Point2d p2 = p2d(point);
			// r is in units of vect, so the first distinct point sits at r 1 and a point twice as
			// far along the line at r 2.
			double r = Inter2D.nearestTOnLine(p1, vect, p2);
			// The run ends at the previous point when r falls back by more than 1e-9 or the point
			// leaves the line by more than 1e-6. E.g. from (0,0) through (1,0), the point (3,0.1)
			// ends it.
			if(theUtil.lt(r, prevr, 1e-9) || p2.distanceSquared(Util2D.linePoint(p1, vect, r)) > 1e-12) return i - 1;
			prevr = r;
		}
		return n - 1;
	}
	/**
	 * Keeps the first point and each index prunePoints returns; null for an empty path or when
	 * fewer than two points remain.
	 */
	public static IPath getPrunedPath(KB kb, IPath path, boolean ignoreDoors) {
		int n = path.getNumPoints(false);
		if(n == 0) return null;
		
		ArrayList<IPathSeek> newPath = new ArrayList<IPathSeek>();
		newPath.add(path.pointAt(0));
		int startIndex = 0;
		while(startIndex < n - 1) {
			int nextIndex = prunePoints(kb, path, startIndex, ignoreDoors);
			if(nextIndex != startIndex) newPath.add(path.pointAt(nextIndex));
			startIndex = nextIndex;
		}
		// don't return degenerate paths
		if(newPath.size() < 2) return null;
		
		return new Path(newPath);
	}
	/**
	 * Exactly one edge gives an EdgeGoal; any other count, zero included, gives a MultiEdgeGoal.
	 */
	public static IPathGoal newEdgeGoal(WingedEdge... edges) {
		return edges.length == 1 ? new EdgeGoal(edges[0]) : new MultiEdgeGoal(edges);
	}
	public static IPathGoal newEdgeGoal(Collection<WingedEdge> edges) {
		return edges.size() == 1 ? new EdgeGoal(edges.iterator().next()) : new MultiEdgeGoal(edges);
	}
	/**
	 * An edge with no split entry counts as travellable; the array is indexed by edge id, so it
	 * must cover every id.
	 */
	private static boolean isTravellable(Mesh.SplitEdge[] splitEdges, WingedEdge we) {
		Mesh.SplitEdge se = splitEdges[we.id];
		return se == null || se.isTravellable();
	}
	
	/** if successful, returns a Pair holding:<br>
	 * <b>v1</b> the List of TriPoints representing the path<br>
	 * <b>v2</b> the List of TriEdges representing the edges crossed to get to the goal */
	public static Pair<List<TriPoint>,List<TriEdge>> getPath(Mesh mesh, Tri tri, WingedEdge we, Vertex v, Point3d pt,
			IPathGoal goal, double rad, double maxPathDist, Predicate<PathChange> pred) {
		// Only an AStarSuccess yields a path; failure flags are dropped here and null returned.
		IAStarResult astarResult = getPathAStarDetailed(mesh, tri, we, v, pt, goal, rad, maxPathDist, pred);
		if(astarResult instanceof AStarSuccess) return getPath(mesh, tri, pt, goal, rad, (AStarSuccess)astarResult);
		return null;
	}
	public static Pair<List<TriPoint>,List<TriEdge>> getPath(Mesh mesh, Tri tri, Point3d pt, IPathGoal goal, double rad,
			AStarSuccess astarResult) {
		if(astarResult == null) return null;
		MTSearchNode node = astarResult.node;
		// Edges come out in start-to-goal order, since each node prepends its edge while walking
		// parent links back from the goal node.
		ArrayList<TriEdge> edges = getPathEdgePoints(node);
		TriPoint startPoint = new TriPoint(tri, pt);
		List<TriPoint> points = stringPullFixedEndPoints(mesh, edges, astarResult.goalReached, startPoint, goal, rad);
		if(points == null) return null;
		return new Pair<List<TriPoint>,List<TriEdge>>(points, edges);
	}
	/**
	 * g already includes speed factors, so it can exceed the geometric length of the pulled
	 * points.
	 */
	public static double getPathLength(MTSearchNode node) {
		return node.g;
	}
	/**
	 * Sum of straight 3D legs; an empty or single-point list gives 0. E.g. (0,0,0), (3,4,0),
	 * (3,4,12) gives 5 + 12 = 17.
	 */
	public static double getPathLength(List<TriPoint> path) {
		double tot = 0;
		TriPoint ptlast = null;
		for(TriPoint p : path) {
			if(ptlast != null) tot += ptlast.p.distance(p.p);
			ptlast = p;
		}
		return tot;
	}
	public static ArrayList<TriEdge> getPathEdgePoints(MTSearchNode node) {
		ArrayList<TriEdge> list = new ArrayList<TriEdge>();
		getPathEdgePoints(node, list);
		return list;
	}
	private static void getPathEdgePoints(MTSearchNode node, List<TriEdge> list) {
		while(node != null) {
			node.prependCrossedEdges(list);
			node = node.parent;
		}
	}
	// ------------------------------------------------------------------
	private static Point3d[] getClosestPointsLineSegLineSeg(Point3d a1, Point3d b1, Point3d a2, Point3d b2) {
		double closestDistSq = Double.POSITIVE_INFINITY;
		Point3d closestA = null;
		Point3d closestB = null;
		for(int i = 0; i < 4; ++i) {
			Point3d p, pA, pB;
			switch(i) {
			case 0: p = a1; pA = a2; pB = b2; break;
			case 1: p = b1; pA = a2; pB = b2; break;
			case 2: p = a2; pA = a1; pB = b1; break;
			default: p = b2; pA = a1; pB = b1; break;
			}
			Point3d pt = Inter3D.nearestPointOnLineSeg(pA, pB, p);
			double distSq = p.distanceSquared(pt);
			// Ties keep the earlier candidate, so endpoints of the first segment win.
			if(distSq >= closestDistSq) continue;
			closestDistSq = distSq;
			switch(i) {
			case 0: case 1: closestA = p;  closestB = pt; break;
			default:        closestA = pt; closestB = p;  break;
			}
		}
		// Null only when every candidate distance was infinite.
		return closestA == null ? null : new Point3d[] { closestA, closestB };
	}
	// ------------------------------------------------------------------
	public static List<TriPoint> stringPullSlidingEndPoints(Mesh mesh, List<TriEdge> crossedEdges, IPathGoal goal, GoalDest fixed,
			double rad, double maxPathDist) {
		// With assertions off, an empty list returns null.
		assert(crossedEdges.size() >= 1);
		if(crossedEdges.isEmpty())
			return null;
		assert(fixed != null);
		
		Mesh.SplitEdge[] splitEdges = mesh.getShortenedEdges(rad);
		
		TriEdge startEdge = crossedEdges.get(0);
		TriEdge endEdge = crossedEdges.get(crossedEdges.size()-1);
		// The first pass runs from the end edge back to the start edge, through a reversed view
		// sharing the same list.
		List<TriEdge> crossedEdges2 = new ReverseList<TriEdge>(crossedEdges);
		TriPoint endPt;
		Tri endTri = endEdge.getValidTri();
		
		if(fixed.point != null) {
			endPt = fixed.point;
			assert(endPt != null);
			// The fixed point is moved onto the end edge's tri so it matches the corridor.
			if(endPt.tri != endTri) endPt = new TriPoint(endTri, endPt.p);
		} else {
			// "sliding end", where goal is an WingedEdge
			assert(fixed.edge == endEdge.edge);
			
			// The sliding end starts where the end edge comes closest to the start edge, then is
			// snapped to the walkable part of the edge.
			Point3d[] closest = getClosestPointsLineSegLineSeg(startEdge.edge.base.n1.p, startEdge.edge.base.n2.p,
					endEdge.edge.base.n1.p, endEdge.edge.base.n2.p);
			/*
			 * the nearest point to the goal.
			 */
			Point3d closestPtOnEnd = closest[1];
			endPt = getWalkablePointOnEdge(splitEdges, endEdge.edge, new TriPoint(endTri, closestPtOnEnd));
			if(endPt == null) {
				System.err.println("endPoint is null");
				return null;
			}
			
			// With a single crossed edge, the end point alone is the path.
			if(crossedEdges.size() < 2) return Arrays.asList(endPt);
			if(fixed.edge == endEdge.edge) {
				// sliding along the edge, so this isn't a final goal.
				// skip the end edge since the end point already lies on it
				crossedEdges2 = crossedEdges2.subList(1, crossedEdges.size());
			}
		}

		// pull from fixed point to starting edge.
		List<TriPoint> path2 = stringPullImpl(splitEdges, crossedEdges2, fixed, endPt, new EdgeGoal(startEdge.edge));
			// note that this isn't a sliding destination
		
		if(path2 == null || path2.isEmpty()) return null;
		
		// now pull from the last point in path2

		TriPoint midPoint = path2.get(path2.size()-1);

		// pull from crossed edges, that potentially might match the intended goal
		List<TriPoint> path3 = stringPullImpl(splitEdges, crossedEdges.subList(1, crossedEdges.size()), fixed, midPoint, goal);
		
		// The result is only the second pass, which starts where the backward pass reached the
		// start edge.
		if(path3 == null || path3.isEmpty()) return null;
		return path3;
		
	}
	public static List<TriPoint> stringPullFixedEndPoints(Mesh mesh, List<TriEdge> crossedEdges, GoalDest fixed, TriPoint startPoint, IPathGoal goal,
			double rad) {

		Mesh.SplitEdge[] splitEdges = mesh.getShortenedEdges(rad);

		// no edges crossed: go straight to the projected goal point
		if(crossedEdges.isEmpty()) {
			TriPoint endPt = goal.project(fixed, splitEdges, startPoint.p);
			if(endPt == null) return null;
			// Start and goal within 1e-6 per coordinate collapse to a one-point path.
			if(!startPoint.p.epsilonEquals(endPt.p, 1e-6)) return Arrays.asList(startPoint, endPt);
			return Arrays.asList(startPoint);
		}
		return stringPullImpl(splitEdges, crossedEdges, fixed, startPoint, goal);
	}
	private static ArrayList<TriPoint> stringPullImpl(Mesh.SplitEdge[] splitEdges,
			List<TriEdge> crossedEdges, GoalDest fixed, TriPoint startPt, IPathGoal endGoal) {
		// if the last edge is the perfect goal for the destination, don't pull that one -- it'll be the same as the projected goal point and serve no purpose.
		int lastIndex = crossedEdges.size() - 1;
		// When the last crossed edge is itself the goal edge, pulling through it would only repeat
		// the projected goal point.
		if(!crossedEdges.isEmpty() && endGoal instanceof EdgeGoal && ((EdgeGoal)endGoal).edge == crossedEdges.get(crossedEdges.size() - 1).edge) {
			--lastIndex;
		}
		
		int index;
		ArrayList<TriPoint> list = new ArrayList<TriPoint>();
		list.add(startPt); // path is a collection of corners, starting at startPt

		// go backwards from startPt, testing for partial edge visibility.
		// do these tests on each iteration instead of once, as startPt might be changed. 

		List<TriPoint> corners = new ArrayList<TriPoint>();
		TriPoint lastLookbackPt = startPt;
		index = 0;
		// index runs to lastIndex+1 so the last pass can reach the projected goal. Each pass
		// resumes just after the corner edge that stringPullNext reported.
		while(index <= lastIndex+1) {
			// The goal is projected again from the newest corner, because the nearest goal point
			// on an edge depends on where it is seen from.
			TriPoint pVisible = endGoal.project(fixed, splitEdges, lastLookbackPt.p);
			if(pVisible == null) {
				return null;
			}
			
			index = stringPullNext(crossedEdges, index, lastIndex, lastLookbackPt, pVisible, splitEdges, corners);
			if(index == -1) return null;
			
			// add corners to the path, in reverse order
			for(int i= corners.size()-1; i>=0; --i) {
				// add the corner to the list, unless it coincides with the previous point.
				TriPoint cornerPt = corners.get(i);
				// Corners within 1e-6 per coordinate of the previous point are skipped, so the
				// path has no zero-length legs.
				if(!cornerPt.p.epsilonEquals(lastLookbackPt.p, 1e-6)) {
					list.add(cornerPt);
					lastLookbackPt = cornerPt;
				}
			}
			++index;
		}
		return list;
	}
	/**
	 * Compares the larger of the X and Y gaps; e.g. (0,0,0) and (0.5,0.5,9) are equal at tolerance
	 * 0.5.
	 */
	private static boolean eq2d(Point3d p1, Point3d p2, double tolerance) {
		return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) <= tolerance;
	}
	/**
	 * Walks the crossed edges from lastIndex back to startingPt along a line from startPt to the
	 * current target. It returns the smallest index that forced a corner, or lastIndex+1 when the
	 * straight line fits, and -1 when an edge has no walkable point. corners is refilled with that
	 * corner (or pVisible) followed by the plain crossing points toward startPt, farthest first.
	 */
	private static int stringPullNext(final List<TriEdge> crossedEdges, int startingPt, int lastIndex, TriPoint startPt,
			TriPoint pVisible, Mesh.SplitEdge[] splitEdges, final List<TriPoint> corners) {


		Mesh.SplitEdge.ILocResolver nextTPushInward = new Mesh.SplitEdge.ILocResolver() {
			@Override
			public double resolve(Mesh.SplitEdge edge, double t1, double t2, double diff) {
				// select closest to the target point
				assert(!corners.isEmpty());
				// The resolver only runs after corners was seeded with the current target, so it
				// is never empty here.
				Point3d targetP = corners.get(corners.size() - 1).p;

				Point3d pt1 = edge.get(t1);
				Point3d pt2 = edge.get(t2);
				// Of the two walkable candidates, this picks the one nearer the current target; a
				// tie goes to t1.
				return pt1.distanceSquared(targetP) <= pt2.distanceSquared(targetP) ? t1 : t2;
			}
		};
		// Shared out-buffer for each edge test; index 1 receives the parameter along the mesh
		// edge.
		double[] nearestTs = { 0, 0 };

		
		
		TriPoint currentPt = pVisible;
		corners.clear();
		corners.add(currentPt);

		int i = lastIndex + 1;
		for(int j = lastIndex; j >= startingPt; --j) {

			// get the nearestT on this edge (both T and classification), walking back from the last edge
			TriEdge te = crossedEdges.get(j);
			WingedEdge we = te.edge;
			Pair<Boolean,Point3d> result = classifySPEdge(startPt.p, currentPt.p, we, splitEdges, nextTPushInward, nearestTs);
			if(result == null) return -1;
			boolean isCorner = result.v1;
			TriPoint cornerPt = new TriPoint(te.getValidTri(), result.v2);
			if(isCorner) {
				i = j;
				corners.clear();
				currentPt = cornerPt;
			}
			corners.add(cornerPt);
			// Once the line reaches startPt exactly, the remaining edges need no test.
			if(startPt.p.equals(cornerPt.p)) break;
		}
		
		return i;
	}
	
	
	private static Inter3D.LinesegClassify getNearestT(Point3d p1, Point3d p2, WingedEdge we, double[] resultTs) {
		double singularThresholdSq = 1e-9;
		Point3d e1 = we.base.n1.p;
		Point3d e2 = we.base.n2.p;
		// When either segment is shorter than 1e-9 in both X and Y, the XY test is degenerate, so
		// full 3D is used. Otherwise heights are dropped.
		if(eq2d(p1, p2, singularThresholdSq) || eq2d(e1, e2, singularThresholdSq)) {
			// degenerate in XY: test in full 3D.
			Inter3D.LinesegClassify result = Inter3D.getNearestTLinesegLineSeg(p1, p2, e1, e2, singularThresholdSq, resultTs);
			return result;
		} else {
			// test in the XY plane.
			Inter3D.LinesegClassify result = Inter3D.getNearestTLinesegLineSeg(
							p1.x, p1.y, 0, p2.x, p2.y, 0,
							e1.x, e1.y, 0, e2.x, e2.y, 0,
							singularThresholdSq, resultTs);
			return result;
		}
		
	}
	
	
	private static Pair<Boolean,Point3d> classifySPEdge(Point3d pa, Point3d pb, WingedEdge we, Mesh.SplitEdge[] splitEdges, double[] resultTs) {
		return classifySPEdge(pa, pb, we, splitEdges, Mesh.SplitEdge.DEF_RESOLVER, resultTs);
	}
	/**
	 * Returns (isCorner, point on we), or null when the split edge has no walkable parameter near
	 * the hit. resultTs[1] holds the parameter on we.
	 */
	private static Pair<Boolean,Point3d> classifySPEdge(Point3d pa, Point3d pb, WingedEdge we, Mesh.SplitEdge[] splitEdges,
															Mesh.SplitEdge.ILocResolver nextTPushInward,
															double[] resultTs) {
		// get the nearestT on this edge (both T and classification)
		Pair<Boolean,Point3d> result;
		Inter3D.LinesegClassify ilc = getNearestT(pa,pb,we, resultTs);

		
		// get the nearestT on this split edge (if any)
		Mesh.SplitEdge splitEdge = splitEdges[we.id];
		// Without a split entry, the raw parameter on the edge is used unchanged.
		double splitT = splitEdge != null ? splitEdge.findClosest(resultTs[1], nextTPushInward) : resultTs[1];
		if(Double.isNaN(splitT)) {
			return null;
		} else {
			Point3d newPt = we.get(splitT);
			// "isCorner" -- either no intersection, or t was moved by the split edge
			Boolean isCorner = (ilc == Inter3D.LinesegClassify.NO_INTERSECT || !theUtil.eq(splitT, resultTs[1], 1e-9)) ? true : false;
			result = new Pair<Boolean,Point3d>(isCorner, newPt); 
		}
		return result;
	}
	
	
	
	
	private static Point2d p2d(Point3d p) { return new Point2d(p.x, p.y); }
	private static boolean eq2d(Point3d p1, Point3d p2) { return theUtil.eq(p1.x, p2.x, 1e-9) && theUtil.eq(p1.y, p2.y, 1e-9); }

	/**
	 * With no split entry, the input is returned as is; otherwise it is snapped to the nearest
	 * walkable spot.
	 */
	private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] splitEdges, WingedEdge we, TriPoint closestPt) {
		Mesh.SplitEdge se = splitEdges[we.id];
		return se == null ? closestPt : se.findClosest(closestPt);
	}
	private static Point3d getWalkablePointOnEdge(Mesh.SplitEdge[] splitEdges, WingedEdge we, Point3d closestPt) {
		Mesh.SplitEdge se = splitEdges[we.id];
		return se == null ? closestPt : se.findClosest(closestPt);
	}
	private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] splitEdges, WingedEdge edge, Tri tri, double t) {
		t = getWalkableTOnEdge(splitEdges, edge, t, Mesh.SplitEdge.DEF_RESOLVER);
		// NaN means the edge has no walkable spot, reported as null.
		if(Double.isNaN(t)) return null;
		return new TriPoint(tri, Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t));
	}
	private static double getWalkableTOnEdge(Mesh.SplitEdge[] splitEdges, WingedEdge edge, double t, Mesh.SplitEdge.ILocResolver resolver) {
		Mesh.SplitEdge se = splitEdges[edge.id];
		return se == null ? t : se.findClosest(t, resolver);
	}
	
	
	
	/**
	 * Seeds the open set and returns the next free id; e.g. idParam 0 with three usable touching
	 * edges returns 3.
	 */
	public static int getStartNodes(Mesh.SplitEdge[] splitEdges, int idParam, Point3d start, Tri tri, WingedEdge wedge, Vertex v,
			IPathGoal ignored, Predicate<PathChange> pred, Collection<MTSearchNode> openSet, Set<WingedEdge> closedEdges) {
		TriEdge[] edgePairs = Mesh.getTouchingEdges(tri, wedge, v, start);
		int id = idParam;
		// A start touching no edge gives one edgeless node, and only if pred accepts its tri.
		if(edgePairs.length == 0) {
			if(pred.test(new PathChange(tri, null))) {
				openSet.add(getStartNode(splitEdges, id++, ignored, tri, null, start));
			}
		} else {
			PathChange pc = new PathChange();
			for(TriEdge te : edgePairs) {
				Tri tstart = te.tri;
				if(!pred.test(pc.set(tstart, te.edge))) {
					if(pred.test(pc.set(null, te.edge))) {
						tstart = null;
					} else continue; // fully-blocked node, skip
				}
				
				if(splitEdges[te.edge.id] != null && !splitEdges[te.edge.id].isTravellable()) continue;
				
				// Closing the start edge keeps the search from crossing back over it.
				closedEdges.add(te.edge); // mark the edge that's our start point as closed, even if NULL provided for tri
				openSet.add(getStartNode(splitEdges, id++, ignored, tstart, te.edge, start));
				
			}
		}
		return id;
	}
	public static MTSearchNode getPathAStar(Mesh mesh, Tri tri, WingedEdge we, Vertex v, final Point3d start,
			final IPathGoal goal, double rad, double maxPathDist, final Predicate<PathChange> pred) {
		IAStarResult result = getPathAStarDetailed(mesh, tri, we, v, start, goal, rad, maxPathDist, pred);
		return result instanceof AStarSuccess ? ((AStarSuccess)result).node : null;
	}
	private static <T> void printNodeData(MTSearchNode node, Function<MTSearchNode,T> retriever) {
		while(node != null) {
			System.out.println(retriever.apply(node));
			node = node.parent;
		}
	}
	private static void printPoints(MTSearchNode node) { printNodeData(node, _node -> _node.destpt); }
	private static void printEdges(MTSearchNode node) { printNodeData(node, _node -> _node.edge); }
	private static void printGs(MTSearchNode node) { printNodeData(node, _node -> _node.g); }
	private static void printFs(MTSearchNode node) { printNodeData(node, _node -> _node.f); }
	
	public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri tri, WingedEdge we, Vertex v, final Point3d start,
			final IPathGoal goal, double rad, double maxPathDist, final Predicate<PathChange> pred) {

		// A missing start tri is reported as TOO_FAR.
		if(tri == null) return new AStarFailure(AStarFailure.TOO_FAR); 
		
		Mesh.SplitEdge[] splitEdges = mesh.getShortenedEdges(rad);
		
		// if the goal is further than the min path dist, bail immediately
		double minDistToGoal = goal.getMinDistance(splitEdges, start);
		// An infinite distance means no goal edge is travellable at this radius.
		if(Double.isInfinite(minDistToGoal)) return new AStarFailure(AStarFailure.PATH_TOO_NARROW); // non-traversable goal due to splitedges.
		// getMinDistance is a straight-line lower bound; if it already exceeds maxPathDist, no
		// path can fit.
		if(minDistToGoal > maxPathDist) return new AStarFailure(AStarFailure.TOO_FAR);

		// Ordered by MTSearchNode.compareTo, so pollFirst gives the lowest f. Removal and dedupe
		// also go through compareTo, not hashCode.
		TreeSet<MTSearchNode> openSet = new TreeSet<MTSearchNode>();
		Set<WingedEdge> closedEdges = new IdSet<WingedEdge>();

		// sparse array of paths, indexed by the edge *out* of the node's tri.
		// this allows us to cut off inferior paths from nodes in several directions and arriving on the same edge.
		Map<WingedEdge,MTSearchNode> openEdges = new LinkedIdentityHashMap<WingedEdge, MTSearchNode>();

		int reachedFlags = 0;
		MTSearchNode thisNode = null;
		GoalDest reached = null;
		int id = getStartNodes(splitEdges, 0, start, tri, we, v, goal, pred, openSet, closedEdges);
		PathChange pc = new PathChange();
		
while(!openSet.isEmpty()) {

	thisNode = openSet.pollFirst();

	Tri destTri = thisNode.destTri();
	WingedEdge destEdge = thisNode.destEdge();
	
	// The goal is tested when a node is popped, not when it is generated, so the node returned is
	// the cheapest one popped that crosses the goal.
	reached = goal.testReached(pc.set(destTri, destEdge, thisNode));
	if(reached != null) {
		// exit early so we don't push this*.corner past the goal.
		
		// if this is null at the end of A*, the path has no tri.
		// this arises when the goal lies along the edge of a tri, meaning the 
		// destTri of the last pointnode is null.
		if(destTri == null && !destEdge.isExit()) {
			// A goal met on an edge with no tri gets the tri across the edge from the parent's tri
			// (or the start tri), so string pulling has a tri for the last crossed edge. Exit
			// edges keep null.
			thisNode.dstTri = destEdge.getAdjTri(thisNode.parent != null ? thisNode.parent.dstTri : tri);
		}
		
		break;
	}
	
	// don't try to branch further from null tris (outside)
	if(destTri == null) continue;

	
	// if it's a transport node and we pass through a door, none of that door's
	// connections can be followed. the nextnode for this step uses the X position
	// of the transport node for a corner- going from there to anywhere else in this
	// tri is identical to coming in along the door and going to that location.
	
	
	// now add the next potential children.
	if(destEdge != null) {
		// Once expanded, an edge is closed and leaves openEdges, so later nodes crossing it are
		// neither opened nor compared against it.
		closedEdges.add(destEdge);
		openEdges.remove(destEdge);
	}

	
	// next nodes
	for(SearchConnection adj : thisNode.dstTri.searchConnections) {
		
		if(!thisNode.edgeFilter.test(adj)) continue;
		WingedEdge adjWe = adj.eu.wedge;
		if(adjWe == destEdge || closedEdges.contains(adjWe)) continue;
		
		if(adjWe.isBoundary()) {
			// Failure reasons are OR-ed together over the whole search, so a failure can carry
			// several flags at once.
			reachedFlags |= AStarFailure.BOUNDARY;
			continue; // we don't allow one-sided tris, even if we could move on them.
		}
		
		// test incompatibility 
		Mesh.SplitEdge splitEdge = splitEdges[adjWe.id];
		// A split entry with no splits means no walkable point is left on the edge at this radius.
		if(splitEdge != null && splitEdge.splits.length == 0) {
			reachedFlags |= AStarFailure.PATH_TOO_NARROW;
			continue; // no steinerpoints, so impassible due to splitting.
		}
		
		Tri adjTri = adj.tri;
		if(!pred.test(pc.set(adjTri, adjWe, thisNode))) {
			// If the tri is refused but the bare edge is allowed, the node is kept with a null
			// tri. Such a node is never expanded, so it only matters if its edge is the goal.
			if(adjTri == null || !pred.test(pc.set(null, adjWe, thisNode))) {
				reachedFlags |= AStarFailure.EDGE_FILTERED;
				continue; // fully-blocked node or edgetri, skip.
			}
			adjTri = null;
		}
		
		MTSearchNode nextNode = getNextNode(mesh, splitEdges, new TriPoint(tri, start), goal, rad, id, thisNode, adjTri, adjWe);
		// f is the cost so far plus the straight-line lower bound, so a node over maxPathDist can
		// never lead to a short enough path.
		if(nextNode.f > maxPathDist) continue;

		// don't bother opening nodes with worse scores
		MTSearchNode n2 = openEdges.get(adjWe);
		// Only one open node is kept per edge, the one with the lower g; e.g. an open node with g
		// 10 is replaced by a new one with g 8, while one with g 12 is dropped.
		if(n2 == null || nextNode.g < n2.g) {
			// if the score on the n2 is worse than the one we're currently testing,
			//similar to dedupe, but for node corner positions on entry.
			
			if(n2 != null) openSet.remove(n2);
			openSet.add(nextNode);
			openEdges.put(adjWe, nextNode);
			// id advances only when a node is actually added, so ids of added nodes stay distinct
			// for the compareTo tie-break.
			++id;
		}
	}
}
		if(reached != null) {
			return new AStarSuccess(thisNode, reached);
		}
		// The flags can be 0 when no start node was usable and no branch was ever rejected.
		return new AStarFailure(reachedFlags); // no path :/
	}
	
	
	private static double getModifiedDistToDest(Tri thisTri, double targetDist) {
		if(thisTri != null && thisTri.terrain != null && thisTri.getSpeedModifier().type == SpeedModifier.Type.FACTOR) {
			return targetDist / thisTri.getSpeedModifier().value;
		} else return targetDist;
	}
	private static MTSearchNode getNextNode(Mesh mesh, Mesh.SplitEdge[] splitEdges, TriPoint start, IPathGoal goal, double rad,
											int id, MTSearchNode thisNode, Tri adjTri, WingedEdge adjWe) {
		// we calculate the position this newly added node would "push out" to when moving to the next point.
		Pair<CornerNode,Point3d> result = stringPullQuickAndDirty(mesh, splitEdges, goal, thisNode, adjWe);
		CornerNode corner = result.v1;
		Point3d destpt = result.v2;
				
		// G calc is just dist between previous corner plus the modified-dist to corner.
		double g  = calcG(splitEdges, thisNode, destpt, corner);
		
		double h = goal.getDistance(splitEdges, corner.nearestGoal, destpt); // find remaining distance 
		MTSearchNode newNode = new MTSearchNode(id, thisNode, adjTri, adjWe, destpt, corner, g, h);
		applyEdgeFilter(newNode, adjTri, adjWe);

		return newNode;
	}
	/**
	 * Pushes the parent's corner forward until it lies on nextEdge. It returns the last corner
	 * reached and the point where the path crosses nextEdge.
	 */
	private static Pair<CornerNode,Point3d> stringPullQuickAndDirty(Mesh mesh, Mesh.SplitEdge[] splitEdges, IPathGoal goal,
			MTSearchNode startNode, WingedEdge nextEdge) {
		// perform string pull on the corners, ignoring the simplification for exits.
		// this means paths will proceed through the transport nodes without any extra nodes being added to the path.
		
		MTSearchNode testNode = new MTSearchNode(-1, startNode, null, nextEdge, GeomConstants.PNT3D_ORIGIN, startNode.corner, 0, 0);

		CornerNode nextCorner = testNode.parent.corner;
		Point3d midPt;
		WingedEdge cornerEdge;
		while(nextCorner.edge != testNode.edge) { // keep pushing
			NextCorner nc = findNextCorner(mesh, splitEdges, nextCorner, goal, testNode);
			if(nc == null) {
				// no more corners, so we snap to the edge.
				// project the new destination onto the crossed edge.
				midPt = getClosestPointOnEdge(testNode.edge, splitEdges[testNode.edge.id], nextCorner.nearestGoalPt.p);
				
				return new Pair<CornerNode,Point3d>(nextCorner, midPt);
			}
			cornerEdge = nc.edge;
			midPt = nc.edgePt;
			if(cornerEdge == testNode.edge) return new Pair<CornerNode,Point3d>(nextCorner, midPt);
			
			// calculate distance from a point on our corner to the new corner, starting at the current corner
			Pair<GoalDest,TriPoint> projection = goal.project(splitEdges, midPt);
			assert(projection != null);
			
			// use the modified start-score from the first node that crosses this edge.
			MTSearchNode crossingNode = startNode;
			while(crossingNode != null && crossingNode.edge != cornerEdge) crossingNode = crossingNode.parent;
			assert(crossingNode != null);
			
			// calculate the new "g" for this cornernode. we need to do modified-dist on segments that are != the current cornernode's g.
			double g = crossingNode != null ? calcG(splitEdges, crossingNode, midPt, nextCorner) : nextCorner.g + nextCorner.loc.distance(midPt);
			nextCorner = new CornerNode(cornerEdge, midPt, g, projection.v1, projection.v2);
		}
		assert(false);
		return new Pair<CornerNode,Point3d>(nextCorner, nextCorner.loc);
	}
	private static class NextCorner {
		public final WingedEdge edge;
		public final Point3d edgePt;
		public final boolean isCorner;
		public NextCorner(WingedEdge edge, Point3d edgePt, boolean isCorner) {
			this.edge = edge;
			this.edgePt = edgePt;
			this.isCorner = isCorner;
		}
	}
	/**
	 * Walks back from testNode toward the corner's edge, testing the line from the corner to its
	 * goal point against each crossed edge. A run of pushed edges yields the one nearest the
	 * corner as a new corner. With no push at the first test, the tested edge is aimed at instead.
	 * Null means no edge was tested.
	 */
	private static NextCorner findNextCorner(Mesh mesh, Mesh.SplitEdge[] splitEdges, CornerNode corner, IPathGoal goal, MTSearchNode testNode) {
		Point3d baseLoc = corner.loc;
		Point3d endLoc = corner.nearestGoalPt.p;

		boolean result = false;
		WingedEdge cornerEdge = corner.edge;
		MTSearchNode node = testNode;
		double[] resultTs = new double[2];
		while(node != null && node.edge != null && node.edge != corner.edge) {
			Pair<Boolean,Point3d> ret = classifySPEdge(baseLoc, endLoc, node.edge, splitEdges, resultTs);
			assert(ret != null);
			result = ret.v1;
			if(result) {
				endLoc = ret.v2;
				cornerEdge = node.edge;
				node = node.parent;
			} else {
				// nothing pushed yet: aim at the tested edge instead
				if(cornerEdge == corner.edge) {
					Point3d edgePt = node == testNode ? ret.v2
							: getClosestPointOnEdge(testNode.edge, splitEdges[testNode.edge.id], endLoc);
					return new NextCorner(testNode.edge, edgePt, false);
				}
				break;
			}
		}

		if(cornerEdge != corner.edge) 
			return new NextCorner(cornerEdge, endLoc, true);

		return null;
	}
	
	
	/**
	 * The result is corner.g plus the distance from the corner to destpt, each stretch divided by
	 * the speed factor of the tri it runs through. E.g. with corner.g 4 and 6 units in a tri with
	 * factor 0.5, the result is 4 + 12 = 16.
	 */
	private static double calcG(Mesh.SplitEdge[] splitEdges, MTSearchNode thisNode, Point3d destpt, CornerNode corner) {
		// traverse back until the node that connects to the last edge crossed (the corner one)
		MTSearchNode snode = thisNode;
		
		double[] ts = new double[2];
		
		// calculate dist to each point where the speed modifier changes, starting from destpt
		// and going back until the corner is reached.
		
		SpeedModifier modifier = getModifier(thisNode.dstTri); // find the most recent tri's mod
		double dist = 0; // start accumulating from the end nodepoint, back to the modifiable start
		while(snode.edge != null && snode.edge != corner.edge && snode.parent != null) {
			SpeedModifier nextModifier = getModifier(snode.parent.dstTri); // find next tri's modifier (for dist i'm about to measure)
			// Only where the modifier changes is the corner-to-destpt line cut at the crossed
			// edge, so runs of equal modifier are measured in one piece.
			if(!theUtil.equal(nextModifier, modifier)) {
				// measure dist between cur pt and next pt at the modifiable start 
				Pair<Boolean,Point3d> result = classifySPEdge(corner.loc, destpt, snode.edge, splitEdges, ts);
				Point3d sinterpt = result.v2;
				
				dist += sinterpt.distance(destpt) / getModFactor(modifier);
				
				destpt = sinterpt; // next point along, at next modifiableness
				modifier = nextModifier; // new modifiableness
			}
			snode = snode.parent;
		}
		// dist is a potentially modified distance from destpt back to the last modifier change.
		// now add the remaining modified distance to the corner.
		dist += corner.loc.distance(destpt) / getModFactor(modifier);
		return corner.g + dist;
	}
	/**
	 * Only FACTOR modifiers change cost; null stands for an unmodified tri with factor 1.
	 */
	private static SpeedModifier getModifier(Tri tri) {
		return (tri != null && tri.terrain != null && tri.getSpeedModifier().type == SpeedModifier.Type.FACTOR) ? tri.getSpeedModifier() : null;
	}
	private static double getModFactor(SpeedModifier modifier) {
		return modifier != null ? modifier.value : 1;
	}
	private static Point3d getClosestPointOnEdge(WingedEdge edge, Mesh.SplitEdge splitEdge, Point3d inPt) {
		double t = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, inPt);
		if(splitEdge == null) {
			return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
		} else {
			double closestT = splitEdge.findClosest(t);
			assert(!Double.isNaN(closestT));
			return splitEdge.get(closestT);
		}
	}
	/**
	 * Start nodes have g 0, a corner at the start point, and h as the distance to the goal
	 * projection.
	 */
	private static MTSearchNode getStartNode(Mesh.SplitEdge[] splitEdges, int id, IPathGoal goal, Tri startTri, WingedEdge startEdge, Point3d startPt) {
		Pair<GoalDest,TriPoint> goalProjection = goal.project(splitEdges, startPt);
		assert(goalProjection != null);
		MTSearchNode n = new MTSearchNode(id, null, startTri, startEdge, startPt, new CornerNode(startEdge, startPt, 0,
				goalProjection.v1, goalProjection.v2), 0, goal.getDistance(splitEdges, goalProjection.v1, startPt));
		applyEdgeFilter(n, startTri, startEdge);
		return n;
	}
	/**
	 * Entering a transport-node tri through a transport door forbids leaving through any of that
	 * node's doors. Children inherit the filter through the MTSearchNode constructor.
	 */
	private static void applyEdgeFilter(MTSearchNode nextNode, Tri thisTri, WingedEdge we) {
		// the node should reject any traversal over any of its held doors.
		if(thisTri != null && thisTri.node != null && thisTri.node.isTransportNode()
				&& we != null && we.isTransportDoor())
			nextNode.edgeFilter = rejectAllConnectedDoors(thisTri.node);
	}
	/**
	 * A turning point of the pulled path: the edge it lies on, its location, the cost to reach it,
	 * and the goal point seen from it.
	 */
	public static class CornerNode implements Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final Point3d loc;
		public final double g;
		public final GoalDest nearestGoal;
		public final TriPoint nearestGoalPt;
		public CornerNode(WingedEdge edge, Point3d loc, double g, GoalDest nearestGoal, TriPoint nearestGoalPt) {
			this.edge = edge;
			this.loc = loc;
			this.g = g;
			this.nearestGoal = nearestGoal;
			this.nearestGoalPt = nearestGoalPt;
		}
		/**
		 * Equality uses edge identity, g and location; the goal fields are ignored.
		 */
		@Override public boolean equals(Object o) {
			return (o == this) || ((o instanceof CornerNode) && ((CornerNode)o).edge == edge
					&& ((CornerNode)o).g == g && ((CornerNode)o).loc.equals(loc));
		}
	}
	public static class MTSearchNode implements Comparable<MTSearchNode>, Serializable {
		static final long serialVersionUID = 1L;
		public final int id;
		public final MTSearchNode parent;
		public final double g;
		public final double f;
		public final WingedEdge edge;
		/**
		 * Not final, because A* fills it in when the goal is met on a node with no tri.
		 */
		public Tri dstTri;
		public final Point3d destpt;
		public final CornerNode corner;
		public Predicate<SearchConnection> edgeFilter;
		public MTSearchNode(int id, MTSearchNode parent, Tri dstTri, WingedEdge edge, Point3d destpt,
		                    CornerNode corner, double g, double hToGoal) {
			this.id = id;
			this.parent = parent;
			this.edge = edge;
			this.dstTri = dstTri;
			this.destpt = destpt;
			this.corner = corner;
			this.g = g;
			this.f = g + hToGoal;
			// Start nodes accept every connection; later nodes inherit their parent's filter
			// unchanged.
			this.edgeFilter = parent != null ? parent.edgeFilter : Predicates.alwaysTrue();
		}
		public void prependCrossedEdges(List<TriEdge> list) {
			if(edge == null)
				return;
			// Consecutive nodes crossing the same edge add it only once.
			if(list.size() > 0 && edge.equals(list.get(0).edge)) return;
			list.add(0, new TriEdge(this.dstTri, edge));
		}
		public Tri destTri() {
			return dstTri;
		}
		public WingedEdge destEdge() {
			return edge;
		}
		public Point3d destPt() {
			return destpt;
		}
		public double distToDest() {
			return parent != null ? parent.destpt.distance(destpt) : 0;
		}
		public int getPathCount() {
			int i = 1;
			MTSearchNode n = parent;
			while(n != null) {
				i += 1;
				n = n.parent;
			}
			return i;
		}
		/**
		 * compareTo may return 0 only for equal nodes, because the TreeSet open set treats 0 as
		 * the same element and would silently drop the second node. Ties in f are broken by fewer
		 * steps, then by lower id; e.g. equal f with 3 and 5 steps puts the 3-step node first.
		 */
		public int compareTo(MTSearchNode o) {
			// sort by least F score. if there's a tie, prefer fewer steps, then the lower id.
			int ret = Double.compare(f, o.f);
			if(ret == 0) {
				if(equals(o)) {
					return 0; // used by the set to remove items on re-add.
				}
				// the nodes are unique within a tri at the edges, but not the entries:
				// there may be several tris with the same entry cornerpt but different split edges.
				
				int myCount = getPathCount();
				int cmpCount = o.getPathCount();
				assert(id != o.id); // identical == one is a duplicate, the other a clonemod of the same destTri-edge-pair
				// prefer less steps, then the earliest created.
				
				if(myCount == cmpCount) return Integer.signum(id - o.id);
				return Integer.signum(myCount - cmpCount);
			}
			return ret;
		}
		@Override public boolean equals(Object o) {
			if(o == this) return true;
			if(!(o instanceof MTSearchNode)) return false;
			MTSearchNode p = (MTSearchNode)o;
			boolean ret = g == p.g && f == p.f && theUtil.equal(dstTri, p.dstTri)
					&& theUtil.equal(edge, p.edge) && destpt.equals(p.destpt);
			theUtil.equal(parent, p.parent);
			return ret;
		}
		@Override public String toString() {
			if(parent == null) {
				return "Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
			} else {
				return "...Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
			}
		}
		/**
		 * Truncates toward zero to two decimals: 3.14159 gives 3.14, -1.239 gives -1.23.
		 */
		private double s(double p) { return (int)(p*100)/100.0; }
	}
	/**
	 * The goal point is read from its source on every call, so a moving source moves the goal.
	 */
	public static class PointGoal implements IPathGoal, Serializable {
		
		static final long serialVersionUID = 1L;

		public boolean isValid(Mesh.SplitEdge[] se, double tth) {
			return true;
		}

		private ITpSource d_ptSrc;
		
		public PointGoal(OccAgent agent) { this(new ITpSource.AgentTpSource(agent)); }
		public PointGoal(TriPoint tp) { this(new ITpSource.ConstTpSource(tp)); }
		@Override public boolean equals(Object o) {
			return (o == this) || ((o instanceof PointGoal) && ((PointGoal)o).d_ptSrc.getTriPoint().equals(d_ptSrc.getTriPoint()));
		}
		/**
		 * Hash and equality follow the source's current point, so they can change while the goal
		 * is held.
		 */
		@Override public int hashCode() { return 0x023fa3be ^ d_ptSrc.getTriPoint().hashCode(); }
		public PointGoal(ITpSource path) { d_ptSrc = path; }

		public double getMinDistance(Mesh.SplitEdge[] splitEdges, Point3d p) { return p.distance(d_ptSrc.getTriPoint().p); }
		public double getDistance(Mesh.SplitEdge[] splitEdges, GoalDest goal, Point3d p) { return getMinDistance(splitEdges, p); }
		
		public double getMinDistance(WingedEdge we, Mesh.SplitEdge[] splitEdges) {
			Point3d pt = d_ptSrc.getTriPoint().p;
			double t = Inter3D.nearestTOnLineSeg(we.base.n1.p, we.base.n2.p, pt);
			// predict the minimum distance could be to the modified edge position.
			Mesh.SplitEdge se = splitEdges[we.id];
			if(se != null)
				t = se.findClosest(t);
			return pt.distance(Util3D.linesegPoint(we.base.n1.p, we.base.n2.p, t));
		}
		
		/**
		 * Reached on entering the goal point's tri; the edge is ignored.
		 */
		public boolean test(PathChange pc) { return pc.tri == d_ptSrc.getTriPoint().tri; }
		public GoalDest testReached(PathChange pc) { return pc.tri == d_ptSrc.getTriPoint().tri ? new GoalDest(d_ptSrc.getTriPoint()) : null; }
		/**
		 * The projection is always the goal point, whatever pt is.
		 */
		public TriPoint project(GoalDest goal, Mesh.SplitEdge[] ignored, Point3d pt) { return getTriPoint(); }
		public Pair<GoalDest,TriPoint> project(Mesh.SplitEdge[] ignored, Point3d pt) {
			TriPoint tp = getTriPoint();
			return new Pair<GoalDest, TriPoint>(new GoalDest(tp), tp);
		}
		
		public TriPoint getTriPoint() { return d_ptSrc.getTriPoint(); }
	}
	public static class EdgeGoal implements IPathGoal, Serializable {
		
		static final long serialVersionUID = 1L;

		public boolean isValid(Mesh.SplitEdge[] se, double rad) {
			return isTravellable(se, edge); // exists
		}

		public final WingedEdge edge;
		public EdgeGoal(WingedEdge edge) {
			this.edge = edge;
		}
		@Override public boolean equals(Object o) {
			// Edges match by id, not identity.
			return (o == this) || ((o instanceof EdgeGoal) && ((EdgeGoal)o).edge.id == edge.id);
		}
		@Override public int hashCode() { return 0x1982f32b ^ edge.id; }
		
		public double getMinDistance(Mesh.SplitEdge[] splitEdges, Point3d p) {
			if(!isTravellable(splitEdges, edge)) return Double.POSITIVE_INFINITY;
			
			return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p));
		}
		public double getDistance(Mesh.SplitEdge[] splitEdges, GoalDest goal, Point3d p) {
			// if we enter the goal edge from the inside, it's the same thing
			return getMinDistance(splitEdges, p);
		}
		
		public GoalDest testReached(PathChange pc) { return pc.edge != null && pc.edge.id == edge.id ? new GoalDest(edge) : null; }
		public Pair<GoalDest,TriPoint> project(Mesh.SplitEdge[] splitEdges, Point3d p) {
			TriPoint tp = project(edge, splitEdges, p);
			if(tp == null) return null;
			return new Pair<GoalDest, TriPoint>(new GoalDest(edge), tp);
		}
		public TriPoint project(GoalDest goal, Mesh.SplitEdge[] splitEdges, Point3d p) {
			return project(goal != null ? goal.edge : null, splitEdges, p);
		}
		public TriPoint project(WingedEdge edge, Mesh.SplitEdge[] splitEdges, Point3d p) {
			p = Inter3D.nearestPointOnLineSeg(this.edge.base.n1.p, this.edge.base.n2.p, p);
			p = PathGen.getWalkablePointOnEdge(splitEdges, this.edge, p);	// find nearest point to the goal that *should* be (and now is) on the given path
			if(p == null) return null;
			// The goal point takes t1 when present, else t2.
			Tri tri = this.edge.t1 != null ? this.edge.t1 :  this.edge.t2;
			return new TriPoint(tri, p);
		}
	}
	public static class MultiEdgeGoal implements IPathGoal, Serializable {
		static final long serialVersionUID = 1L;

		public final Set<WingedEdge> edges;
		
		/**
		 * Transient caches are rebuilt on first use, including after deserialization.
		 */
		transient private WingedEdge[] d_edgeList;
		transient private Integer d_hashCode;
		
		public MultiEdgeGoal(WingedEdge... edges) { this(Arrays.asList(edges)); }
		public MultiEdgeGoal(Collection<? extends WingedEdge> edges) {
			// An incoming Set is used as given and shared; any other collection is copied into an
			// identity set that keeps order.
			assert(Util.isOrdered(edges));
			this.edges = edges instanceof Set ? (Set<WingedEdge>)edges :
					new LinkedIdentityHashSet<WingedEdge>(edges);
		}
		
		/**
		 * proper equality: same edges => true.
		 */
		@Override public boolean equals(Object o) {
			return (o == this) || ((o instanceof MultiEdgeGoal) && ((MultiEdgeGoal) o).edges.equals(edges));
		}
		@Override public int hashCode() {
			// The hash is cached once, so edges must not change afterwards.
			if(d_hashCode == null) d_hashCode = 0x06238fee ^ edges.hashCode();
			return d_hashCode;
		}
		private WingedEdge[] getEdgeList() {
			if(d_edgeList == null) d_edgeList = (WingedEdge[]) theUtil.toArray(edges, WingedEdge.class);
			return d_edgeList;
		}
		@Override public boolean isValid(Mesh.SplitEdge[] splitEdges, double rad) {
			for(WingedEdge edge : getEdgeList())
				if(isTravellable(splitEdges, edge)) return true;
			return false;
		}
		@Override public double getMinDistance(Mesh.SplitEdge[] splitEdges, Point3d p) {
			// find nearest edge that is not modified off the edge
			double best = Double.POSITIVE_INFINITY;
			for(WingedEdge edge : getEdgeList()) if(isTravellable(splitEdges, edge)) {
				double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
				if(distSq < best) best = distSq;
			}
			// Infinity when no goal edge is travellable.
			return (best == Double.POSITIVE_INFINITY) ? best : Math.sqrt(best);
		}
		public TriPoint project(GoalDest goal, Mesh.SplitEdge[] splitEdges, Point3d p) {
			return project(goal != null ? goal.edge : null, splitEdges, p);
		}
		public WingedEdge getClosest(Mesh.SplitEdge[] splitEdges, Point3d p) {
			// Ties keep the first edge in iteration order; null when none is travellable.
			double best = Double.MAX_VALUE;
			WingedEdge bestEdge = null;
			for(WingedEdge edge : getEdgeList()) if(isTravellable(splitEdges, edge)) {
				double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
				if(distSq < best) {
					best = distSq;
					bestEdge = edge;
				}
			}
			return bestEdge;
		}
		public TriPoint project(WingedEdge edge, Mesh.SplitEdge[] splitEdges, Point3d p) {
			if(edge == null) {
				edge = getClosest(splitEdges, p);
				if(edge == null) return null;
			}
			p = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			p = PathGen.getWalkablePointOnEdge(splitEdges, edge, p);	// find nearest point to the goal that *should* be (and now is) on the given path
			if(p == null) return null;
			Tri tri = edge.t1 != null ? edge.t1 : edge.t2;
			return new TriPoint(tri, p);
			
		}
		public GoalDest testReached(PathChange param) {
			// reached when crossing any of the goal edges
			return param.edge != null && edges.contains(param.edge) ? new GoalDest(param.edge) : null;
		}
		public Pair<GoalDest,TriPoint> project(Mesh.SplitEdge[] splitEdges, Point3d p) {
			// project onto the nearest point on our edge
			WingedEdge edge = getClosest(splitEdges, p);
			if(edge == null) return null;
			return new Pair<GoalDest, TriPoint>(new GoalDest(edge), project(edge, splitEdges, p));
		}
		@Override public double getDistance(Mesh.SplitEdge[] splitEdges, GoalDest goal, Point3d p) {
			assert(goal.edge != null);
			WingedEdge edge = goal.edge;
			assert(isTravellable(splitEdges, edge));
			double d2 = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			return Math.sqrt(d2);
		}
	}
	/**
	 * Exactly one of point and edge is set.
	 */
	public static class GoalDest implements Serializable {
		static final long serialVersionUID = 1L;
		public final TriPoint point;
		public final WingedEdge edge;
		public GoalDest(TriPoint point) {
			this.point = point;
			this.edge = null;
		}
		public GoalDest(WingedEdge edge) {
			this.edge = edge;
			this.point = null;
		}
	}
	public interface IPathGoal {
		/**
		 * true if the path can reach the goal (at least if there were no obstructions). e.g. false if the goal is in a
		 * non-travellable tri or across a non-sliding non-travellable edge.
		 */
		boolean isValid(Mesh.SplitEdge[] splitEdges, double rad);
		double getMinDistance(Mesh.SplitEdge[] splitEdges, final Point3d p);
		double getDistance(Mesh.SplitEdge[] splitEdges, GoalDest goal, final Point3d p);
		GoalDest testReached(PathChange param);
		TriPoint project(GoalDest destination, Mesh.SplitEdge[] splitEdges, Point3d p);
		Pair<GoalDest,TriPoint> project(Mesh.SplitEdge[] splitEdges, Point3d p);
		int hashCode();
		boolean equals(Object o);
	}
	public static class SearchConnection implements Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdgeUse eu;
		public final Tri tri;
		public final boolean isVirtual;
		public SearchConnection(WingedEdgeUse eu, Tri tri, boolean isVirtual) {
			super();
			this.eu = eu;
			this.tri = tri;
			this.isVirtual = isVirtual;
		}
		
	}
	/**
	 * A reversed view over the base list; e.g. [a,b,c] gives c at index 0, and changes to the base
	 * show through.
	 */
	private static class ReverseList<T> extends AbstractList<T> {
		private final List<T> d_baseList;
		public ReverseList(List<T> baseList) { d_baseList = baseList; }
		@Override public T get(int index) { return d_baseList.get(d_baseList.size() - index - 1); }
		@Override public int size() { return d_baseList.size(); } 
	}

	/**
	 * The node's door edges are read on every test.
	 */
	public static Predicate<SearchConnection> rejectAllConnectedDoors(final ANode node) {
		return new APredicate<SearchConnection>() {
			@Override public boolean test(SearchConnection t) {
				return !node.getDoorEdges().contains(t.eu.wedge);
			}
		};
	}
	public static interface IAStarResult {}
	public static class AStarSuccess implements IAStarResult { public final MTSearchNode node; public final GoalDest goalReached;
			public AStarSuccess(MTSearchNode node, GoalDest goalReached) { this.node = node; this.goalReached = goalReached; } }
	public static class AStarFailure implements IAStarResult {
		/**
		 * Bit flags that combine; e.g. types 6 makes both testPathTooNarrow and testEdgeFiltered
		 * true.
		 */
		public static final int BOUNDARY = 1, PATH_TOO_NARROW = 2, EDGE_FILTERED = 4, TOO_FAR = 8;
		public final int types;
		public AStarFailure(int flags) { this.types = flags; }
		/**
		 * True only when every bit of flag is set.
		 */
		public boolean test(int flag) { return (types & flag) == flag; }
		public boolean testBoundary() { return test(BOUNDARY); }
		public boolean testPathTooNarrow() { return test(PATH_TOO_NARROW); }
		public boolean testEdgeFiltered() { return test(EDGE_FILTERED); }
		public boolean testTooFar() { return test(TOO_FAR); }
	}
}
