package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * An elevator.
 * An elevator is a carrier structure which services a set of one or more levels.
 * When paired with an ElevatorCaller, an elevator will pick up agents on any of 
 * its levels and discharge them on a user-specified discharge level.
 * Each floor served by an elevator is represented by an ElevatorLevel instance.
 */
public class Elevator implements Serializable {
	private static final long serialVersionUID = 3777956873954926895L;
	
	/** An elevator which is at the discharge level, and ready to respond to a call. */
	public static final int STATE_READY = 0;
	/** An elevator which is moving to its pickup level. */
	public static final int STATE_MOVING_TO_PICKUP = 1;
	/** An elevator which is picking up agents. */ 
	public static final int STATE_PICKUP = 2;
	/** An elevator transporting agents from the pickup level to the discharge level. */
	public static final int STATE_MOVING_TO_DISCHARGE = 3;
	/** An elevator which is discharging agents. */
	public static final int STATE_DISCHARGING = 4;

	/** Levels not yet in service, keyed by level id. */
	private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
	
	/** Levels currently in service, keyed by level id. */
	protected final Map<Integer, ElevatorLevel> d_inServiceLevels;
    
	/** The active level -- the target of the in-progress elevator delivery, or null if no deliveries
	 * are in-progress. This is set to null when the elevator is readied. */
    protected ElevatorLevel d_activeLevel;
	
    /** The node where agents are discharged. */
    final private ANode d_dischargeNode;
    private ElevatorLevel d_dischargeLevel;
    
	private double d_openTime;
	
	/** Amount of time to wait before closing the doors after closing detection is tripped. */
	private double d_closeDelay;
	
	/** Elevator uses this to determine when to postpone closing its doors. */
	private double d_detectEnteringOccDist;
	
    /** Comparator used to sort by level. */
    private Comparator<ElevatorLevel> d_prioritySorter;
    
	/** An Rfactor which will apply to nodes on either side of elevator pickup/discharge. */
	private double d_rFactor;
	/** Maximum density in the elevator. */
	private double d_maxDensity;
	
    // Elevator state machine:
	protected int d_state;
    /** The simulation time of the last call to updateElevatorState. */
	private double d_tLastUpdate;
    /** The remaining time until the elevator has reached and opened at the pickup level. */
    private double d_tRemPickup;
    /** The remaining time until the elevator is at its target level. */
    private double d_tRemDischarge;
    /** The time that the door is to be closed on the pickup node. */
    private double d_tPickupClose;
    
    private Vector3d d_currentDischargeVector;

	/** If true, this an elevator is composed of two decks, stacked directly above one another. */
	private boolean d_isDoubleDeck;
	/** If this elevator has two decks (<tt>d_isDoubleDeck</tt> is true), this specifies which {@link ElevatorLevel}s are paired
	 * together. If this elevator does not have two decks, this is null. */
	private ElevatorLevelPairs d_levelPairs;
    
    private final String d_name;
	private final double d_callDistance;
	private ANode d_initNode;
	private boolean d_startingAtInit;
	/** Offset from the discharge node to the initial position of the elevator. */
	private Vector3d d_initOffset;
    
	/** Construct an Elevator instance.
	 * 
	 * @param name human-friendly name for this elevator.
	 * @param dischargeNode Door node where elevator occupants are discharged. This is also where
	 * the center of the elevator bbox is upon initialization.
	 * @param openTime time required for door to open (and close then agents may enter.) This
	 * time must account for any door animation time. Also, if your elevator has a "ding", then
	 * account for that time here.
	 * @param closeDelay Amount of time to delay after sensing occupancy before closing the door.
	 * @param rFactor An Rfactor to use for the elevator nodes.
	 * @param maxDensity Density to use for the elevator nodes.
	 * @param init start location of the elevator, if different from the discharge node
	 * @param callDistance Once a call has been place, an ElevatorCaller will wait until at least
	 * one agent is within the specified distance before making a call to an elevator. This
	 * distance provides a reasonable distance over which to create a predicted queue.
	 * @param isDoubleDeck if true, this elevator is composed of two decks which must be stacked directly
	 * above one another.
	 */
	public Elevator(String name, ANode dischargeNode, double openTime, double closeDelay, 
			double rFactor, double maxDensity, ANode init, double callDistance, boolean isDoubleDeck) {
		d_name = name;
		d_dischargeNode = dischargeNode;
		d_openTime = openTime;
		d_closeDelay = closeDelay;
		d_rFactor = rFactor;
		d_maxDensity = maxDensity;
		d_initNode = init;
		// Reference comparison. It stays true only until the first pickup begins.
		d_startingAtInit = d_initNode != d_dischargeNode;
		d_isDoubleDeck = isDoubleDeck;
		// Min-corner difference from discharge to init. It is zero when both are the same node.
		d_initOffset = getTeleportVector(d_dischargeNode, d_initNode);
		d_callDistance = callDistance;
		
		// With no priority floors, levels sort by height, highest first.
		d_prioritySorter = new PrioritySorter(Collections.EMPTY_LIST);
		
		d_detectEnteringOccDist = 7;

		d_outOfServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();
		d_inServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();

		d_activeLevel = null;

		d_state = STATE_READY;
		// NaN marks that update has never run.
		d_tLastUpdate = Double.NaN;
		d_currentDischargeVector = null;
	}
	
