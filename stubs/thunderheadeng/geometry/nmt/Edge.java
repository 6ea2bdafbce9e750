/* Stand-in for the maker's thunderheadeng.geometry.nmt.Edge: an edge of a non-manifold Model, with the groups
 * it belongs to and the faces that use it. */
package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Edge implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Vertex v1, v2;
	/** Groups of the input edges it lies on, and of the input faces through whose inside it runs. */
	public int[] groups;
	/**
	 * Faces using this edge. A link for working on the model: not serialized (it would walk the whole model
	 * from any one face), empty after deserialization.
	 */
	public transient List<Face> faces = new ArrayList<>();

	Edge(Vertex v1, Vertex v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		faces = new ArrayList<>();
	}
}
