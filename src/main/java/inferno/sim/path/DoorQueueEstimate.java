package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import thunderheadeng.util.Pair;

/**
 * Estimates the queue at one door: for each direction, the agents whose path leads
 * through the door ordered by their remaining distance to it, where the queue of
 * waiting agents begins, and the flowrate the door achieves.  Rebuilt by
 * {@link Estimate#updateDoorQueues()}: {@link #reset(KB)}, then the agents are added,
 * then {@link #finish(KB)}.
 */
public class DoorQueueEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ANode d_doorNode;
	private final OccQueue d_positive;
	private final OccQueue d_negative;

	public DoorQueueEstimate(KB kb, ANode doorNode) {
		d_doorNode = doorNode;
		d_positive = new OccQueue(kb, doorNode, DoorDir.POSITIVE);
		d_negative = new OccQueue(kb, doorNode, DoorDir.NEGATIVE);
	}

	/** @return the queue of agents crossing the door in direction dir */
	public OccQueue getQueue(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? d_positive : d_negative;
	}

	/** Empties both queues before the agents are added again. */
	public void reset(KB kb) {
		d_positive.clear();
		d_negative.clear();
	}

	/** Orders the queues and updates their flowrates once all agents are added. */
	public void finish(KB kb) {
		d_positive.finish(kb);
		d_negative.finish(kb);
	}

	@Override
	public String toString() {
		return "DoorQueueEstimate[" + d_doorNode.name + ": +" + d_positive.size() + ", -" + d_negative.size() + "]";
	}

	/** An agent heading for the door and its remaining distance to it. */
	public static class OccDist implements Serializable {
		private static final long serialVersionUID = 1L;

		public final OccAgent occ;
		public final double dist;

		public OccDist(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}

	/**
	 * Ties in distance are broken by agent id, so the order and the queue begin do not depend on
	 * the order in which the agents were added.
	 */
	private static final Comparator<OccDist> NEAREST_FIRST = (a, b) -> {
		int c = Double.compare(a.dist, b.dist);
		return c != 0 ? c : Integer.compare(a.occ.getId(), b.occ.getId());
	};

	/** The agents crossing a door in one direction, nearest first. */
	public static class OccQueue implements Serializable {
		private static final long serialVersionUID = 1L;

		private final ANode d_doorNode;
		private final DoorDir d_dir;
		private final List<OccDist> d_occs = new ArrayList<>();
		/**
		 * Stays -1 from clear() until finish() finds a queuing agent.
		 */
		private int d_queueBegin = -1;
		private final Flowrate d_flowrate;

		public OccQueue(KB kb, ANode doorNode, DoorDir dir) {
			d_doorNode = doorNode;
			d_dir = dir;
			d_flowrate = new Flowrate(doorNode.doorQueue.getNominalFlowrate(kb, dir));
		}

		/** Adds an agent heading for the door, dist away from it. */
		public void add(OccAgent occ, double dist) {
			d_occs.add(new OccDist(occ, dist));
		}

		public int size() {
			return d_occs.size();
		}

		/** @return the i-th nearest agent */
		public OccDist get(int i) {
			return d_occs.get(i);
		}

		/** @return the index of the first agent that is queuing at the door, or -1 if none is */
		public int getQueueBegin() {
			return d_queueBegin;
		}

		public Flowrate getFlowrate() {
			return d_flowrate;
		}

		/**
		 * @return the number of other agents nearer to the door than dist if occ is in the queue,
		 * otherwise -(that number)-1
		 */
		public int getQueuePosition(OccAgent occ, double dist) {
			// Only agents strictly nearer than dist are counted, so agents at the same distance do
			// not push each other back.
			int pos = 0;
			boolean found = false;
			for (OccDist od : d_occs) {
				if (od.occ == occ) {
					found = true;
				} else if (od.dist < dist) {
					pos++;
				}
			}
			// For example, an absent agent with 3 agents nearer gives -4. A negative result always
			// means "not in the queue", and -result-1 recovers the count.
			return found ? pos : -pos - 1;
		}

		/**
		 * @return whether the agent is queuing at the door: held in its door queue, or
		 * moving slowly while its path leads through the door
		 */
		public static boolean isQueuing(KB kb, OccAgent occ, ANode doorNode) {
			// An agent held in a door queue is judged by that hold alone: one held at another door
			// is never queuing here, however slow it moves near this door.
			Pair<?, ?> queue = occ.getOcc().doorQueue;
			if (queue != null) {
				return queue.v1 == doorNode.doorQueue;
			}
			Pair<WingedEdge, DoorDir> target = occ.getTargetDoor(true);
			return target != null && target.v1.data.node == doorNode && !occ.isWaiting(kb) && occ.isSlow(kb);
		}

		private void clear() {
			d_occs.clear();
			d_queueBegin = -1;
		}

		private void finish(KB kb) {
			// Sort before scanning, so d_queueBegin indexes the nearest-first order. Agents before
			// it are nearer to the door but still moving freely.
			d_occs.sort(NEAREST_FIRST);
			d_queueBegin = -1;
			for (int i = 0; i < d_occs.size(); i++) {
				if (isQueuing(kb, d_occs.get(i).occ, d_doorNode)) {
					d_queueBegin = i;
					break;
				}
			}
			DoorQueue doorQueue = d_doorNode.doorQueue;
			// The nominal flowrate is fetched again on each finish, so a change of the door's
			// nominal rate reaches the flowrate here.
			d_flowrate.update(kb, doorQueue.getUsage(d_dir).get(), doorQueue.getNominalFlowrate(kb, d_dir),
					d_queueBegin != -1);
		}
	}

	/**
	 * Flowrate through a door in one direction (agents per second).  The passages counted by
	 * the door are smoothed by a second-order low-pass filter with the cutoff frequency
	 * {@link Param#door_flowrate_f0} and quality factor {@link Param#door_flowrate_Q}.
	 */
	public static class Flowrate implements Serializable {
		private static final long serialVersionUID = 1L;

		private double d_nominal;
		/** Filtered flowrate over all updates, and its rate of change */
		private double d_actual, d_actualRate;
		/** Filtered flowrate over the updates while agents queued, and its rate of change */
		private double d_busy, d_busyRate;
		private boolean d_busySeen;
		private double d_tPrev = Double.NaN;
		private int d_countPrev;

		public Flowrate(double nominal) {
			d_nominal = nominal;
		}

		/** @return the flowrate the door is expected to carry when used at capacity */
		public double getNominal() {
			return d_nominal;
		}

		/** @return the flowrate observed through the door */
		public double getActual() {
			// The second-order filter can overshoot below zero after a drop in flow, so negative
			// values are reported as 0.
			return Math.max(0, d_actual);
		}

		/**
		 * @return the flowrate observed while agents queued at the door, ie what the door has
		 * shown it can carry; the nominal flowrate if nobody has queued yet
		 */
		public double getOptimistic() {
			return d_busySeen ? Math.max(0, d_busy) : d_nominal;
		}

		private void update(KB kb, int count, double nominal, boolean busy) {
			double t = kb.getCurrentSimTime();
			d_nominal = nominal;
			// The first update only records a sample, because a flow needs two. Both filters stay
			// at 0 until the second update.
			if (Double.isNaN(d_tPrev)) {
				d_tPrev = t;
				d_countPrev = count;
				return;
			}
			// With no time elapsed, dt would be zero. The previous sample is kept, so passages
			// counted meanwhile fall into the next interval.
			if (t <= d_tPrev) return;
			double dt = t - d_tPrev;
			// For example, a count going from 10 to 13 over dt = 2 s gives a flow of 1.5 agents
			// per second.
			double flow = (count - d_countPrev) / dt;
			d_tPrev = t;
			d_countPrev = count;

			Param params = kb.getParams();
			// For example, f0 = 0.1 Hz gives w ≈ 0.628 rad/s and w² ≈ 0.395. With Q = 0.5, damp ≈
			// 1.257.
			double w = 2 * Math.PI * params.door_flowrate_f0;
			double damp = w / params.door_flowrate_Q;

			// y'' = w^2 (flow - y) - (w/Q) y', stepped semi-implicitly
			d_actualRate += dt * (w * w * (flow - d_actual) - damp * d_actualRate);
			d_actual += dt * d_actualRate;
			// The busy filter only advances while an agent queues. Between busy periods it holds
			// its last value.
			if (busy) {
				if (!d_busySeen) {
					// start from the nominal flowrate that getOptimistic() gave so far
					d_busySeen = true;
					d_busy = d_nominal;
				}
				d_busyRate += dt * (w * w * (flow - d_busy) - damp * d_busyRate);
				d_busy += dt * d_busyRate;
			}
		}
	}
}
