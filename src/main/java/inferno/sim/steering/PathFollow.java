package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * The heart of what the cinderellas use to steer.  Each call to
 * {@link #planPath(KB, OccAgent)} will recompute the best path to the goal if
 * necessary.
 */
public class PathFollow implements Serializable
{
    /**
     * Changing this value makes previously serialized followers unreadable.
     */
    static final long serialVersionUID = 1;

    /** Default minimum time between path recalculations */
    private static final double MIN_PATH_RECALC_TIME = 0.5;


    /**
     * If the current seek point is not visible, should the path be
     * recalculated?
     */
    private static final boolean LAZY_SEEK = true;

    /** Minimum distance we try to keep from walls */
    private double d_minWallDist;

    /** Path we're steering along.  See {@link #getPath()} */
    private IPath d_steerPath;

    /** When we last started steering along our current path */
    private double d_lastPathStartTime;

    /**
     * Position of the previous seek point (or the start point if there was
     * none) when we started steering to the current seek.  Used to decide
     * whether we have passed the current seek point.
     */
    private Point3d d_prevSeekPos;

    /** Simulation time of the last seek update */
    private double d_dtModified = 0;

    /** Edge we're currently trying to cross */
    private IPathSeek d_seek;

    /** Index of the node after current seek */
    private int d_nextSeekIx;

    /** Node after current seek */
    private IPathSeek d_nextSeek;

    /** The path planner to use to produce the correct path */
    private IPathPlanner d_planner;

    /** Absolute minimum amount of time between path recalculations */
    private final double d_minPathRecalcTime;
    
    /**
     * Construct a new path follower using the given path planner to create
     * paths and the default minimum path recalculation time
     */
    public PathFollow(KB kb, OccAgent oa, final IPathPlanner planner)
    {
        this(kb, oa, planner, MIN_PATH_RECALC_TIME);
    }

    /**
     * Construct a new path follower using the given path planner to create
     * paths and the given minimum path recalculation time
     */
    public PathFollow(
        KB kb, OccAgent oa, final IPathPlanner planner,
        double minPathRecalcTime)
    {
        d_planner = planner;
        d_minPathRecalcTime = minPathRecalcTime;

        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;
        // Starting at the most negative time makes the elapsed time since the last path start
        // huge, so the recalculation throttle in getPathStatus cannot hold back the first check.
        d_lastPathStartTime = -Double.MAX_VALUE;
    }

    /** Get a string name of this steerer */
    public String getName()
    {
        return "path_following";
    }

    /** @param planner the new planner to use */
    public void setPathPlanner(KB kb, IPathPlanner planner)
    {
        d_planner = planner;
        // A null path makes getPathStatus report INVALID on the next planPath, so the new planner
        // plans from scratch instead of reusing the old path.
        d_steerPath = null; // force replan
        d_seek = null;
        d_nextSeek = null;
        d_dtModified = kb.getCurrentSimTime();
    }

    /**
     * @return pathplanner
     */
    public IPathPlanner getPathPlanner()
    {
        return d_planner;
    }

    /**
     * Resets every piece of seek state before adopting the new path, so nothing from a previous
     * path survives. A null path leaves the follower with no seek at all.
     */
    private void startSteering(
        KB kb, OccAgent oa, IPath steerPath, double minWallDist)
    {
        // start steering
        d_lastPathStartTime = kb.getCurrentSimTime();
        d_steerPath = steerPath;
        d_minWallDist = minWallDist;
        d_prevSeekPos = null;
        d_seek = null;
        d_nextSeek = null;

        if (d_steerPath != null)
        {
            // The index returned here becomes the first seek. The path's own first point only
            // supplies the previous seek position inside setSeek, because d_seek was just cleared.
            int nextSeekIx = PathGen.prunePoints(kb, d_steerPath, 0, true);

            setSeek(kb, d_steerPath.pointAt(0).getSeekPt(), nextSeekIx, null);
            // The agent may already be past the first seek, so the seek is tested and advanced
            // right away.
            updateSeek(kb, oa);

            // setSeek always assigns d_seek when a path exists.
            assert (d_seek != null);
        }
    }

    private void stopSteering(KB kb)
    {
        startSteering(kb, null, null, 0);
    }

    /**
     * @return the complete path we are steering along (without pruning).
     * The first point is the starting seek and the last point the final
     * seek.  The returned value can be null if the goal cannot currently
     * be reached
     */
    public IPath getPath()
    {
        return d_steerPath;
    }

    /**
     * Get the minimum distance between the agent's current position and the
     * destination given the currently known state of the world
     *
     * @param dynOb non-null dynamic object
     * @return the minimum distance between the agent's current position and the
     *         goal position
     */
    public double getRemainingKnownDistance(OccAgent dynOb)
    {
        return getRemainingDistance(dynOb, false);
    }

    /**
     * Get the minimum distance between the agent's current position and the
     * destination given the currently known state of the world
     *
     * @param dynOb given agent
     * @param includeInvisible if true, we consider steering points that are not
     * yet visible
     * @return how far away we are
     */
    public double getRemainingDistance(
        OccAgent dynOb,
        boolean includeInvisible)
    {
        return getRemainingDistance(
            dynOb, includeInvisible, Double.POSITIVE_INFINITY);
    }

    /**
     * Determine if we're close to the goal
     *
     * @param dynOb object to test
     * @param radius how close to be
     * @return true if so
     */
    public boolean isCloseToDestination(
        OccAgent dynOb, double radius)
    {
        return getRemainingDistance(dynOb, true, radius) <= radius;
    }

    /**
     * Get the minimum distance between the agent's current position and the
     * destination given the currently known state of the world
     *
     * @param dynOb given agent
     * @param includeInvisible if true, we consider steering points that are not
     * yet visible
     * @param limit return from the method as soon as we exceed this limit
     * @return how far away we are
     */
    private double getRemainingDistance(
        OccAgent dynOb,
        boolean includeInvisible,
        double limit)
    {
        // Before any plan this returns infinity, so isCloseToDestination stays false until a path
        // exists.
        if (d_seek == null)
        {
            // goal has not been computed yet
            return Double.POSITIVE_INFINITY;
        }

        TriPoint seekPt = d_seek.getSeekPt();
        double dist = dynOb.getPos().distance(seekPt.p);

        // The straight-line distance to the seek is a lower bound on the path distance, so
        // exceeding the limit here already settles the answer.
        if (dist > limit)
        {
            return dist;
        }

        // setSeek makes the current and next seek the same object only at the last visible point,
        // so no visible points remain beyond it.
        if (!includeInvisible && d_seek == d_nextSeek)
        {
            // we're already at our first visible point, so no more visible
            // points
            return dist;
        }

        // The loop starts at the next seek index, so the first step adds the leg from the current
        // seek to the next seek. For example, 3 to the seek, 4 to the next seek and 5 to the last
        // point gives 12.
        int nwp = d_steerPath.getNumPoints(includeInvisible);
        for (int i=d_nextSeekIx; i<nwp; i++)
        {
            TriPoint prevPt = seekPt;
            seekPt = d_steerPath.pointAt(i).getSeekPt();

            dist += prevPt.p.distance(seekPt.p);

            // stop computing path distance as soon as we exceed the limit
            if (dist > limit)
            {
                return dist;
            }
        }

        return dist;
    }

    /**
     * Return a list of the seek points along our path
     *
     * @param kb Knowledge base
     * @param startPos starting position for the agent along its path
     * @param maxDist maximum distance to travel away from the starting position
     * @param fineSeek use detailed (many) seek points or just node points?
     * @param includeInvisible include points that are currently not visible?
     * @param seekPoints outparam to fill in with the points
     */
    public void getSeekPoints(
        KB kb, Point3d startPos, double maxDist, boolean fineSeek,
        boolean includeInvisible, List<Point3d> seekPoints)
    {
        if (d_seek == null)
        {
            // goal has not been computed yet
            return;
        }

        double dist = 0;
        Point3d prevPos = startPos;
        Point3d nextPos = d_seek.getSeekPt().p;
        seekPoints.add(nextPos);
        dist += prevPos.distance(nextPos);

        // Each point is added before the check, so the list ends with the first point beyond
        // maxDist. A point at exactly maxDist, within 1e-6, does not stop the walk.
        if (theUtil.gt(dist, maxDist, 1.0E-6))
        {
            return;
        }

        prevPos = nextPos;
        // The next seek is the same object as the current seek only at the last visible point, and
        // it was already added.
        if (d_nextSeek != d_seek)
        {
            nextPos = d_nextSeek.getSeekPt().p;
            seekPoints.add(nextPos);
            dist += prevPos.distance(nextPos);

            if (theUtil.gt(dist, maxDist, 1.0E-6))
            {
                return;
            }
            prevPos = nextPos;
        }
        else if (!includeInvisible)
        {
            // we're already at our first visible point, so no more visible
            // points
            return;
        }

        // now compute the rest of the points
        int nwp = d_steerPath.getNumPoints(includeInvisible);
        // There is no loop increment; i is advanced inside the loop either by pruning or by one
        // step.
        for (int i=d_nextSeekIx; i<nwp; )
        {
            // first determine the next node to seek that is far enough away
            // depending on fineSeek
            int prevI = i;
            if (fineSeek)
            {
                i = PathGen.prunePoints(kb, d_steerPath, i, true);
            }
            else
            {
                i++;
            }
            // Stop when pruning makes no progress, reports -1, or runs past the points being
            // included. Without this check a zero advance would loop forever.
            if (i == prevI || i == -1 || i >= nwp)
            {
                return;
            }

            nextPos = d_steerPath.pointAt(i).getSeekPt().p;
            seekPoints.add(nextPos);
            dist += prevPos.distance(nextPos);

            if (theUtil.gt(dist, maxDist, 1.0E-6))
            {
                return;
            }
            prevPos = nextPos;
        }
    }


    /**
     * Process all remaining seek points with the given visitor
     *
     * @param kb Knowledge base
     * @param includeInvisible include seek points that are not visible?
     * @param proc processor of path seeks
     * @return the first non-null result produced by the visitor
     */
    public <T> Optional<T> processRemainingSeeks(
        KB kb,
        boolean includeInvisible,
        Function<IPathSeek,T> proc)
    {
        T res;

        if (d_seek == null)
        {
            // goal has not been computed yet
            return Optional.empty();
        }

        // first deal with our current seek and the next one
        res = proc.apply(d_seek);
        if (res != null)
        {
            return Optional.of(res);
        }

        // When both seeks are the same object, applying proc again would visit the current seek
        // twice.
        if (d_nextSeek != d_seek)
        {
            res = proc.apply(d_nextSeek);
            if (res != null)
            {
                return Optional.of(res);
            }
        }
        else if (!includeInvisible)
        {
            // we're already at our first visible point, so no more visible
            // points
            return Optional.empty();
        }

        // now compute the rest of the points
        int nwp = d_steerPath.getNumPoints(includeInvisible);
        // Starts one past the next seek index because the next seek was already visited. Nodes
        // pruned away between the current seek and the next seek are never passed to proc.
        for (int i=d_nextSeekIx+1; i<nwp; i++)
        {
            res = proc.apply(d_steerPath.pointAt(i));
            if (res != null)
            {
                return Optional.of(res);
            }
        }
        return Optional.empty();
    }

    /**
     * @return the current seek.
     * Can be null if there is no path to the destination
     */
    public IPathSeek getSeek()
    {
        return d_seek;
    }

    /**
     * @return the node after the current seek node.
     * Can be null if there is no path to the destination
     */
    public IPathSeek getNextSeek()
    {
        return d_nextSeek;
    }

    /**
     * @return the current seek point
     * Can be null if there is no path to the destination
     * Same as getSeek().getSeekPt()
     */
    public TriPoint getSeekPt()
    {
        return (d_seek != null) ? d_seek.getSeekPt() : null;
    }

    /**
     * @return the next seek point
     * Same as getNextSeek().getSeekPt()
     */
    public TriPoint getNextSeekPt()
    {
        return d_nextSeek.getSeekPt();
    }

    /**
     * Updates the seek points and, if the current path is no longer valid,
     * asks the planner for a new one.
     *
     * @param kb KB
     * @param dynOb the agent to plan for
     * @throws LostException if no path could be found
     */
    public void planPath(KB kb, OccAgent dynOb) throws LostException
    {
        // update our seek point, visibility, etc. first thing.  Our
        // simulation time may have gone forward since we were last updated
        if (d_dtModified <= kb.getMesh().dtModified() ||
            d_dtModified <= dynOb.dtModified())
        {
            // The timestamp is taken before updateSeek. Any later change to the mesh or agent,
            // stamped at or after this time, triggers another update.
            d_dtModified = kb.getCurrentSimTime();
            updateSeek(kb, dynOb);
        }

        // determine if we need to update our path and from where
        PathStatus status = getPathStatus(kb, dynOb);

        // if the path is not valid then invalidate it and recalculate
        if (status == PathStatus.VALID)
        {
            return;
        }

        Occupant occ = dynOb.getOcc();
        // get a new path
        IPath path = d_planner.getPath(kb, dynOb, status == PathStatus.INVALID);

        // start steering along the new path...
        if (path != d_steerPath)
        {
            // The occupant's geometry radius becomes the minimum wall distance used when
            // refreshing seek points.
            startSteering(kb, dynOb, path, occ.geometryRadius);
        }

        // startSteering has already cleared the path and seeks, so getSeek returns null while the
        // agent is lost.
        if (path == null)
        {
            // we have been lost until the path can be formed again
            throw new LostException();
        }
    }

    /**
     * Returns the edges of the given triangle that are also in the given
     * list of edges.
     *
     * @param targetTri the triangle we're interested in
     * @param dEdges edges that will take us to/from the target
     * @return the subset of dEdges that will take us across targetTri
     */
    private static List<WingedEdge> getGoalEdges(
        Tri targetTri, List<WingedEdge> dEdges)
    {
        // intersect the edges in the triangle with the edges that lead to where
        // we are trying to go.  Note that goalEdges could be empty if
        // the triangle is a dead end
        List<WingedEdge> goalEdges = Arrays.asList(targetTri.eu[0].wedge,
            targetTri.eu[1].wedge, targetTri.eu[2].wedge);
        goalEdges.retainAll(dEdges);

        return goalEdges;
    }

    private void updateSeek(KB kb, OccAgent dynOb)
    {
        // if there's no current path, don't bother updating it
        if (d_steerPath == null)
        {
            return;
        }

        // update next seek node if necessary
        if (testNextSeek(kb, dynOb))
        {
            // The old next seek becomes the current seek, reusing its index so the new next seek
            // is pruned forward from there. The old seek's position becomes the previous seek
            // position.
            setSeek(kb, dynOb.getLoc(), d_nextSeekIx, d_nextSeek);
        }

        // for debug, maintain the seek points for display
        if (!kb.getProps().isNull())
        {
            // Both debug points are written under the occupant's monitor so they are set as a
            // pair. A seek that is not visible is recorded as null.
            synchronized (dynOb.getOcc())
            {
                // mark the current seek point for debug
                Point3d seekPt =
                    d_seek.isVisible() ? d_seek.getSeekPt().p : null;
                kb.getProps().setDbg(dynOb.getOcc(), "pt_seek", seekPt);

                // mark the next seek point for debug
                seekPt = d_nextSeek.isVisible() ? d_nextSeek.getSeekPt().p : null;
                kb.getProps().setDbg(dynOb.getOcc(), "pt_nextseek", seekPt);
            }
        }
    }

    /** @return if the vector is non-zero */
    private static boolean normalizeSafe(Vector3d v)
    {
        // False means the vector had no usable length within 1e-9 and was left unnormalized.
        return Util.safeNormalize(v, 1.0E-9) > 0;
    }

    /** @return 0, 1, or -1 depending on value */
    private static double signum(double v, double eps)
    {
        if (theUtil.eq0(v, eps))
        {
            return 0;
        }
        else if (v > 0)
        {
            return 1;
        }

        return -1;
    }

    /**
     * Test if we need to move on to the next seek point.  Updates the seek
     * point of currSeek, and its visibility if we don't move on.
     *
     * @param tpt current position
     * @param currSeek current seek point
     * @param nextSeek next seek point
     * @return true if we can move on to next seek
     */
    public boolean testNextSeek(
        KB kb, TriPoint tpt, IPathSeek currSeek, IPathSeek nextSeek)
    {
        // refresh the current seek point, then check whether we have passed
        // it on our way to the next one
        currSeek.updateSeekPt(tpt, d_minWallDist, kb.getMesh());
        // At the last visible seek there is no following leg and no line to cross. Only the
        // visibility is refreshed, so this never advances.
        if (nextSeek != currSeek)
        {
            // Requires setSeek to have run at least once; it is the only place that sets this
            // position once a path exists.
            Point3d prevSeekPos = d_prevSeekPos;
            Point3d seekPos = currSeek.getSeekPt().p;
            Vector3d nextSeekDir = Util3D.vector(
                seekPos, nextSeek.getSeekPt().p);
            if (!normalizeSafe(nextSeekDir))
            {
                // next and curr on same world position ... we're done
                return true;
            }

            Vector3d currSeekDir = Util3D.vector(prevSeekPos, seekPos);
            if (!normalizeSafe(currSeekDir))
            {
                // previous and current seek on same position ... we're done
                return true;
            }

            // draw a vector perpendicular to the next seek direction and make
            // sure we're on the right side
            Vector3d v = Util3D.cross(nextSeekDir, GeomConstants.VEC3D_ZPOS);

            // The perpendicular is flipped to point along the approach. Arriving from (0,-5) at a
            // seek at (0,0), with the next seek at (5,0), the dot product is -1, so v becomes
            // (0,1,0). An agent at y = 0.2 has then crossed the line.
            double dot = currSeekDir.dot(v);
            if (theUtil.eq0(dot, 1.0E-6))
            {
                // we moved parallel to the next seek direction ... we must be done
                return true;
            }
            else if (dot < 0)
            {
                // flip our perpendicular vector
                v.negate();
            }

            // now test where agent pos is relative to the next seek edge
            Plane3d p = new Plane3d(v, seekPos);
            double d = p.dot(tpt.p);
            // A value of zero within 1e-6 already counts as crossed, so an agent standing on the
            // line moves on.
            if (theUtil.ge0(d, 1.0E-6))
            {
                // we crossed the line ... so we must be done
                return true;
            }
        }

        // we're not crossing any lines, just update visibility of the
        // current seek
        currSeek.updateVisibility(tpt, 0, kb.getMesh());

        return false;
    }

    /** Test if we need to move on to a new seek point */
    private boolean testNextSeek(KB kb, OccAgent dynOb)
    {
        return testNextSeek(kb, dynOb.getLoc(), d_seek, d_nextSeek);
    }

    private static Point2d p2d(IPathSeek s)
    {
        TriPoint tpt = s.getSeekPt();
        return new Point2d(tpt.p.x, tpt.p.y);
    }

    /**
     * Sets up a new seek point and a second seek point based on the given node
     * number.
     *
     * @param ix index of seek point to update.
     * @param mySeek if non-null, use this seek instead of the one at ix
     */
    private void setSeek(
            KB kb, TriPoint tpt,
            int ix,
            IPathSeek mySeek)
    {
        IPathSeek currSeek = (mySeek != null) ? mySeek : getSeekForIx(ix);
        IPathSeek nextSeek;
        int nextSeekIx;
        // At the last visible index the next seek is the current seek itself. Other methods use
        // that identity to mean "no visible points remain".
        if (ix == d_steerPath.getNumPoints(false)-1)
        {
            nextSeekIx = ix;
            nextSeek = currSeek;
        }
        else
        {
            nextSeekIx = PathGen.prunePoints(kb, d_steerPath, ix, true);
            nextSeek = getSeekForIx(nextSeekIx);
        }

        // set up our new seek point
        d_prevSeekPos = (d_seek != null) ? d_seek.getSeekPt().p : tpt.p;
        d_seek = currSeek;
        assert (d_seek != null);

        d_nextSeekIx = nextSeekIx;
        d_nextSeek = nextSeek;
        // Refreshed here with zero wall distance. testNextSeek refreshes it again with
        // d_minWallDist on the next update.
        d_seek.updateSeekPt(tpt, 0, kb.getMesh());
        d_seek.updateVisibility(tpt, 0, kb.getMesh());
    }

    private IPathSeek getSeekForIx(int ix)
    {
        return d_steerPath.pointAt(ix);
    }

    /**
     * Offset the point by the vector
     *
     * @param p some point
     * @param v vector to add
     *
     * @return a new point p + v
     */
    private static Point3d ptProj(Point3d p, Vector3d v)
    {
        p = new Point3d(p);
        p.add(v);
        return p;
    }


    /**
     * Determine whether the current path needs to be replanned or not
     */
    private PathStatus getPathStatus(KB kb, OccAgent dynOb)
    {
        if (d_steerPath == null)
        {
            // The planner is updated before the INVALID result, so it plans from current state.
            d_planner.update(kb, dynOb);
            return PathStatus.INVALID;
        }

        // A planner request is honoured even inside the minimum recalculation interval.
        if (d_planner.needsNewPath(kb, dynOb, d_lastPathStartTime))
        {
            return PathStatus.NEEDS_VALIDATION;
        }

        // we don't want to recalculate a path that was just recalculated
        final double currTime = kb.getCurrentSimTime();
        // With a 0.5 interval and a path started at 10.0, the status is VALID at 10.3 even if the
        // seek is hidden.
        if (currTime - d_lastPathStartTime < d_minPathRecalcTime)
        {
            return PathStatus.VALID;
        }

        // if our current seek point is no longer visible, we want to
        // recompute our path
        if (LAZY_SEEK)
        {
            // A hidden seek forces a full replan rather than a validation.
            if (!d_seek.isVisible())
            {
                return PathStatus.INVALID;
            }
        }

        return PathStatus.VALID;
    }

    /**
     * Squared distance between the given point and the nearest point on the
     * segment from the position to the current seek point, projected onto
     * the point's triangle.
     */
    private double getPathDeviationSq(Point3d pos, TriPoint tpt)
    {
        // first find the point on the seek triangle that we're shooting for
        Point3d q2 = tpt.tri.plane.project(d_seek.getSeekPt().p);

        // then project the position onto the triangle
        Point3d q = tpt.tri.plane.project(pos);

        if (q.epsilonEquals(q2, 1.0E-6))
        {
            // q == q2 the position is directly above the target ... there's no
            // deviation from the path we're supposed to be on
            q = pos;
        }
        else
        {
            q = Inter.nearPointOnLineSeg(tpt.p, q, q2);
        }
        return tpt.p.distanceSquared(q);
    }

    private enum NextSeekResult
    { NEED_NEW_PATH, SEEK_TO_NEXT, SEEK_TO_CURR }

    /** Represents whether the generated path is valid */
    private enum PathStatus
    { INVALID, NEEDS_VALIDATION, VALID }
}
