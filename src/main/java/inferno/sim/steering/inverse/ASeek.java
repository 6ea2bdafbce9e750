package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Provides a standard implementation of an {@link ISeekCalc}.
 */
public abstract class ASeek implements ISeekCalc, Serializable {
   
	/**
	 * Constructor.
	 * @param kb KB
	 * @param oa the agent that will use this seek (can be used for init of parameters)
	 * @param arriveDist If not {@link Double#NaN}, indicates to stop within
	 *   this distance of the destination.
	 */
	public ASeek(final KB kb, final OccAgent oa, final double arriveDist) {
		// NaN disables arrival, so seek speed is then always the agent's max velocity; any other
		// value is the stopping radius.
		d_arrivalRadius = arriveDist;
		// Stays 0 until init runs, so getCost asks for zero speed if called before init.
		d_seekSpeed = 0;
	}

	/**
	 * @return if treating as "arriving" - ie, stopping when near the
	 * destination.
	 */
	protected boolean getArrive() {
		return !Double.isNaN(getArrivalRadius());
	}
	
	/**
	 * @return See {@link #ASeek(KB, OccAgent, double)}.
	 */
	protected double getArrivalRadius() { return d_arrivalRadius; }
	private double d_arrivalRadius;


	/** {@inheritDoc} */
	@Override
	public void doorCrossed(final double t, final OccAgent oa, 
		final DoorQueue doors) {
	}
	
	@Override
	public void init(final KB kb, final OccInfo info, final IParametric3D pl) {
		// Must run before getCost each step, which reads the stored speed.
		d_seekSpeed = calcSeekSpeed(kb, info, pl);
	}

	
	/**
	 * @param pl
	 * @return remaining distance to the destination. Default implementation
	 * is just the length of the seek curve.
	 */
	protected double getDistanceToDest(final KB kb, final OccAgent oa,
		final IParametric3D pl) {
		return pl.length();
	}
	
	/** 
	 * @param kb KB
	 * @param info information on agent
	 * @param pl the path
	 * @return the desired seek speed, given the current situation of the
	 * looker and the current waypoint.
	 */
	protected double calcSeekSpeed(final KB kb, final OccInfo info,
		final IParametric3D pl) {
		double useVel;
		if (!getArrive()) {
			// Without arrival there is no stopping distance to respect.
			useVel = info.cache.maxVel;
		} else {
			final double speed = info.cache.currVel;
			final double remDist = getDistanceToDest(kb, info.oa, pl);
			final double stAcc = info.oa.getMaxStartAccel(kb);
			final double maxSpeedIncludingDist = 
				InvSteerUtil.getMaxVelToStop(kb, info, remDist, speed);
			boolean canReachGoal;
			// If the stop-limited speed could be reached within the reaction time, the seek speed
			// is 0.
			if (maxSpeedIncludingDist > speed && theUtil.lt(OccAgent.calcSpeedupTime(speed,
					maxSpeedIncludingDist, stAcc), info.oa.getOcc().reacTime,
					1e-6)) {
				canReachGoal = false;
			} else {
				// A vehicle already closer than its stopping distance from max velocity also gets
				// 0.
				if (info.oa instanceof VehicleAgent && remDist <
					OccAgent.calcStopDist(info.cache.maxVel, info.oa.getMaxStopAccel(kb))) {
					canReachGoal = false;
				} else {
					//it's the last point we are seeking, and it's important
					//  not to go past it
					canReachGoal = true;
				}
			}
			useVel = canReachGoal ? maxSpeedIncludingDist : 0;
		}
		return useVel;
	}
	
	/** {@inheritDoc} The default implementation is to always use a
	 * {@link IdleSeparation} object, separating when on a transport node.
	 */
	@Override
	public IdleSeparation getSeparation(final KB kb, final OccInfo info) {
		boolean separating = false;
		if (info.oa.getOcc().curNode.isTransportNode()) {
			separating = true;
		}
		return new IdleSeparation(kb, info, separating);		
	}
	
	/** {@inheritDoc} Half circle while moving, full circle when waiting or
	 * slow.
	 */
	@Override
	public double getSensingFOV(final KB kb, final OccInfo info) {
		final double baseFov;
		// Half circle while moving normally; full circle when waiting or slow.
		if (!info.oa.isWaiting(kb) && !isSlow(kb, info)) {
			baseFov = Math.PI;
		} else {
			baseFov = 2*Math.PI;
		}
		return baseFov;
	}

