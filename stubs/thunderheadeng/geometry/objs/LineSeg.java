/* Stand-in for the maker's thunderheadeng.geometry.objs.LineSeg: a plain line segment between two points. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class LineSeg implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}
}
