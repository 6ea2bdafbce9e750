/* Stand-in for the maker's thunderheadeng.geometry.objs.Sphere: a plain sphere (center and radius), used as a
 * region shape. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Sphere implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double radius;

	public Sphere(Point3d center, double radius) {
		this.center = center;
		this.radius = radius;
	}
}
