package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Occupant density over a node's floor.
 */
public interface IDensityField extends Serializable {
	/** @return the density at pt (persons per square meter) */
	double getDensity(Point2d pt);
}