	/** {@inheritDoc} */
	@Override
	public SeekInfo getSeekInfo(final KB kb, final OccInfo info,
		final SeekCurve sc) {
		Vector3d tang = sc.curve.getTangent(0);
		// Tangent at the curve start, normalized; a magnitude of 0 means the curve gives no
		// direction.
		final double tangMag = Util3D.safeNormalize(tang, 1e-9);
		boolean useTang;
		if (!getArrive()) {
			//then using seek
			useTang = true;
			if (tangMag == 0) {
				//then use previous velocity
				Vector3d vel = new Vector3d(info.oa.getVel());
				if (Util3D.safeNormalize(vel, 1e-9) == 0) {
					vel = info.oa.getOcc().orient;
				}
				tang = vel;
			}
		} else {
			//could be we are here
			final double dest = sc.curve.length();
			// Inside the arrival radius the tangent is not followed; within 1e-9 of the target the
			// tangent is dropped entirely.
			if (dest <= d_arrivalRadius) {
				useTang = false;
				if (theUtil.eq0(dest, 1e-9)) {
					//then it's EXACTLY at our current position
					tang = null;
				}
			} else {
				//then there's distance to cover
				useTang = true;
			}
		}
		return new SeekInfo(sc, tang, useTang);
	}
	
	private interface TriConsumer<T,U,V> {
		void accept(T t, U u, V v);
	}
	
	private static enum AngleType {TRAVEL360, SEEK_NARROW, SEEK_WIDE}
	private static final double[][][][] ALL_ANGLES = new double[2][2][3][];
	//first coordinate: 1 --> also include the backwards angle (NaN), 0 --> don't
	//second: 1 --> zero angle before backwards angle, 0 --> backwards angle first
	//third: type TRAVEL360, SEEK_NARROW, SEEK_WIDE
	
	static {
		// Fills all four canDy/seekDirGiven cells for one angle type; arr is cleared and reused
		// for each cell.
		TriConsumer<AngleType,Double,Double> addSet = (type, maxAngle, 
			interval) -> {
			List<Double> arr = new ArrayList<>();
			final int NUM_T = 2, NUM_U = 2;
			for (int t = 0; t < NUM_T; t++) {
				for (int u = 0; u < NUM_U; u++) {
					arr.clear();
					if (t == 0) {
						//only zero angle (in addition to the side angles)
						arr.add(0.0);
					} else if (u == 0) {
						//backwards angle, then zero angle
						arr.add(Double.NaN);
						arr.add(0.0);
					} else {
						//zero angle, then backwards angle
						arr.add(0.0);
						arr.add(Double.NaN);
					}
					// SEEK_NARROW gives ±15, ±30, ±45, ±60 degrees after the leading entries.
					// TRAVEL360 gives ±45, ±90, ±135 and a single 180; the steps are exact in
					// double, so deg reaches 180 exactly.
					for (double deg = interval; deg <= maxAngle; 
						deg += interval) {
						if (deg != 180) {
							//-180 is the same direction as 180, add it only once
							arr.add(-Math.toRadians(deg));
						}
						arr.add(Math.toRadians(deg));
					}
					ALL_ANGLES[t][u][type.ordinal()] = theUtil.toDoubleArray(arr);
				}
			}
		};
		addSet.accept(AngleType.TRAVEL360, 180.0, 45.0);
		addSet.accept(AngleType.SEEK_NARROW, 60.0, 15.0);
		addSet.accept(AngleType.SEEK_WIDE, 75.0, 15.0);
	}
	
	/**
	 * @param canDy if dy is possible
	 * @param seekDirGiven if seek directions given
	 * @param type angles to use
	 * @return the sample angles to use, for the specified parameters
	 */
	private static double[] getSampleAngles(final boolean canDy,
		final boolean seekDirGiven, final AngleType type) {
		// Returns the shared table entry, so callers must not write into it.
		return ALL_ANGLES[canDy ? 1 : 0][seekDirGiven ? 1 : 0][type.ordinal()];
	}
	
