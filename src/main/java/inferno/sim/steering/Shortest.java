package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * A path planner that computes the shortest path to the given goal.
 */
public class Shortest implements Serializable, IPathPlanner
{
    static long serialVersionUID = 1;

    /** Candidate goals */
    private final List<? extends PathGen.IPathGoal> d_goals;

    /** Has a path been generated the first time? */
    private boolean d_firstGen = false;

    /**
     * Accepts every edge until a path is found. It is then replaced with the door edges of that
     * path, and kept unchanged when a later search finds nothing.
     */
    private Predicate<WingedEdge> d_edgeFilter;

    /**
     * Create a shortest path planner based on the given goals.
     */
    public Shortest(List<? extends PathGen.IPathGoal> goals)
    {
        d_goals = goals;
        d_edgeFilter = Filters.acceptAll();
    }

    /**
     * Create a shortest path planner that leads to the given goal
     *
     * @param goal the final point the planner will attempt to reach
     */
    public Shortest(PathGen.IPathGoal goal)
    {
        this(Arrays.asList(goal));
    }
    
	@Override
	public void doorCrossed(double t, OccAgent dynOb, DoorQueue queue)
	{
		// nada
	}
    
    @Override
    public boolean needsNewPath(
            KB kb, OccAgent dynOb, double lastPlanTime)
    {
        // if we haven't calculated a path yet do so
        return !d_firstGen;
    }

    /**
     * Compute all the edges that lead to the given exit nodes, or to any
     * exit if no nodes are given.
     *
     * @param kb Knowledge base
     * @param dest the node to exit to
     *
     * @return the list of goals that will take us to our destination,
     * or an empty list if no path exists
     */
    public static List<PathGen.EdgeGoal> getExitGoals(KB kb, ExitGoal dest)
    {
        Mesh mesh = kb.getMesh();

        // figure out what edges in the mesh lead where we want to go
        List<WingedEdge> dEdges = new ArrayList<WingedEdge>();
        // Edges from several nodes are concatenated without removing duplicates.
        if (dest.nodes != null)
        {
            for (ANode goal: dest.nodes)
            {
                dEdges.addAll(mesh.getGoalEdges(goal));
            }
        }
        else
        {
            // all edges
            dEdges.addAll(mesh.getGoalEdges(null));
        }

        List<PathGen.EdgeGoal> goals = new ArrayList<PathGen.EdgeGoal>(dEdges.size());
        for (WingedEdge dEdge: dEdges)
        {
            goals.add(new PathGen.EdgeGoal(dEdge));
        }
        return goals;
    }

