/*
 * Estimates a time for an agent, using the knowledge base's current simulation time where needed.
 * Specific, FutureFixed, Offset and Forever give fixed or clock-relative answers and report
 * physically closed. VariableOccSize reports not closed and answers from whether the agent's group
 * fits in a pickup node.
 */
package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;

public interface ITimeEstimate {

	double getTime(KB kb, OccAgent agent);

	boolean isPhysicallyClosed();

	/**
	 * A single shared instance whose time is always positive infinity.
	 */
	public static ITimeEstimate FOREVER = new Forever();

	static public class Specific implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 852920724311182539L;

		private double d_t;
		public Specific(double d_t) {
			this.d_t = d_t;
		}

		public double getTime(KB kb, OccAgent agent) {
			return this.d_t;
		}

		public boolean isPhysicallyClosed() {
			return true;
		}

	}
	
	static public class FutureFixed implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 6154327557142381406L;
		
		private ITimeEstimate d_beforeFixed;
		private double d_dtPlus;
		public FutureFixed(ITimeEstimate beforeFixed, double dtPlus) {
			d_beforeFixed = beforeFixed;
			d_dtPlus = dtPlus;
		}

		public double getTime(KB kb, OccAgent agent) {
			// The wrapped estimate adds only its remaining wait, clamped at zero. For example, now
			// 100, wrapped time 130 and dtPlus 5 give 100 + 30 + 5 = 135, while a wrapped time of
			// 90 gives 105. A null wrapped estimate adds nothing.
			double dtBeforeFixed = 0;
			if (d_beforeFixed != null) {
				double t = d_beforeFixed.getTime(kb, agent);
				dtBeforeFixed = Math.max(0, t - kb.getCurrentSimTime());
			}
			return kb.getCurrentSimTime() + dtBeforeFixed + d_dtPlus;
		}
		public boolean isPhysicallyClosed() {
			return true;
		}
		
	}

	static public class Forever implements ITimeEstimate, Serializable {
		public double getTime(KB kb, OccAgent agent) {
			return Double.POSITIVE_INFINITY;
		}

		public boolean isPhysicallyClosed() {
			return true;
		}
	}

	static public class Offset implements ITimeEstimate, Serializable {
		public final double tOffset;
		public Offset(double tOffset) {
			this.tOffset = tOffset;
		}
		public double getTime(KB kb, OccAgent agent) {
			// The offset is applied to the current time on each call, so the result moves with the
			// clock.
			return kb.getCurrentSimTime() + this.tOffset;
		}

		public boolean isPhysicallyClosed() {
			return true;
		}
	}

	static class VariableOccSize implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 1L;

		private ANode d_pickupNode;
		private int d_nominalLoad;
		private DoorQueue d_doorQueue;

		public VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue queue) {
			d_pickupNode = pickupNode;
			d_doorQueue = queue;
			d_nominalLoad = nominalLoad;
		}

		public double getTime(KB kb, OccAgent agent) {
			IFormationLeaderAgent leader = agent.getOcc().formationLeader;
			// A free-pass door for the formation leader, or a lone agent with no leader that
			// stands for one occupant, needs no wait.
			if (leader != null && leader.isFreePassDoor(d_doorQueue)) {
				return 0;
			}
			int c = agent.getCorrespondingOccCount();
			if (leader == null && c == 1) {
				return 0;
			}
			
			int occInPickupNode = d_pickupNode.getCorrespondingNumOccupants() + d_pickupNode.getEnteringCount();
			
			int expectedIncoming = 0;
			// Group members already among the node's entering agents are credited back to the free
			// space, so they do not count against their own group.
			for (OccAgent ref : leader != null ? leader.getFormation() : Collections.singletonList(agent)) {
				if (d_pickupNode.getEnteringAgents().contains(ref)) {
					expectedIncoming += ref.getCorrespondingOccCount();
				}
			}
			
			// For example, nominal load 10, with 8 occupants present or entering, 3 of them from
			// this group, gives 5 spots. A group needing 6 then gets a far-future time, while a
			// group needing 5 gets 0.
			double numAvailablePickupNodeSpots = d_nominalLoad - occInPickupNode + expectedIncoming;

			int ocNeeded = leader != null ? leader.getFormationCorrespondingOccCount() : agent.getCorrespondingOccCount();
			// A group larger than the nominal load can never fit, so it gets infinity.
			if (ocNeeded > d_nominalLoad) {
				return Double.POSITIVE_INFINITY;
			}
			if (ocNeeded > numAvailablePickupNodeSpots) {
				// Not enough room yet: report a time well in the future rather than never.
				return kb.getCurrentSimTime() + 2_000_000;
			} else {
				return 0;
			}
		}

		public boolean isPhysicallyClosed() {
			return false;
		}

	}
}
