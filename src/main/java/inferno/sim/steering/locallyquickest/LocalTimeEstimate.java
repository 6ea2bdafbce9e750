package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.DoorQueueEstimate.OccQueue;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Estimates how long an agent needs to reach a local target: the travel time for a distance and
 * the queue time at a door in one direction. QueueSizes also keeps a per-door memory of the
 * flowrates it used.
 */
public abstract class LocalTimeEstimate implements Serializable {
	public abstract double getTravelTime(KB kb, OccAgent a, double distance);
	public abstract double getQueueTime(KB kb, OccAgent a, WingedEdge we, DoorDir dir, double distance, double time_remaining, double goal_time, double spare_time);
	public abstract void clearMemory(WingedEdge we, DoorDir dir);
	public abstract void clearAllMemory();
	public abstract void updateEstimates(KB kb, Collection<? extends ILocalTarget> local_targets);
	
	/**
	 * Estimates queue time via linearly scaling the number of agents in the queue.
	 * When agents are steering, this is based on the door's observed flowrate
	 * (depending on the flowrate of the counter queue).
	 * When agents are SFPE, this is based on the nominal flowrate.
	 */
	public static class QueueSizes extends LocalTimeEstimate {
		private static final long serialVersionUID = 2393774088912982239L;
		
		/**
		 * Key is (door edge, direction); value is (flowrate used, queue position). An entry
		 * written for the opposite direction carries a null flowrate and the size of that queue.
		 */
		private Map<Pair<WingedEdge, DoorDir>, Pair<Double, Integer>> d_flowrateMem = new HashMap<>();
		private static final double CACHE_UPDATE_INTERVAL = 5.0;
		/**
		 * updateEstimates does nothing until the sim time is more than CACHE_UPDATE_INTERVAL past
		 * this. It is only advanced when some entry was cleared.
		 */
		private double d_flowrateMemLastUpdate = 0.0;
		
		@Override
		public void clearAllMemory() {
			d_flowrateMem = new HashMap<>();
		}
		
		@Override
		public void clearMemory(WingedEdge we, DoorDir dir) {
			d_flowrateMem.remove(new Pair<>(we, dir));
		}
		@Override
		public double getTravelTime(KB kb, OccAgent a, double distance) {
			if (kb.getParams().reactive_steering) {
				return distance / a.getOcc().maxVel;
			} else {
				Occupant occ = a.getOcc();
				ANode room = occ.curNode;
				// Room density in occupants per area: 10 occupants in 20 units of area gives 0.5.
				// The speed passed to the division is reduced for that density.
				double slow_down_density = room.getCorrespondingNumOccupants() / room.getArea();
				return distance / OccAgent.getMaxVel(kb, occ, slow_down_density, null);
			}
		}
		
		@Override
		public double getQueueTime(KB kb, OccAgent a, WingedEdge we, DoorDir dir, double distance, double time_remaining, double goal_time, double spare_time) {
			DoorQueueEstimate qe = kb.getPathEstimates().getQueue(we);
			int queue_pos = qe.getQueue(dir).getQueuePosition(a, distance);
			// A negative position encodes a slot as -(pos + 1), so -3 is read back as 2.
			if (queue_pos < 0) {
				queue_pos = -queue_pos - 1;
			}
			
			if (kb.getParams().reactive_steering) {
				return getLocalPathTimeSteering(kb, a, we, dir, distance, time_remaining, queue_pos, goal_time, spare_time);
			} else {
				return getLocalPathTimeSFPE(kb, a, we, dir, distance, time_remaining, queue_pos);
			}
		}
		
