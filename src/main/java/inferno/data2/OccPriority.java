package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Occupant priorities, held as a double: the integer part is the priority level (higher goes
 * first), the fraction orders occupants within a level. A fraction below 0.5 is the ordinary
 * priority; steering raises it by 0.5 into the upper half of the level when an occupant is stuck,
 * and a raised occupant is locally highest among occupants of its level.
 */
public final class OccPriority {

	private static final double RAISE = 0.5;
	/** Steps of the tie-breaking fraction, coarse enough that raising and lowering are exact. */
	private static final double FRAC_STEPS = 1 << 30;

	private OccPriority() {
	}

	/**
	 * @param level priority level
	 * @param rand tie-breaking value in [0, 1)
	 * @return the ordinary (not raised) priority for the level
	 */
	public static double init(int level, double rand) {
		// The fraction lies in [0, 0.5) for rand in [0, 1): level 2 with rand 0.75 gives 2.375, or
		// 2.875 when raised. A rand of 1 would give a priority that is already raised.
		return level + RAISE * Math.floor(rand * FRAC_STEPS) / FRAC_STEPS;
	}

	/** @return the priority level */
	private static int getLevel(double priority) {
		// floor, not a cast, so negative priorities keep their level: -0.7 (level -1 plus 0.3) is
		// level -1.
		return (int) Math.floor(priority);
	}

	/** @return true if the priority is raised: higher than the ordinary priorities of its level */
	public static boolean isLocallyHighest(double priority) {
		return priority - Math.floor(priority) >= RAISE;
	}

	/** @return the priority raised within its level; a raised priority is returned as is */
	public static double raise(double priority) {
		return isLocallyHighest(priority) ? priority : priority + RAISE;
	}

	/** @return the ordinary priority of its level; an ordinary priority is returned as is */
	public static double lower(double priority) {
		return isLocallyHighest(priority) ? priority - RAISE : priority;
	}

	/**
	 * @return positive if p1 is on a higher level than p2, negative if lower, 0 on the same level
	 */
	public static int compareLevels(double p1, double p2) {
		return Integer.compare(getLevel(p1), getLevel(p2));
	}

	/**
	 * Total order for queues: negative if p1 goes before (is higher than) p2.
	 */
	public static int compareStrict(double p1, double p2) {
		// The arguments are swapped so that higher priorities sort first.
		return Double.compare(p2, p1);
	}

	/**
	 * Compares two agents for right of way. An agent's priority counts as raised against the agents
	 * its raised-priority filter accepts. Agents on the same level whose priority is raised alike
	 * compare equal.
	 *
	 * @return negative if a1 outranks a2, positive if a2 outranks a1, else 0
	 */
	public static int compare(OccAgent a1, double p1, Predicate<OccAgent> raisedOver1, OccAgent a2,
			double p2, Predicate<OccAgent> raisedOver2) {
		final double eff1 = raisedOver1.test(a2) ? raise(p1) : p1;
		final double eff2 = raisedOver2.test(a1) ? raise(p2) : p2;
		// Swapped, so a negative result means a1 is on the higher level.
		final int cmp = compareLevels(eff2, eff1);
		if (cmp != 0) {
			return cmp;
		}
		// On the same level, raised beats ordinary and the tie-breaking fraction is ignored. So
		// 3.1 and 3.4 compare equal, while 3.6 outranks 3.4.
		return Boolean.compare(isLocallyHighest(eff2), isLocallyHighest(eff1));
	}
}
