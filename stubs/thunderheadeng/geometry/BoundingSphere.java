/* Stand-in for the maker's thunderheadeng.geometry.BoundingSphere: a sphere, usable as a search test that classifies
 * boxes against it. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class BoundingSphere implements ITest<AABox> {
	public final Point3d center;
	public final double radius;

	public BoundingSphere(Point3d center, double radius) {
		this.center = new Point3d(center);
		this.radius = radius;
	}

	/** OUTSIDE when the box misses the sphere, INSIDE when the whole box lies in it, else INTERSECTS. */
	@Override
	public Containment test(AABox box) {
		if (!box.isValid()) {
			return Containment.OUTSIDE;
		}
		double near = 0, far = 0;
		double[][] axes = { { center.x, box.getMinX(), box.getMaxX() }, { center.y, box.getMinY(), box.getMaxY() },
			{ center.z, box.getMinZ(), box.getMaxZ() } };
		for (double[] ax : axes) {
			double c = ax[0], lo = ax[1], hi = ax[2];
			double dn = c < lo ? lo - c : (c > hi ? c - hi : 0);
			double df = Math.max(Math.abs(c - lo), Math.abs(c - hi));
			near += dn * dn;
			far += df * df;
		}
		double r2 = radius * radius;
		if (near > r2) {
			return Containment.OUTSIDE;
		}
		return far <= r2 ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