		public double getLocalPathTimeSteering(KB kb, OccAgent a, WingedEdge we, DoorDir dir, double distance, double time_remaining, int queue_pos, double goal_time, double spare_time) {
			double expected_queue_time = 0.0;
			
			DoorQueueEstimate qe = kb.getPathEstimates().getQueue(we);
			OccQueue q = qe.getQueue(dir);
			
			// An infinite goal_time marks a door that is not being evaluated for the current goal.
			final boolean for_current_goal = !Double.isInfinite(goal_time);
			
			int queue_begin = q.getQueueBegin();
			boolean is_queuing = OccQueue.isQueuing(kb, a, we.data.node);
			// If the agent is queuing at this door for the current goal and is ahead of
			// the current queue begin, then the queue is treated as beginning at the agent.
			if (for_current_goal && is_queuing && (queue_begin == -1 || queue_pos < queue_begin)) {
				queue_begin = queue_pos;
			}
			
			FlowrateEval flowrate_eval = evalFlowrate(kb, we, dir, a, for_current_goal, queue_begin, queue_pos);
			double good_flowrate = 0.0;
			double expected_queue_time_pos;
			
			// Compute expected queue time
			if (queue_begin != -1 && queue_pos >= queue_begin) {
				final OccQueue oq = q;
				final double min_flowrate = flowrate_eval.minFlowrate;
				final double max_flowrate = flowrate_eval.maxFlowrate;
				
				good_flowrate = getFlowratePotential(kb, we, oq, a, min_flowrate, max_flowrate);
				int dist = queue_pos;
				// TODO: should this be done like this, or should it check queue_begin and adjust this way?
				if (flowrate_eval.includeSelf) ++dist;
				
				expected_queue_time_pos =
					good_flowrate == 0.0
						? Double.POSITIVE_INFINITY
						: (dist / good_flowrate);
				
			} else if (flowrate_eval.maxFlowrate == 0.0) {
				expected_queue_time_pos = Double.POSITIVE_INFINITY;
				
			} else {
				// This shortcircuits getFlowratePotential because it has no way of being relevant.
				good_flowrate = flowrate_eval.maxFlowrate;
				
				// For other goals, a flowrate already recorded for this door and direction
				// replaces the maximum.
				if (!for_current_goal) {
					Pair<Double, Integer> min_flow = d_flowrateMem.get(new Pair<>(we, dir));
					// Entries stored for the opposite direction carry no flowrate
					if (min_flow != null && min_flow.v1 != null) good_flowrate = min_flow.v1.doubleValue();
				}
				
				int dist = queue_pos;
				// TODO: should this be done like this, or should it check queue_begin and adjust this way?
				if (flowrate_eval.includeSelf) ++dist;
				
				expected_queue_time_pos =
					good_flowrate == 0.0
						? Double.POSITIVE_INFINITY
						: (dist / good_flowrate);
			}
			expected_queue_time = expected_queue_time_pos;
			
			// Update the flowrate memory
			if (!we.data.node.isClosed(kb, a)) {
				d_flowrateMem.put(new Pair<>(we, dir), new Pair<Double, Integer>(
					good_flowrate, queue_pos));
				
				OccQueue oq_opp = qe.getQueue(dir.opposite());
				int opp_queue_size = oq_opp.size();
				if (opp_queue_size > 0) {
					d_flowrateMem.put(new Pair<>(we, dir.opposite()), new Pair<Double, Integer>(null, opp_queue_size));
				}
			}
			
			return expected_queue_time;
		}
		
