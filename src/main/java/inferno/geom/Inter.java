package inferno.geom;

import common.geom.Intersect;
import common.geom.Trig;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Intersection/collision detection functions.
 */

public class Inter {

    /**
     * Nearly-zero double for precision checks.
     */
    public static final double DBL_EPSILON = 1e-9;

    /**
     * Point-level tolerance, coarser than DBL_EPSILON; getOccGap uses it.
     */
    public static final double DBL_POINT_EPSILON = 1e-6;

    /**
     * Vector with all zeros.
     */
    public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);

    /**
     * The x axis that MinkowskiEdge measures edge angles from.
     */
    private static final Vector3d VEC_RIGHT = new Vector3d(1, 0, 0);

    private static final int SHAPE_POLYGON = 1;
    private static final int SHAPE_SPHERE = 2;

    /**
     * Coordinate accessors for the generic Inter2D routines.
     */
    private static final ToDoubleFunction<Point3d> s_getx = p -> p.x;
    private static final ToDoubleFunction<Point3d> s_gety = p -> p.y;

    /**
     * Calculate distance between two points.
     */
    public static double dist(Point3d a, Point3d b) {
        return a.distance(b);
    }

    public static boolean radius(Point3d center, double rad, Point3d p) {
        return dist(center, p) <= rad;
    }

    public static boolean spheresIsect(Point3d c1, double r1, Point3d c2, double r2) {
        // Squared lengths avoid a square root. Touching spheres do not count, unlike radius(),
        // whose bound is inclusive.
        double rsum = r1 + r2;
        return (c1.distanceSquared(c2) < (rsum * rsum));
    }

    /**
     * Solves for the intersection of line ab with the plane through v1, v2, v3. The x value of the result is the line
     * parameter; y and z are the coordinates within the plane along v2-v1 and v3-v1.
     */
    public static Point3d linePlane(Point3d a, Point3d b, Point3d v1, Point3d v2, Point3d v3) {
        // The columns are a - b, v2 - v1 and v3 - v1, so solving m2 * (t, u, v) = a - v1 gives a +
        // t*(b - a) = v1 + u*(v2 - v1) + v*(v3 - v1). Example: a = (0,0,1), b = (0,0,-1) and the
        // triangle at the origin, (1,0,0), (0,1,0) yield (0.5, 0, 0).
        Matrix3d m2 = new Matrix3d(a.x - b.x, v2.x - v1.x, v3.x - v1.x,
                a.y - b.y, v2.y - v1.y, v3.y - v1.y,
                a.z - b.z, v2.z - v1.z, v3.z - v1.z);
        // A line parallel to the plane, or a degenerate triangle, makes the matrix singular, and
        // vecmath's invert then throws SingularMatrixException.
        m2.invert();
        Point3d vpad = new Point3d(a.x - v1.x, a.y - v1.y, a.z - v1.z);
        m2.transform(vpad);
        return vpad;
    }

    /**
     * Sets destPoint to the point on the line defined by origin,dir at the parameterized t value.
     *
     * @param destPoint to be set
     */
    public static void linePoint(Point3d destPoint, Point3d origin, Vector3d dir, double t) {
        double x = origin.x + (dir.x * t);
        double y = origin.y + (dir.y * t);
        double z = origin.z + (dir.z * t);
        destPoint.set(x, y, z);
    }

    public static Point3d linePoint(Point3d origin, Vector3d dir, double t) {
        return new Point3d(origin.x + (dir.x * t), origin.y + (dir.y * t), origin.z + (dir.z * t));
    }

    /**
     * Returns the point on the line segment defined by a,b at the parameterized t value (does a linear interpolation). If t
     * is outside [0,1], a or b itself is returned.
     *
     * @param a 0-line
     * @param b 1-line
     */
    public static Point3d lineSegPoint(Point3d a, Point3d b, Vector3d dir, double t) {
        // dir must equal b - a for the interpolation to end at b.
        if (t <= 0) {
            return a;
        } else if (t >= 1) {
            return b;
        }

        return linePoint(a, dir, t);
    }

    public static void lineSegPoint(Point3d destPoint, Point3d a, Point3d b, double t) {
        if (t <= 0) {
            destPoint.set(a);
        } else if (t >= 1) {
            destPoint.set(b);
        } else {
            linePoint(destPoint, a, vector(a, b), t);
        }
    }

    /**
     * Get the single intersection point between a line and a plane.
     *
     * @param origin line origin
     * @param dir line direction
     * @param epsilon non-negative precision tolerance
     * @return output point or null if line lies in plane or is parallel to it.
     */
    public static Point3d linePlane(Point3d origin, Vector3d dir, Plane3d plane, double epsilon) {
        double t = linePlaneT(origin, dir, plane, epsilon);
        if (Double.isNaN(t)) {
            return null;
        }

        return linePoint(origin, dir, t);
    }

    /**
     * Returns t value for intersection point between line and plane. May be NaN if line is parallel to plane (or lies in it).
     *
     * @param origin line origin
     * @param dir line direction
     * @param epsilon nonnegative precision tolerance (for angle parallelism)
     */
    public static double linePlaneT(Point3d origin, Vector3d dir, Plane3d plane, double epsilon) {
        return linePlaneT(origin, dir, plane.x, plane.y, plane.z, plane.w, epsilon);
    }

    public static double linePlaneT(Point3d origin, Vector3d dir, double x, double y, double z, double w, double epsilon) {
        // The plane is x*X + y*Y + z*Z + w = 0, so t = -(n.origin + w) / (n.dir). Example: the
        // plane z = 2 as (0,0,1,-2), with the origin at zero and dir (0,0,1), gives t = 2. epsilon
        // is tested on the unnormalized n.dir.
        double k = (x * dir.x + y * dir.y + z * dir.z);
        if (theUtil.eq0(k, epsilon)) {
            return Double.NaN;
        }
        return -(x * origin.x + y * origin.y + z * origin.z + w) / k;
    }

    public static double lineSegLineDistance(Point3d ls_a, Point3d ls_b, Point3d l_origin, Vector3d l_dir, double epsilon) {
        Point3d ls_closest = new Point3d();
        Point3d l_closest = new Point3d();
        // Parallel lines keep a constant distance, so any segment point, here ls_a, gives the
        // answer. A zero-length segment also lands here and is measured from its single point.
        if (!lineSegLineProximity(ls_a, ls_b, l_origin, l_dir, ls_closest, l_closest, epsilon)) {
            return nearDistToLine(ls_a, l_origin, l_dir);
        }
        return ls_closest.distance(l_closest);
    }

    public static double lineSegLineDistanceSq(Point3d ls_a, Point3d ls_b, Point3d l_origin, Vector3d l_dir, double epsilon) {
        Point3d ls_closest = new Point3d();
        Point3d l_closest = new Point3d();
        if (!lineSegLineProximity(ls_a, ls_b, l_origin, l_dir, ls_closest, l_closest, epsilon)) {
            return nearDistToLineSq(ls_a, l_origin, l_dir);
        }
        return ls_closest.distanceSquared(l_closest);
    }

    /**
     * Gets the points of closest approach, if unique, between a line segment and an infinite line. Returns true if pair of
     * points is returned; else returns false. If parallel, may also return false.
     *
     * @param ls_point output for the closest point on the segment; unused if null
     * @param l_point output for the closest point on the line; unused if null
     */
    public static boolean lineSegLineProximity(Point3d ls_a, Point3d ls_b, Point3d l_origin, Vector3d l_dir, Point3d ls_point,
                                               Point3d l_point, double epsilon) {
        Vector3d ls_dir = vector(ls_a, ls_b);
        // The sentinel -1 skips the t that has no output point, saving a cross product and a plane
        // solve.
        double[] t = new double[] {(ls_point != null) ? 0.0 : -1.0,
                (l_point != null) ? 0.0 : -1.0};
        if (!lineLineProximity(ls_a, ls_dir, l_origin, l_dir, t, epsilon)) {
            return false;
        }
        if (ls_point != null) {
            lineSegPoint(ls_point, ls_a, ls_b, t[0]);
        }
        if (l_point != null) {
            linePoint(l_point, l_origin, l_dir, t[1]);
        }
        return true;
    }

    /**
     * Gets the points of closest approach, if unique, between two infinite lines Returns true if pair of points is returned;
     * else returns false. If parallel, may also return false.
     *
     * @param epsilon margin of error for nonintersection determination
     * @return false if intersection checks fail
     */
    public static boolean lineLineProximity(Point3d o1, Vector3d d1, Point3d o2, Vector3d d2, Point3d p1, Point3d p2,
                                            double epsilon) {
        double[] t = new double[] {(p1 != null) ? 0.0 : -1.0, (p2 != null) ? 0.0 : -1.0};
        if (!lineLineProximity(o1, d1, o2, d2, t, epsilon)) {
            return false;
        }
        if (p1 != null) {
            linePoint(p1, o1, d1, t[0]);
        }
        if (p2 != null) {
            linePoint(p2, o2, d2, t[1]);
        }
        return true;
    }

    /**
     * Gets the t values of the two points of closest approach, if unique, between two infinite lines. Returns true if t
     * values are calculated; false when the lines are parallel or degenerate.
     *
     * @param o1 origin 1
     * @param d1 direction 1
     * @param o2 origin 2
     * @param d2 direction 2
     * @param t double[2] or longer, where t[0] refers to line 1 and t[1] refers to line 2. An entry set to -1 is left
     *     unchanged; any other value is replaced by the computed t.
     * @param epsilon margin of error for nonintersection determination
     * @return false if the lines are parallel
     */
    public static boolean lineLineProximity(Point3d o1, Vector3d d1, Point3d o2, Vector3d d2, double[] t, double epsilon) {

        assert (t.length >= 2);

        Vector3d n = new Vector3d();
        n.cross(d1, d2);
        // nsq = |d1|^2 |d2|^2 sin^2 of the angle, so the epsilon test depends on the direction
        // lengths. Example: d1 = (1,0,0) and d2 = (0,1,0) give nsq = 1.
        double nsq = n.dot(n);
        if (theUtil.eq0(nsq, epsilon)) { // parallel (or degenerate)
            return false;
        }

        // An entry of exactly -1 means the caller does not want that t; any other value, 0
        // included, asks for it.
        if (t[0] != -1.0) {
            Vector3d n2 = new Vector3d();
            n2.cross(n, d2);
            double n2d = Plane3d.calcD(n2, o2);
            t[0] = linePlaneT(o1, d1, n2.x, n2.y, n2.z, n2d, epsilon); // p0 pt, line 1
        }

        if (t[1] != -1.0) {
            Vector3d n1 = new Vector3d();
            n1.cross(n, d1);
            double n1d = Plane3d.calcD(n1, o1);
            t[1] = linePlaneT(o2, d2, n1.x, n1.y, n1.z, n1d, epsilon);// p1 pt, line 2
        }

        return true;
    }

    /**
     * Gets the unique intersection point between two infinite lines.
     *
     * @param o1 origin 1
     * @param d1 direction 1
     * @param o2 origin 2
     * @param d2 direction 2
     * @param match maximum nonnegative distance between the closest points for them to count as an intersection
     * @param epsilon margin of error for nonintersection determination
     * @return the intersection point, or null if the closest points are farther apart than match
     */
    public static Point3d lineLine(Point3d o1, Vector3d d1, Point3d o2, Vector3d d2, double match, double epsilon) {
        Point3d p1 = new Point3d(), p2 = new Point3d();
        if (!lineLineProximity(o1, d1, o2, d2, p1, p2, epsilon)) {
            return null;
        }
        if (p1.distance(p2) <= match) {
            return p1;
        }
        return null;
    }

    /**
     * Gets the points of closest approach, if unique, between two line segments Returns true if pair of points is returned;
     * else returns false. If parallel, may also return false.
     *
     * @param a_a first vertex of one line segment
     * @param a_b second vertex of same line segment
     * @param b_a first vertex of other line segment
     * @param b_b second vertex of same line segment
     * @param p1 output point into whose x, y, and z values the closest point on a is set. Will be unmodified if null.
     * @param p2 output point into whose x, y, and z values the closest point on b is set. Will be unmodified if null.
     * @param epsilon margin of error for nonintersection determination
     * @return false if the segments are parallel
     */
    public static boolean lineSegLineSegProximity(Point3d a_a, Point3d a_b, Point3d b_a, Point3d b_b, Point3d p1, Point3d p2,
                                                  double epsilon) {
        Vector3d a_dir = vector(a_a, a_b);
        Vector3d b_dir = vector(b_a, b_b);
        double[] t = new double[] {(p1 != null) ? 0.0 : -1.0, (p2 != null) ? 0.0 : -1.0};
        if (!lineLineProximity(a_a, a_dir, b_a, b_dir, t, epsilon)) {
            return false;
        }
        if (p1 != null) {
            // Clamping makes p1 or p2 an end point when the lines' closest approach falls outside
            // that segment.
            lineSegPoint(p1, a_a, a_b, t[0]);
        }
        if (p2 != null) {
            lineSegPoint(p2, b_a, b_b, t[1]);
        }
        return true;
    }

    /**
     * Gets the unique intersection point between two line segments.
     *
     * @param a_a first vertex of one line segment
     * @param a_b second vertex of same line segment
     * @param b_a first vertex of other line segment
     * @param b_b second vertex of same line segment
     * @param match maximum nonegative distance for two points to be considered one intersection point.
     * @param epsilon margin of error for nonintersection determination.
     * @return the calculated intersection point, which is a copy (and may thus be safely modified).
     */
    public static Point3d lineSegLineSeg(Point3d a_a, Point3d a_b, Point3d b_a, Point3d b_b, double match, double epsilon) {
        Point3d p1 = new Point3d(), p2 = new Point3d();
        if (!lineSegLineSegProximity(a_a, a_b, b_a, b_b, p1, p2, epsilon)) {
            return null;
        }

        // Crossings beyond either segment's ends leave the clamped points apart and give null.
        if (p1.distance(p2) <= match) {
            return new Point3d(p1);
        }
        return null;
    }

    /**
     * Intersects a ray with a coplanar line segment ab. On success t[0] holds the ray parameter and t[1] the segment
     * parameter. When the ray and segment are collinear, the nearest overlapping point along the ray is returned.
     *
     * @return the intersection point, or null if there is none
     */
    public static Point3d copRayLineSeg(Point3d ray_o, Vector3d ray_d, Point3d a, Point3d b, double[] t, double epsilon) {
        Vector3d seg_d = vector(a, b);
        if (!copLineLine(ray_o, ray_d, a, seg_d, t, epsilon)) {
            // parallel: only collinear segments can overlap the ray
            if (isOnLine(a, ray_o, ray_d, epsilon)) {
                // Opposite signs put the ray origin inside the segment. Both non-negative return
                // the nearer end, and both negative mean the segment lies behind.
                double t_a = Util3D.tOnLine(ray_o, ray_d, a);
                double t_b = Util3D.tOnLine(ray_o, ray_d, b);
                if (t_a < 0.0 && t_b > 0.0 || t_a > 0.0 && t_b < 0.0) {
                    // ray origin lies within the segment
                    t[0] = 0.0;
                    t[1] = Util3D.tOnLineSeg(a, b, ray_o);
                    return new Point3d(ray_o);
                }
                if (t_a >= 0.0 && t_b >= 0.0) {
                    if (t_a <= t_b) {
                        t[0] = t_a;
                        t[1] = 0.0;
                        return new Point3d(a);
                    }
                    t[0] = t_b;
                    t[1] = 1.0;
                    return new Point3d(b);
                }
            }
            return null;
        }
        Point3d ray_point = linePoint(ray_o, ray_d, t[0]);
        // The segment t is clamped, so a crossing beyond a or b yields a point off the ray and
        // fails the distance check.
        Point3d seg_point = lineSegPoint(a, b, seg_d, t[1]);
        return ray_point.distance(seg_point) <= epsilon ? seg_point : null;
    }

    /**
     * Gets the intersection point between two coplanar line segments.
     *
     * @return a copy of the intersection point, or null if there is none
     */
    public static Point3d copLineSegLineSeg(Point3d a_a, Point3d a_b, Point3d b_a, Point3d b_b, double epsilon) {
        Vector3d a_dir = vector(a_a, a_b);
        Vector3d b_dir = vector(b_a, b_b);
        double[] t = new double[2];
        if (!copLineLine(a_a, a_dir, b_a, b_dir, t, epsilon)) {
            return null;
        }
        Point3d p1 = lineSegPoint(a_a, a_b, a_dir, t[0]);
        Point3d p2 = lineSegPoint(b_a, b_b, b_dir, t[1]);
        // Copied because lineSegPoint can hand back a_a or a_b itself. Clamping either parameter
        // separates p1 from p2, so only crossings within both segments pass.
        return p1.distance(p2) <= epsilon ? new Point3d(p1) : null;
    }

    /**
     * Computes the t values of the intersection of two coplanar lines into t[0] (line 1) and t[1] (line 2).
     *
     * @return false if the lines are parallel
     */
    public static boolean copLineLine(Point3d o1, Vector3d d1, Point3d o2, Vector3d d2, double[] t, double epsilon) {
        assert (t.length >= 2);
        // Solves o1 + t0*d1 = o2 + t1*d2 with cross products. epsilon is compared with the squared
        // cross length itself, not with epsilon squared.
        Vector3d n = cross(d1, d2);
        double nsq = n.lengthSquared();
        if (nsq < epsilon) {
            return false;
        }
        double invNsq = 1.0 / nsq;
        Vector3d w = vector(o1, o2);
        Vector3d c = new Vector3d();
        c.cross(w, d2);
        // Example: o1 = (0,0), d1 = (1,0), o2 = (1,-1), d2 = (0,2) give n = (0,0,2) and nsq = 4.
        // Then t[0] = 4/4 = 1 and t[1] = 2/4 = 0.5, and both reach (1,0).
        t[0] = dot(c, n) * invNsq;
        n.negate();
        w.negate();
        c.cross(w, d1);
        t[1] = dot(c, n) * invNsq;
        return true;
    }

    /**
     * Tests whether the plane coordinates held in y and z (as returned by linePlane) lie within the triangle.
     */
    public static boolean inTri(Tuple3d bary) {
        // y and z weight v2 - v1 and v3 - v1. The point is inside when both are non-negative and
        // sum to at most 1, and edges and corners count as inside.
        return 0.0 <= bary.y && bary.y <= 1.0 && 0.0 <= bary.z && bary.z <= 1.0
                && bary.y + bary.z <= 1.0;
    }

    public static boolean pointOnPoly(Point3d pt, Plane3d pln, double epsilon, Point3d... points) {
        // The plane test uses the fixed DBL_EPSILON, while epsilon only governs the in-polygon
        // test.
        if (Math.abs(pln.dot(pt)) > DBL_EPSILON) {
            return false;
        }
        return Inter3D.pointInPoly(epsilon, pt, points);
    }

    /**
     * Finds the point of triangle abc nearest to p.
     */
    public static Point3d nearPtTri(Point3d p, Point3d a, Point3d b, Point3d c) {
        // n is the unnormalized triangle normal. On the line p to p + n the parameter is sol.x, so
        // p + sol.x * n is the foot of the perpendicular.
        Vector3d n = cross(vector(a, b), vector(a, c));
        Point3d pn = new Point3d(p);
        pn.add(n);
        Point3d sol = linePlane(p, pn, a, b, c);
        if (inTri(sol)) {
            // projection of p onto the plane lies inside the triangle
            Point3d proj = new Point3d(p);
            n.scale(sol.x);
            proj.add(n);
            return proj;
        }
        // A projection outside the triangle puts the nearest point on an edge. Ties go to ab, then
        // bc.
        Point3d nab = nearPointOnLineSeg(p, a, b);
        Point3d nbc = nearPointOnLineSeg(p, b, c);
        Point3d nca = nearPointOnLineSeg(p, c, a);
        double dab = dist(nab, p);
        double dbc = dist(nbc, p);
        double dca = dist(nca, p);
        if (dab <= dbc && dab <= dca) {
            return nab;
        }
        if (dbc <= dab && dbc <= dca) {
            return nbc;
        }
        return nca;
    }

    public static double nearDistToLineSegSq(Point3d p, Point3d a1, Point3d a2) {
        return p.distanceSquared(nearPointOnLineSeg(p, a1, a2));
    }

    public static double nearDistToLineSeg(Point3d p, Point3d a1, Point3d a2) {
        return p.distance(nearPointOnLineSeg(p, a1, a2));
    }

    public static Point3d rayPolyIntersection(Point3d ray_o, Plane3d ray_p, double subneg, double subpos, Plane3d pln,
                                              Point3d... poly) {
        // ray_p's normal is the ray direction, and subpos serves as both the parallelism and the
        // in-polygon tolerance.
        Point3d pt = linePolyIntersection(ray_o, ray_p.getNormal(), pln, subpos, poly);
        if (pt == null) {
            return null;
        }

        // The point may lie up to subneg behind ray_p and still count.
        return (ray_p.dot(pt) >= -1 * subneg) ? pt : null;
    }

    public static Point3d linePolyIntersection(Point3d m_o, Vector3d m_p, Plane3d factPln, double sub, Point3d... poly) {
        assert (poly.length >= 3);

        // sub serves as both the parallelism tolerance and the in-polygon margin.
        Point3d pt = linePlane(m_o, m_p, factPln, sub);
        return (pt == null || !Inter3D.pointInPoly(sub, pt, poly)) ? null : pt;
    }

    /**
     *
     * @param pt0
     * @param pt1 input points
     * @param pt0c
     * @param pt1c projected output points
     * @param pln
     */
    public static void projectLine(Point3d pt0, Point3d pt1, Point3d pt0c, Point3d pt1c, Plane3d pln) {
        pln.project(pt0, pt0c);
        pln.project(pt1, pt1c);
    }

    /**
     * Copy-original safe-normalize operation. If invalid, returns Vector3d as a copy of original (so is never a reference).
     * Safe to set return value to v.
     */
    public static Vector3d normalize(Vector3d v) {
        Vector3d retvec = new Vector3d(v);
        double mag2 = retvec.lengthSquared();
        // A zero vector comes back as a zero copy rather than NaN. Other lengths are compared
        // exactly, so tiny vectors are still scaled.
        if (mag2 == 0) {
            return retvec;
        }

        retvec.scale(1.0 / Math.sqrt(mag2));
        return retvec;
    }

    /**
     * Normalizes v in place and returns it.
     *
     * @param v orig
     */
    public static Vector3d normalizeEq(Vector3d v) {
        // Unlike normalize, a zero vector is not guarded here, and vecmath then divides by a zero
        // length.
        v.normalize();
        return v;
    }

    /**
     * Copy-original operation. Safe to set to one of the given points.
     */
    public static Vector3d vector(Tuple3d origin, Tuple3d end) {
        return new Vector3d(end.x - origin.x, end.y - origin.y, end.z - origin.z);
    }

    /**
     * Equalize operation.
     */
    public static <T extends Tuple3d> T vectorEq(T origin, T end) {
        // end is read before set writes, so passing the same object twice yields zero.
        origin.set(end.x - origin.x, end.y - origin.y, end.z - origin.z);
        return origin;
    }

    /**
     * Copy-original addition operation. Safe to set to one of its operands.
     */
    public static Vector3d add(Vector3d v1, Tuple3d v2) {
        return new Vector3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    public static Point3d add(Point3d v1, Tuple3d v2) {
        return new Point3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }

    /**
     * Equalize addition operation.
     *
     * @param v1 (returned by op)
     */
    public static <T extends Tuple3d> T addEq(T v1, Tuple3d v2) {
        v1.add(v1, v2);
        return v1;
    }

    /**
     * Copy-original subtraction operation. Safe to set to one of its operands.
     */
    public static Vector3d sub(Vector3d v1, Tuple3d v2) {
        return new Vector3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    public static Point3d sub(Point3d v1, Tuple3d v2) {
        return new Point3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }

    /**
     * Equalize subtraction operation.
     *
     * @param v1 (returned by op)
     */
    public static <T extends Tuple3d> T subEq(T v1, Tuple3d v2) {
        v1.sub(v1, v2);
        return v1;
    }

    /**
     * Cross-product operation. Safe to assign result to v1 or v2.
     */
    public static Vector3d cross(Vector3d v1, Vector3d v2) {
        return new Vector3d(((v1.y) * (v2.z)) - ((v2.y) * (v1.z)),
            ((v2.x) * (v1.z)) - ((v1.x) * (v2.z)),
            ((v1.x) * (v2.y)) - ((v2.x) * (v1.y)));
    }

    /**
     * Equalize cross-product operation. Only assign result to v1.
     */
    public static Vector3d crossEq(Vector3d v1, Vector3d v2) {
        // All three arguments are evaluated from the old v1 before set writes them.
        v1.set(((v1.y) * (v2.z)) - ((v2.y) * (v1.z)), ((v2.x) * (v1.z)) - ((v1.x) * (v2.z)),
            ((v1.x) * (v2.y)) - ((v2.x) * (v1.y)));
        return v1;
    }

    public static double dot(Tuple3d v1, Tuple3d v2) {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    /**
     * Copy-original scaling operation. Safe to assign result to v
     */
    public static Vector3d scale(Vector3d v, double scale) {
        return new Vector3d(v.x * scale, v.y * scale, v.z * scale);
    }

    /**
     * Equalize scaling operation.
     */
    public static <T extends Tuple3d> T scaleEq(T v, double scale) {
        v.scale(scale);
        return v;
    }

    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    public static <T extends Tuple3d> T negateEq(T v) {
        v.negate();
        return v;
    }

    public static Point3d transform(Matrix4d m, Point3d p) {
        Point3d rp = new Point3d(p);
        // Matrix4d.transform applies the translation to a Point3d but not to a Vector3d.
        m.transform(rp);
        return rp;
    }

    public static Point3d transformEq(Matrix4d m, Point3d p) {
        m.transform(p);
        return p;
    }

    public static Vector3d transform(Matrix4d m, Vector3d v) {
        Vector3d vr = new Vector3d(v);
        // Only rotation and scale reach a vector; the translation part is ignored.
        m.transform(vr);
        return vr;
    }

    public static Vector3d transformEq(Matrix4d m, Vector3d v) {
        m.transform(v);
        return v;
    }

    public static double det(double a, double b, double c, double d) {
        // Determinant of [a b; c d]. Example: det(1, 2, 3, 4) = 4 - 6 = -2.
        return a * d - b * c;
    }

    @Test
    public void testRaySphereIsect() {
        double[] t;
        // The expected values are those of a radius-2 sphere: from x = 0 the ray enters at 1.5 and
        // leaves at 5.5.
        t = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(3.5, 0, 0), 4, 1e-6);
        Assert.assertNotNull(t);
        Assert.assertEquals(1.5, t[0], 0);
        Assert.assertEquals(5.5, t[1], 0);

        t = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(3.5, -2, 0), 4, 1e-6);
        Assert.assertNotNull(t);
        Assert.assertEquals(t[0], t[1], 0);
        Assert.assertEquals(3.5, t[0], 0);

        t = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(3.5, 2, 0), 4, 1e-6);
        Assert.assertNotNull(t);
        Assert.assertEquals(t[0], t[1], 0);
        Assert.assertEquals(3.5, t[0], 0);

        t = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0), new Point3d(3.5, -3, 0), 4, 1e-6);
        Assert.assertNull(t);

        // The sphere lies behind the origin along z, so both times are negative.
        t = Inter3D.raySphereIsectT(new Point3d(1, 2, 3), new Vector3d(0, 0, 1), new Point3d(1, 2, 0), 4, 1e-6);
        Assert.assertNotNull(t);
        Assert.assertEquals(-5, t[0], 0);
        Assert.assertEquals(-1, t[1], 0);
    }

    @Test
    public void testMovingSphereSphereIsect() {
        double[] t;
        // The radii sum to 3, so contact starts when the centers are 3 apart, at x = 0.5 here.
        t = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0), new Point3d(3.5, 0, 0), 2, 1e-6);
        Assert.assertEquals(.5, t[0], 0);

        t = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0), new Point3d(3.5, -3, 0), 2, 1e-6);
        Assert.assertEquals(3.5, t[0], 0);

        t = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0), new Point3d(3.5, 3, 0), 2, 1e-6);
        Assert.assertEquals(3.5, t[0], 0);

        t = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0), new Point3d(3.5, -4, 0), 2, 1e-6);
        Assert.assertTrue(t == null);

        // The first contact, at z = -3, lies behind the start, hence -6.
        t = Inter3D.movingSphereSphereIsect(new Point3d(1, 2, 3), 1, new Vector3d(0, 0, 1), new Point3d(1, 2, 0), 2, 1e-6);
        Assert.assertEquals(-6, t[0], 0);
    }

    @Test
    public void testMinkowskiSum() {
        Point3d[] tri1 = new Point3d[] {
            new Point3d(0, 0, 0),
            new Point3d(1, 0, 0),
            new Point3d(1, 1, 0),
            new Point3d(0, 1, 0)
        };

        Point3d[] tri2 = new Point3d[] {
            new Point3d(2, 0, 0),
            new Point3d(2, 1, 0),
        };
        // Prints only. The two-point array is walked as a polygon of two opposite edges.
        for (Point3d p : minkowskiSum(tri1, tri2)) {
            System.out.println(p);
        }

    }

    @Test
    public void testMinkowskiDifference() {
        Point3d[] bigPoly = new Point3d[] {
            new Point3d(0, 0, 0),
            new Point3d(3, 0, 0),
            new Point3d(3, 3, 0),
            new Point3d(0, 3, 0)
        };

        Point3d[] smallPoly = new Point3d[] {
            new Point3d(1, 1, 0),
            new Point3d(2, 1, 0),
            new Point3d(2, 2, 0),
            new Point3d(1, 2, 0)
        };

        // Should contain 0, 0
        Assert.assertTrue((Inter3D.pointInPoly(0,
            new Point3d(0, 0, 0),
            minkowskiDifference(bigPoly, smallPoly)
        )));
    }

    public static boolean lineAABB(Point3d origin, Vector3d dir, Point3d min, Point3d max) {
        // A zero-size box is a point that no face test can report, so it is checked by distance.
        if (min.equals(max)) {
            return (Inter.nearDistToLine(min, origin, dir) < DBL_EPSILON);
        } else {
            // The line runs both ways without end, so one passing through must cross some face.
            // Bounds are inclusive, so touching counts.
            return
            // Line crosses any face of the box
            ((Inter.lineXFace(origin, dir, min.y, max.y, min.z, max.z, min.x) != null) ||
                (Inter.lineXFace(origin, dir, min.y, max.y, min.z, max.z, max.x) != null) ||
                (Inter.lineYFace(origin, dir, min.x, max.x, min.z, max.z, min.y) != null) ||
                (Inter.lineYFace(origin, dir, min.x, max.x, min.z, max.z, max.y) != null) ||
                (Inter.lineZFace(origin, dir, min.x, max.x, min.y, max.y, min.z) != null) ||
                (Inter.lineZFace(origin, dir, min.x, max.x, min.y, max.y, max.z) != null));
        }
    }

    public static Point3d lineXFace(Point3d origin, Vector3d dir, double minY, double maxY, double minZ, double maxZ,
                                    double x) {
        // An exact zero test; t may be negative.
        if (dir.x == 0) {
            return null;
        }
        double t = (x - origin.x) / dir.x;
        double y = origin.y + dir.y * t;
        double z = origin.z + dir.z * t;
        if (minY <= y && y <= maxY && minZ <= z && z <= maxZ) {
            return new Point3d(x, y, z);
        }
        return null;
    }

    public static Point3d lineYFace(Point3d origin, Vector3d dir, double minX, double maxX, double minZ, double maxZ,
                                    double y) {
        if (dir.y == 0) {
            return null;
        }
        double t = (y - origin.y) / dir.y;
        double x = origin.x + dir.x * t;
        double z = origin.z + dir.z * t;
        if (minX <= x && x <= maxX && minZ <= z && z <= maxZ) {
            return new Point3d(x, y, z);
        }
        return null;
    }

    public static Point3d lineZFace(Point3d origin, Vector3d dir, double minX, double maxX, double minY, double maxY,
                                    double z) {
        if (dir.z == 0) {
            return null;
        }
        double t = (z - origin.z) / dir.z;
        double x = origin.x + dir.x * t;
        double y = origin.y + dir.y * t;
        if (minX <= x && x <= maxX && minY <= y && y <= maxY) {
            return new Point3d(x, y, z);
        }
        return null;
    }

    private static int getShapeId(IAgentBodyShape s1) {
        // Ids are single bits, so the OR of two ids is 1 for two polygons, 2 for two cylinders and
        // 3 for one of each. Callers recover the order from shape1Type.
        if (s1 instanceof PolygonShape) {
            return SHAPE_POLYGON;
        } else if (s1 instanceof CylinderShape) {
            return SHAPE_SPHERE;
        } else {
            return 0;
        }
    }

    public static boolean testRectRect2d(Point3d[] poly1, Point3d[] poly2, double epsilon) {
        assert (poly1.length == 4);
        assert (poly2.length == 4);

        // Separating-axis test in xy. A rectangle's opposite edges are parallel, so the first two
        // edges of each give all candidate axes.
        for (int i = 0; i < 2; i++) {
            Point3d[] poly = (i == 0 ? poly1 : poly2);

            // Scan through the two distinct edge directions

            Point3d prev = poly[poly.length - 1];
            for (int j = 0; j < 2; j++) {
                Point3d cur = poly[j];
                // The edge normal (dy, -dx) is left unnormalized because both polygons are
                // projected onto the same vector.
                double nx = cur.y - prev.y;
                double ny = prev.x - cur.x;
                double x1 = Double.MAX_VALUE;
                double tx1 = -Double.MAX_VALUE; // most negative double
                for (Point3d point : poly1) {
                    double p = nx * point.x + ny * point.y;
                    if (p < x1) {
                        x1 = p;
                    }
                    if (p > tx1) {
                        tx1 = p;
                    }
                }
                double x2 = Double.MAX_VALUE;
                double tx2 = -Double.MAX_VALUE; // most negative double
                for (Point3d point : poly2) {
                    double p = nx * point.x + ny * point.y;
                    if (p < x2) {
                        x2 = p;
                    }
                    if (p > tx2) {
                        tx2 = p;
                    }
                }

                // Strict comparison, so projections that just touch count as overlap.
                if (tx1 < x2 || tx2 < x1) {
                    return false;
                }
                prev = cur;
            }
        }
        return true;
    }

    public static boolean testRectCPoly2d(Point3d[] poly1, Point3d[] poly2, double epsilon) {
        // Assumes poly1 is rectangle
        assert (poly1.length == 4);

        for (int i = 0; i < 2; i++) {
            Point3d[] poly = (i == 0 ? poly1 : poly2);
            // A rectangle has only two distinct edge directions; the convex polygon needs all of its edges
            int n = (i == 0) ? 2 : poly2.length;

            Point3d prev = poly[poly.length - 1];
            // poly2 must be convex for its edge normals to decide overlap.
            for (int j = 0; j < n; j++) {
                Point3d cur = poly[j];
                double nx = cur.y - prev.y;
                double ny = prev.x - cur.x;
                double x1 = Double.MAX_VALUE;
                double tx1 = -Double.MAX_VALUE; // most negative double
                for (Point3d point : poly1) {
                    double p = nx * point.x + ny * point.y;
                    if (p < x1) {
                        x1 = p;
                    }
                    if (p > tx1) {
                        tx1 = p;
                    }
                }
                double x2 = Double.MAX_VALUE;
                double tx2 = -Double.MAX_VALUE; // most negative double
                for (Point3d point : poly2) {
                    double p = nx * point.x + ny * point.y;
                    if (p < x2) {
                        x2 = p;
                    }
                    if (p > tx2) {
                        tx2 = p;
                    }
                }

                if (tx1 < x2 || tx2 < x1) {
                    // No overlap
                    return false;
                }
                prev = cur;
            }
        }
        return true;
    }

    public static boolean testCPolyCPoly2d(Point3d[] poly1, Point3d[] poly2, double epsilon) {
        if ((poly1 == null) || (poly2 == null)) {
            return false;
        }

        return Inter2D.testCPolyCPoly(poly1, poly2, s_getx, s_gety, epsilon);
    }

    public static double getOccCollision(IAgentBodyShape shape1, Vector3d v1, IAgentBodyShape shape2, Vector3d v2,
                                         double epsilon) {
        return getOccCollisionFull(shape1, v1, shape2, v2, epsilon)[0];
    }

    public static double[] getOccCollisionFull(IAgentBodyShape shape1, Vector3d v1, IAgentBodyShape shape2, Vector3d v2,
                                               double epsilon) {
        Point3d center1 = shape1.getCenter();
        Point3d center2 = shape2.getCenter();

        double centerX = center2.x - center1.x;
        double centerY = center2.y - center1.y;

        // Only xy matters for the moving-apart test. When shape 1 moves, its velocity must point
        // toward shape 2's center, and v2 is not consulted. When shape 1 is still, shape 2's
        // velocity must point toward shape 1's center. Two still polygons skip this exit and get
        // infinity from the pair test, which returns null for zero relative speed.
        boolean v1_nonzero = !(theUtil.eq0(v1.x, epsilon) && theUtil.eq0(v1.y, epsilon));
        boolean v2_nonzero = !(theUtil.eq0(v2.x, epsilon) && theUtil.eq0(v2.y, epsilon));

        int shape1Type = getShapeId(shape1);
        int shapetypes = shape1Type | getShapeId(shape2);

        // Early reject when the shapes are moving apart in the plane
        if ((v1_nonzero && theUtil.le0(v1.x * centerX + v1.y * centerY, epsilon)) ||
            (!v1_nonzero && (v2_nonzero || shapetypes != SHAPE_POLYGON) &&
                theUtil.ge0(v2.x * centerX + v2.y * centerY, epsilon))) {
            return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        }

        double[] ts;

        // Each case hands the velocity difference to the pair test. Contact times do not depend on
        // which shape is taken as fixed, so the mixed case may put the cylinder first with its own
        // velocity.
        switch (shapetypes) {
        case (SHAPE_POLYGON) | (SHAPE_POLYGON):
            ts = movingShapeMovingShapeIsect((PolygonShape)shape1, v1, (PolygonShape)shape2, v2, epsilon);
            break;

        case (SHAPE_SPHERE) | (SHAPE_SPHERE):
            ts = movingShapeMovingShapeIsect((CylinderShape)shape1, v1, (CylinderShape)shape2, v2, epsilon);
            break;

        case (SHAPE_SPHERE) | (SHAPE_POLYGON):
            if (shape1Type == SHAPE_POLYGON) {
                ts = movingShapeMovingShapeIsect((CylinderShape)shape2, v2, (PolygonShape)shape1, v1, epsilon);
            } else {
                ts = movingShapeMovingShapeIsect((CylinderShape)shape1, v1, (PolygonShape)shape2, v2, epsilon);
            }
            break;

        default:
            ts = null;
            break;
        }

        // A range ending at or before 0 lies wholly in the past. ts[0] may be negative when the
        // shapes already overlap.
        if ((ts == null) || (ts[1] <= 0)) { // t1 indicates second(out) contact
            return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        }

        return ts;
    }

    public static double[] movingShapeMovingShapeIsect(CylinderShape cyl1, Vector3d vec1, CylinderShape cyl2, Vector3d vec2,
                                                       double eps) {
        return movingCylMovingCylIsect(cyl1.getCenter(), cyl1.getRadius(), cyl1.getHeight(), vec1, cyl2.getCenter(),
            cyl2.getRadius(), cyl2.getHeight(), vec2, eps);
    }

    public static double[] movingShapeMovingShapeIsect(CylinderShape cyl, Vector3d vecCyl, PolygonShape poly,
                                                       Vector3d vecPoly, double eps) {
        return movingCylMovingECPolyIsect(cyl.getCenter(), cyl.getRadius(), cyl.getHeight(), vecCyl, poly.getPoints(),
            poly.getHeight(), vecPoly, eps);
    }

    /**
     * 2D and 3D cylinder and ECPoly shape intersection method, for moving cylinder and ECPolygon.
     */
    public static double[] movingCylMovingECPolyIsect(Point3d base_cyl, double radius, double clyHeight, Vector3d vel1,
                                                      Point3d[] vecPointsCPoly, double heightPoly, Vector3d vel2, double epsilon) {

        return movingCylECPolyIsect(base_cyl, radius, clyHeight, Util3D.sub(vel1, vel2), vecPointsCPoly, heightPoly, epsilon);
    }

    /**
     * 2D and 3D cylinder and ECPoly shape intersection method, for relative velocity of the shapes with respect to each
     * other.
     *
     * @return null if there are no polygon points or no intersection
     */
    public static double[] movingCylECPolyIsect(Point3d base_cyl, double radius, double clyHeight, Vector3d velRel,
                                                Point3d[] vecPointsCPoly, double heightPoly, double epsilon) {

        // Needed before vecPointsCPoly[0] is read below.
        if (vecPointsCPoly.length == 0) {
            return null;
        }

        // The supplier answers true when circle and polygon overlap in xy; only purely vertical
        // motion consults it. The polygon's z base is read from its first point.
        BooleanSupplier fnTestStaticNonColl = () -> testCircleCPoly2d(base_cyl, radius, vecPointsCPoly, epsilon);
        Supplier<double[]> fnCompTimeIsect = () -> movingCircleCPolyIsect2d(base_cyl, radius, velRel, vecPointsCPoly, epsilon);

        return movingECShapeECShapeIsect(base_cyl, clyHeight, velRel, vecPointsCPoly[0], heightPoly, fnCompTimeIsect,
            fnTestStaticNonColl, epsilon);
    }

    private static Point3d zeroZ(Point3d p, Point3d output_pt) {
        output_pt.set(p.x, p.y, 0.0);
        return output_pt;
    }

    /**
     * Given a moving circle and convex polygon in the same plane, find their intersection ranges. If the polygon is not
     * convex, results are undefined.
     *
     * @param c        center of circle
     * @param r        circle radius
     * @param cv       circle velocity
     * @param poly     convex polygon
     * @param eps
     * @return the first and last t of contact, null if no isect
     */
    public static double[] movingCircleCPolyIsect2d(Point3d c, double r, Vector3d cv, Point3d[] poly, double eps) {
        // poly must hold at least one point, because the last vertex is read first. With no edge
        // contact, min stays above max and null is returned.
        double minIsect = Double.MAX_VALUE;
        double maxIsect = -Double.MAX_VALUE; // most negative double

        Point3d utp1 = new Point3d();
        Point3d utp2 = new Point3d();
        Point3d base_cp_2d = new Point3d(c.x, c.y, 0.0);
        Vector3d vec_cp_2d = new Vector3d(cv.x, cv.y, 0.0);

        double[] ts = new double[2];

        // Scan through every edge

        Point3d prev = zeroZ(poly[poly.length - 1], utp1);

        for (int j = 0; j < poly.length; j++) {
            Point3d cur = zeroZ(poly[j], utp2);

            if (Mesh.movingSphereLineSegIsect2d(base_cp_2d, r, vec_cp_2d, prev, cur, ts, eps)) {
                if (!Double.isNaN(ts[0]) && !Double.isNaN(ts[1])) {
                    // For a convex polygon, the earliest and latest edge contacts bound the whole
                    // contact period.
                    if (ts[0] < minIsect) {
                        minIsect = ts[0];
                    }
                    if (ts[1] > maxIsect) {
                        maxIsect = ts[1];
                    }
                }
            }

            prev = cur;

            // swap & reuse the two temporary points
            Point3d utpSwap = utp1;
            // prev now refers to the object cur was written into. The next zeroZ must therefore
            // write into the other one, or it would overwrite prev before the edge test.
            utp1 = utp2;
            utp2 = utpSwap;
        }

        return minIsect > maxIsect ? null : new double[] {minIsect, maxIsect};
    }

    /**
     * Given a convex polygon and circle in the same plane, tell whether they intersect. If the polygon is not convex,
     * results may be unpredictable.
     *
     * @param c      center of circle
     * @param r      circle radius
     * @param poly   convex polygon
     * @param eps
     * @return true if they intersect and false otherwise.
     */
    public static boolean testCircleCPoly2d(Point3d c, double r, Point3d[] poly, double eps) {

        // 1. If the circle's center is inside the CPoly, we return true.
        if (pointInCPoly2d(eps, c, poly)) {
            return true;
        }

        // 2. Else we test for an intersection between the circle and any edge.
        double r2 = r * r;

        Point3d prev = poly[poly.length - 1];

        for (Point3d p : poly) {
            Point3d cur = p;

            // Squared distances, so eps is a tolerance on squared length.
            if (theUtil.le(
                Inter2D.distSqToNearestPtOnLineSeg(prev.x, prev.y, cur.x, cur.y, c.x, c.y),
                r2, eps)) {
                return true;
            }

            prev = cur;
        }

        return false;
    }

    public static boolean pointInCPoly2d(double epsilon, Point3d p, Point3d... polygon) {
        return Inter2D.pointInConvexPoly(epsilon, s_getx, s_gety, p.x, p.y, polygon);
    }

    public static double[] movingShapeMovingShapeIsect(PolygonShape s1,
                                                       Vector3d v1,
                                                       PolygonShape s2,
                                                       Vector3d v2,
                                                       double epsilon) {
        return movingECPolyMovingECPolyIsect(s1.getPoints(), s1.getHeight(), v1, s2.getPoints(), s2.getHeight(), v2, epsilon);
    }

    /**
     * 2D and 3D polygon EC Shape intersection method for two moving polygons.
     */
    public static double[] movingECPolyMovingECPolyIsect(Point3d[] poly1, double height1, Vector3d vel1, Point3d[] poly2,
                                                         double height2, Vector3d vel2, double epsilon) {
        return movingECPolyECPolyIsect(poly1, height1, Util3D.sub(vel1, vel2), poly2, height2, epsilon);
    }

    /**
     * 2D and 3D polygon EC Shape intersection method, for relative velocity of the shapes with respect to each other.
     *
     * @return null if either polygon has no points or there is no intersection
     */
    public static double[] movingECPolyECPolyIsect(Point3d[] vecPointsCPoly1, double heightPoly1, Vector3d velRel,
                                                   Point3d[] vecPointsCPoly2, double heightPoly2, double epsilon) {

        if ((vecPointsCPoly1.length == 0) || (vecPointsCPoly2.length == 0)) {
            return null;
        }

        Supplier<double[]> fnCompTimeIsect = () -> {
            double[] tMinMax = new double[2];
            boolean isect = movingCPolyCPoly2d(vecPointsCPoly1, velRel,
                vecPointsCPoly2, tMinMax, epsilon);
            return (isect ? tMinMax : null);
        };

        BooleanSupplier fnTestStaticNonColl = () -> testCPolyCPoly2d(vecPointsCPoly1, vecPointsCPoly2, epsilon);
        return movingECShapeECShapeIsect(vecPointsCPoly1[0], heightPoly1, velRel, vecPointsCPoly2[0], heightPoly2,
            fnCompTimeIsect, fnTestStaticNonColl, epsilon);
    }

    public static boolean movingCPolyCPoly2d(Point3d[] poly1, Vector3d vRel, Point3d[] poly2, double[] minMaxT,
                                             double epsilon) {
        // Cast the relative velocity ray from the origin against the Minkowski difference poly2 - poly1
        Point3d[] s = minkowskiDifference(poly2, poly1);
        // Empty only when both polygons are empty. rayCPoly2d reads the last vertex and must not
        // get an empty array.
        if (s.length == 0) {
            return false;
        }

        // Poly1 moved by t*vRel meets poly2 exactly when t*vRel equals b - a for some a in poly1
        // and b in poly2. That holds when the ray from the origin along vRel lies in poly2 -
        // poly1, so the t range comes from that ray.
        return rayCPoly2d(GeomConstants.PNT3D_ORIGIN, vRel, s, minMaxT, epsilon);
    }

    private static final boolean eq02d(Tuple3d p, double epsilon) {
        return (theUtil.eq0(p.x, epsilon)) && (theUtil.eq0(p.y, epsilon));
    }

    public static double[] movingCylMovingCylIsect(Point3d base1, double radius1, double height1, Vector3d vel1,
                                                   Point3d base2, double radius2, double height2, Vector3d vel2,
                                                   double epsilon) {
        return movingCylCylIsect(base1, radius1, height1, Util3D.sub(vel1, vel2), base2, radius2, height2, epsilon);
    }

    public static double[] movingCylCylIsect(Point3d base1, double radius1, double height1, Vector3d velRel,
                                             Point3d base2, double radius2, double height2, double epsilon) {
        // Shrink cylinder 1 to its axis and grow cylinder 2 by its radius
        return movingLinesegCylIsect(base1, height1, velRel, base2, radius2 + radius1, height2, epsilon);
    }

    public static double[] movingLinesegCylIsect(Point3d base1, double height1, Vector3d velRel, Point3d base2,
                                                 double radius, double height2, double epsilon) {
        if (theUtil.eq0(radius, epsilon)) {
            return null;
        }
        // xy times at which shape 1's axis point, moving by velRel, is within radius of base2's
        // axis.
        Supplier<double[]> fnCompTimeIsect = () -> Inter2D.lineCircleIsect(base1.x, base1.y, velRel.x, velRel.y, base2.x,
            base2.y, radius, epsilon);
        BooleanSupplier fnTestStaticColl = () -> {
            double dx = base2.x - base1.x;
            double dy = base2.y - base1.y;
            // Squared distances, compared with tolerance epsilon squared.
            return theUtil.le(dx * dx + dy * dy, radius * radius, epsilon * epsilon);
        };
        return movingECShapeECShapeIsect(base1, height1, velRel, base2, height2, fnCompTimeIsect, fnTestStaticColl,
            epsilon);
    }

    /**
     * Reduces shape 1 to a point at its mid-height and extends shape 2's height by shape 1's height, then intersects the
     * resulting extruded shapes.
     */
    private static double[] movingECShapeECShapeIsect(Point3d base1, double height1, Vector3d velRel, Point3d base2,
                                                      double height2, Supplier<double[]> fnCompTimeIsect,
                                                      BooleanSupplier fnTestStaticColl, double epsilon) {
        // Slabs [z1, z1 + h1] and [z2, z2 + h2] overlap exactly when z1 + h1/2 lies in [z2 - h1/2,
        // z2 + h2 + h1/2]. So a point at shape 1's mid-height, tested against shape 2 grown by h1,
        // gives the same z answer. Example: z1 = 0, h1 = 2, z2 = 3, h2 = 1 give the point at z = 1
        // and the range [2, 6]. That leaves the same gap of 1 as between the slabs.
        return movingECShapeECShapeIsect(new Point3d(base1.x, base1.y, base1.z + height1 * 0.5), velRel,
            new Point3d(base2.x, base2.y, base2.z - height1 * 0.5), height2 + height1, fnCompTimeIsect,
            fnTestStaticColl, epsilon);
    }

    /**
     * Intersects a moving point with an extruded shape of the given height starting at base.z. fnCompTimeIsect gives the
     * t range of the 2D intersection; fnTestStaticColl tells whether the point lies within the 2D shape.
     *
     * @return the t range of the intersection, or null if none
     */
    private static double[] movingECShapeECShapeIsect(Point3d p, Vector3d velRel, Point3d base, double height,
                                                      Supplier<double[]> fnCompTimeIsect,
                                                      BooleanSupplier fnTestStaticColl, double epsilon) {
        // Zero relative velocity or zero height returns null even when the shapes already overlap,
        // so a stationary pair never gets a range.
        if (!theUtil.eq0(velRel.lengthSquared(), epsilon * epsilon) && !theUtil.eq0(height, epsilon)) {
            double zMin = base.z;
            double zMax = base.z + height;
            if (theUtil.eq0(velRel.z, epsilon)) {
                // horizontal motion: only the 2D intersection matters
                if (theUtil.ge(p.z, zMin, epsilon) && theUtil.le(p.z, zMax, epsilon)) {
                    return fnCompTimeIsect.get();
                }
                return null;
            }
            if (theUtil.eq0(velRel.x, epsilon) && theUtil.eq0(velRel.y, epsilon)) {
                // vertical motion: only the z range matters
                if (fnTestStaticColl.getAsBoolean()) {
                    // velRel.z is nonzero here because the horizontal case has already returned.
                    // The swap below orders the times, since a downward velocity reaches zMax
                    // first.
                    double invVz = 1.0 / velRel.z;
                    double t0 = (zMin - p.z) * invVz;
                    double t1 = (zMax - p.z) * invVz;
                    return t0 <= t1 ? new double[] {t0, t1} : new double[] {t1, t0};
                }
                return null;
            }
            double[] ts = fnCompTimeIsect.get();
            if (ts == null) {
                return null;
            }
            double invVz = 1.0 / velRel.z;
            double t0 = (zMin - p.z) * invVz;
            double t1 = (zMax - p.z) * invVz;
            if (t1 < t0) {
                double tmp = t1;
                t1 = t0;
                t0 = tmp;
            }
            // The two ranges are accepted when they overlap within epsilon, and the result is
            // their intersection. ts is the supplier's array and is overwritten in place.
            if (!theUtil.gt(ts[0], t1, epsilon) && !theUtil.lt(ts[1], t0, epsilon)) {
                // A single contact time is returned as it is.
                if (ts[0] == ts[1]) {
                    return ts;
                }
                // overlap of the 2D range and the z range
                double[] sorted = {ts[0], ts[1], t0, t1};
                // With overlapping intervals, the two middle values of the sorted four are the
                // later start and the earlier end. Example: ts = [1, 4] and z times [2, 6] sort to
                // 1, 2, 4, 6, giving [2, 4].
                Arrays.sort(sorted);
                ts[0] = sorted[1];
                ts[1] = sorted[2];
                return ts;
            }
            return null;
        }
        return null;
    }

    /**
     * Intersects a ray with a vertical cylinder of the given radius and height standing on base.
     *
     * @return the t range of the intersection, or null if none
     */
    public static double[] rayCylIsect(Point3d origin, Vector3d dir, Point3d base, double radius, double height,
                                       double epsilon) {
        // Same scheme as the extruded-shape test, with the circle of the given radius as the 2D
        // shape. Negative t values are not filtered here.
        if (!theUtil.eq0(dir.lengthSquared(), epsilon * epsilon) && !theUtil.eq0(radius, epsilon)
            && !theUtil.eq0(height, epsilon)) {
            double zMin = base.z;
            double zMax = base.z + height;
            if (theUtil.eq0(dir.z, epsilon)) {
                if (theUtil.ge(origin.z, zMin, epsilon) && theUtil.le(origin.z, zMax, epsilon)) {
                    return Inter2D.lineCircleIsect(origin.x, origin.y, dir.x, dir.y, base.x, base.y,
                        radius, epsilon);
                }
                return null;
            }
            if (theUtil.eq0(dir.x, epsilon) && theUtil.eq0(dir.y, epsilon)) {
                double dx = base.x - origin.x;
                double dy = base.y - origin.y;
                if (theUtil.le(dx * dx + dy * dy, radius * radius, epsilon * epsilon)) {
                    double invDz = 1.0 / dir.z;
                    double t0 = (zMin - origin.z) * invDz;
                    double t1 = (zMax - origin.z) * invDz;
                    return t0 <= t1 ? new double[] {t0, t1} : new double[] {t1, t0};
                }
                return null;
            }
            double[] ts = Inter2D.lineCircleIsect(origin.x, origin.y, dir.x, dir.y, base.x, base.y,
                radius, epsilon);
            if (ts == null) {
                return null;
            }
            double invDz = 1.0 / dir.z;
            double t0 = (zMin - origin.z) * invDz;
            double t1 = (zMax - origin.z) * invDz;
            if (t1 < t0) {
                double tmp = t1;
                t1 = t0;
                t0 = tmp;
            }
            if (!theUtil.gt(ts[0], t1, epsilon) && !theUtil.lt(ts[1], t0, epsilon)) {
                if (ts[0] == ts[1]) {
                    return ts;
                }
                double[] sorted = {ts[0], ts[1], t0, t1};
                Arrays.sort(sorted);
                ts[0] = sorted[1];
                ts[1] = sorted[2];
                return ts;
            }
            return null;
        }
        return null;
    }

    /**
     * Intersects line segment ab with the 2D capsule around segment capA-capB.
     *
     * @return the t range along ab clamped to [0,1], or null if none or only a single point
     */
    public static double[] lineSegCapsuleIsect2d(Point3d a, Point3d b, Point3d capA, Point3d capB, double radius,
                                                 double epsilon) {
        Vector3d dir = vector(a, b);
        double[] ts = new double[2];
        // A circle of the radius sweeping from a along ab touches capA-capB exactly when the point
        // sweeping from a to b enters the capsule, so t is the fraction along ab.
        if (!movingSphereLineSegIsect2d(a, radius, dir, capA, capB, ts, epsilon)) {
            return null;
        }
        thunderheadeng.geometry.Util.clampTs(ts, 0.0, 1.0);
        if (theUtil.eq(ts[0], ts[1], epsilon)) {
            return null;
        }
        assert ts[0] < ts[1];
        return ts;
    }

    /**
     * Intersects a moving circle with a line segment in the xy plane, placing the t range of contact in ts.
     */
    public static boolean movingSphereLineSegIsect2d(Point3d c, double radius, Vector3d v, Point3d a, Point3d b,
                                                     double[] ts, double epsilon) {
        // A zero radius reduces to ray versus segment, and the single hit time fills both slots
        // and counts as contact. For a positive radius, a range that collapses to one time returns
        // false.
        if (radius == 0.0) {
            Point3d hit = copRayLineSeg(new Point3d(c.x, c.y, 0.0),
                new Vector3d(v.x, v.y, 0.0), new Point3d(a.x, a.y, 0.0),
                new Point3d(b.x, b.y, 0.0), ts, epsilon);
            if (hit != null) {
                ts[1] = ts[0];
            }
            return hit != null;
        }
        double midX = (a.x + b.x) * 0.5;
        double midY = (a.y + b.y) * 0.5;
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double axisZ = 0.0;
        double len = Math.sqrt(dx * dx + dy * dy);
        double axisX;
        double axisY;
        if (len != 0.0) {
            double invLen = 1.0 / len;
            axisX = dx * invLen;
            axisY = dy * invLen;
        } else {
            // degenerate segment: use a vertical unit axis
            axisY = 0.0;
            axisX = 0.0;
            // Any axis out of the xy plane makes the capsule's slice at z = 0 a circle of the
            // radius around the point, and len 1 gives the capsule a nonzero length.
            axisZ = 1.0;
            len = 1.0;
        }
        // All z inputs are zero, so the 3D capsule routine works in the xy plane.
        if (!Inter3D.rayCapsuleIsect(c.x, c.y, 0.0, v.x, v.y, 0.0, midX, midY, 0.0, axisX, axisY, axisZ,
            len, radius, ts, epsilon)) {
            return false;
        }
        return !theUtil.eq(ts[0], ts[1], epsilon);
    }

    /**
     * 2D Minkowski sum of two convex polygons, built by merging their edges sorted by angle.
     */
    public static Point3d[] minkowskiSum(Point3d[] s1, Point3d[] s2) {
        // Both polygons must be convex and wound counterclockwise. Edges are popped in increasing
        // direction angle and chained end to end, and that traces the sum's boundary only under
        // this order. The result has s1.length + s2.length vertices, with a collinear one wherever
        // two edges share a direction.
        PriorityQueue<MinkowskiEdge> edges = new PriorityQueue<>(s1.length + s2.length);
        Point3d[] hull = new Point3d[s1.length + s2.length];

        double s1minx = Double.MAX_VALUE, s1miny = Double.MAX_VALUE;
        double s2minx = Double.MAX_VALUE, s2miny = Double.MAX_VALUE;

        for (int i = 0; i < s1.length; i++) {
            if (s1[i].x < s1minx) {
                s1minx = s1[i].x;
            }
            if (s1[i].y < s1miny) {
                s1miny = s1[i].y;
            }
            edges.add(new MinkowskiEdge(s1[i], s1[(i + 1) % s1.length]));
        }

        for (int i = 0; i < s2.length; i++) {
            if (s2[i].x < s2minx) {
                s2minx = s2[i].x;
            }
            if (s2[i].y < s2miny) {
                s2miny = s2[i].y;
            }
            edges.add(new MinkowskiEdge(s2[i], s2[(i + 1) % s2.length]));
        }

        // The chain starts wherever the first popped edge lay, so it is translated afterwards. The
        // lowest x and y of a Minkowski sum are the sums of the operands' lowest x and y. Example:
        // two unit squares at the origin give two edges of length 1 in each of four directions.
        // That makes a chain with sides of length 2, which the shift places on [0,2] x [0,2].
        double answerminx = s1minx + s2minx;
        double answerminy = s1miny + s2miny;

        double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;

        int counter = 0;
        while (edges.isEmpty() == false) {
            MinkowskiEdge min = edges.poll();
            // Each edge after the first is moved so its start meets the previous hull point. Hull
            // entries are the edges' own copies, so the final shift leaves s1 and s2 untouched.
            if (counter != 0) {
                min.shift(hull[counter - 1]);
            }
            // Every hull vertex is the end of some edge, so tracking p2 alone finds the chain's
            // lower bounds.
            if (min.p2.x < minx) {
                minx = min.p2.x;
            }
            if (min.p2.y < miny) {
                miny = min.p2.y;
            }
            hull[counter++] = (min.p2);
        }

        // Shift back
        for (Point3d hullPt : hull) {
            hullPt.x += (answerminx - minx);
            hullPt.y += (answerminy - miny);
        }

        return hull;
    }

    /**
     * 2D Minkowski difference s1 - s2, computed as the sum of s1 and s2 mirrored in x and y.
     */
    public static Point3d[] minkowskiDifference(Point3d[] s1, Point3d[] s2) {
        Point3d[] newS2 = new Point3d[s2.length];
        for (int i = 0; i < s2.length; i++) {
            // Negating both x and y is a half-turn about the origin, so the mirrored polygon keeps
            // its winding and still suits the edge merge in minkowskiSum.
            newS2[i] = new Point3d(-s2[i].x, -s2[i].y, s2[i].z);
        }

        return minkowskiSum(s1, newS2);
    }

    /**
     * 2D ray vs convex polygon.
     *
     * @param ray_p ray origin
     * @param ray_o ray direction
     * @param poly convex polygon
     * @param tmm output for the smallest and largest ray t at which an edge is crossed
     * @param epsilon
     * @return false if the ray's line crosses no edge
     */
    public static boolean rayCPoly2d(Point3d ray_p, Vector3d ray_o, Point3d[] poly, double[] tmm, double epsilon) {
        // The ray is treated as a full line, and crossings with negative t are kept. For a convex
        // polygon, the least and greatest t are entry and exit.
        double[] t = new double[2];
        double minRay = Double.MAX_VALUE;
        double maxRay = -Double.MAX_VALUE; // most negative double
        // poly must not be empty.
        Point3d prev = poly[poly.length - 1];
        for (int j = 0; j < poly.length; j++) {
            Point3d cur = poly[j];

            boolean b = Inter2D.isectLineLine(
                ray_p.x, ray_p.y, ray_o.x, ray_o.y,
                prev.x, prev.y, cur.x - prev.x, cur.y - prev.y,
                epsilon, t);

            if (b) {
                // keep only hits within the edge
                if (theUtil.ge0(t[1], epsilon) && theUtil.le(t[1], 1, epsilon)) {
                    if (t[0] < minRay) {
                        minRay = t[0];
                    }
                    if (t[0] > maxRay) {
                        maxRay = t[0];
                    }
                }
            }
            prev = cur;
        }

        if (maxRay < minRay) {
            return false;
        }

        tmm[0] = minRay;
        tmm[1] = maxRay;

        return true;
    }

    private static boolean isVecZero(Vector3d v) {
        return v.epsilonEquals(VEC_ZERO, DBL_EPSILON);
    }

    public static boolean shapesOverlap(IAgentBodyShape shape1, IAgentBodyShape shape2) {
        int shape1Type = getShapeId(shape1);
        int shapetypes = shape1Type | getShapeId(shape2);

        switch (shapetypes) {
        case SHAPE_POLYGON | SHAPE_POLYGON:
            // Cylinders use their enclosing radii, and the 1e-6 tolerance is fixed.
            return Inter3D.testCoplanarCPolyCPoly(((PolygonShape)shape1).getPoints(), ((PolygonShape)shape2).getPoints(), 1e-6);

        case SHAPE_SPHERE | SHAPE_SPHERE:
            return Inter3D.sphereSphereIsect(shape1.getCenter(), shape1.getEnclosingRadius(), shape2.getCenter(),
                shape2.getEnclosingRadius(), 1e-6);

        case SHAPE_SPHERE | SHAPE_POLYGON:
            if (shape1Type == SHAPE_SPHERE) {
                return Intersect.circlePoly(shape1.getCenter(), shape1.getEnclosingRadius(),
                    ((PolygonShape)shape2).getPoints());
            } else {
                return Intersect.circlePoly(shape2.getCenter(), shape2.getEnclosingRadius(),
                    ((PolygonShape)shape1).getPoints());
            }

        default:
            assert (false);
            return false;
        }
    }

    /**
     * Find distance in the xy plane between a point and the infinite line through l1 and l2.
     */
    public static double pointToLineDistance(Point3d p, Point3d l1, Point3d l2) {
        double xsq = (l2.x - l1.x) * (l2.x - l1.x);
        double ysq = (l2.y - l1.y) * (l2.y - l1.y);
        double lineLen = Math.sqrt(xsq + ysq);
        // Cross-product magnitude over edge length. Example: p = (0,1), l1 = (0,0), l2 = (2,0)
        // give |0*0 - 1*2| / 2 = 1. Coincident l1 and l2 divide by zero.
        return Math.abs(((p.x - l1.x) * (l2.y - l1.y)) - ((p.y - l1.y) * (l2.x - l1.x))) / lineLen;
    }

    public static boolean sphereLineSegIsect(Point3d p, double radius, Point3d l1, Point3d l2) {
        // Only xy is used, and the strict comparison means a tangent segment does not count.
        return (Inter2D.distSqToNearestPtOnLineSeg(l1.x, l1.y, l2.x, l2.y, p.x, p.y) < radius * radius);
    }

    private static double pointToPolygonBoundaryMinDistance(Point3d p, Point3d[] poly) {
        // Measures to the infinite lines through the edges, wrapping from the last vertex to the
        // first, so the result can be below the boundary distance.
        double d = Double.MAX_VALUE;
        for (int i = 0; i < poly.length; i++) {
            double d2 = pointToLineDistance(p, poly[i], poly[(i + 1) % poly.length]);
            if (d2 < d) {
                d = d2;
            }
        }

        return d;
    }

    public static boolean isectLineSegPoly(Point3d l1, Point3d l2, Point3d[] poly) {
        return isectLineSegPoly(l1, l2, poly, 0.0);
    }

    public static boolean isectLineSegPoly(Point3d l1, Point3d l2, Point3d[] poly, double eps) {

        new Vector3d(l2).sub(l1);

        // Only edge crossings count, so a segment wholly inside the polygon gives false.
        for (int i = 0; i < poly.length; i++) {
            Point3d p1 = poly[i];
            Point3d p2 = poly[(i + 1) % poly.length];

            Point3d isectPoint = Inter2D.isectLineSegLineSeg(p1.x, p1.y, p2.x, p2.y, l1.x, l1.y, l2.x, l2.y, eps);

            if (isectPoint != null) {
                return true;
            }

        }

        return false;
    }

    /**
     * Rotates p in place about centerPoint by the given angle (radians) in the xy plane; positive angles rotate
     * counter-clockwise.
     */

    public static void rotateTuple2D(Tuple3d p, double angle, Tuple3d centerPoint) {
        // Both coordinates are computed before p changes. Example: (1,0) rotated by -pi/4 about
        // the origin becomes about (0.707, -0.707), and z stays as it is.
        double newX = (centerPoint.x + ((p.x - centerPoint.x) * Math.cos(angle)) - ((p.y - centerPoint.y) * Math.sin(angle)));
        double newY = (centerPoint.y + ((p.x - centerPoint.x) * Math.sin(angle)) + ((p.y - centerPoint.y) * Math.cos(angle)));
        p.x = newX;
        p.y = newY;
    }

    public static double angleAbs(Vector3d v1, Vector3d v2) {
        // A null vector gives 0 rather than an exception.
        if (v1 == null || v2 == null) {
            return 0;
        }
        return Math.abs(Trig.angle(v1, v2));
    }

    @Test
    public void testAngle() {
        Vector3d v1 = new Vector3d(1.0, 0.0, 0.0);
        Vector3d v2 = new Vector3d(0.0, 1.0, 0.0);
        Vector3d v3 = new Vector3d(-1.0, 0.0, 0.0);
        Vector3d v4 = new Vector3d(0.0, -1.0, 0.0);

        System.out.println("Angle between: " + v1 + ", " + v2 + ": " + Trig.angle(v1, v2));
        System.out.println("Angle between: " + v1 + ", " + v3 + ": " + Trig.angle(v1, v3));
        System.out.println("Angle between: " + v1 + ", " + v4 + ": " + Trig.angle(v1, v4));

        // A clockwise eighth turn of (1,0) prints about (0.707, -0.707).
        double theta = -Math.PI / 4;
        Vector3d toRotate = new Vector3d(v1);
        rotateTuple2D(toRotate, theta, new Vector3d(0, 0, 0));
        System.out.println("Rotation of vector " + v1 + " by angle " + theta + " -> " + toRotate);
    }

    /**
     * Returns the sum of the enclosing radii of the two shapes.
     */
    public static double getDistToMoveFromPath(IAgentBodyShape pnext, IAgentBodyShape pfollow) {

        return pnext.getEnclosingRadius() + pfollow.getEnclosingRadius();

    }

    /**
     * Returns the gap between the shapes along the line joining their centers, or infinity if none is found.
     */

    public static double getOccGap(IAgentBodyShape shape1, IAgentBodyShape shape2) {

        int shape1Type = getShapeId(shape1);
        int shapetypes = shape1Type | getShapeId(shape2);

        // Two cylinders: xy center distance minus both enclosing radii, which is negative when
        // they overlap.
        if (shapetypes == SHAPE_SPHERE) {
            return (Util.dist2d(shape1.getCenter(), shape2.getCenter()) - shape1.getEnclosingRadius()
                - shape2.getEnclosingRadius());
        }

        // Other pairs: shape 1 moves toward shape 2 at unit speed while shape 2 stays still, so
        // the first contact time equals the distance to travel.
        Vector3d dir = Util3D.vector(shape1.getCenter(), shape2.getCenter());
        Util3D.safeNormalize(dir, 0.0);

        Vector3d margin = GeomConstants.VEC3D_ZERO;

        double[] ts;

        switch (shapetypes) {
        case SHAPE_POLYGON | SHAPE_POLYGON:
            ts = movingShapeMovingShapeIsect((PolygonShape)shape1, dir, (PolygonShape)shape2, margin, DBL_POINT_EPSILON);
            break;

        case SHAPE_POLYGON | SHAPE_SPHERE:
            if (shape1Type == SHAPE_POLYGON) {
                ts = movingShapeMovingShapeIsect((CylinderShape)shape2, margin, (PolygonShape)shape1, dir, DBL_POINT_EPSILON);
            } else {
                ts = movingShapeMovingShapeIsect((CylinderShape)shape1, dir, (PolygonShape)shape2, margin, DBL_POINT_EPSILON);
            }
            break;

        default:
            assert (false);
            return Double.POSITIVE_INFINITY;
        }

        if (ts == null || (ts[1] <= 0)) {
            return Double.POSITIVE_INFINITY;
        }

        // Can be negative when the shapes already overlap along that direction.
        return ts[0];

    }

    /**
     * @return true if isConvex
     */
    public static boolean isConvex(List<Point3d> poly) {
        // Check polygon cross-products sign is all same
        if (poly.size() < 4) { // needs at least 4 verts to be concave
            return true;
        }

        double dx1, dy1, dx2, dy2, nz;
        boolean sign = false;
        final int N = poly.size();
        for (int i = 0; i < N; i++) {
            dx1 = poly.get((i + 2) % N).x - poly.get((i + 1) % N).x;
            dy1 = poly.get((i + 2) % N).y - poly.get((i + 1) % N).y;
            dx2 = poly.get(i).x - poly.get((i + 1) % N).x;
            dy2 = poly.get(i).y - poly.get((i + 1) % N).y;
            // z of the cross product of the two edges meeting at vertex i+1; all of them must
            // share a sign. A zero value counts with the negative side.
            nz = (dx1 * dy2) - (dy1 * dx2);
            if (i == 0) {
                sign = nz > 0;
            } else if (sign != (nz > 0)) {
                return false;
            }
        }
        return true;
    }

    public static boolean agentLineIsect(IAgentBodyShape a, Point3d p1, Point3d p2) {
        if (a instanceof CylinderShape) {
            // Only xy is used, and the cylinder radius rather than the enclosing radius.
            return sphereLineSegIsect(a.getCenter(), ((CylinderShape)a).getRadius(), p1, p2);
        }
        if (a instanceof PolygonShape) {
            return isectLineSegPoly(p1, p2, ((PolygonShape)a).getPoints());
        }
        assert (false);
        return false;
    }

    public static double pointLineSegDistance(Point3d p, Point3d l1, Point3d l2) {
        Point3d nearest = Inter3D.nearestPointOnLineSeg(l1, l2, p);
        return p.distance(nearest);
    }

    public static WingedEdge getEdgeForTriPoint(TriPoint pt) {
        // The first edge within 1e-6 wins, so a point on a shared vertex gets whichever edge comes
        // first; null when the point is on no edge.
        for (WingedEdgeUse eu : pt.tri.eu) {
            if (Inter.isPointOnLineSeg(pt.p, eu.wedge.p1(), eu.wedge.p2(), 1e-6)) {
                return eu.wedge;
            }
        }
        return null;
    }

    public static class MinkowskiEdge implements Comparable<MinkowskiEdge> {
        private Point3d p1;
        private Point3d p2;
        private Double angle;

        public MinkowskiEdge(Point3d p1, Point3d p2) {
            this.p1 = new Point3d(p1);
            this.p2 = new Point3d(p2);

            // Prepare for comparison by calculating the edge direction's angle relative to the x axis
            Vector3d direction = new Vector3d(p2);
            direction.sub(p1);

            // The atan2 operands are the cross and dot products with the x axis, which reduces to
            // atan2(direction.y, direction.x): the edge's polar angle in (-pi, pi]. Example: an
            // edge pointing along -y gives -pi/2 and sorts before one along +x at 0.
            angle = -Math.atan2(direction.x * VEC_RIGHT.y - direction.y * VEC_RIGHT.x,
                direction.x * VEC_RIGHT.x + direction.y * VEC_RIGHT.y);
        }

        public void shift(Point3d shiftBy) {
            // Translates the edge rigidly so that p1 lands on shiftBy. Its length and direction,
            // and so its angle, stay as they were.
            Vector3d shiftVector = new Vector3d(shiftBy);
            shiftVector.sub(p1);
            p1.add(shiftVector);
            p2.add(shiftVector);

            assert (p1.epsilonEquals(shiftBy, 1.0e-4));
        }

        @Override
        public int compareTo(MinkowskiEdge other) {
            return this.angle.compareTo(other.angle);
        }
    }

    public static boolean isPointOnLineSeg(Point3d p, Point3d a1, Point3d a2, double epsilon) {
        Point3d isectPoint = nearPointOnLineSeg(p, a1, a2);
        double dist = isectPoint.distance(p);

        return dist <= epsilon;
    }

    public static boolean isOnLine(Point3d p, Point3d a1, Vector3d a2, double epsilon) {
        Point3d isectPoint = nearPointOnLine(p, a1, a2);
        double dist = isectPoint.distance(p);

        return dist <= epsilon;
    }

    public static Point3d nearPointOnLineSeg(Point3d p, Point3d a1, Point3d a2) {
        return Inter3D.nearestPointOnLineSeg(a1, a2, p);
    }

    public static Point3d nearPointOnLine(Point3d p, Point3d a1, Vector3d a2) {
        double t_p = nearTOnLine(p, a1, a2);
        return Util3D.linePoint(a1, a2, t_p);
    }

    public static double nearTOnLine(Point3d p, Point3d q, Vector3d w) {
        // Example: p = (2,3,0), q at the origin and w = (2,0,0) give 4/4 = 1, the point (2,0,0). A
        // zero w gives 0/0.
        double num = (p.x - q.x) * w.x + (p.y - q.y) * w.y + (p.z - q.z) * w.z;
        double denom = w.dot(w);

        return num / denom;
    }

    public static double nearDistToLine(Point3d p, Point3d origin, Vector3d refDir) {
        return Math.sqrt(nearDistToLineSq(p, origin, refDir));
    }

    public static double nearDistToLineSq(Point3d p, Point3d origin, Vector3d refDir) {
        // Squared distance to the origin minus the squared projection length. Example: p =
        // (2,3,0), origin zero and refDir = (2,0,0) give 13 - 16/4 = 9, a distance of 3.
        Vector3d u = vector(origin, p);
        double utdotv = refDir.dot(u);
        return u.lengthSquared() - (utdotv * utdotv) / refDir.lengthSquared();
    }

    /**
     * Tests whether a point lies within an infinite cylinder given by a reference point, direction, and radius.
     *
     * @param p      point to test
     * @param ref    point on line defining cylinder center
     * @param refDir direction of line
     * @param radius value compared against the squared distance from the line
     */
    public static boolean pointInInfCylinder(Point3d p, Point3d ref, Vector3d refDir, double radius) {
        return (nearDistToLineSq(p, ref, refDir) <= radius);
    }

    /**
     * Tests whether line segment ab comes within the infinite cylinder given by ref, refDir, and radius.
     */
    public static boolean lineInInfCylinder(Point3d a, Point3d b, Point3d ref, Vector3d refDir, double radius) {
        Vector3d ab = vector(a, b);

        Point3d proxAb = new Point3d();
        // Only the segment's t is requested.
        double t[] = new double[] {0.0, -1.0};

        if (!lineLineProximity(a, ab, ref, refDir, t, DBL_EPSILON)) {
            // Parallel, simply check if either point lies within cylinder
            return (pointInInfCylinder(a, ref, refDir, radius) || pointInInfCylinder(b, ref, refDir, radius));
        } else {
            lineSegPoint(proxAb, a, b, t[0]); // Get nearest pt t on line segment.
            return pointInInfCylinder(proxAb, ref, refDir, radius);
        }
    }

    /**
     * Infinite cylinder intersection with triangle, defined in 3D with separate point coords.
     *
     * @param a
     * @param b
     * @param c      points of triangle
     * @param refPln plane of triangle
     */
    public static boolean triangleInfCylinder(Point3d a, Point3d b, Point3d c, Plane3d refPln, Point3d ref,
                                              Vector3d refDir,
                                              double radius, double epsilon) {
        // Vertex and edge tests come first. radius is passed on unchanged, so it is a squared
        // radius here as well.
        if (pointInInfCylinder(a, ref, refDir, radius) || pointInInfCylinder(b, ref, refDir, radius) ||
            pointInInfCylinder(c, ref, refDir, radius) || lineInInfCylinder(a, b, ref, refDir, radius)
            || lineInInfCylinder(b, c, ref, refDir, radius) || lineInInfCylinder(c, a, ref, refDir, radius)) {
            return true;
        } else {
            // The cylinder axis may still pass through the triangle's interior
            return (linePolyIntersection(ref, refDir, refPln, epsilon, a, b, c) != null);
        }
    }
}
