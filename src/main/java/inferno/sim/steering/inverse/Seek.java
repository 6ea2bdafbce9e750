/*
 * Seeks along a planned path for one agent, extending ASeek with a PathFollow that supplies seek
 * curves and remaining distance. Each generateSeekCurve call plans first. If the path follower
 * marks the current node as virtual, the agent instead wanders within its current room using a
 * cached WanderRoom. calcSeekSpeed defers to the parent implementation.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class Seek extends ASeek {
	static final long serialVersionUID = 1L;

	private static final boolean SEEKSPEED_CURVATURE = false;

	private final PathFollow				d_pathFollow;
	private WanderRoom						d_currRoomWander;

	public Seek(KB kb, OccAgent oa, IPathPlanner planner, double reserveMaxSpeedRel) {
		this(kb, oa, reserveMaxSpeedRel, new PathFollow(kb, oa, planner));
	}

	public Seek(KB kb, OccAgent oa, double reserveMaxSpeedRel, PathFollow pathFollow) {
		super(kb, oa, reserveMaxSpeedRel);
		d_pathFollow = pathFollow;
	}

	@Override
	public void doorCrossed(double startTime, OccAgent oa, DoorQueue door) {
		d_pathFollow.getPathPlanner().doorCrossed(startTime, oa, door);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_pathFollow;
	}

	@Override public double getTimeLimit(KB kb, OccAgent oa) {
		return Double.MAX_VALUE;
	}

	@Override public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		d_pathFollow.planPath(kb, oa);

		//on a virtual node, wander within the current room instead
		if( d_pathFollow.getSeek().isVirtual(oa.getOcc().curNode) ) {
			WanderRoom roomSeek = getCurrentRoomWander(kb, oa);
			SeekCurve wall = roomSeek.generateSeekCurve(kb, oa);
			// Only the curve, wall slider and transient path filter of the wander curve are
			// carried into the returned SeekCurve.
			return new SeekCurve(wall.curve, wall.wallSlider, wall.transientPathFilter, false);
		}

		return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
	}

	public WanderRoom getCurrentRoomWander(KB kb, OccAgent oa) {
		// The cached wander is reused while the current node is still among its rooms. Otherwise a
		// new single-room wander is built for the node the agent now occupies.
		if( d_currRoomWander == null || !d_currRoomWander.getRooms().contains(oa.getOcc().curNode) ) {
			d_currRoomWander = new WanderRoom(kb, oa, Collections.singleton(oa.getOcc().curNode), false);
		}
		return d_currRoomWander;
	}

	@Override protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seek) {
		return super.calcSeekSpeed(kb, oi, seek);
	}

	@SuppressWarnings("unused")
	private double calcSeekSpeedCurvature(KB kb, OccInfo oi, IParametric3D seek) {
		OccAgent oa = oi.oa;
		Vector3d intoCurve = new Vector3d(oa.getVel());
		intoCurve.z = 0;
		Vector3d dir = seek.getTangent(0);
		dir.z = 0;
		Util.safeNormalize(dir, 1e-9d);

		double max = oi.cache.maxVel;
		double accel = oa.getMaxStartAccel(kb);
		double d = oi.cache.currVel;
		// d2 is the distance needed to stop from the current speed, and seek points are gathered
		// over that distance.
		double d2 = OccAgent.calcStopDist(d, accel);

		List<Point3d> seekPath = new ArrayList<>();
		d_pathFollow.getSeekPoints(kb, oa.getPos(), d2, true, true, seekPath);
		assert !seekPath.isEmpty();

		double best;
		// For a straight seek only the path bends count. For a curved seek, the lower of the limit
		// along the curve and the limit along the remaining path points is used.
		if( seek.isLinear() ) {
			best = getMinVel(kb, oi, accel, d, oa.getPos(), 0, seekPath);
		} else {
			double swerve = getMinVel(kb, oi, accel, d, seek);
			double move = getMinVel(kb, oi, accel, d, seekPath.get(0), oa.getPos().distance(seekPath.get(0)), seekPath.subList(1, seekPath.size()));
			best = Math.min(swerve, move);
		}
		if( best < max ) max = best;
		return max;
	}

	private static double getMinVel(KB kb, OccInfo oi, double accel, double d, IParametric3D circle) {
		OccAgent oa = oi.oa;
		// A quadratic curve is rebuilt to start along the current flattened velocity, with its
		// first control point placed 0.01 ahead of the position.
		if( circle instanceof Spline3D.Quadratic ) {
			Spline3D.Quadratic bc = (Spline3D.Quadratic) circle;

			Vector3d corrective = new Vector3d(oi.oa.getVel());
			corrective.z = 0;
			Util.safeNormalize(corrective, 1e-9d);
			corrective.scale(0.01d);

			Point3d forward = Util3D.add(oa.getPos(), corrective);
			circle = Util.newCurve(oa.getPos(), forward, bc.getC2(), bc.getP2());
		}
		List<Point3d> pts = new ArrayList<>(15);
		// Samples the curve at t = 1/15 through 1, skipping t = 0 because the position is passed
		// as the start.
		for( int i = 0; i < 15; i++ ) {
			pts.add(circle.get(((i +1)/15d)));
		}
		return getMinVel(kb, oi, accel, d, oa.getPos(), 0, pts);
	}

	private static Shape toShape(IParametric3D seek) {
		if( seek instanceof Spline3D.Quadratic ) {
			Spline3D.Quadratic cir = (Spline3D.Quadratic) seek;
			return new QuadCurve2D.Double(
					cir.getP1().x, cir.getP1().y,
					cir.getC1().x, cir.getC1().y,
					cir.getP2().x, cir.getP2().y);
		} else if( seek instanceof Spline3D.Cubic ) {
			Spline3D.Cubic cub = (Spline3D.Cubic) seek;
			return new CubicCurve2D.Double(cub.getP1().x, cub.getP1().y, cub.getC1().x, cub.getC1().y, cub.getC2().x, cub.getC2().y, cub.getP2().x, cub.getP2().y);
		} else {
			Point3d p = seek.get(0);
			Point3d p2 = seek.get(1.0);
			return new Line2D.Double(p.x, p.y, p2.x, p2.y);
		}
	}

	/**
	 * Walks the polyline from start through pts and limits speed at each bend by a turning radius.
	 * The result is the lowest of maxVel and each bend's limit. The last point serves only as the
	 * far end of the final segment.
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel, double d, Point3d start, double d2, List<Point3d> pts) {
		double r = oi.oa.getOccupantRadius();
		double GOOD = oi.cache.maxVel;
		double d1 = 0;

		Vector3d u = new Vector3d(); //ideal dir now
		Vector3d v = new Vector3d(); //ideal dir later
		Vector3d v2 = new Vector3d(); //ideal dir cumulative
		double bendLen;
		double totalLen = d2;
		for( int i = 0; i < pts.size()-1; i++ ) {
			Point3d end = pts.get(i);

			// d1 is zero until the first incoming segment longer than 1e-6 is found, and shorter
			// segments are skipped.
			if( d1 == 0 ) {
				bendLen = vectorN(end, start, u);
				if( theUtil.eq0(bendLen, 1e-6) ) continue;
				d1 = bendLen;
			}
			bendLen = vectorN(end, pts.get(i+1), v);
			if( theUtil.eq0(bendLen, 1e-6) ) continue;
			totalLen += d1;

			// u points back along the incoming segment and v forward along the outgoing one. On a
			// straight line they cancel, so v2 and dot are both zero and no limit is applied.
			v2.add(v, u);
			double dot = v.dot(v2);

			if( theUtil.gt0(dot, 1e-6d) ) {
				//speed limited by the bend radius at this point
				double decel = accel;
				// The radius is the occupant radius capped at half of each adjoining segment, then
				// scaled by |v2|/dot. That factor is 1 for a full reversal and about 1.41 for a
				// right angle, so gentler bends allow more speed. Speed is sqrt(radius*accel),
				// e.g. 0.25 and 1 give 0.5.
				double factR = Math.min(r, Math.min(d1*0.5d, bendLen*0.5d));
				factR = factR *v2.length()/dot;
				double speed = Math.sqrt(factR*decel);

				// Only bend speeds up to maxVel are handed to InvSteerUtil.getMaxVel, together
				// with the current speed and the running distance to the bend.
				if( speed <= oi.cache.maxVel ) {
					double limited = InvSteerUtil.getMaxVel(kb, oi, d, speed, totalLen);
					GOOD = Math.min(GOOD, limited);
				}
			}

			start = end;
			d1 = bendLen;
			// The negated outgoing direction becomes the backward direction for the next bend.
			u.negate(v);
		}

		return GOOD;
	}

	private static double vectorN(Point3d a2, Point3d b, Vector3d out) {
		out.sub(b, a2);
		return Util.safeNormalize(out, 1e-9);
	}

	@Override protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seek) {
		// The distance is taken from the path follower's remaining path, not from the seek curve.
		return d_pathFollow.getRemainingDistance(oa, true);
	}
}
