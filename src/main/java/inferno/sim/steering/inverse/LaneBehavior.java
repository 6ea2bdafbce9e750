/*
 * Decides whether an agent heading along seekDir faces counterflow and, if so, scores candidate
 * directions by how far they turn away from the lane of same-flow movers ahead. The constructor
 * must run determineCounterFlow first, because findOccupantsInFront reads counterFlowAgents and
 * isInCounterFlow. calculateCenter then needs the laneOccupants list that findOccupantsInFront
 * fills. getAgentFilter supplies the long-range sensing filter whose results determineCounterFlow
 * reads. getCost returns {cost, desiredSpeed}, or null when costs are not reported.
 */
package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class LaneBehavior implements Serializable {
	
	public static final int FILTERID_SHORTRANGE = -1348979970;
	public static final int FILTERID_LONGRANGE = 306155503;
	
	private Collection<OccAgent> laneOccupants; 	// moving agents in front of us that are not in counterflow
	private Vector3d center;
	private boolean isInCounterFlow;
	/**
	 * Cosine thresholds for the dot tests: 60° gives 0.5, 90° about 0, and 36° about 0.809; a
	 * larger value means a narrower cone.
	 */
	private static final double EPS_INFRONT = toDotTol(60);
	private static final double EPS_SEARCH = toDotTol(90);
	private static final double EPS_COUNTERFLOW = toDotTol(36);
	private static final double AVGSPEED_MULT = 1;	
	private static final double SPLIT_ANGLE = Math.PI / 3;
	private boolean isLeader = false;
	private double desiredSpeed;
	private ArrayList<OccAgent> counterFlowAgents = new ArrayList<OccAgent>();
	private boolean reportCost;
	
	/**
	 * Counterflow is always determined, but lane occupants are found only when reportCost is set,
	 * and the center only when counterflow is also present.
	 */
	public LaneBehavior(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo, boolean reportCost) {
		this.reportCost = reportCost;
		determineCounterFlow(kb, info, senses, seekInfo);
		if (reportCost) {
			findOccupantsInFront(info, senses, seekInfo.seekDir);
			if (isInCounterFlow) {
				calculateCenter(info);
			}
		}
	}

	/**
	 * Without a seek direction there is no filter. Otherwise the filter keeps agents within 90°
	 * ahead of our current position along seekDir; sqrt(5) and PI are passed to Senses.AgentFilter
	 * unchanged.
	 */
	public static Senses.AgentFilter getAgentFilter(final OccInfo info, final SeekInfo seekInfo) {
		if (seekInfo.seekDir == null) {
			return null;
		}
		else {
			return new Senses.AgentFilter(FILTERID_LONGRANGE, 
								   new InFrontOfAgentFilter(info.oa.getPos(), 
															seekInfo.seekDir, 
															EPS_SEARCH),
								   Math.sqrt(5.0),
								   Math.PI);
		}
	}
	
	private void determineCounterFlow(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo) {
		Collection<OccAgent> neighbors = senses.getNearOccs(FILTERID_LONGRANGE, info);
		counterFlowAgents.clear();
		for (OccAgent agent : neighbors) {
			if (isInCounterflow(kb, info.oa, senses, seekInfo, agent)) {
				counterFlowAgents.add(agent);
			}
		}
		isInCounterFlow = !counterFlowAgents.isEmpty();
	}

	private static boolean isInCounterflow(KB kb, OccAgent me, Senses senses, 
			SeekInfo seekInfo, OccAgent neighbor) {
		// A waiting neighbor that we would yield to as an idler never counts as counterflow.
		if (neighbor.isWaiting(kb) && InvSteerUtil.getYieldToIdler(kb, me, neighbor)) {
			return false;
		}
		// anything that does not merge with our flow counts as counterflow
		if (senses.getFlow(kb, me, seekInfo, neighbor, Senses.getSeekDir(neighbor)) == Senses.Flow.MERGE) {
			return false;
		} else {
			return true;
		}
	}
	
	private void findOccupantsInFront(OccInfo info, Senses senses, Vector3d seekDir) {
		isLeader = false;
		
		if (isInCounterFlow) {
			Collection<OccAgent> neighbors = senses.getNearOccs(FILTERID_SHORTRANGE, info);
			
			Point3d oa_p = info.oa.getPos();

			// Compared squared against squared speed so no square roots are needed; a neighbor
			// must move faster than maxVel times slowFactor to join the lane.
			double moverCutoff = info.cache.maxVel * info.oa.getOcc().slowFactor;
			moverCutoff *= moverCutoff;
			boolean anyInFront = false;
			laneOccupants = new ArrayList<OccAgent>();
			for (OccAgent agent : neighbors) {
				if (!counterFlowAgents.contains(agent)) {
					boolean inFront = isInFront(oa_p, seekDir, agent.getPos(), EPS_INFRONT);
					anyInFront |= inFront;
					if (inFront && agent.getVel().lengthSquared() > moverCutoff) {
						laneOccupants.add(agent);
					}
				}
			}
			// Leadership considers every non-counterflow neighbor within 60° ahead, moving or not,
			// so even a slow agent in front stops us from leading.
			isLeader = !anyInFront;
		}
	}		
	
	private static double toDotTol(double angle) {
		return Math.cos(Math.toRadians(angle));
	}	

	/**
	 * Mean position of the lane occupants relative to our own position; it stays the zero vector
	 * if there are none.
	 */
	private void calculateCenter(OccInfo info) {
		Vector3d center = new Vector3d(0, 0, 0); 
		if (!laneOccupants.isEmpty()) {
			for (OccAgent agent : laneOccupants) {
				center.add(agent.getPos());
			}
			center.scale(1.0/laneOccupants.size());
			center.sub(info.oa.getPos());
		}
		this.center = center; 
	}
	
	public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo, Vector3d prefDir) {
		if (!reportCost) {
			return null;
		}
		
		desiredSpeed = isLeader ? info.cache.maxVel * AVGSPEED_MULT : info.cache.maxVel;
		if (isInCounterFlow) {
			if (prefDir == null) {
				return new double[]{0.0, desiredSpeed};
			} else {
				// Leaders and agents with no lane occupants pay no cost. Only a direction within
				// 36° of some counterflow agent is charged, by its angle in radians to the lane
				// center.
				if (isLeader || laneOccupants.isEmpty()) {
					return new double[]{0.0, desiredSpeed};
				} else {
					if (leadsTowardsCounterFlow(info, prefDir)) {
						// cost is the angle away from the lane center
						return new double[]{prefDir.angle(center), desiredSpeed};
					}
				}
			}
		}

		return new double[]{0.0, desiredSpeed};
	}

	private boolean leadsTowardsCounterFlow(OccInfo info, Vector3d prefDir) {
		Point3d oa_p = info.oa.getPos();
		for (OccAgent agent : counterFlowAgents) {
			if (isInFront(oa_p, prefDir, agent.getPos(), EPS_COUNTERFLOW)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  @param a vel
	 *  @param b vel
	 *  @return true if the 2d dot product of a and b is non-negative, within a tolerance
	 */
	@SuppressWarnings("unused")
	private static boolean isSameDir(Vector3d a, Vector3d b) {
		return theUtil.ge0(Util.dot2d(a, b), 1e-06);
	}

	/**
	 *  @param refPoint the reference position
	 *  @param refVector the reference heading
	 *  @param direction the point to test
	 *  @param dotTol --The bigger the dotTol, the smaller the angular tolerance
	 *  @return true if the point lies in front of refPoint along refVector within dotTol
	 */
	private static boolean isInFront(Point3d refPoint, Vector3d refVector, Point3d direction, double dotTol) {
		// Vector from refPoint to the test point, normalized before the 2D dot test against
		// dotTol.
		final Vector3d dv = Util3D.vector(refPoint, direction);
		if (Util3D.safeNormalize(dv, 1e-06) == 0) {
			// coincident points are not in front
			return false;
		}
		return Util.dot2d(refVector, dv) >= dotTol;
	}

	public boolean isLaneLeader() {
		return isLeader;
	}
	
	public boolean isInCounterFlow() {
		return isInCounterFlow;
	}
	
	public boolean isReportCost() {
		return reportCost;
	}

	/**
	 * Stores the position and direction given at creation and tests each agent against them every
	 * time it runs.
	 */
	private static class InFrontOfAgentFilter implements Predicate<OccAgent> {
	
		private final Point3d position;
		private final Vector3d direction;
		private final double dotTol;

		public InFrontOfAgentFilter(Point3d position, Vector3d direction, double dotTol) {
			this.position = position;
			this.direction = direction;
			this.dotTol = dotTol;
		}
		
		@Override public boolean test(OccAgent agent) {
			return isInFront(position, direction, agent.getPos(), dotTol);
		}
		
	}

}
