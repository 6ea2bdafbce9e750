/* Stand-in for the maker's thunderheadeng.geometry.search.Containment: how a searched box relates to the
 * region of a search test. */
package thunderheadeng.geometry.search;

public enum Containment {
	/** No overlap with the region. */
	OUTSIDE(false),
	/** Partly in the region. */
	INTERSECTS(true),
	/** Wholly within the region. */
	INSIDE(true);

	/** Whether the box touches the region at all (INTERSECTS or INSIDE). */
	public final boolean positive;

	Containment(boolean positive) {
		this.positive = positive;
	}
}