    /**
     * @param kb Knowledge base
     * @param dynOb the agent to generate the path for
     * @return the shortest path to one of the goals, or null if there is none
     */
    @Override
    public IPath getPath(KB kb, OccAgent dynOb, boolean wallSuccess)
    {
        TriPoint currPt = dynOb.getLoc();
        // The occupant's geometry radius is the clearance kept from walls during the search.
        double minD = dynOb.getOcc().geometryRadius;
        double minPathCost = Double.MAX_VALUE;
        IPath minPath = null;
        List<TriEdge> dEdges = null;

        // get all the candidate goals and sort them from least to greatest
        // distance
        List<PathGen.IPathGoal> goals = new ArrayList<PathGen.IPathGoal>(d_goals);
        // Nearest goals are tried first so that a short path found early caps the search length
        // passed to later goals.
        Collections.sort(
                goals,
                new IncreasingDist(
                        kb.getMesh(), dynOb.getGeometryRadius(), currPt.p));

        // restrict the search with the agent's local path filter
        Predicate<PathChange> filter =
                dynOb.generatePathFilter(
                        kb,
                Filters.acceptAll(Tri.class),
                EdgeFilters.acceptAll(),
                OccAgent.PathFilterType.LOCAL);

        for (PathGen.IPathGoal goal: goals)
        {
            Pair<IPath, List<TriEdge>> res =
                    createPath(
                            kb, dynOb,
                            goal,
                            minD,
                            minPathCost,
                            filter);

            if (res == null)
            {
                continue;
            }

            // keep the shortest path found so far
            double pathCost = res.v1.length(true);
            if (pathCost < minPathCost)
            {
                minPath = res.v1;
                dEdges = res.v2;
                minPathCost = pathCost;
            }
        }

        // Set even when no path is found, so needsNewPath stops requesting plans after the first
        // attempt.
        d_firstGen = true;

        // a usable path needs at least two points
        if (minPath == null || minPath.getNumPoints(false) < 2)
        {
            return null;
        }

        // create an edge filter from the door edges crossed by the path
        assert dEdges != null;
        // Updated only on success, so a failed search leaves the previous filter in place.
        d_edgeFilter = createEdgeFilter(kb, dynOb, dEdges);

        return minPath;
    }

    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa)
    {
        return d_edgeFilter;
    }

    /** Create a path filter appropriate for doing a localized search */
    public static Predicate<PathChange> getPathFilter(KB kb, OccAgent dynOb)
    {
            return dynOb.generatePathFilter(
                    kb,
                    Filters.acceptAll(Tri.class),
                    EdgeFilters.acceptAll(),
                    OccAgent.PathFilterType.LOCAL);
    }

    /**
     * Get the path planned to the given goal
     *
     * @param kb Knowledge base
     * @param dynOb object to path find for
     * @param goal the ultimate goal object
     * @param minD minimum distance kept from walls
     * @param currBestPathLen upper limit on acceptable path length
     * @param filter path filter
     *
     * @return the path and the edges it crosses, or null if no path exists
     */
    public static Pair<IPath, List<TriEdge>> createPath(
            KB kb, OccAgent dynOb,
            PathGen.IPathGoal goal,
            double minD,
            double currBestPathLen,
            Predicate<PathChange> filter)
    {
        Occupant oc = dynOb.getOcc();

        // do the seek
        Pair<List<TriPoint>, List<TriEdge>> res = PathGen.getPath(
                kb.getMesh(),
                /* start */        oc.tri,
                /* startWe */      null,
                /* startAsect */   null,
                /* startp */       oc.loc,
                /* goal */         goal,
                /* minD */         minD,
                /* currBestPathLen */currBestPathLen,
                /* filter */       filter);

        if (res == null || res.v1 == null)
        {
            // no path exists
            return null;
        }

        List<TriPoint> seekPoints = res.v1;
        assert !seekPoints.isEmpty();

        // A point goal yields one node per seek point plus the goal point itself, so n points give
        // n+1 nodes.
        if (goal instanceof PathGen.PointGoal)
        {
            ArrayList<IPathSeek> nodes =
                    new ArrayList<IPathSeek>(seekPoints.size()+1);

            // any point can be seeked to fully in all remaining directions
            for (int i=0; i<seekPoints.size(); i++)
            {
                nodes.add(new WaypointSeek(
                        seekPoints.get(i), EdgeFilters.acceptAll()));
            }
            nodes.add(new WaypointSeek(
                    ((PathGen.PointGoal)goal).getTriPoint(), EdgeFilters.acceptAll()));

            return new Pair<>(new Path(nodes), res.v2);
        }
        else if (goal instanceof PathGen.EdgeGoal)
        {
            PathGen.EdgeGoal eGoal = (PathGen.EdgeGoal)goal;

            ArrayList<IPathSeek> nodes =
                    new ArrayList<IPathSeek>(seekPoints.size());

            // every point but the last is a waypoint; the last one is the
            // exit on the goal edge
            for (int i=0; i<seekPoints.size()-1; i++)
            {
                nodes.add(new WaypointSeek(
                        seekPoints.get(i), EdgeFilters.acceptAll()));
            }

            nodes.add(new ExitSeek(
                    kb.getMesh(), eGoal.edge,
                    seekPoints.get(seekPoints.size()-1),
                    dynOb.getGeometryRadius(), EdgeFilters.acceptAll()));

            return new Pair<>(new Path(nodes), res.v2);
        }

        // Only point and edge goals are supported. Any other goal type yields null, as if no path
        // existed.
        assert false;
        return null;
    }

    /**
     * Create an edge filter that accepts the door edges used by the path,
     * restricted by the dangerous-edge filter.
     *
     * @param kb KB
     * @param dynOb the agent to path find for
     * @param dEdges the edges crossed by the path
     * @return filter
     */
    public static Predicate<WingedEdge> createEdgeFilter(
            KB kb, OccAgent dynOb, List<TriEdge> dEdges)
    {
        // Identity-based, so only the exact edge objects crossed by the path are allowed. A path
        // crossing three edges, one of them a door, allows just that door.
        Set<WingedEdge> allowSet = new IdentityHashSet<WingedEdge>(dEdges.size());

        for (TriEdge tie: dEdges)
        {
            if (tie.edge.isDoor())
            {
                allowSet.add(tie.edge);
            }
        }
        // The door set is further narrowed by the occupant's one-way door setting.
        return EdgeFilters.filterDangerous(
                Filters.accept(allowSet), dynOb.getOcc().obeyOnewayDoors);
    }

    /**
     * Sort goals in order of increasing minimum distance from the reference
     * point
     */
    private static class IncreasingDist implements Comparator<PathGen.IPathGoal>
    {
        private final Mesh.SplitEdge[] d_sedges;

        /** Reference point to sort with respect to */
        private Point3d d_pt;

        /** Create a new comparator using the given reference point */
        public IncreasingDist(Mesh mesh, double minD, Point3d pt)
        {
            d_pt = pt;
            // The shortened edges are computed once per comparator and reused for every comparison
            // during the sort.
            d_sedges = mesh.getShortenedEdges(minD);
        }

        @Override
        public int compare(PathGen.IPathGoal first, PathGen.IPathGoal second)
        {
            double dist1 = first.getMinDistance(d_sedges, d_pt);
            double dist2 = second.getMinDistance(d_sedges, d_pt);

            // Double.compare gives a consistent total order even for infinite or NaN distances.
            return Double.compare(dist1, dist2);
        }
    }
}
