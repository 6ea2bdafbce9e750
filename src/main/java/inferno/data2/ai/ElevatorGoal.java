package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ElevatorSteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import thunderheadeng.util.theUtil;

/**
 * this is the goal for a Goal that happens when an occupant wants to take the elevator
 * the discharge nodes are the rooms the occupant waits inside, but the pickupNode is what
 * really matters geometrically
 * pickup nodes on the occupant's level are sorted first
 *
 */
public class ElevatorGoal implements ISeekGoal, Serializable {

	/**
	 * Both serialVersionUIDs stay fixed. The inner instance is non-static, so serializing it also
	 * serializes this enclosing goal.
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * the list of elevators this goal will go to
	 * could be size > 1 if the goal is "may use any of these elevators"
	 * OR if there is only one destination level which is served by multiple elevators
	 * otherwise size is 1
	 */
	
	private final List<Elevator> d_elevators;
	/**
	 * The list is kept as passed and is not copied. Changes made to it later show up here and in
	 * hashCode and equals.
	 */
	private final boolean d_useAnyElevator; //otherwise they must enter one of these elevators
	/**
	 * @param useAnyElevator if true, then the occ may use ANY elevator that can get them there
	 * if false, then they must enter one of the specified elevators
	 * @param elevators can either be all the elevators that can go to this level, or a single elevator specified by the user
	 */
	public ElevatorGoal(KB kb, boolean useAnyElevator, List<Elevator> elevators) {
		d_useAnyElevator = useAnyElevator;
		d_elevators = elevators;
	}
	
	public boolean isImmediate() {
		return false;
	}
	
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		//go through all the elevators, collect the discharge nodes and the pickup nodes
		//pickup nodes have to be sorted
		
		List<ANode> pickupNodes = new ArrayList<ANode>();
		List<ANode> dischargeNodes = new ArrayList<ANode>();

		// Discharge rooms are where the occupant waits. A double-deck elevator adds its upper
		// discharge room as a second place to wait.
		for(Elevator e : d_elevators) {
			dischargeNodes.add(e.getDischargeNode());
			if(e.isDoubleDeck()) {
				dischargeNodes.add(e.getUpperDischargeNode());
			}
		}
		
		// A level is skipped only when its pickup node is the same object as the main discharge
		// node. A room shared by several elevators is added once per elevator.
		for(Elevator e : d_elevators) {
			ANode discharge = e.getDischargeNode();
			for(ElevatorLevel l : e.getLevels()) {
				ANode levelNode = l.pickupNode;
				if(levelNode != discharge) {
					pickupNodes.add(levelNode);
				}
			}
		}
		//sort the pickups 
		sortRooms(pickupNodes, agent.getLoc().p.z);
		
