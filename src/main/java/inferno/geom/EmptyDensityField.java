package inferno.geom;

import javax.vecmath.Point2d;

/**
 * The density field of a node that holds nobody: zero everywhere.
 */
public final class EmptyDensityField implements IDensityField {
	static final long serialVersionUID = 1L;

	public static final EmptyDensityField INSTANCE = new EmptyDensityField();

	private EmptyDensityField() {
	}

	@Override
	public double getDensity(Point2d pt) {
		return 0;
	}

	/**
	 * Deserialization returns the single instance, so identity comparisons with INSTANCE still
	 * hold.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
