package inferno.data2;

/**
 * Animation of an occupant in the results. The ordinal is written to the occupant results file.
 */
public enum OccAnim {
	/**
	 * Order matters: the ordinal goes into the results file, so new animations belong at the end.
	 */
	STANDIDLE(true),
	MOVEFLAT(false),
	WALKUPSTAIRS(false),
	WALKDOWNSTAIRS(false),
	INJUREDSIT(true),
	INJUREDLAY(true),
	IDLEBEDFLAT(true),
	WHEELCHAIR_IDLE(true),
	MOVE_WHEELCHAIR(false);

	private final boolean d_idle;

	OccAnim(boolean idle) {
		d_idle = idle;
	}

	/** @return true for animations of an occupant that is not moving */
	public boolean isIdle() {
		return d_idle;
	}
}
