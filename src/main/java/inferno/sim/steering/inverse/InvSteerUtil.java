/*
 * Helper math for the inverse steering cost model: clamping costs, sampling rotated headings, and
 * building the seek curve toward the path-follow seek point. It also measures Fruin density from
 * nearby agents and walls, and turns a stopping distance into a speed limit. The density helpers
 * rank neighbors through compare, which reads each other agent's InvSteerMeta from its last Steer
 * via getSteerMeta. The speed helpers combine OccInfo's cached current and maximum speed with the
 * agent's acceleration limits, and solveQuadratic backs the reaction-time variant. All members are
 * static, and DEF_META is the only stored value.
 */
package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class InvSteerUtil {
	//
	// static members
	//
	
	private static final InvSteerMeta DEF_META = new InvSteerMeta(0, 0, Filters.rejectAll(), 
			null, InvSteerMeta.Memento.DEFAULT, false, Double.NaN, false);
	
	//
	// member functions
	//
	
	public static double clampCost(double cost) {
		// clamp the cost to the 0..1 range
		if (cost > 1) {
			cost = 1;
		}
		else if (cost < 0) {
			cost = 0;
		}
		
		// For example, 1.4 returns 1, -0.2 returns 0, and 0.7 passes through unchanged.
		return cost;
	}
	
	/**
	 * Each output entry matches the rotSamples entry at the same index. NaN gives null, and 0
	 * gives the projected waypoint itself (the same instance, not a copy). Any other value gives a
	 * new vector rotated by that many radians about the current triangle's normal.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent agent, Vector3d waypoint, double[] rotSamples)
	{
		final TriPoint loc = agent.getLoc();
		final Vector3d waypoint2d = Util.projectAlongZ(loc.tri.plane, waypoint);
		// Scratch objects reused by every rotateVec call in the loop, so the loop needs only one
		// of each.
		final AxisAngle4d axis = new AxisAngle4d();
		final Matrix3d mat = new Matrix3d();
		
		final Vector3d[] projDirs = new Vector3d[rotSamples.length];
		
		for (int i = 0; i < rotSamples.length; i++) {
			final double rotSample = rotSamples[i];
			if (Double.isNaN(rotSample)) {
				projDirs[i] = null;
			}
			else if (rotSample == 0) {
				// no rotation: reuse the projected direction as is
				projDirs[i] = waypoint2d;
			}
			else {
				projDirs[i] = InvSteerUtil.rotateVec(waypoint2d, loc.tri.normal, rotSample, axis, mat);
			}
		}
		
		return projDirs;
	}
	
	/** rotates a vector about an axis
	 * @param vec the vector to rotate
	 * @param axis the axis to rotate about
	 * @param rot the angle to rotate by, in radians
	 * @param axisAngle scratch axis-angle
	 * @param m1 scratch matrix
	 * @return a new vector holding vec rotated rot radians about axis
	 */
	public static Vector3d rotateVec(Vector3d vec, Vector3d axis, double rot, AxisAngle4d axisAngle, Matrix3d m1) {
		axisAngle.set(axis, rot);
		m1.set(axisAngle);
		
		final Vector3d vec2 = new Vector3d();
		m1.transform(vec, vec2);
		return vec2;
	}

	/**
	 * Builds a curve from the agent's position to the seek point taken at the agent's own height.
	 * The curve bends through one control point c1, which is placed back from the seek point
	 * against the predicted direction. The edge filter comes from the path planner and is passed
	 * along with the curve.
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, PathFollow pathFollow) throws LostException {
		final Predicate edgeFilter = pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent);
		
		final TriPoint loc = agent.getLoc();
		final TriPoint seek = pathFollow.getSeekPt();
		// the seek point brought to our own level
		final Point3d seekLevel = new Point3d(seek.p.x, seek.p.y, loc.p.z);
		
		final Vector3d predictDir;
		predictDir = SteerUtil.getPredictDir(kb, agent, pathFollow);
		// Z is dropped before normalizing so offsets built from this direction stay at the agent's
		// height, which the asserts below rely on.
		predictDir.z = 0;
		Util.safeNormalize(predictDir, 1e-09);
		
		final IParametric3D seekCurve;
		// When within 1e-6 of the seek point, a unit segment along the predicted direction
		// replaces the three-point curve; it is flagged usable only when its length is nonzero.
		if (loc.p.epsilonEquals(seekLevel, 1e-06)) {
			// already at the seek point: straight segment along the predicted direction
			final LineSeg3D seekLine = new LineSeg3D(loc.p, Util3D.add(loc.p, predictDir));
			return Util.generateSeekCurve(kb, agent, seekLine, seekLine.lengthSq() > 0, edgeFilter);
		}
		else {
			// The control distance is 0.391 of the gap, capped at twice the occupant radius: a 2.0
			// gap with radius 0.25 gives min(0.782, 0.5) = 0.5.
			final double c1dist = Math.min(0.391 * seekLevel.distance(loc.p), 
					agent.getOccupantRadius() * 2.0);
			
			Point3d c1;
			final Point3d end = loc.p, begin = seekLevel;
			// polygon shape special case
			if (agent.getOcc().bodyShape instanceof PolygonShape) {
				if (end.distance(begin) <= agent.getOcc().bodyShape.getLength()) {
					// close enough: aim straight at the seek point
					c1 = begin;
				}
				else {
					// For polygon bodies, the first try pushes c1 further out by scaling the
					// heading by c1dist and then by 1.5 body lengths. It is repicked if that
					// leaves c1 farther from the seek point than the agent is, or if the body
					// placed at c1 and turned to the heading hits walls. Example: c1dist 0.5 and
					// length 2 give an offset of 1.5.
					boolean repick = false;
					
					final double DEBUG_MULTIPLIER = 1.5;
					Vector3d fakeHeading = SteerUtil.getPredictDir(kb, agent, pathFollow, 2.0 * agent.getOcc().bodyShape.getLength());
					fakeHeading.z = 0;
					Util.safeNormalize(fakeHeading, 1e-09);
					// Unscaled copy of the heading, used for the rotation angle and for the
					// second, plain offset.
					final Vector3d cachedFakeHeading = new Vector3d(fakeHeading);
					c1 = Util3D.sub(begin, Util3D.scale(Util3D.scale(fakeHeading, c1dist), 
							DEBUG_MULTIPLIER * agent.getOcc().bodyShape.getLength()));
					repick = end.distance(begin) < c1.distance(begin);
					if (!repick) {
						// check walls
						final double rot = Trig.angle(((PolygonShape)agent.getOcc().bodyShape).getDir(), cachedFakeHeading);
						repick = ((PolygonShape)agent.getOcc().bodyShape).
								translateToAndRotate(c1, rot).
								testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5);
					}
					// The second try uses the plain c1dist offset; if the body still collides
					// there, c1 becomes the seek point itself.
					if (repick) {
						c1 = Util3D.sub(begin, Util3D.scale(cachedFakeHeading, c1dist));
						// check walls
						final double rot = Trig.angle(((PolygonShape)agent.getOcc().bodyShape).getDir(), cachedFakeHeading);
						final boolean collided = ((PolygonShape)agent.getOcc().bodyShape).
								translateToAndRotate(c1, rot).
								testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5);
						if (collided) {
							c1 = begin;
						}
					}
				}
			}
			else {
				c1 = Util3D.sub(begin, Util3D.scale(predictDir, c1dist));
			}
			// All three points must share the agent's z, since c1 is built from horizontal offsets
			// of the level seek point.
			assert theUtil.eq(end.z, c1.z, 1e-06);
			assert theUtil.eq(end.z, begin.z, 1e-06);
			
			seekCurve = Util.newCurve(end, c1, begin);
			return Util.generateSeekCurve(kb, agent, seekCurve, seekCurve.length() > 0, edgeFilter);
		}
	}
	
	/**
	 * Returns the highest Fruin density among neighbors in hitResults that do not outrank us and
	 * are not behind occVec2d, together with the agent that produced it. With no such neighbor the
	 * result stays at density 0 and occ null. Because the comparison is strict, a tie keeps the
	 * earlier agent.
	 */
	public static DensityResult getDensityFromSpacing(KB kb, OccInfo info, 
			Point3d occPosition, Vector2d occVec2d, List<Pair<OccAgent, Point3d>> hitResults) 
	{
		DensityResult result = new DensityResult();

		Point2d point = new Point2d();
		Vector3d occAgentToOcc3d = new Vector3d();
		int size = hitResults.size();
		for (int i = 0; i < size; i++) {
			Pair<OccAgent, Point3d> pair = hitResults.get(i);
			
			// if they outrank us, they're really not that dense to us
			if (compare(kb, info, pair.v1) < 0) continue;
			
			occAgentToOcc3d.sub(pair.v2, occPosition);
			occAgentToOcc3d.z = 0;
			Util3D.safeNormalize(occAgentToOcc3d, 1e-06);

			double dot = occAgentToOcc3d.x * occVec2d.x + occAgentToOcc3d.y * occVec2d.y;
			if (dot < -1e-06) {
				// they're behind us and so we can ignore their density
				continue;
			}

			// Maps the neighbor into Fruin space relative to our position and heading, where
			// getFruinDensity reads off its density.
			KnownFuncs.toFruinSpace(occPosition, occVec2d, pair.v2, point);
			final double density = KnownFuncs.getFruinDensity(point.x, point.y);
			if (density > result.density) {
				result.density = density;
				result.occ = pair.v1;
			}
		}

		return result;
	}
	
	public static Vector3d getCollisionVel(OccAgent agent) {
		// idlers don't move so they have zero velocity despite the
		// fact that occ.vel is holdover from its previous state
		return agent.getOcc().waiting ? GeomConstants.VEC3D_ZERO : agent.getVel();
	}
	
	public static double getBoundaryLayer(KB kb, OccInfo info) {
		return info.oa.getOcc().boundaryLayer;
	}
	
	/**
	 * Returns the highest Fruin density over wall edges that are not behind occVec and whose
	 * nearest point lies within the boundary layer plus geometry radius (compared squared).
	 * Returns 0 if no edge qualifies.
	 */
	public static double getDensityFromWalls(KB kb, OccInfo info, Point3d occPosition, 
			Vector2d occVec, List<WingedEdge> hitResults) {
		double density  = 0;
		final double bL = getBoundaryLayer(kb, info) + info.oa.getGeometryRadius();
		final double bLSq = bL * bL;
		Point2d fruinPoint = new Point2d();
		Vector3d occVect = new Vector3d();
		int size = hitResults.size();
		for (int i = 0; i < size; i++) {
			WingedEdge we = hitResults.get(i);
			
			final Point3d v0 = we.v1().p;
			final Point3d v1 = we.v2().p;
			if (Inter2D.distSqToNearestPtOnLineSeg(v0.x, v0.y, v1.x, v1.y, occPosition.x, occPosition.y) > bLSq)
				continue;
			final Point3d linesegPoint = 
					Util3D.linesegPoint(v0, v1, Inter2D.nearestTOnLineSeg(
							occPosition.x, occPosition.y, v0.x, v0.y, v1.x, v1.y));
			
			occVect.sub(linesegPoint, occPosition);
			
			double dot = occVect.x * occVec.x + occVect.y * occVec.y;
			if (dot < -1e-06) {
				// the wall is behind us and so we can ignore its density
				continue;				
			} else {
				// Moves the nearest wall point outward along the line from the occupant by its own
				// distance, so the sample lies twice as far away: a wall 0.3 away is sampled at
				// 0.6.
				occVect.sub(linesegPoint, occPosition);
				occVect.normalize();
				occVect.scale(occPosition.distance(linesegPoint));
				linesegPoint.add(occVect);
				
				KnownFuncs.toFruinSpace(occPosition, occVec, linesegPoint, fruinPoint);
				
				final double wallDensity = KnownFuncs.getFruinDensity(fruinPoint.x, fruinPoint.y);
												 
				if (wallDensity > density) {
					density = wallDensity;
				}
			}
			
		}
		
		return density;
	}
	
	/**
	 * Returns {cost, desiredVel}. A near-zero stop distance gives full cost and zero speed.
	 * Otherwise the reaction-time bound sets the speed and the cost falls as it rises: desiredVel
	 * 0.6 with maxVel 1.2 gives cost 0.5.
	 */
	public static double[] getCost(KB kb, OccInfo info, double stopDist) {
		if (theUtil.eq0(stopDist, 1e-06))
		{
			return new double[]{1, 0};
		}
		final double desiredVel = getMaxVelToStop(kb, info, stopDist, info.cache.currVel, info.oa.getOcc().reacTime);
		final double totalCost = 1 - (desiredVel / info.cache.maxVel);
		return new double[] { totalCost, desiredVel };
	}
	
	/**
	 * True when the yieldee stands inside the yielder's current seek goal, or when GoalUtil finds
	 * the two agents' current seeks overlapping.
	 */
	public static boolean isSeekingGoalSpace(KB kb, OccAgent yielder,
			OccAgent yieldee) {
		final ISeekGoalInstance currentSeek1 = AiUtil.getCurrentSeek(yielder);
		final ISeekGoalInstance currentSeek2 = AiUtil.getCurrentSeek(yieldee);
		
		if (currentSeek1.contains(kb, yielder, yieldee.getLoc())
				|| GoalUtil.overlap(kb, yielder, currentSeek1, yieldee, currentSeek2)) {

			return true;
		}
		return false;
	}
	
	public static boolean isInGoalSpace(KB kb, OccAgent yielder,
			OccAgent yieldee) {
		final ISeekGoalInstance currentSeek1 = AiUtil.getCurrentSeek(yielder);
		return currentSeek1.contains(kb, yielder, yieldee.getLoc());
	}
	
	public static boolean isLeavingGoalSpace(KB kb, OccAgent yielder,
			OccAgent yieldee) {
		final ISeekGoalInstance currentSeek1 = AiUtil.getCurrentSeek(yielder);
		// Tests the yieldee's previous seek against the yielder's current one; the assert requires
		// the yieldee to have a previous seek.
		final ISeekGoalInstance prevSeek = AiUtil.getPreviousSeek(yieldee);
		assert prevSeek != null;
		
		if (GoalUtil.overlap(kb, yielder, currentSeek1, yieldee, prevSeek)) {
			return true;
		}
		return false;		
		
	}

	/**
	 * Yield to an idler only when it is in or overlapping our goal space and our goal is not
	 * urgent.
	 */
	public static boolean getYieldToIdler(KB kb, OccAgent yielder,
			OccAgent yieldee) {
		return isSeekingGoalSpace(kb, yielder, yieldee) && !isGoalUrgent(kb, yielder);
	}
	
	public static boolean isGoalUrgent(KB kb, OccAgent yielder) {
		return AiUtil.getCurrentSeek(yielder).isUrgent(kb, yielder);
	}
	
	/**
	 * getDensityFromSpacing skips a neighbor when this returns a negative value. A member of the
	 * group we lead gets -1 before any priority is compared. Otherwise OccPriority decides from
	 * each side's priority and raised-priority filter, taking the other agent's filter from its
	 * last steer meta.
	 */
	public static int compare(KB kb, OccInfo info, OccAgent other) {
		if (info.oa.getOcc().isGroupLeader && 
				info.oa.getOcc().occupantGroup != null) {
			Set members = info.oa.getOcc().occupantGroup.getMembers();
			if (members != null && members.contains(other)) {
				// a group leader outranks its own members
				return -1;
			}
		}
		return OccPriority.compare(info.oa, info.priority, info.raisedPriorityFilter, 
				other, other.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(other));
	}

	public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent agent) {
		return getSteerMeta(agent).raisedPriorityFilter;
	}

	/**
	 * Only metas of type InvSteerMeta are used; a missing steer or a meta of any other type yields
	 * DEF_META.
	 */
	public static InvSteerMeta getSteerMeta(OccAgent agent) {
		Steer lastSteer = agent.getLastSteer();
		if (lastSteer != null && lastSteer.meta instanceof InvSteerMeta)
				return (InvSteerMeta) lastSteer.meta;
		else 
			return DEF_META;
	}

	public static double getMaxVelToStop(KB kb, OccInfo info, double stopDist) {
		return getMaxVelToStop(kb, info, stopDist, info.cache.currVel);
	}
	
	/**
	 * Builds a quadratic in t from tDiscount, currVel, the stop acceleration and stopDist, and
	 * takes its larger root as maxT. A degenerate or rootless quadratic gives 0, and maxT of
	 * exactly 0 keeps currVel. maxT at or above the start acceleration gives maxVel. Otherwise the
	 * result is currVel + maxT*tDiscount, clamped to 0..maxVel.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo info, double stopDist, double currVel, double tDiscount) {
		if (stopDist == 0) {
			return 0;
		}
	
		double stopAccel = info.oa.getMaxStopAccel(kb);
	
		double x1 = 0.5*tDiscount*tDiscount;
		double invStopAccel = 1.0 / stopAccel;
		double x2 = currVel*tDiscount;
			
		// With d = tDiscount and s = stopAccel: a = d²/(2s), b = currVel·d/s + d²/2, c = currVel·d
		// + currVel²/(2s) − stopDist.
		double a = x1 * invStopAccel;
		double b = (
				x2 * invStopAccel) 
				+ 
				x1
				;
		double c =  x2  
				+ 
				(0.5 * currVel * currVel * invStopAccel)
				-
				 stopDist;
		
		double[] maxTArray = InvSteerUtil.solveQuadratic(a, b, c, 1e-09);
		
		if (maxTArray == null) {
			return 0;
		}
		
		double maxT = Math.max(maxTArray[0], maxTArray[1]);
		
		if (maxT == 0) {
			return currVel;
		}
			
		double startAccel = info.oa.getMaxStartAccel(kb);
		
		if (maxT >= startAccel) {
			return info.cache.maxVel;
		}
			
		double result = currVel + maxT*tDiscount;
		if (result <= 0) {
			return 0;
		}
		else if (result >= info.cache.maxVel) {
			return info.cache.maxVel;
		}
		
		return result;
	}
	
	public static double[] solveQuadratic(double a, double b, double c, double tolerance) {
		double[] results = new double[2];
		return solveQuadratic(a, b, c, tolerance, results) ? results : null;
	}

	/**
	 * Writes both roots into results, the + root first. It returns false without writing when a is
	 * within tolerance of zero or the discriminant is below −tolerance. Example: a=1, b=−3, c=2
	 * gives delta 1 and roots 2 and 1.
	 */
	public static boolean solveQuadratic(double a, double b, double c, double tolerance, double[] results) {
		if (theUtil.eq0(a, tolerance)) {
			// quadratic solver does not apply
			return false;
		}
		
		double delta = (b*b - 4*a*c);
		if (theUtil.lt0(delta, tolerance)) {
			// no real roots
			return false;
		}
		else if (delta < 0) {
			// slightly negative within tolerance: treat as a double root
			delta = 0;
		}
		
		final double half_over_a = 0.5 / a;
		final double sqrt_delta = Math.sqrt(delta);
		
		results[0] = half_over_a * (-b + sqrt_delta);
		results[1] = half_over_a * (-b - sqrt_delta);
		return true;
	}

	/**
	 * Bound from OccAgent.calcMaxVelToStop: a bound below the current speed returns 0, and any
	 * other bound is capped at maxVel. A zero stop distance returns 0.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo info, double stopDist,
			double currVel) {
		if (stopDist == 0) {
			return 0;
		}
		double bounded = OccAgent.calcMaxVelToStop(currVel, info.oa.getMaxStopAccel(kb), stopDist);
		if (bounded < currVel) {
			return 0;
		}
		return Math.min(bounded, info.cache.maxVel);
	}

	/**
	 * From rest with equal start and stop acceleration, this delegates to the stop-only bound.
	 * Otherwise a bound below endVel or currVel keeps currVel, and anything else is capped at
	 * maxVel. A zero stop distance gives 0.
	 */
	public static double getMaxVel(KB kb, OccInfo info, double endVel, double currVel, double stopDist) {
		if (stopDist == 0) {
			return 0;
		}
		
		double startAccel = info.oa.getMaxStartAccel(kb);
		double stopAccel = info.oa.getMaxStopAccel(kb);
		
		if (currVel == 0 && startAccel == stopAccel) {
			return getMaxVelToStop(kb, info, stopDist);
		}
		double bounded = OccAgent.calcMaxVel(endVel, currVel, startAccel, stopAccel, stopDist);
		if (bounded < endVel || bounded < currVel) {
			return currVel;
		}
		return Math.min(bounded, info.cache.maxVel);
	}
	
	
	//************************************************************************
	//** DensityResult
	//**
	public static class DensityResult {
		public double density;
		public OccAgent occ;
		
		public DensityResult() {
			this(0,null);
		}
		
		public DensityResult(double d, OccAgent o) {
			density = d;
			occ = o;
		}
	}
}
