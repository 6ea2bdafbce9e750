package inferno.geom;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.util.Pair;

/**
 * Geometry helpers for the navigation mesh and for steering.
 */
public class Util {

	/** (i + 1) % 3 for i in 0..2 */
	public static final int[] PLUS1MOD3 = { 1, 2, 0 };

	/** How two coplanar lines meet. */
	public enum CopLineLine {
		INTERSECT, COLINEAR, NONE
	}

	// tri properties

	public static Point3d triCenter(Point3d p0, Point3d p1, Point3d p2) {
		return new Point3d((p0.x + p1.x + p2.x) / 3, (p0.y + p1.y + p2.y) / 3, (p0.z + p1.z + p2.z) / 3);
	}

	/** @return the unit normal, following the counter-clockwise order of the points */
	public static Vector3d triNormal(Point3d p0, Point3d p1, Point3d p2) {
		// Collinear points give a zero cross product, which normalizes to NaN components.
		Vector3d n = triCross(p0, p1, p2);
		n.normalize();
		return n;
	}

	public static double triArea(Point3d p0, Point3d p1, Point3d p2) {
		// The cross product's length is twice the area: (0,0,0), (1,0,0), (0,1,0) gives 0.5.
		return 0.5 * triCross(p0, p1, p2).length();
	}

	private static Vector3d triCross(Point3d p0, Point3d p1, Point3d p2) {
		Vector3d a = Inter.vector(p0, p1);
		a.cross(a, Inter.vector(p0, p2));
		return a;
	}

	/** @return rise over run of a plane with the given normal */
	public static double getSlope(Vector3d normal) {
		// Horizontal over vertical part of the normal: (0.6, 0, 0.8) gives 0.75. A vertical plane
		// gives infinity.
		return Math.sqrt(normal.x * normal.x + normal.y * normal.y) / Math.abs(normal.z);
	}

	/** @return the edge that both tris use, or null */
	public static WingedEdge getSharedEdge(Tri a, Tri b) {
		// Edges are compared by identity. Tris that share only a vertex give null.
		for (WingedEdgeUse ea : a.eu) {
			for (WingedEdgeUse eb : b.eu) {
				if (ea.wedge == eb.wedge) {
					return ea.wedge;
				}
			}
		}
		return null;
	}

	// 2d (xy) helpers

	public static double dot2d(Tuple3d a, Tuple3d b) {
		return a.x * b.x + a.y * b.y;
	}

	public static double length2d(Tuple3d v) {
		return Math.sqrt(v.x * v.x + v.y * v.y);
	}

	public static double distSq2d(Tuple3d a, Tuple3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		return dx * dx + dy * dy;
	}

	public static double distSquared2d(Tuple3d a, Tuple3d b) {
		return distSq2d(a, b);
	}

	public static double dist2d(Tuple3d a, Tuple3d b) {
		return Math.sqrt(distSq2d(a, b));
	}

	/** @return the xy part of the vector from 'from' to 'to' */
	public static Vector3d vector2d(Tuple3d from, Tuple3d to) {
		return new Vector3d(to.x - from.x, to.y - from.y, 0);
	}

	/** @return the angle between the xy parts of a and b, in [0, pi] */
	public static double angle2d(Vector3d a, Vector3d b) {
		// atan2 of the cross and dot products stays accurate near 0 and pi.
		return Math.atan2(Math.abs(a.x * b.y - a.y * b.x), dot2d(a, b));
	}

	// vectors

	/**
	 * Normalizes v unless its length is within eps of zero.
	 * @return the length v had, or 0 when it was not normalized
	 */
	public static double safeNormalize(Vector3d v, double eps) {
		double len = v.length();
		// A short v is left untouched, so callers test the result for 0. Even eps 0 refuses an
		// exact zero vector.
		if (len <= eps) {
			return 0;
		}
		v.scale(1 / len);
		return len;
	}

