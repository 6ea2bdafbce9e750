/*
 * Steers a passive assisted-evacuation client toward the position of its attached agents, as
 * reported by the constructor agent's client module. preMove has to run before doorCrossed and
 * generateSeekCurve, because it stores the step length and creates the PathFollow they use.
 * generateSeekCurve plans, then builds a straight segment to the next seek point. steer turns that
 * segment into a velocity by dividing its length by the stored step. Exits are rejected both in
 * planning and in wall sliding.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Steering used for passive assisted evacuation clients.
 * It follows a path to the position of the attached agents
 * and exposes the resulting desired velocity as a steer.
 */
public class PassiveModeSteering implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1L;

	private static final double PATH_RECALC_TIME = 0;

	private MoveToGoal d_moveTo;
	private OccAgent d_client;

	private Vector3d vel;

	private Vector3d orient;
	private final boolean FIX_ORIENT = true;

	private PathFollow d_pathFollow;

	/**
	 * Starts at infinity, so a steer call made before preMove scales the direction by max/infinity
	 * and yields zero velocity.
	 */
	private double d_dt = Double.POSITIVE_INFINITY;

	public PassiveModeSteering(OccAgent client) {
		d_client = client;
	}

	public void preMove(KB kb, OccAgent oa, double dt) {
		d_dt = dt;

		// Created on the first preMove, which is the first point where a KB is available. Until
		// then getPathFollow returns null.
		if( d_pathFollow == null ) {
			d_pathFollow = new PathFollow(kb, oa, new PassivePathPlanner(d_client, kb));
		}
	}

	@Override public double getTimeLimit(KB kb, OccAgent oa) {
		return d_client.getSteeringBehavior().getTimeLimit(kb, d_client);
	}

	public void setOrient(Vector3d orient) { this.orient = orient; }

	public void setVel(Vector3d vel) { this.vel = vel; }

	@Override public void doorCrossed(double t, OccAgent oa, DoorQueue door) {
		d_pathFollow.getPathPlanner().doorCrossed(t, oa, door);
	}

	@Override public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

	@Override public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		d_pathFollow.planPath(kb, oa);

		Point3d p0 = oa.getPos();
		TriPoint p1 = d_pathFollow.getSeekPt();
		LineSeg3D seek;
		// When the agent already stands on the seek point, a zero-length segment has no direction.
		// A predicted direction from the path follower is used in its place.
		if( p0.epsilonEquals(p1.p, 1e-6) ) {
			Vector3d d = SteerUtil.getPredictDir(kb, oa, d_pathFollow);
			seek = new LineSeg3D(p0, Util3D.add(p0, d));
		} else {
			seek = new LineSeg3D(oa.getPos(), p1.p);
		}

		Predicate<PathChange> e = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
		WallSlider ws = Util.getWallSlider(kb, oa, e);
		return new SeekCurve(seek, ws, e, false);
	}

	@Override public Steer steer(KB kb, OccAgent oa, SeekCurve seek, Predicate<OccAgent> collFilter) {
		Vector3d t = seek.curve.getTangent(0);
		// The length is returned while t becomes a unit direction. Dividing by the step gives the
		// speed needed to cover the segment in one step, e.g. 0.5 over 0.25 gives 2.
		double max = Util3D.safeNormalize(t, 0);
		Vector3d orient = d_client.getDirFacing();
		t = Util3D.scale(t, max/d_dt);
		// The orientation is copied from the client's facing, and a reject-all predicate is passed
		// as the collision filter.
		return new Steer("meta", t, orient, oa.getPriority(kb),
				oa.getOcc().squeezeFactor, Filters.rejectAll(), true, new OccAgent[0]);
	}

	private static class PassivePathPlanner implements IPathPlanner, Serializable {
		static final long serialVersionUID = 1L;

		private final OccAgent d_agent;
		private final AssistedEvacClientAgent d_clientAgent;
		private Path d_path;

		public PassivePathPlanner(OccAgent client, KB kb) {
			d_agent = client;
			d_clientAgent = client.getAssistedEvacClientModule().get();
		}

		/**
		 * A new path is needed when none exists yet, or when the attached agents' position no
		 * longer equals the goal waypoint of the current path.
		 */
		@Override public boolean needsNewPath(KB kb, OccAgent oa, double lastPlanTime) {
			if( d_path == null ) return true;

			TriPoint t = getCurrentDest(oa);

			IPathSeek goal2 = d_path.getGoal();
			assert goal2 instanceof WaypointSeek;
			return !((WaypointSeek) goal2).getSeekPt().equals(t);
		}

		private TriPoint getCurrentDest(OccAgent client) {
			ITpSource source = d_clientAgent.getAttachedAgentsPos(client);
			assert source != null;
			return source.getTriPoint();
		}

		@Override
		public IPath getPath(KB kb, OccAgent client, boolean changeRoom) {
			//^changeRoom is ignored
			TriPoint dest = getCurrentDest(client);

			//try clearances from largest to smallest
			List<Double> attempts = new ArrayList<>();
			attempts.add(client.getGeometryRadius());
			//when the attached agent is smaller, fall back to its size
			if( d_agent.getGeometryRadius() < client.getGeometryRadius() ) {
				attempts.add(d_agent.getGeometryRadius());
			}
			attempts.add(0d); //last resort, no clearance
			// Cleared first so that if every attempt fails, no stale path is kept and needsNewPath
			// asks again.
			d_path = null;
			for( double geom : attempts ) {
				Path p = generatePath(kb, client, geom, dest);
				if( p != null ) {
					d_path = p;
					break;
				}
			}
			return d_path;
		}

		private Path generatePath(KB kb, OccAgent client, double geom, TriPoint dest) {
			//build the waypoints plus the goal as a single path
			TriPoint source = client.getLoc();
			Predicate<PathChange> e = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
			Pair<List<TriPoint>, ?> connects = PathGen.getPath(kb.getMesh(),
					source.tri, null, null, source.p, new PathGen.PointGoal(dest),
					geom, Double.POSITIVE_INFINITY, e);
			// A null result, or a pair without points, means no route was found at this clearance,
			// and null makes getPath try the next one.
			if( connects != null && connects.v1 != null ) {
				List<TriPoint> points = connects.v1;

				assert !points.isEmpty();
				List<IPathSeek> pathSegs = new ArrayList<>(points.size() +1);
				for( int i = 0; i < points.size(); i++ ) {
					IPathSeek seg = new WaypointSeek(points.get(i), EdgeFilters.acceptAll());
					pathSegs.add(seg);
				}
				// The destination is appended as the final waypoint, which is the goal that
				// needsNewPath compares against.
				pathSegs.add(new WaypointSeek(dest, EdgeFilters.acceptAll()));

				return new Path(pathSegs);
			}
			return null;
		}

		@Override public void doorCrossed(double t, OccAgent oa, DoorQueue door) {}

		@Override public Predicate<WingedEdge> getTransientEdgeFilter(
				KB kb, OccAgent oa) {
			return EdgeFilters.rejectAllExits();
		}
	}
}
