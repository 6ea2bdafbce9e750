/* Stand-in for JScience 3's org.jscience.physics.units.NonSI: the non-SI units the simulator uses. */
package org.jscience.physics.units;

public final class NonSI {
	public static final Unit<?> FOOT = new Unit<>("ft", 0.3048, 1, 0);
	public static final Unit<?> DEGREE_ANGLE = new Unit<>("°", Math.PI / 180.0, 0, 0);
	public static final Unit<?> PERCENT = new Unit<>("%", 0.01, 0, 0);

	private NonSI() {
	}
}
