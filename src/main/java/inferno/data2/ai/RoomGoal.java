/*
 * Defines a seek goal that is reached once the agent's current node is one of a set of rooms.
 * Instances steer with a locally quickest planner toward a RoomTarget, estimating time from queue
 * sizes, and keep a progress note between calls. The idle seek either wanders inside small capped
 * rooms or seeks away from doors. It is then wrapped so that the agent is drawn back to the rooms,
 * with a regrouping variant for agents in a group. Two goals are equal when GoalUtil judges their
 * room sets equal.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ASeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** A room goal is a goal for an agent to navigate to a specific room on a map.
 *
 */
public class RoomGoal implements ISeekGoal, Serializable {

	private static final long serialVersionUID = 3650842319151241671L;
	
	/**
	 * The collection is stored without copying, and getRooms hands out this same reference.
	 */
	private final Collection<ANode> d_rooms;
	
	public RoomGoal(Collection<ANode> rooms) {
		// This check runs only when assertions are enabled.
		assert !rooms.contains(null) : "Room goal list contains null.";
		d_rooms = rooms;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which also delegates the room comparison to GoalUtil.
		return -1883596 + GoalUtil.setHashCode(d_rooms);
	}
	
	@Override
	public boolean equals(Object oth) {
		if (oth == this) {
			return true;
		}
		// instanceof also rejects null.
		if (!(oth instanceof RoomGoal)) {
			return false;
		}
		RoomGoal rgOth = (RoomGoal)oth;
		return GoalUtil.setsEqual(d_rooms, rgOth.d_rooms);
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public Instance begin(KB kb,  OccAgent occ) {
		// Each call gives a fresh instance with its own empty progress cache.
		return new RoomGoal.Instance(this);
	}

	public Collection<ANode> getRooms() {
		return d_rooms;
	}
	
	public IPathPlanner getPathPlanner(KB kb, OccAgent occ) {
		// A new planner is built on every call, so each steering behaviour gets its own.
		final RoomTarget dest = new RoomTarget(d_rooms);
		return new LocallyQuickest(occ, new LocalTimeEstimate.QueueSizes(), dest);
	}
	
	public static class Instance implements Serializable, ISeekGoalInstance {

		private static final long serialVersionUID = 1L;

		private final RoomGoal d_goal;
		
		/**
		 * The field is transient, so after deserialization it is null and the next progress check
		 * starts without a previous note.
		 */
		private transient IProgressNote d_progress;
		
		public Instance(RoomGoal goal) {
			d_goal = goal;
		}

		@Override
		public RoomGoal getGoal() {
			return d_goal;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			return d_goal.d_rooms.contains(occ.getOcc().curNode);
		}

		@Override
		public void doorCrossed(OccAgent occ, DoorQueue queued) {
		}

		@Override
		public void end(KB kb, OccAgent occ) {
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			// The previous note is passed in and the result is stored, so each call is compared
			// against the one before.
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			return SteerUtil.newSeekSteer(kb, occ, d_goal.getPathPlanner(kb, occ));
		}


		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
			// an agent needing assistance seeks out through doors if a detach goal comes before the next seek goal
			boolean shouldSeekOutDoors = false;
			if (occ.getOcc().requiresAssistance) {
				BehaviorSim.BehaviorInProgress bip = occ.getOcc().behaviorStack.peek();
				// The scan covers only the goals after the current one in the top behaviour on the
				// stack. It stops with true at the first DetachGoal, and with false at the first
				// plain seek goal. A ChangeBehaviorGoal does not stop it. For example, if a
				// DetachGoal comes before any RoomGoal, the agent seeks out through doors.
				for (int i = bip.goalIndex + 1; i < bip.behavior.size(); i++) {
					IGoal g = bip.behavior.get(i);
					if (g instanceof DetachGoal) {
						shouldSeekOutDoors = true;
						break;
					}
					if (g instanceof ChangeBehaviorGoal) {
						ChangeBehaviorGoal cbg = (ChangeBehaviorGoal) g;
						Iterator<?> it = cbg.getAllTargetBehaviors().iterator();
						// scans the target behaviors for a seek goal; the result is not used
						while (it.hasNext() && !((BehaviorSim) it.next()).deepContainsAny(ISeekGoal.class)) {
						}
					} else if (g instanceof ISeekGoal) {
						break;
					}
				}
			}
			
			return getIdleSeek(kb, occ, shouldSeekOutDoors);
		}	
		
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ, boolean shouldSeekOutDoors) {
			// A room matches when its radius modifier is exactly zero and its occupancy cap is not
			// Integer.MAX_VALUE; a null modifier fails the test.
			Predicate<ANode> predSmallNoRepANode =
				(ANode rn) -> rn.getRadiusModifier() != null && rn.getRadiusModifier() == 0d && rn.getMaxOccupants() != Integer.MAX_VALUE;
			// If any goal room matches, the agent wanders within the goal rooms. Otherwise it
			// seeks a path away from doors, or out through them when the flag is set.
			ASeek idleSeek = (
				(((this.getGoal().getRooms().stream().anyMatch(predSmallNoRepANode))))
				? new WanderRoom(kb, occ, this.getGoal().getRooms(), false)
				: new SeekPathAwayFromDoors(kb, occ, shouldSeekOutDoors)
			);
			IPathPlanner pathPlanToRooms = d_goal.getPathPlanner(kb, occ);

			// Both wrappers receive the path plan to the rooms. Only the grouped variant also
			// takes the agent and kb.
			if (occ.getOcc().occupantGroup == null) {
				return new WanderRoomSafe(idleSeek, this.getGoal().getRooms(), pathPlanToRooms);
			} else {
				return new RegroupPlanner.RegroupPlannerWanderRoomSafe(occ, kb, idleSeek, this.getGoal().getRooms(), pathPlanToRooms);
			}
		}

		@Override
		public boolean isUrgent(KB kb, OccAgent occ) {
			// A single room with an elevator level makes the goal urgent. An empty room set gives
			// false.
			for (ANode rn : d_goal.d_rooms) {
				if (rn.getElevatorLevel() != null) {
					return true;
				}
			}
			return false;
		}

		/** Picks the current room if it is one of the goal rooms, otherwise the first goal room, and returns
		 *  the center of its first triangle, or the agent's location if there is none.
		 */
		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) {
			final ANode pickRoom;
			if (d_goal.d_rooms.contains(occ.getOcc().curNode)) {
				pickRoom = occ.getOcc().curNode;
			} else {
				// This needs at least one room; on an empty collection next() throws
				// NoSuchElementException.
				pickRoom = d_goal.d_rooms.iterator().next();
			}
			if (pickRoom == null) {
				return occ.getLoc();
			}
			
			final List<Tri> mesh = pickRoom.getMesh();
			// A room without mesh triangles falls back to the agent's own location.
			if (mesh.isEmpty()) {
				return occ.getLoc();
			}
			
			// The first triangle is always chosen, so the seek point is the same for every agent
			// aiming at that room.
			final Tri meshTri = mesh.get(0);
			return new TriPoint(meshTri, meshTri.center);
		}

		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint triPoint) {
			// Membership is decided by the room node that owns the point's triangle.
			return d_goal.d_rooms.contains(triPoint.tri.node);
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			return d_goal.getRooms();
		}
	}
}
