/*
 * Shared idle goal that holds an occupant in the room it occupied when the goal began, until it
 * has stood still long enough. Each instance decides completion in preMove and caches the answer
 * for isReached, while steering idles within the current room through a RoomGoal. Stillness must
 * last SETTLE_TIME until a maximum stay has passed, after which any stop completes the goal; the
 * maximum stay comes from the steering time limit or the room's size.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

/**
 * Idle goal: the occupant idles in its current room until it has stopped moving
 * for the settle time there.
 */
public class FillRoomGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	private static final double SETTLE_TIME = 2;
	private static final double MIN_ROOM_TIME = 5;
	public static final FillRoomGoal INSTANCE = new FillRoomGoal();
	private FillRoomGoal() { }
	
	/**
	 * Deserialization returns the shared instance, so only one FillRoomGoal exists.
	 */
	private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	
	public boolean isImmediate() {
		return false;
	}
	
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this, kb, agent);
	}

	/**
	 * stationary goal, wanders around the room until it has settled
	 *
	 */
	private static class Instance implements IIdleGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		public final FillRoomGoal goal;
		public final ANode node;
		private double d_tEnter;
		private double d_tMax = Double.NaN;
		private Double d_basicTimeEstimate; //used when the steering time limit is zero or infinite
		/**
		 * Earliest time of the current stop; infinity while the occupant is moving.
		 */
		private double d_tStopped = Double.POSITIVE_INFINITY;
		private boolean d_finished;
		
		public Instance(FillRoomGoal goal, KB kb, OccAgent agent) {
			this.goal = goal;
			this.node = agent.getOcc().curNode;
			d_tEnter = kb.getCurrentSimTime();
			d_finished = false;
		}
		
		public void end(KB kb, OccAgent agent) {}
		public FillRoomGoal getGoal() {
			return goal;
		}
		
		public void preMove(KB kb, OccAgent agent, double dt) {
			IIdleGoalInstance.super.preMove(kb, agent, dt);
			// Completion is evaluated once per move step, so isReached reports the result of the
			// last preMove.
			d_finished = calcIsReached(kb, agent);
			
		}
		
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) { 
			return SteerUtil.newIdleSteer(kb, agent,
					() -> new RoomGoal(Collections.singleton(agent.getOcc().curNode)).begin(kb, agent).getIdleSeek(kb, agent),
					() -> { ISeekGoalInstance ins = AiUtil.getCurrentSeek(agent); return new ITpSource.ConstTpSource(ins.getSeekPoint(kb, agent)); }
			); 
			
		}
		
		private double getBasicTimeEstimate(KB kb, OccAgent agent) {
			
			if(d_basicTimeEstimate == null) {
				/**
				 * basic time estimate is the time to walk the 2d diagonal of the room's bounds at max speed, doubled
				 */
				AABox BBox = node.getGeometryBounds();
				
				// Example: a 6 by 8 footprint gives a diagonal of 10; at a max speed of 1.25 that
				// takes 8 seconds, doubled to 16.
				d_basicTimeEstimate = Util3D.to2d(BBox.getMin()).distance(Util3D.to2d(BBox.getMax())) / OccAgent.getMaxVel(kb, agent.getOcc(), null) * 2;
			}
			
			return d_basicTimeEstimate;
		}
		private boolean calcIsReached(KB kb, OccAgent agent) {
			
			double basicTimeEstimate = agent.getSteeringBehavior().getTimeLimit(kb, agent) * 2;
			if(basicTimeEstimate == 0. || Double.isInfinite(basicTimeEstimate)) {basicTimeEstimate = getBasicTimeEstimate(kb, agent);}
			if(Double.isNaN(d_tMax)) {
				// Example: a time limit of 1.5 doubles to 3, so the first maximum is max(5, 3) =
				// 5; a later estimate of 8 raises it to 8, and it never shrinks.
				d_tMax = Math.max(MIN_ROOM_TIME, basicTimeEstimate); 
			}
			else if(basicTimeEstimate > d_tMax) d_tMax = basicTimeEstimate;
			
			
			if(agent.getOcc().curNode != node) {
				// Leaving the room clears the entry time, so the maximum-stay clock restarts when
				// the occupant comes back.
				d_tEnter = Double.NaN;
				return false;
			}
			else {
				if(Double.isNaN(d_tEnter)) d_tEnter = kb.getCurrentSimTime();
				
				double now = kb.getCurrentSimTime(); 
				
				/**
				 * the settle time is required only until the maximum room time has passed
				 */
				double tStayDiff = 0.;
				// Example: if the occupant entered at 10 with a maximum of 5, a stop before 15
				// must last 2 seconds; from 15 on, the first stopped step completes the goal.
				if(kb.getCurrentSimTime() < d_tEnter + d_tMax) tStayDiff += SETTLE_TIME;
				boolean waiting = agent.getLastSteer().vel.lengthSquared() <= 1e-6 || agent.getVel().lengthSquared() <= 1e-6;
				// The occupant counts as stopped when either its steering velocity or its actual
				// velocity is near zero, and any occupant it is avoiding is also waiting.
				if(waiting && (agent.getAvoidOcc() == null || agent.getAvoidOcc().isWaiting(kb))) {
					d_tStopped = Math.min(d_tStopped,  now);
					if(now - d_tStopped >= tStayDiff) {
						return true;
					}
				}
				else {
					d_tStopped = Double.POSITIVE_INFINITY;
				}
				return false;
			}
		}
		
		public boolean isReached(KB kb, OccAgent agent) {
			return d_finished;
		}
		
		public void doorCrossed(OccAgent agent, DoorQueue queue) {
			
		}
		public boolean isSeeking(KB kb, OccAgent agent) {
			return false;
		}
		
		public double getEndTime(KB kb) {
			return Double.POSITIVE_INFINITY;
		}
		
	}

}