		@Override
		public void updateEstimates(KB kb, Collection<? extends ILocalTarget> local_targets) {
			// If it hasn't been a while, nah
			if (kb.getCurrentSimTime() <= d_flowrateMemLastUpdate + CACHE_UPDATE_INTERVAL) return;
			
			// Count the LocalDoorTargets that we have stored data for
			int used_ngibs = 0;
			// Only door targets are counted, but the count is compared with all local targets. Any
			// non-door target keeps the prune from running.
			Collection<LocalDoorTarget> local_doors = theUtil.filter(local_targets, LocalDoorTarget.class);
			BiPredicate<WingedEdge, DoorDir> has_pos_info = (we, dir) -> {
				Pair<Double, Integer> info = d_flowrateMem.get(new Pair<>(we, dir));
				return info != null && info.v2 > 0;
			};
			for (LocalDoorTarget ngib : local_doors) {
				if (has_pos_info.test(ngib.door, DoorDir.POSITIVE) || has_pos_info.test(ngib.door, DoorDir.NEGATIVE)) {
					++used_ngibs;
				}
			}
			// If not every local target has stored data, then return
			if (used_ngibs < local_targets.size()) return;
			
			// A stored entry with a queue size whose queue is now empty has been cleared out
			TriPredicate<DoorQueueEstimate, DoorDir, Pair<Double, Integer>> cleared_out = (qe, dir, qsizevalue) -> {
				if (qsizevalue != null && qsizevalue.v2.doubleValue() > 0) {
					return qe.getQueue(dir).size() == 0;
				}
				return false;
			};
			
			// Compute list of keys to update
			List<Pair<WingedEdge, DoorDir>> update_these = new ArrayList<>();
			Estimate pathfinder = kb.getPathEstimates();
			for (Map.Entry<Pair<WingedEdge, DoorDir>, Pair<Double, Integer>> e : d_flowrateMem.entrySet()) {
				// If either queue was cleared for this door while we were queued,
				// we need to clear our caches and re-queue
				Pair<WingedEdge, DoorDir> key = e.getKey();
				DoorQueueEstimate qe = pathfinder.getQueue(key.v1);
				boolean is_invalid =
					cleared_out.test(qe, key.v2, e.getValue())
						|| cleared_out.test(qe, key.v2.opposite(), d_flowrateMem.get(new Pair<>(key.v1, key.v2.opposite())));
				if (is_invalid) update_these.add(key);
			}
			
			// If there are some to fix, then do them
			for (Pair<WingedEdge, DoorDir> p : update_these) {
				// Both directions are dropped, so no stale half of a door survives.
				clearMemory(p.v1, p.v2);
				clearMemory(p.v1, p.v2.opposite());
			}
			
			// Update the update time
			if (!update_these.isEmpty()) {
				d_flowrateMemLastUpdate = kb.getCurrentSimTime();
			}
		}
		
		/**
		 * Clamps the optimistic flowrate into [min, max]. A result under 1% of nominal counts as
		 * zero: with a nominal rate of 1.2, anything below 0.012 becomes 0, and the caller then
		 * yields an infinite time.
		 */
		private static double getFlowratePotential(KB kb, WingedEdge we, OccQueue q, OccAgent new_agent, double min_flowrate, double max_flowrate) {
			double flowrate_actual = q.getFlowrate().getOptimistic();
			double good_flowrate;
			
			if (flowrate_actual > max_flowrate) {
				good_flowrate = max_flowrate;
			} else if (flowrate_actual < min_flowrate) {
				good_flowrate = min_flowrate;
			} else {
				good_flowrate = flowrate_actual;
			}
			
			if (good_flowrate < 0.01 * q.getFlowrate().getNominal()) {
				good_flowrate = 0.0;
			}
			
			return good_flowrate;
		}
		
		private static class FlowrateEval {
			public final double minFlowrate;
			public final double maxFlowrate;
			// TODO: have includeSelf be 1 or 0, so we can add it straight in
			public final boolean includeSelf;
			public FlowrateEval(double min_flowrate, double max_flowrate, boolean include_self) {
				minFlowrate = min_flowrate;
				maxFlowrate = max_flowrate;
				includeSelf = include_self;
			}
		}
		
