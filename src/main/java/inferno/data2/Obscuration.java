package inferno.data2;

import java.awt.Color;
import java.io.Serializable;

/**
 * A coloured, partly opaque layer (smoke) over a floor, drawn in the results.
 */
public class Obscuration implements Serializable, IAnimSrc {
	static final long serialVersionUID = 1L;

	/** Id, unique among obscurations. */
	public final int id;
	/** Name of the floor the obscuration covers. */
	public final String floorName;
	public final Color color;
	/** Opacity of the obscuration, 0 to 1. */
	public final double density;
	/** Whether the obscuration is currently shown. */
	public boolean active;

	public Obscuration(int id, String floorName, Color color, double density) {
		this.id = id;
		this.floorName = floorName;
		this.color = color;
		this.density = density;
		// A new obscuration starts shown; active is its only field that can change later.
		this.active = true;
	}
}