	/** {@inheritDoc} */
	@Override
	public Vector3d[] getSeekDirs(final KB kb, final OccInfo info, final SeekInfo seekInfo,
		IdleSeparation idleSep, int flags) {
		// Stored for isDirectionAllowed, so getSeekDirs must run before it in the same step.
		d_travel360 = getTravel360(kb, info, idleSep, flags);
		
		// With no seek direction, samples fan out around the current orientation.
		final Vector3d seekDir = (seekInfo.seekDir != null) ? 
			seekInfo.seekDir : info.oa.getOcc().orient;
		final boolean seekDirGiven = seekInfo.seekDir != null;
		//flag bit 2: no dy
		final boolean canDy = !theUtil.testAny(flags, SAMPLEOPT_KEEPMOVING);
		AngleType angles;
		if (d_travel360) {
			angles = AngleType.TRAVEL360;
		} else {
			final BehaviorWeights hs = new BehaviorWeights(info.oa, info.oa.getOcc().bodyShape);
			// Agents with corner behavior sample up to 75 degrees instead of 60.
			if (hs.cornerBehavior > 0) {
				angles = AngleType.SEEK_WIDE;
			} else {
				angles = AngleType.SEEK_NARROW;
			}
		}
		final double[] ang = getSampleAngles(canDy, seekDirGiven, angles);
		return InvSteerUtil.generateSampleDirs(kb, info.oa, seekDir, ang);
	}
	private boolean d_travel360;
	
	/**
	 * @return true if the agent may travel in any direction (360 degrees).
	 */
	private boolean getTravel360(final KB kb, final OccInfo info,
		final IdleSeparation separation, final int flags) {
		//flag bit 1: no 360 travel
		if (theUtil.testAny(flags, SAMPLEOPT_NO360)) {
			return false;
		}
		if (!info.oa.getOcc().bodyShape.canTravel360()) {
			return false;
		}
		if (info.oa.isWaiting(kb) && separation.isSeparating()) {
			//not moving, and there's room to move
			return true;
		}
		//check priorities
		for (final OccAgent otherOa: separation.getInfluencingOccs()) {
			if (OccPriority.compareLevels(info.priority,
				otherOa.getPriority(kb)) > 0) {	
				//then other agent has lower priority
				return true;
			}
		}
		if (isSlow(kb, info)) {
			return true;
		}
		return false;
	}
	private boolean isSlow(final KB kb, final OccInfo info) {
		return info.oa.isSlow(kb, info.cache.currVel);
	}

	/** {@inheritDoc} */
	@Override
	public double[] getCost(final KB kb, final OccInfo info,
		final Senses senses, final SeekInfo seekInfo, final Vector3d moveDir,
		final Vector3d seekDir) {
		double dirCost;
		double desVel = d_seekSpeed;
		final double lowCost = 0.5;
		double stuck = 0;
		if (seekDir == null && info.oa instanceof VehicleAgent) {
			final VehicleAgent va = (VehicleAgent)info.oa;
			// Only vehicles with no seek direction get a stuck penalty, 40 per unit of stuck time.
			stuck = va.getStuckTime() * 40;
		}
		// Returns {direction cost, desired speed}; a missing direction means standing still at
		// speed 0.
		if (seekDir == null && moveDir == null) {
			dirCost = 0 + stuck;
			desVel = 0;
		} else if (seekDir == null) {
			dirCost = lowCost + stuck;
			desVel = 0;
		} else if (moveDir == null) {
			dirCost = lowCost + stuck;
			desVel = 0;
		} else {
			double ang = Util.angle2d(seekDir, moveDir);
			final double right = Math.PI/2;
			if (theUtil.eq(ang, right, 1e-6)) {
				dirCost = lowCost + stuck;
			} else {
				if (ang > right) {
					//then going against the seek direction, use full speed
					desVel = info.cache.maxVel;
				}
				// Cost grows with the angle, e.g. 45 degrees gives 0.25 and straight back gives 1.
				dirCost = ang/Math.PI + stuck;
			}
		}
		return new double[] {dirCost, desVel};
	}
	
	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo info) {
		return new BehaviorWeights(info.oa, info.oa.getOcc().bodyShape);
	}
	
	
	/** Variable to store the desired seek speed. */
	private double d_seekSpeed;
	
	/** {@inheritDoc} */
	@Override
	public boolean isDirectionAllowed(final KB kb, final OccAgent oa,
		final Vector3d moveDir, final Vector3d seekDir) {
		// Perpendicular moves pass, since their dot product is 0.
		if (d_travel360 || moveDir == null || seekDir == null) {
			return true;
		} else {
			//only directions within 90 degrees of the seek direction
			return moveDir.dot(seekDir) >= 0;
		}
	}

}