		/**
		 * If the actual rate exceeds nominal, both bounds equal that rate and self is not counted.
		 * Otherwise the minimum is the pessimistic rate and the maximum is nominal less the
		 * counterflow, floored at the minimum.
		 */
		private static FlowrateEval evalFlowrate(KB kb, WingedEdge we, DoorDir dir, OccAgent a, boolean for_current_goal, int queue_begin, int queue_pos) {
			DoorQueueEstimate qe = kb.getPathEstimates().getQueue(we);
			OccQueue q = qe.getQueue(dir);
			final double nominal_flowrate = q.getFlowrate().getNominal();
			final double counter_slowdown_limit = nominal_flowrate;
			
			double flowrate_actual = q.getFlowrate().getActual();
			// If our queue's flowrate is higher than the counter_slowdown_limit,
			// then our flowrate is beyond the capacity of any reduced flowrate.
			if (flowrate_actual > counter_slowdown_limit) {
				return new FlowrateEval(flowrate_actual, flowrate_actual, false);
			}
			
			// By default, assume we will get "self-considered" in our queue time calculations
			// ("self-consideration" is the idea of treating this agent like its presence matters)
			boolean include_self_consideration = true;
			
			double min_flowrate_factor = kb.getParams().min_flowrate_factor;
			
			OccQueue qe_odir = qe.getQueue(dir.opposite());
			int qo_dir_queue_begin = qe_odir.getQueueBegin();
			double opp_flow_actual = qe_odir.getFlowrate().getActual();
			double guess_opp_flow;
			if (isSignificantCounterflow(kb, a, qe_odir, opp_flow_actual, qo_dir_queue_begin, 0.001)) {
				// The only flow that matters is the other moving flow
				guess_opp_flow = 0.0;
				min_flowrate_factor = 0.001;
				include_self_consideration = true;
				
			} else {
				// Nominal 1.0 with an opposite flow of 0.3 leaves 0.7 for this direction.
				guess_opp_flow = counter_slowdown_limit - opp_flow_actual;
				
				// If there is some movement against the natural flow,
				// the time it takes you to make it to the door is the time that it takes
				// for all the people queuing against you to move out of the way.
				if (isSignificantCounterflow(kb, a, qe_odir, opp_flow_actual, qe_odir.size() > 0 ? 0 : -1, min_flowrate_factor * nominal_flowrate)) {
					// The only flow that matters is the other flow queued
					min_flowrate_factor = 0.001;
					include_self_consideration = true;
				}
			}
			
			// With an actual rate of 0.05, a factor of 0.1 and a nominal rate of 1.0, this is
			// max(0.05, 0.1) = 0.1.
			double pessimistic_flowrate = Math.max(
				flowrate_actual,
				min_flowrate_factor * nominal_flowrate
			);
			if (guess_opp_flow < pessimistic_flowrate) {
				guess_opp_flow = pessimistic_flowrate;
			}
			
			return new FlowrateEval(pessimistic_flowrate, guess_opp_flow, include_self_consideration);
		}
		
		private static boolean isSignificantCounterflow(KB kb, OccAgent new_agent, OccQueue counter_queue, double guess_flow, int dist_to_front, double min_flow) {
			final int nq_dist = dist_to_front;
			// -1 means no counter queue. The short circuit keeps get(-1) from running.
			return nq_dist != -1
				// Only if the counter queue's front agent is close to the door
				&& counter_queue.get(nq_dist).dist <= 2.5
				// And the counter flow is significant
				&& guess_flow >= min_flow
				// And only if we respect their priority
				&& OccPriority.compareLevels(
						new_agent.getPriority(kb),
						counter_queue.get(nq_dist).occ.getPriority(kb)) >= 0;
		}
		
		private interface TriPredicate<K1, K2, K3> {
			boolean test(K1 k1, K2 k2, K3 k3);
		}
		
		
		// ## SFPE ##########################################
		
		public double getLocalPathTimeSFPE(KB kb, OccAgent a, WingedEdge we, DoorDir dir, double distance, double time_remaining, int queue_pos) {
			double expected_queue_time = 0.0;
			// Agents ahead / nominal flowrate: 6 at 1.5 per second gives 4 s. Unlike the steering
			// case, self is never added.
			return queue_pos / we.data.node.doorQueue.getNominalFlowrate(kb, dir);
		}
	}
}
