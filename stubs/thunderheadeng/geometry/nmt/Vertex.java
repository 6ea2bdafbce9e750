/* Stand-in for the maker's thunderheadeng.geometry.nmt.Vertex: a point of a non-manifold Model. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;
	/** Number within its model. */
	final int id;

	Vertex(Point3d loc, int id) {
		this.loc = loc;
		this.id = id;
	}
}
