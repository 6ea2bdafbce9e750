/* Stand-in for JScience 3's org.jscience.physics.units.SI: the SI units the simulator uses. */
package org.jscience.physics.units;

public final class SI {
	public static final Unit<?> METER = new Unit<>("m", 1.0, 1, 0);
	public static final Unit<?> SECOND = new Unit<>("s", 1.0, 0, 1);
	public static final Unit<?> RADIAN = new Unit<>("rad", 1.0, 0, 0);

	private SI() {
	}

	/** The unit one hundredth of u. */
	public static <Q> Unit<Q> CENTI(Unit<Q> u) {
		return u.times("c" + u, 0.01);
	}
}
