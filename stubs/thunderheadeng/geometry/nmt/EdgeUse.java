/* Stand-in for the maker's thunderheadeng.geometry.nmt.EdgeUse: an Edge as a face loop runs along it. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

public class EdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	final Edge edge;
	/** Whether the loop runs from edge.v1 to edge.v2. */
	private final boolean d_forward;

	EdgeUse(Edge edge, boolean forward) {
		this.edge = edge;
		d_forward = forward;
	}

	/** Start vertex along the loop. */
	public Vertex v1() {
		return d_forward ? edge.v1 : edge.v2;
	}

	/** End vertex along the loop. */
	public Vertex v2() {
		return d_forward ? edge.v2 : edge.v1;
	}
}