	public String getName() {
		return d_name;
	}

	public double getOpenTime() {
		return d_openTime;
	}

	public double getCloseDelay() {
		return d_closeDelay;
	}

	public double getSizeFactor() {
		return d_rFactor;
	}

	public double getMaxDensity() {
		return d_maxDensity;
	}
	
	public int getNominalLoad() {
		return KnownFuncs.maxPersons(d_dischargeNode.getArea(), d_maxDensity);
	}
	
    /**
     * Sets the top priority floors for this elevator. All {@link ElevatorLevel}s to be sorted
     * using {@link #getFloorSorter()} will be sorted according to this list.
     * 
     * @param topPriorityFloors a list of floors, in order of priority from high to low. Floors
     * that are included in {@code topPriorityFloors} will be sorted according to their order 
     * in this list, ahead of all other floors.
     */
	public void setTopPriorityFloors(List<Integer> topPriorityFloors) {
    	d_prioritySorter = new PrioritySorter(topPriorityFloors);
    }
    
    public List<Integer> getTopPriorityFloors() {
    	// The cast holds because d_prioritySorter is only ever assigned a PrioritySorter.
    	return Collections.unmodifiableList(((PrioritySorter)d_prioritySorter).d_priorityFloors);
    }
    
    /**
     * Get the Comparator used to sort ElevatorLevels in this elevator's ElevatorCaller.
     * 
     * @return the Comparator that Callers, created for this elevator, will use to order
     * ElevatorLevels.
     */
    public Comparator<ElevatorLevel> getFloorSorter() {
    	return d_prioritySorter;
    }
	