	/** @return true when no component is NaN or infinite */
	public static boolean isValid(Tuple3d v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	public static boolean containsAny(Collection<?> a, Collection<?> b) {
		for (Object o : b) {
			if (a.contains(o)) {
				return true;
			}
		}
		return false;
	}

	// projection along z onto a plane (a vertical plane leaves z as is)

	/** Sets z of p so that p lies in the plane. */
	public static Point3d projectAlongZEq(Point3d p, Plane3d plane) {
		if (plane.z != 0) {
			// Solves x*px + y*py + z*pz + w = 0 for z.
			p.z = -(plane.x * p.x + plane.y * p.y + plane.w) / plane.z;
		}
		return p;
	}

	/** Puts p, moved along z into the plane, in out (which may be p). */
	public static Point3d projectAlongZ(Point3d out, Point3d p, Plane3d plane) {
		out.set(p);
		return projectAlongZEq(out, plane);
	}

	/** Sets z of v so that v runs parallel to the plane. */
	public static Vector3d projectAlongZEq(Plane3d plane, Vector3d v) {
		if (plane.z != 0) {
			// w is left out: a direction is parallel when its dot with the normal is 0.
			v.z = -(plane.x * v.x + plane.y * v.y) / plane.z;
		}
		return v;
	}

	/** @return a copy of v whose z makes it run parallel to the plane */
	public static Vector3d projectAlongZ(Plane3d plane, Vector3d v) {
		return projectAlongZEq(plane, new Vector3d(v));
	}

	/** @return how far to go along the unit vector dir to cover dist2d in the xy plane */
	public static double projectTAlongZ(Vector3d dir, double dist2d) {
		// On a slope the unit dir's xy length is below 1, so the step grows: xy length 0.8 and
		// dist2d 4 give 5.
		return dist2d / length2d(dir);
	}

	// travel within a tri

	/** @return where travelling at vel for time t from p in tri ends, kept in the tri's plane */
	public static TriPoint traceInTri(Tri tri, Point3d p, Vector3d vel, double t) {
		Point3d end = Inter.linePoint(p, vel, t);
		// Resetting z keeps the end in the tri's plane, though it may lie outside the tri.
		return new TriPoint(tri, projectAlongZEq(end, tri.plane));
	}

	/** @return where travelling at vel for time t from loc ends, vel running in loc's tri */
	public static TriPoint traverseSingleTriangle(TriPoint loc, Vector3d vel, double t) {
		// Unlike traceInTri, z is not reset, so vel must already run in the tri's plane.
		return new TriPoint(loc.tri, Inter.linePoint(loc.p, vel, t));
	}

	// coplanar (xy) intersections decided with exact orientation tests

	/**
	 * Intersects segments a0-a1 and b0-b1 in the xy plane.
	 * @param ts receives the parameters of the crossing on a (ts[0]) and on b (ts[1])
	 */
	public static CopLineLine copLineSegLineSegExact(Point3d a0, Point3d a1, Point3d b0, Point3d b1, double[] ts) {
		return copIntersect(a0, a1, b0, b1, true, ts);
	}

	/**
	 * Intersects the line through a0 and a1 with segment b0-b1 in the xy plane.
	 * @param ts receives the parameters of the crossing on the line (ts[0], 0 at a0 and 1 at a1) and on
	 * the segment (ts[1])
	 */
	public static CopLineLine copLineLineSegExact(Point3d a0, Point3d a1, Point3d b0, Point3d b1, double[] ts) {
		return copIntersect(a0, a1, b0, b1, false, ts);
	}

	private static CopLineLine copIntersect(Point3d a0, Point3d a1, Point3d b0, Point3d b1, boolean aIsSeg,
			double[] ts) {
		// Exact orientation tests give consistent answers for nearly degenerate input.
		double o0 = Math.signum(PreciseGeom.orient2d(a0.x, a0.y, a1.x, a1.y, b0.x, b0.y));
		double o1 = Math.signum(PreciseGeom.orient2d(a0.x, a0.y, a1.x, a1.y, b1.x, b1.y));
		// b lies on a's line. No overlap is computed and ts is left unchanged.
		if (o0 == 0 && o1 == 0) {
			return CopLineLine.COLINEAR;
		}
		// Both ends of b lie strictly on one side, so b never reaches a's line.
		if (o0 == o1) {
			return CopLineLine.NONE;
		}
		// A segment a must also straddle b. An end touching b (sign 0) still counts.
		if (aIsSeg && Math.signum(PreciseGeom.orient2d(b0.x, b0.y, b1.x, b1.y, a0.x, a0.y))
				* Math.signum(PreciseGeom.orient2d(b0.x, b0.y, b1.x, b1.y, a1.x, a1.y)) > 0) {
			return CopLineLine.NONE;
		}
		// The floating-point solve can still fail after the exact tests. This is reported as NONE.
		if (!PreciseGeom.isectLineLine(a0.x, a0.y, a1.x, a1.y, b0.x, b0.y, b1.x, b1.y, ts)) {
			return CopLineLine.NONE;
		}
		// the exact tests say the crossing lies within the segments
		ts[1] = Math.max(0, Math.min(1, ts[1]));
		if (aIsSeg) {
			ts[0] = Math.max(0, Math.min(1, ts[0]));
		}
		return CopLineLine.INTERSECT;
	}

	// walls

	/**
	 * @return the xy unit normal of the wall towards p (from the wall's nearest point, so radial at
	 * the wall's ends) with that nearest point, or null when p lies on the wall
	 */
	public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Point3d p) {
		Point3d q = nearestOnWall2d(wall, p);
		Vector3d n = vector2d(q, p);
		// A distance of 1e-9 or less counts as lying on the wall.
		return safeNormalize(n, 1e-9) == 0 ? null : new Pair<>(n, q);
	}

