/* Stand-in for the maker's thunderheadeng.geometry.nmt.FaceLoop: one boundary loop of a Face. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.List;

public class FaceLoop implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The loop's edges in order: counter-clockwise about the face normal for the outer loop, clockwise for holes. */
	public final List<EdgeUse> edges;

	FaceLoop(List<EdgeUse> edges) {
		this.edges = edges;
	}
}
