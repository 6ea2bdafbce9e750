package inferno.data2;

import java.io.Serializable;

public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = -2153617070083430794L;
	public final int levelId;
	public final ANode pickupNode;
	public final double openTime;
	public final double closeTime;
	private final double pickupTime;
	private final double dischargeTime;
	public final double tFirstAvailable;
	private boolean d_hallCallActive;
	private final boolean isEnabled;
	/**
	 * Elevator that serves this level.
	 * </p>
	 * This variable is set by {@link #setElevator(Elevator)} and may be <code>null</code>
	 * before that is called.
	 */
	private Elevator elevator;

	public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTime, double dischargeTime, double tFirstAvailable,
			boolean isEnabled) {
		super();
		this.levelId = levelId;
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.pickupNode = pickupNode;
		this.pickupTime = pickupTime;
		this.dischargeTime = dischargeTime;
		// A disabled level is never available, whatever time was passed.
		this.tFirstAvailable = isEnabled ? tFirstAvailable : Double.POSITIVE_INFINITY;
		// pickupNode must be non-null; it is linked back to this level here.
		pickupNode.setElevatorLevel(this);
		this.isEnabled = isEnabled;
	}

	public boolean isHallCallActive() {
		return d_hallCallActive;
	}

	public void call() {
		// Calling again while a call is active changes nothing.
		this.d_hallCallActive = true;
	}

	public void clearCall() {
		this.d_hallCallActive = false;
	}

	public double getDischargeTime() {
		return dischargeTime;
	}

	public double getDischargeTimeTot(Elevator elevator) {
		// Close here, plus travel, plus opening at the discharge level. Close 3, discharge 10 and
		// open 2 give 15.
		return closeTime + dischargeTime + elevator.getDischargeLevel().openTime;
	}

	public double getPickupTime() {
		return pickupTime;
	}

	public double getPickupTimeTot(Elevator elevator) {
		// Close at the discharge level, plus travel, plus opening here.
		return elevator.getDischargeLevel().closeTime + pickupTime + openTime;
	}

	public double getOpenTime() {
		return openTime;
	}

	public double getCloseTime() {
		return elevator.getDischargeLevel().closeTime;
	}

	@Override
	public String toString() {
		return String.format("ElevatorLevel[id=%d]", Integer.valueOf(levelId));
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setElevator(Elevator e) {
		this.elevator = e;
	}

	public Elevator getElevator() {
		return elevator;
	}

	/**
	 * If this is a double-deck elevator level, return <code>true</code> if this is the lower of the
	 * two levels.
	 * </p>
	 * If the elevator is not a double-deck elevator this will return <code>false</code>.
	 * 
	 * @return <code>true</code> if this is a double-deck elevator level and it is the lower level,
	 *         otherwise <code>false</code>.
	 */
	public boolean isDoubleDeckLowerLevel() {
		// setElevator must have been called first, or this throws NullPointerException.
		if (!elevator.isDoubleDeck()) {
			return false;
		}
		return elevator.getDoubleDeckLevelPairs().isLowerLevel(this);
	}

	/**
	 * If this is a double-deck elevator level, return <code>true</code> if this is the upper of the
	 * two levels.
	 * </p>
	 * If the elevator is not a double-deck elevator this will return <code>false</code>.
	 * 
	 * @return <code>true</code> if this is a double-deck elevator level and it is the upper level,
	 *         otherwise <code>false</code>.
	 */
	public boolean isDoubleDeckUpperLevel() {
		// setElevator must have been called first, or this throws NullPointerException.
		if (!elevator.isDoubleDeck()) {
			return false;
		}
		return elevator.getDoubleDeckLevelPairs().isUpperLevel(this);
	}

	/**
	 * Returns <code>true</code> if this is the discharge level of its elevator.
	 * </p>
	 * The discharge node keeps a reference to the level that it's on, so this level is the
	 * discharge level when that reference points back to it.
	 * 
	 * @return <code>true</code> if this is the elevator's discharge level
	 */
	public boolean isDischargeLevel() {
		// This needs the elevator set, and the elevator must return a discharge node for this
		// level.
		return getElevator().getDischargeNodeFor(this).getElevatorLevel() == this;
	}

}