	/**
	 * Like {@link #getWallNorm(WingedEdge, Point3d)}; when p lies on the wall the normal points to the
	 * wall's side that the filter lets one cross into (t1's side unless only t2 is there or t1 is
	 * refused).
	 */
	public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge wall, Predicate<PathChange> filter, Point3d p) {
		Pair<Vector3d, Point3d> norm = getWallNorm(wall, p);
		if (norm != null) {
			return norm;
		}
		Point3d a = wall.p1(), b = wall.p2();
		Vector3d n = new Vector3d(a.y - b.y, b.x - a.x, 0); // left of a->b, t1's side
		// Point to t2's side when t1 is missing, or when t2 exists and the filter refuses entering
		// t1.
		if (wall.t1 == null || wall.t2 != null && !filter.test(new PathChange(wall.t1, wall))) {
			n.negate();
		}
		// Eps 0 normalizes any nonzero length. A zero-length wall leaves n zero.
		safeNormalize(n, 0);
		return new Pair<>(n, nearestOnWall2d(wall, p));
	}

	private static Point3d nearestOnWall2d(WingedEdge wall, Point3d p) {
		Point3d a = wall.p1(), b = wall.p2();
		double dx = b.x - a.x, dy = b.y - a.y;
		double lenSq = dx * dx + dy * dy;
		// A zero-length wall uses parameter 0. Clamping keeps the point on the segment rather than
		// its extended line.
		double t = lenSq == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lenSq;
		return wall.get(Math.max(0, Math.min(1, t)));
	}

	/** @return a slider along the walls the agent touches, walls being edges the filter won't let it cross */
	public static WallSlider getWallSlider(KB kb, OccAgent agent, Predicate<PathChange> filter) {
		Point3d pos = agent.getOcc().loc;
		// The tolerance lets walls just short of contact still slide the agent.
		double reach = agent.getGeometryRadius() + OccAgent.DIST_TO_WALL_TOL;
		List<WingedEdge> walls = new ArrayList<>();
		for (Mesh.EdgeDist near : kb.getMesh().getCloseBoundaries(agent.getOcc().tri, pos,
				agent.getOcc().curNode, reach, filter)) {
			walls.add(near.edge);
		}
		return new WallSlider(pos, filter, walls);
	}

	/**
	 * Slides vel along the walls of the slider.
	 * @param noScale keep the slid vector's length as the slider gives it
	 * @param flat leave the result in the xy plane instead of along the agent's tri
	 * @return the slid vector, or null when the walls don't change vel
	 */
	public static Vector3d getSlideDir(OccAgent agent, Vector3d vel, WallSlider slider, boolean noScale,
			boolean flat) {
		Vector3d slid = slider.slide(vel, noScale);
		// Only xy is compared, exactly, so a change in z alone counts as none.
		if (slid.x == vel.x && slid.y == vel.y) {
			return null;
		}
		// z is cleared first, then rebuilt from the agent's tri plane unless flat.
		slid.z = 0;
		return flat ? slid : projectAlongZEq(agent.getOcc().tri.plane, slid);
	}

	// seek curves

	/** @return the quadratic Bezier curve from p1 to p2 pulled by c */
	public static Spline3D.Quadratic newCurve(Point3d p1, Point3d c, Point3d p2) {
		return new Spline3D.Quadratic(p1, c, p2);
	}

	/** @return the cubic Bezier curve from p1 to p2 pulled by c1 and c2 */
	public static Spline3D.Cubic newCurve(Point3d p1, Point3d c1, Point3d c2, Point3d p2) {
		return new Spline3D.Cubic(p1, c1, c2, p2);
	}

	/**
	 * @param seeking whether the agent seeks along the curve (else it only drifts)
	 * @param edgeFilter the edges the agent may cross while following the curve
	 * @return the curve with a slider along the walls the agent touches
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, IParametric3D curve, boolean seeking,
			Predicate<WingedEdge> edgeFilter) {
		// The slider and the curve both use this filter, so they refuse the same edges.
		Predicate<PathChange> filter = PathFilters.filterEdges(edgeFilter);
		return new SeekCurve(curve, getWallSlider(kb, agent, filter), filter, seeking);
	}
}
