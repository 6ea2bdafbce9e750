/*
 * Tells which side a path enters a door node from: POSITIVE when coming from the door queue's R1
 * side, NEGATIVE from R2.
 */
package inferno.data2;

public enum DoorDir {
	POSITIVE, NEGATIVE;
	public DoorDir opposite() {
		switch (this) {
		case POSITIVE:
			return NEGATIVE;

		case NEGATIVE:
			return POSITIVE;

		default:
			throw new IllegalArgumentException("Unknown direction.");
		}
	}

	public static DoorDir getExitDir(ANode dr) {
		assert dr.isExitDoor();
		assert dr.doorQueue.getR1() == null || dr.doorQueue.getR2() == null;
		// With R1 unset the result is POSITIVE, otherwise NEGATIVE.
		return dr.doorQueue.getR1() == null ? POSITIVE : NEGATIVE;
	}

	public static DoorDir get(ANode dr, Tri prev) {
		if (dr.doorQueue.getR1() != dr.doorQueue.getR2()) {
			ANode prevRoom = prev != null ? prev.node : null;
			if (prevRoom == dr.doorQueue.getR1()) {
				return POSITIVE;
			} else if (prevRoom == dr.doorQueue.getR2()) {
				return NEGATIVE;
			} else {
				assert false;
				return POSITIVE;
			}
		} else {
			// When both sides are the same room, the room cannot tell the sides apart. Instead the
			// previous triangle is matched against each door edge, where t1 gives POSITIVE and t2
			// NEGATIVE.
			for (final WingedEdge drEdge : dr.getDoorEdges()) {
				if (drEdge.t1 == prev) {
					return POSITIVE;
				} else if (drEdge.t2 == prev) {
					return NEGATIVE;
				}
			}
			assert false;
			return POSITIVE;
		}
	}
}