		return new ElevatorGoalInstance(this, kb, pickupNodes, dischargeNodes, agent);
	}
		
	/**
	 * sorts the rooms on the occupant's level first, then the rooms below it (nearest first),
	 * then the rest in ascending height
	 * @param rooms
	 * @param z 
	 */
	private static void sortRooms(List<ANode> rooms, final double z ) {
		
		// Rooms within 0.001 of z count as the occupant's level. Below that, lower rooms come
		// before higher ones, and below-level rooms come before above-level ones.
		Collections.sort(rooms, new Comparator<ANode>() {
			@Override
			public int compare(ANode o1, ANode o2) {
				if(o1 == o2) return 0;
				// The values are boxed so Double.compareTo can be used.
				Double z1 = o1.getGeometryBounds().getCenter().z;
				Double z2 = o2.getGeometryBounds().getCenter().z;
				
				boolean eq1 = theUtil.eq(z1, z, 0.001);
				boolean eq2 = theUtil.eq(z2, z, 0.001);
				
				//o1 has same z as occ, sort before
				if(eq1 && eq2) return 0;
				if(eq1) return -1;
				//o2 has same z as occ, sort before
				if(eq2) return 1;
				
				int c1 = z1.compareTo(z);
				int c2 = z2.compareTo(z);
				
				//o1 has same z as occ, sort before
				if(c1 == 0 && c2 == 0) return 0;
				if(c1 == 0) return -1;
				//o2 has same z as occ, sort before
				if(c2 == 0) return 1;
				
				//sort based on signs
				if(c1 < 0 && c2 < 0) {
					//both are below the occ, the higher one comes first
					return z2.compareTo(z1);
				}
				
				//otherwise sort in asc mode
				return z1.compareTo(z2);
			}
		});
		
		
	}
	/**
	 * Only the elevator set counts, and its order is ignored. Goals that differ only in
	 * useAnyElevator are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return -1883595 + GoalUtil.setHashCode(d_elevators);
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof ElevatorGoal)) return false;
		ElevatorGoal other = (ElevatorGoal) obj;
		return GoalUtil.setsEqual(d_elevators, other.d_elevators);
	}
	
	public List<Elevator> getElevators() {
		return d_elevators;
	}
	
	public boolean useAnyElevator() {
		return d_useAnyElevator;
	}
	

	private enum ElevatorGoalState{
			GO_TO_ROOM,
			WAIT,
			FINISHED,
		}
	
	/**
	 * Goes through GO_TO_ROOM, where the steering walks the sorted pickup rooms, then WAIT, where
	 * it waits inside a discharge room.
	 */
	public class ElevatorGoalInstance implements ISeekGoalInstance, Serializable {
		
		static final long serialVersionUID = 1L;

		/**
		 * represents the current state of the instance we are in
		 */
		private  ElevatorGoalState d_state;
		
		/**
		 * sets whether we need a new steering behavior
		 */
		private  boolean d_needsNewSteering;
		
		/**
		 * instance of the WaitUntilInside goal for the discharge rooms
		 */
		private  WaitUntilInsideGoal.Instance d_waitGoalInstance;
		
		/** 
		 * kb for instance
		 */
		private final KB d_kb; 

		/**
		 * steering behavior used for instance
		 */
		private  ElevatorSteeringBehavior d_elevatorSteering;
		
		private final ElevatorGoal d_elevatorGoal;
		
		public ElevatorGoalInstance(ElevatorGoal goal, KB kb, List<ANode> pickupRooms, List<ANode> dischargeRooms, OccAgent agent) {
			
			d_elevatorGoal = goal;
			d_kb = kb;
			//one steering behavior for going to the pickup rooms, created up front
			d_elevatorSteering = new ElevatorSteeringBehavior(pickupRooms, kb);
			d_waitGoalInstance = (WaitUntilInsideGoal.Instance) new WaitUntilInsideGoal(dischargeRooms).begin(kb, agent); 		

			d_state = ElevatorGoalState.GO_TO_ROOM;
			d_needsNewSteering = false;
			
		}
	
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			switch(d_state) {
			case GO_TO_ROOM:
				//go to room ITERATE THROUGH rooms
				return d_elevatorSteering;
			case WAIT:
				//wait inside
				return d_waitGoalInstance.generateSteeringBehavior(kb, agent);
			default:
				return null;
			}
		}
		
		@Override
		public boolean isSeeking(KB kb, OccAgent agent) {
			switch(d_state) {
			case GO_TO_ROOM:
				// With no current room goal, this still counts as seeking.
				return d_elevatorSteering.getCurrentRoomGoal() != null ? d_elevatorSteering.getCurrentRoomGoal().isSeeking(kb, agent) : true;
			case WAIT:
				return d_waitGoalInstance.isSeeking(kb, agent);
			default:
				return false;
			}	
		}
		
		@Override
		public void end(KB kb, OccAgent agent) {
		}
		
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
			return d_needsNewSteering;
		}
		
		@Override
		public void update(OccAgent agent) {
			// Cleared on every update, so the flag is true only after the update that switched to
			// WAIT.
			d_needsNewSteering = false;
			if(d_state.equals(ElevatorGoalState.GO_TO_ROOM)) {		
				RoomGoal.Instance currentSeekGoal = d_elevatorSteering.getCurrentRoomGoal();
				// Expects a current room goal while in GO_TO_ROOM.
				if(currentSeekGoal.isReached(d_kb, agent)) {
					d_state = ElevatorGoalState.WAIT;
					d_needsNewSteering = true;
				}
			}
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			// Never reached before the pickup room, even if the occupant already stands in a
			// discharge room.
			if(d_state.equals(ElevatorGoalState.GO_TO_ROOM)) return false;
			return d_waitGoalInstance.isReached(kb, agent);	
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {

			switch(d_state) {
			case GO_TO_ROOM:
				return d_elevatorSteering.getCurrentRoomGoal().getIdleSeek(kb, agent);
			case WAIT:
				return d_elevatorSteering.getCurrentRoomGoal().getIdleSeek(kb, agent);
			case FINISHED:
				return d_waitGoalInstance.getIdleSeek(kb, agent);
			
			default:
				return null;
			}
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent agent) {
			switch(d_state) {
			case GO_TO_ROOM:
				return d_elevatorSteering.getCurrentRoomGoal().getProgress(kb, agent);
			case WAIT:
				return d_waitGoalInstance.getProgress(kb, agent);
			default:
				return null;
			}
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue queue) {
			switch(d_state) {
			case GO_TO_ROOM:
				d_elevatorSteering.getCurrentRoomGoal().doorCrossed(agent, queue);
				return;
			case WAIT:
				d_waitGoalInstance.doorCrossed(agent, queue);
				return;
			case FINISHED:
				return;
			default:
				return;
			}
			
		}

		@Override
		public ISeekGoal getGoal() {
			return d_elevatorGoal;
		}

		@Override
		public boolean contains(KB kb, OccAgent agent, TriPoint tp) {
			switch(d_state) {
			case GO_TO_ROOM:
				// Only a room being sought counts. Once waiting, this goal contains no point.
				return d_elevatorSteering.getCurrentRoomGoal() != null ? d_elevatorSteering.getCurrentRoomGoal().contains(kb, agent, tp) : false;
			case WAIT:
				return false;
			default:
				return false;
			}
			
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			/**
			 * get the rooms of the current room goal
			 */
			switch(d_state) {
			case GO_TO_ROOM:
				// Once waiting, there are no destination rooms, so overlap checks fall back to the
				// wait instance's rules only.
				return d_elevatorSteering.getCurrentRoomGoal() != null ? d_elevatorSteering.getCurrentRoomGoal().getDestinationRooms() : Collections.emptyList();
			default:
				return Collections.emptySet();
			}
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent agent) {
			//XXX: RoomGoal is the actual goal, we can just use getSeekPoint without further checks
			return d_elevatorSteering.getCurrentRoomGoal().getSeekPoint(kb, agent);

		}

		@Override
		public boolean isUrgent(KB kb, OccAgent agent) {
			switch(d_state) {
			case GO_TO_ROOM:
				//looking at room goal
				return d_elevatorSteering.getCurrentRoomGoal().isUrgent(kb, agent);
			case WAIT:
				//you wait for the elevator...
				return false;
			default:
				return false;
			}
			
		}
		
		public RoomGoal.Instance getRoomGoal() {
			return d_elevatorSteering.getCurrentRoomGoal();
		}
		
		
	}



	
}
