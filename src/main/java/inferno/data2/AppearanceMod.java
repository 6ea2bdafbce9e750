package inferno.data2;

import java.io.Serializable;

/**
 * A change of the appearance of the geometry within a region, written to the geometry results.
 */
public class AppearanceMod implements Serializable, IAnimSrc, IIdentifiable {
	static final long serialVersionUID = 1L;

	/** Kind of appearance change; the ordinal is written to the results. */
	public static enum Type {
		/** Hide the geometry in the region. */
		HIDE,
		/** Highlight the geometry in the region. */
		HIGHLIGHT
	}

	/** Id, unique among appearance modifications. */
	public final int id;
	/**
	 * Its ordinal is written to the results, so new kinds of change belong after the existing
	 * constants.
	 */
	public final Type type;
	/** The region changed, e.g. a {@link thunderheadeng.geometry.objs.Sphere}. */
	public final Object region;

	public AppearanceMod(int id, Type type, Object region) {
		this.id = id;
		this.type = type;
		this.region = region;
	}

	@Override
	public int getId() {
		return id;
	}
}