	public void init() {
		// The discharge node starts with no doors-closed estimate. Pickup nodes get their default
		// one.
		configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);
		for (ElevatorLevel level : d_inServiceLevels.values()) {
			ITimeEstimate doorsClosed = getDefaultTimeEstimate(level);
			configureElevatorNode(level.pickupNode, doorsClosed, d_rFactor, d_maxDensity);
		}
		for (ElevatorLevel level : d_outOfServiceLevels.values()) {
			ITimeEstimate doorsClosed = getDefaultTimeEstimate(level);
			configureElevatorNode(level.pickupNode, doorsClosed, d_rFactor, d_maxDensity);
		}
	}
	
	private ITimeEstimate getDefaultTimeEstimate(ElevatorLevel level) {
		ITimeEstimate.Specific doorsOpen = new ITimeEstimate.Specific(level.tFirstAvailable);
		return new ITimeEstimate.FutureFixed(doorsOpen, level.getPickupTimeTot(this));
	}
	
	/**
	 * Configures an elevator node so that it behaves as an elevator.
	 * 
	 * @param node A node representing an elevator position.
	 * @param doorsClosed description of when the door for this node will be closed.
	 * @param rFactor this node will be sized as if it is at most (1 + factor) * radius.
	 * @param maxDensity maximum occupant density, used to limit the number of occupants of the node.
	 */
	private void configureElevatorNode(ANode node, ITimeEstimate doorsClosed, Double rFactor, double maxDensity) {
		node.setDoorsClosed(doorsClosed);
		node.setRadiusModifier(rFactor);
		// At least one occupant is always allowed, even on a node too small for one at maxDensity.
		node.setMaxOccupants(Math.max(1, KnownFuncs.maxPersons(node.getArea(), maxDensity)), false);
	}
	
	public void addLevel(ElevatorLevel level) {
		// Levels available at time zero or earlier start in service. The rest wait for
		// updateLevelsInService. A later level with the same id replaces the earlier one in the
		// same map.
		if (level.tFirstAvailable <= 0) {
			d_inServiceLevels.put(level.levelId, level);
		} else {
			d_outOfServiceLevels.put(level.levelId, level);
		}
		
		// Compared by identity. The level whose pickup node is the discharge node becomes the
		// discharge level.
		if (level.pickupNode == d_dischargeNode) {
			d_dischargeLevel = level;
		}
		
		// Set the elevator for this level, so the caller knows who to contact.
		level.setElevator(this);
	}
	
	public List<ElevatorLevel> getLevels() {
		// In-service levels first, then out-of-service levels, each in insertion order.
		final List<ElevatorLevel> levels = new ArrayList<ElevatorLevel>(d_inServiceLevels.size() + d_outOfServiceLevels.size());
		for (ElevatorLevel level : d_inServiceLevels.values()) {
			levels.add(level);
		}
		for (ElevatorLevel level : d_outOfServiceLevels.values()) {
			levels.add(level);
		}
		
		return levels;
	}

	public ANode getDischargeNode() {
		return d_dischargeNode;
	}
	
	public ANode getDischargeNodeFor(ElevatorLevel level) {
		// On a double-deck elevator, levels that are not lower decks discharge at the upper
		// discharge node.
		return !isDoubleDeck() ? getDischargeNode() : 
			getDoubleDeckLevelPairs().isLowerLevel(level) ? getDischargeNode() : getUpperDischargeNode();
	}

	public ElevatorLevel getDischargeLevel() {
		// Falls back to the active level when no level's pickup node is the discharge node. In
		// STATE_READY that fallback is null.
		return d_dischargeLevel != null ? d_dischargeLevel : d_activeLevel;
	}

	/** @return the location where this elevator's bbox is centered at initialization */
	public ANode getInitNode() {
		return d_initNode;
	}

	public ElevatorLevel getActiveLevel() {
		return d_activeLevel;
	}

	/** Returns this elevator's state, one of:
	 * <ul>
	 * <li>{@value #STATE_DISCHARGING}</li>
	 * <li>{@value #STATE_MOVING_TO_DISCHARGE}</li>
	 * <li>{@value #STATE_MOVING_TO_PICKUP}</li>
	 * <li>{@value #STATE_PICKUP}</li>
	 * <li>{@value #STATE_READY}</li>
	 * </ul>
	 */
	public int getState() {
		return d_state;
	}

	public ElevatorLevel getLevel(int level) {
		final Integer levelID = level;
		ElevatorLevel elevator = d_inServiceLevels.get(levelID);
		if (elevator != null) {
			return elevator;
		}
		
		return d_outOfServiceLevels.get(levelID);
	}
	
	public Collection<ElevatorLevel> getInServiceLevels() {
		return d_inServiceLevels.values();
	}
	
	public Collection<ElevatorLevel> getOutServiceLevels() {
		return d_outOfServiceLevels.values();
	}

	public void update(KB kb) {
		final double tNow = kb.getCurrentSimTime();
		// The first update only records the time, which makes that step's dt zero.
		if (Double.isNaN(d_tLastUpdate)) {
			d_tLastUpdate = tNow;
		}
		
		assert(d_tLastUpdate <= tNow);
		
		// Levels enter service first, so a level that becomes available this step can be served in
		// the same update.
		updateLevelsInService(kb);
		updateElevatorState(kb);
	}
	
	/** Return true if the given level is available for service. */
	public boolean isLevelInService(int level) {
		return d_inServiceLevels.containsKey(level);
	}

	/**
	 * Request that this elevator pickup agents from the given level. An elevator
	 * must be in the {@link #STATE_READY} state for a call to this method to succeed.
	 * 
	 * <br><br>
	 * Calling this method on an elevator which is not in the ready state will
	 * cause an assertion error. The given level must be in service (as reported by
	 * {@link #isLevelInService(int)}).
	 * 
	 * <br><br>
	 * Each subsequent call to {@link #update(KB)} will adjust the state of the
	 * elevator depending on how much time progresses.
	 * 
	 * @param pickupLevel the level to pick up agents from.
	 */
	public void beginPickup(KB kb, int pickupLevel) {
		assert(d_state == STATE_READY);
		assert(isLevelInService(pickupLevel));

		d_activeLevel = getTargetLevel(d_inServiceLevels.get(pickupLevel));
		beginState(kb, STATE_MOVING_TO_PICKUP);
	}
	
	public void changePickupTo(KB kb, int newTargetLevel) {
		assert(d_state == STATE_MOVING_TO_PICKUP);
		assert(isLevelInService(newTargetLevel));
		
		final ElevatorLevel oldTargetLevel = d_activeLevel;
		// Must be computed before d_activeLevel is reassigned, because getMovingToPickupTime reads
		// d_activeLevel.
		final double tOldPathTot = oldTargetLevel != null ? getMovingToPickupTime(true) : 0;
		d_activeLevel = getTargetLevel(d_inServiceLevels.get(newTargetLevel));
		assert(oldTargetLevel != null);
		
		if (oldTargetLevel == null) { // won't happen unless assertions are disabled
			return;
		}

		// Carries progress over to the new target. Example: old total 20, d_tRemPickup 8, so 12
		// has been travelled; a new total of 30 leaves 18. If the new path is shorter than the
		// distance already travelled, the remainder is zero or negative, and the next update goes
		// straight to STATE_PICKUP.
		final double tTraveledOnOldPath = tOldPathTot - d_tRemPickup;
        setTimesForBeginPickup(kb, getMovingToPickupTime(true) - tTraveledOnOldPath);

        // Only a level that is no longer targeted gets its default estimate back.
        if (d_activeLevel != oldTargetLevel) {
			// The old pickup node gets its default estimate back.
			oldTargetLevel.pickupNode.setDoorsClosed(getDefaultTimeEstimate(oldTargetLevel));
		}
	}
	
	public double getPickupProgress() {
		assert(d_state == STATE_MOVING_TO_PICKUP);
		
		final double tGoing = d_activeLevel.getPickupTimeTot(this);
		// Fraction of the approach already completed. Example: total 20, remaining 5 gives 0.75.
		return (tGoing - d_tRemPickup)/tGoing;
	}
	
	public boolean isOpeningForPickup() {
		// The last openTime of the approach counts as door opening.
		return d_state == STATE_MOVING_TO_PICKUP && d_tRemPickup < d_activeLevel.openTime;
	}
	
	/** Set all time estimates for a pickup of d_activeLevel, with a total duration of timeToPickupLevel 
	 * starting at the current simulation time. */
	private void setTimesForBeginPickup(KB kb, double timeToPickupLevel) {
		// Discharge doors reopen after arrival at pickup, the pickup open time and the full
		// discharge leg.
		double timeOfDischargeDoorsClosed = kb.getCurrentSimTime() + timeToPickupLevel + d_openTime + d_activeLevel.getDischargeTimeTot(this);
		d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(timeOfDischargeDoorsClosed));
		
		// The pickup node's estimate is the moment the car arrives at the pickup level.
		double timeOfPickupDoorClosed = kb.getCurrentSimTime() + timeToPickupLevel;
		final ITimeEstimate timeEstimate = new ITimeEstimate.Specific(timeOfPickupDoorClosed);
		d_activeLevel.pickupNode.setDoorsClosed(timeEstimate);

		if (isDoubleDeck()) {
	        final ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
	        // getUpperLevel returns its argument for an unpaired level, which would target the
	        // active level itself.
	        assert(d_activeLevel != upperLevel) : "Error: Upper level in a double-deck elevator must not be the active level";
			upperLevel.pickupNode.setDoorsClosed(timeEstimate);
		}

		d_tRemPickup = timeToPickupLevel;
	}
	
	private void beginState(KB kb, int nextState) {
		// The state is stored before the switch because helpers called below read it.
		// getElevatorOffset gives fraction 1 in STATE_PICKUP and 0 in STATE_DISCHARGING, so the
		// position updates here place the car exactly at the level it has just reached.
		d_state = nextState;
		
		switch (d_state) {
		case STATE_MOVING_TO_PICKUP:
			setTimesForBeginPickup(kb, getMovingToPickupTime(true));
			break;
		case STATE_PICKUP:
			// The discharge node stays closed through the pickup open time and the whole discharge
			// leg.
			final double openToDischargeWaitTime = kb.getCurrentSimTime() + d_openTime + d_activeLevel.getDischargeTimeTot(this);
			final ITimeEstimate.Specific closeTime = new ITimeEstimate.Specific(openToDischargeWaitTime);
			d_dischargeNode.setDoorsClosed(closeTime);
			if (isDoubleDeck()) {
				getUpperDischargeNode().setDoorsClosed(closeTime);
			}
			// The minimum time the pickup doors stay open. Update may extend it.
			d_tPickupClose = kb.getCurrentSimTime() + d_openTime;
			
			// Update the position of the elevator
			updateElevatorPos(getElevatorOffset(kb));
			
			// Cleared only after the position update above. That update still measures from the
			// init node and adds d_initOffset, which yields the full discharge-to-pickup vector.
			// From here on, offsets are measured from the discharge node.
			d_startingAtInit = false;
			break;
		case STATE_MOVING_TO_DISCHARGE:
			// Set door closed time estimates at elevator nodes:
			double dischargeReadyTime = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this);
			d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(dischargeReadyTime));
			
			// The pickup level next becomes usable after the car returns and opens at discharge,
			// plus a full pickup cycle.
			dischargeReadyTime = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this) + d_openTime;
			final ITimeEstimate timeEstimate = new ITimeEstimate.Specific(dischargeReadyTime);
			final ITimeEstimate.FutureFixed pickupClosed = new ITimeEstimate.FutureFixed(timeEstimate, d_activeLevel.getPickupTimeTot(this));
			d_activeLevel.pickupNode.setDoorsClosed(pickupClosed);

			if (isDoubleDeck()) {
                final ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                assert(d_activeLevel != upperLevel) : "Error: Upper level in a double-deck elevator must not be the active level";
				upperLevel.pickupNode.setDoorsClosed(pickupClosed);
			}
	
			d_tRemDischarge = d_activeLevel.getDischargeTimeTot(this);
			// Kept for updateOccupantLoc, which moves riders from pickup coordinates toward the
			// discharge node.
			d_currentDischargeVector = getTeleportVector(d_activeLevel.pickupNode, d_dischargeNode);
			break;
		case STATE_DISCHARGING:

			// Clear the door closed estimate at the discharge node:
			d_dischargeNode.setDoorsClosed(null);
	        if (isDoubleDeck()) {
	        	getUpperDischargeNode().setDoorsClosed(null);
	        }
			
			// Update the actual position of the elevator, and all occupants, so that we don't get any 
			// snapping behavior. updateElevatorState won't call updateElevatorPos/updateOccupantLoc because 
			// we've already entered STATE_DISCHARGING.
			final Vector3d elevatorOffset = getElevatorOffset(kb);
			// The car and its occupants are placed at the discharge level before performDischarge,
			// because performDischarge bakes each occupant's xform into its location.
			updateElevatorPos(elevatorOffset);
			updateOccupantLoc(elevatorOffset);

			// and move agents to node:
			performDischarge(kb);
			break;
		case STATE_READY:
			// set the discharge node to have doors closed (for pathing):
			final ITimeEstimate.FutureFixed closed = new ITimeEstimate.FutureFixed(null, 1.0);
			d_dischargeNode.setDoorsClosed(closed);
            if (isDoubleDeck()) {
				getUpperDischargeNode().setDoorsClosed(closed);
            }
			
			// From here until the next beginPickup, d_activeLevel is null. Code that reads it must
			// not run in STATE_READY.
			d_activeLevel = null;
			break;
		default:
			break;
		}
	}
	
	/**
	 * @param includeDoorTimes if true, then this method returns the time to open the pickup door, move to pickup, 
	 * and then close that door. If false, this method returns the time required to move to the pickup node (but 
	 * <em>not</em> to actually open doors.) 
	 * @return the amount of time to move to the pickup node. If we startedAtInit, then
	 * adjust this to account for the partial movement that has already completed.
	 */
	private double getMovingToPickupTime(boolean includeDoorTimes) {
		if (!d_startingAtInit) {
			return includeDoorTimes ? d_activeLevel.getPickupTimeTot(this) : d_activeLevel.getPickupTime();
		}
		
		// We're starting at initNode.
		final double tPickupRaw = getTeleportVector(d_dischargeNode, d_activeLevel.pickupNode).length();
		final double tPickupSkipped = getTeleportVector(d_initNode, d_activeLevel.pickupNode).length();
		final double pctRaw = tPickupSkipped/tPickupRaw;

		if (includeDoorTimes) {
			final double tPickup = d_activeLevel.getPickupTime();
			// The door close and open times are not scaled; only the travel part is.
			return d_activeLevel.getCloseTime() + pctRaw*tPickup + d_activeLevel.getOpenTime();
		}
		
		return pctRaw*d_activeLevel.getPickupTime();
	}
	
	/**
	 * Elevator floors can be out of service for a period of time. Ordinarily, a floor will go
	 * out of service because it is not time to arrive at that floor. Once this time elapses,
	 * the floor will move from an "out" state to an "in" state.
	 * 
	 * @param kb
	 */
	private void updateLevelsInService(KB kb) {
		final double tNow = kb.getCurrentSimTime();
		// Starts as the immutable empty map to avoid allocating one on every update. It must be
		// replaced before the first put.
		Map<Integer, ElevatorLevel> entering = Collections.EMPTY_MAP;
		for (ElevatorLevel level : d_outOfServiceLevels.values()) {
			// If time is up for this elevator...
			if (level.tFirstAvailable <= tNow) {
				if (entering.isEmpty()) {
					entering = new LinkedHashMap<Integer, ElevatorLevel>();
				}
				
				entering.put(level.levelId, level);
			}
		}
		
		if (!entering.isEmpty()) {
			// Some floors which were out of service are now in service. Update the
			// floor service hashmaps accordingly.
			d_outOfServiceLevels.keySet().removeAll(entering.keySet());
			d_inServiceLevels.putAll(entering);
		}
	}
	
	private void updateElevatorState(KB kb) {
		final double tNow = kb.getCurrentSimTime();
		// When called through update the NaN branch is not taken, because update has already set
		// d_tLastUpdate.
		final double dt = Double.isNaN(d_tLastUpdate) ? tNow : tNow - d_tLastUpdate;
		
		d_tLastUpdate = tNow;
		
		// Advance the state machine according to the current state:
		
		switch (d_state) {
		case STATE_MOVING_TO_PICKUP:
			d_tRemPickup -= dt;
			
			// See if we finished moving to the pickup floor.
			if (d_tRemPickup <= 0) {
				beginState(kb, STATE_PICKUP);
			} else {
				updateElevatorPos(getElevatorOffset(kb));
			}
			break;
		case STATE_PICKUP:
			// We're picking up agents now. We'll leave the doors open for a minimum amount 
			// of time, then close when all agents have entered.
			double detectTime = detectOccEntered(kb);
			// The close time only ever moves later. detectOccEntering returns negative infinity
			// when nobody is coming, which leaves the close time unchanged. Each detected entry
			// pushes closing to d_closeDelay after that entry.
			d_tPickupClose = Math.max(d_tPickupClose, detectTime + d_closeDelay);

			detectTime = detectOccEntering(kb);
			d_tPickupClose = Math.max(d_tPickupClose, detectTime + d_closeDelay);
			
			// Capacity comes from the active level's node and is applied to the upper deck as
			// well.
			final int maxOcc = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(), d_maxDensity);
			final Consumer<ElevatorLevel> updateQueue = level -> {
				for (WingedEdge door : level.pickupNode.getDoorEdges()) {
					final ITimeEstimate.VariableOccSize timeClosed = new ITimeEstimate.VariableOccSize(level.pickupNode, maxOcc, door.getDoorQueue());
					door.data.node.setClosed(timeClosed);
				}
			};
			
			updateQueue.accept(d_activeLevel);
			if (isDoubleDeck()) {
                final ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                assert(upperLevel != d_activeLevel) : "Error: Upper level in a double-deck elevator must not be the active level";
				updateQueue.accept(upperLevel);
			}
			
			// If it's time to close the door, then begin moving to the elevator's "discharge level".
			if (theUtil.ge(kb.getCurrentSimTime(), d_tPickupClose, 0.000001)) {
				beginState(kb, STATE_MOVING_TO_DISCHARGE);
			}
			break;
		case STATE_MOVING_TO_DISCHARGE:
			// Discharge node is closed at this point.
			d_tRemDischarge -= dt;
			
			// Did we arrive at the discharge level?
			if (d_tRemDischarge <= 0) {
				beginState(kb, STATE_DISCHARGING);
			} else {
				final Vector3d elevatorOffset = getElevatorOffset(kb);
				updateElevatorPos(elevatorOffset);
				updateOccupantLoc(elevatorOffset);
			}
			break;
		case STATE_DISCHARGING:
			// Done discharging the elevator?
			if (d_dischargeNode.getCurrentUsage().isEmpty()) {
				if (!isDoubleDeck() || getUpperDischargeNode().getCurrentUsage().isEmpty()) {
					// Ready for the next call.
					beginState(kb, STATE_READY);
				}
			}
			break;
		}
	}
	
	/** Returns the time that the last occupant entered the active level's pickup node. */
	private double detectOccEntered(KB kb) {
		return d_activeLevel.pickupNode.getTimeLastPersonEntered();
	}
	
	/**
	 * @param kb
	 * @return the current simulation time if an occupant is entering or about to enter the active
	 * level's pickup node, or Double.NEGATIVE_INFINITY otherwise.
	 */
	private double detectOccEntering(KB kb) {
		// First, see if someone is actually entering:
		if (!d_activeLevel.pickupNode.getEnteringAgents().isEmpty()) {
			return kb.getCurrentSimTime();
		}
		
		// No room left, so nobody else can enter.
		if (!d_activeLevel.pickupNode.hasRoomForOneMore(kb)) {
			return Double.NEGATIVE_INFINITY;
		}
		
		for (WingedEdge door : d_activeLevel.pickupNode.getDoorEdges()) {

			// Don't consider self-attach or exits though:
			if (door.getNode1() == door.getNode2() || door.isExit()) {
				continue;
			}

			// See if there is anyone assigned to this door:
			final DoorQueueEstimate dqe = kb.getPathEstimates().getQueue(door);
			if (dqe == null) {
				continue;
			}
			
			// Only the queue heading into the pickup node matters.
			final DoorQueueEstimate.OccQueue queue = dqe.getQueue(door.getDir(d_activeLevel.pickupNode));
			if (queue.size() == 0) {
				continue;
			}
			
			final DoorQueueEstimate.OccDist firstInQueue = queue.get(0);
			
			// Too far away to consider?
			if (firstInQueue.dist > d_detectEnteringOccDist) {
				continue;
			}	
			
			// First person is en route this door, and it's within the threshold.
			// Without reactive steering, an occupant outside a formation counts as entering.
			if (!kb.getParams().reactive_steering && firstInQueue.occ.getOcc().formationLeader == null) {
				return kb.getCurrentSimTime();
			}
			
			// Otherwise, skip this door if the queue begins at or before the first position.
			final int queueBegin = queue.getQueueBegin();
			// A queue start of 0 or less skips this door. -1 and positive starts fall through and
			// count as entering.
			if (queueBegin != -1 && queueBegin <= 0) {
				continue;
			}
			
			return kb.getCurrentSimTime();
		}
		
		// No one found:
		return Double.NEGATIVE_INFINITY;
	}

	/**
	 * Get an offset vector representing the displacement of the elevator from the discharge level
	 * at the current time.
	 * 
	 * @param kb
	 * 
	 * @return the elevator's offset vector.
	 */
	private Vector3d getElevatorOffset(KB kb) {
		final Vector3d vTot = getTeleportVector(
				d_startingAtInit ? d_initNode : d_dischargeNode, 
				d_activeLevel.pickupNode
		);
		
		double fraction = 0;
		
		switch (d_state) {
		case STATE_MOVING_TO_PICKUP:
			// d_tRemPickup represents the time remaining to the arrive at the pickup level.
			final double totPickupTime = getMovingToPickupTime(true);
			// Elapsed time in this leg, clamped so an overshoot counts as complete. The car stays
			// put while the doors close. It then moves over getMovingToPickupTime(false). Example:
			// close 2, move 10, t = 7 gives fraction 0.5.
			final double t = totPickupTime - Math.max(0, d_tRemPickup);
			// Closing time is taken from the discharge level, where the car starts this leg.
			final double tClosing = getDischargeLevel().closeTime;
			final double tClosed = tClosing + getMovingToPickupTime(false);
			
			if (t > tClosing && t < tClosed) {
				fraction = (t - tClosing)/getMovingToPickupTime(false);
			} else if (t >= tClosed) {
				fraction = 1.0;
			}
			break;
		case STATE_PICKUP:
			// At this point, it's constant at the pickup level.
			fraction = 1.0;
			break;
		case STATE_MOVING_TO_DISCHARGE:
			// By definition, elevator start at the pickup level, so d_tRemDischarge
			// represents the time remaining to the arrive at the discharge level.
			final double totDischargeTime = d_activeLevel.getDischargeTimeTot(this);
			final double remainingTime = Math.max(0, d_tRemDischarge);
			final double closingTime = d_activeLevel.closeTime;
			// Runs the fraction from 1 down to 0. Example: close 2, move 10, timeSinceStart 7
			// gives 1 - 5/10 = 0.5. After closedTime the fraction stays 0.
			final double closedTime = closingTime + d_activeLevel.getDischargeTime();
			final double timeSinceStart = totDischargeTime - remainingTime;
			
			if (timeSinceStart > closingTime && timeSinceStart < closedTime) {
				fraction = 1.0 - (timeSinceStart - closingTime)/d_activeLevel.getDischargeTime();
			} else if (timeSinceStart <= closingTime) {
				fraction = 1.0;
			}
			break;
		case STATE_DISCHARGING:
			// Constant at the discharge level. 
			fraction = 0.0;
			break;
		default:
			break;
		}
		
		if (vTot != null) {
			final Vector3d offset = Util3D.scale(vTot, fraction);
			if (d_startingAtInit) {
				// vTot is measured from the init node here. Adding the discharge-to-init offset
				// re-expresses the position relative to the discharge node, which
				// updateElevatorPos expects.
				offset.add(d_initOffset);
			}
			return offset;
		}
		
		// We never moved from the discharge level:
		return d_dischargeNode.getAnimOffset();
	}
	
	/**
	 * Update the position of the elevator's entity, thereby updating the position of
	 * the discharge node as well.
	 * 
	 * @param offset the difference vector from the discharge level to the active 
	 * level. 
	 */
	private void updateElevatorPos(Vector3d offset) {
		// Update the elevator animation:
		d_dischargeNode.setAnimationXform(offset, d_dischargeNode.getAnimRot());
		
		// ASSUMPTION: BBoxes of all nodes line up (i.e., the elevator/SimModel we're binding to is well-formed.)
		if (isDoubleDeck()) {
			final ANode upperNode = getUpperDischargeNode();
			upperNode.setAnimationXform(offset, upperNode.getAnimRot());
		}
	}
	
	/**
	 * Repositions all existing occupants on all elevator levels. The <tt>offset</tt>
	 * vector places occupants on the discharge level.
	 * 
	 * @param offset Translation vector from discharge level to active level (i.e., the current position)
	 */
	private void updateOccupantLoc(Vector3d offset) {
		// The pickup-to-discharge vector plus the current offset. The current offset is fraction
		// times the discharge-to-pickup vector, so the total is (1 - fraction) times
		// pickup-to-discharge. At fraction 1 occupants stay where they stand; at fraction 0 they
		// appear on the discharge node.
		final Vector3d totOffset = Util3D.add(d_currentDischargeVector, offset);
		final Matrix4d xform = Util.translateMat(totOffset.x, totOffset.y, totOffset.z);

		// Update the occupants who are here and now:
		final BiConsumer<ElevatorLevel, Matrix4d> updateOccupantLoc = (level, mat) -> {
            for (OccAgent occ : level.pickupNode.getCurrentUsage()) {
                occ.getOcc().xform = mat;
            }
		};
		updateOccupantLoc.accept(d_activeLevel, xform);
		
		if (isDoubleDeck()) {
            final ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
            assert(upperLevel != d_activeLevel) : "Error: Upper level in a double-deck elevator must not be the active level";
			// Upper deck occupants start from their own pickup node. Their offset also includes
			// the active-to-upper pickup vector, so they move with the lower deck.
			final Vector3d upperTotOffset = Util3D.add(getTeleportVector(upperLevel.pickupNode, d_dischargeNode), getUpperLevelOffset(offset));
			updateOccupantLoc.accept(upperLevel, Util.translateMat(upperTotOffset.x, upperTotOffset.y, upperTotOffset.z));
		}
	}
	
	private void performDischarge(KB kb) {
		final ANode source = getActiveLevel().pickupNode;
		final ANode dest = getDischargeNode();
		
		final BiConsumer<ANode,ANode> perform = (s, d) -> {
            // Iterates over a copy, because moveToNode changes the source node's usage during the
            // loop.
            for (OccAgent occ : new LinkedHashSet<OccAgent>(s.getCurrentUsage())) {
                Occupant onleaving = occ.getOcc();

                // Folds the display transform into the stored location so the mesh triangle lookup
                // below uses the discharged position, not the pickup-node coordinates.
                if (onleaving.xform != null) {
                    onleaving.loc = Util3D.xform(onleaving.xform, onleaving.loc);
                    onleaving.xform = null;
                }

                onleaving.tri = kb.getMesh().getTri(onleaving.loc);

                occ.moveToNode(kb, null, d, kb.getCurrentSimTime());

                PathFollow agentPath = occ.getPathFollow();
                if (agentPath != null) {
                    agentPath.getPathPlanner().setRoom(d, occ);
                }
            }
		};
		
		perform.accept(source, dest);
		
		if (isDoubleDeck()) {
			perform.accept(d_levelPairs.getUpperLevel(getActiveLevel()).pickupNode, getUpperDischargeNode());
		}
	}

	/**
	 * Translation between the min corners of the two bounding boxes. Box sizes are ignored.
	 */
	private Vector3d getTeleportVector(ANode src, ANode dst) {
		final AABox srcBounds = src.getGeometryBounds();
		final AABox dstBounds = dst.getGeometryBounds();
		
		final Vector3d offset = new Vector3d(dstBounds.getMin());
		offset.sub(srcBounds.getMin());
		
		return offset;
	}
	
	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder("Elevator[");
		
		str.append(String.format("discharge=%s", d_dischargeNode.name));
		str.append(", ");
		str.append(String.format("openTime=%.1f", d_openTime));
		str.append(", ");
		
		str.append("activeLevel=" + d_activeLevel);
		str.append(", ");
		
		str.append("d_state=");
		switch (d_state) {
		case STATE_MOVING_TO_PICKUP:
			str.append("MOVING TO PICKUP -> ");
			str.append(d_activeLevel);
			break;
		case STATE_PICKUP:
			str.append("PICKUP");
			break;
		case STATE_MOVING_TO_DISCHARGE:
			str.append("MOVING TO DISCHARGE");
			break;
		case STATE_DISCHARGING:
			str.append("DISCHARGING");
			break;
		case STATE_READY:
			str.append("READY");
			break;
		default:
			str.append("???|");
			break;
		}
		str.append(", ");
		
		str.append("d_offset=" + d_dischargeNode.getAnimOffset());
		str.append("]");
		return str.toString();
	}


	/**
	 * Finishes initialization: pairs up the levels of a double-deck elevator and moves
	 * the elevator to its initial position.
	 */
	public void endInit() {
		if (isDoubleDeck()) {
			updateLevelPairs();
		}

		// Moves the car to its init position once the level pairs exist. On a double-deck car the
		// upper node is moved too.
		updateElevatorPos(d_initOffset);
	}

	/**
	 * Determine which ElevatorLevel pairs to join together. Levels are sorted by height and
	 * each consecutive two form a lower/upper pair.
	 */
	private void updateLevelPairs() {
		// Includes out-of-service levels, so pairing is fixed once at init. An odd count fails the
		// assertion. With assertions off, get(i + 1) throws on the last level.
		ArrayList<ElevatorLevel> sameLevels = new ArrayList<ElevatorLevel>(getLevels());

		assert(sameLevels.size() % 2 == 0);
		
		// Sort in ascending order by minimum Z:
		sameLevels.sort((e1, e2) -> {
            final AABox eb1 = e1.pickupNode.getGeometryBounds();
            final AABox eb2 = e2.pickupNode.getGeometryBounds();

            return Double.compare(eb1.getMinZ(), eb2.getMinZ());
		});
		
		d_levelPairs = new ElevatorLevelPairs();
		
		// Pair up sorted entries:
		for (int i = 0; i < sameLevels.size(); i += 2) {
			// Consecutive levels form pairs. Example: min Z values 0, 3, 10, 13 pair as (0, 3) and
			// (10, 13).
			d_levelPairs.put(sameLevels.get(i), sameLevels.get(i + 1));
		}
	}
	
	/**
	 * The <em>target level</em> for the given one is the one where this elevator 
	 * actually stops. For a double-deck elevator this is always the lower deck.
	 */
	public ElevatorLevel getTargetLevel(final ElevatorLevel level) {
		// Pairs map upper levels to their lower partner. Unpaired levels map to themselves.
		return !isDoubleDeck() ? level : d_levelPairs.getLowerLevel(level);
	}
	
	public boolean isDoubleDeck() {
		return d_isDoubleDeck;
	}

	/**
	 * @param offset the elevator position's offset from the discharge node
	 * @return the offset that will place occupants on the upper level
	 */
    private Vector3d getUpperLevelOffset(Vector3d offset) {
    	final Vector3d upperGlobalOffset = getTeleportVector(d_activeLevel.pickupNode, d_levelPairs.getUpperLevel(d_activeLevel).pickupNode);
    	final Vector3d upperOffset = new Vector3d(offset);
    	upperOffset.add(upperGlobalOffset);
		return upperOffset;
	}

    public ElevatorLevel getUpperDischargeLevel() {
		// Needs d_levelPairs, which is set only by endInit on a double-deck elevator.
		return d_levelPairs.getUpperLevel(getDischargeLevel());

    }
    
	public ANode getUpperDischargeNode() {
		return getUpperDischargeLevel().pickupNode;
	}

    public static class ElevatorLevelPairs implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<ElevatorLevel, ElevatorLevel> lowerToUpper = new LinkedHashMap<ElevatorLevel, ElevatorLevel>();
        private final Map<ElevatorLevel, ElevatorLevel> upperToLower = new LinkedHashMap<ElevatorLevel, ElevatorLevel>();

        public void put(final ElevatorLevel lower, final ElevatorLevel upper) {
            lowerToUpper.put(lower, upper);
            upperToLower.put(upper, lower);
        }

        public ElevatorLevel getLowerLevel(final ElevatorLevel level) {
            // A level with no partner maps to itself.
            return upperToLower.getOrDefault(level, level);
        }

        public ElevatorLevel getUpperLevel(final ElevatorLevel level) {
            return lowerToUpper.getOrDefault(level, level);
        }

        public boolean isLowerLevel(final ElevatorLevel level) {
        	return lowerToUpper.containsKey(level);
        }
        
		public boolean isUpperLevel(ElevatorLevel level) {
			return upperToLower.containsKey(level);
		}
    }

	public ElevatorLevelPairs getDoubleDeckLevelPairs() {
		return d_levelPairs;
	}
	
	private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable {
		private static final long serialVersionUID = 8286020726476684997L;
		
		private List<Integer> d_priorityFloors;
		
		public PrioritySorter(List<Integer> priorityFloors) {
			d_priorityFloors = priorityFloors;
		}
		
		@Override
		public int compare(ElevatorLevel e1, ElevatorLevel e2) {
			// Listed floors sort first, in list order. All others follow, highest min Z first.
			// Example: priorities [5, 2] put 5, then 2, then the rest by descending height.
			final int idx1 = d_priorityFloors.indexOf(e1.levelId);
			final int idx2 = d_priorityFloors.indexOf(e2.levelId);

			if (idx1 != -1 && idx2 != -1) {
				// Both indices are small and non-negative, so the subtraction cannot overflow.
				return idx1 - idx2;
			} else if (idx1 != -1 && idx2 == -1) {
				return -1;
			} else if (idx1 == -1 && idx2 != -1) {
				return 1;
			}
			
			final double z1 = e1.pickupNode.getGeometryBounds().getMinZ();
			final double z2 = e2.pickupNode.getGeometryBounds().getMinZ();
			
			return -Double.compare(z1, z2); // negate to get descending order
		}
	}

	public double getCallDistance() {
		return d_callDistance;
	}
}
