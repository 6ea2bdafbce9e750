/* Stand-in for the maker's thunderheadeng.delaunay.GeomTests: robust geometric predicates in the manner of
 * Shewchuk's adaptive tests: a floating-point result guarded by an error bound, with an exact (BigDecimal)
 * evaluation when the bound cannot vouch for the sign. */
package thunderheadeng.delaunay;

import java.math.BigDecimal;

public class GeomTests {
	/** Half an ulp of 1.0: the relative rounding error of one double operation. */
	private static final double epsilon = Math.ulp(1.0) / 2;
	/** Error bound factor of the floating-point orientation determinant. */
	protected static final double ccwerrboundA = (3.0 + 16.0 * epsilon) * epsilon;

	/**
	 * Whether diff, the floating-point result of a - b where a and b carry rounding error, is large enough
	 * (against errbound times the operands' magnitude) for its sign to be trusted.
	 */
	protected static boolean testDiff(double a, double b, double diff, double errbound) {
		return Math.abs(diff) >= errbound * (Math.abs(a) + Math.abs(b));
	}

	/**
	 * Orientation of c against the directed line a→b: positive if a, b, c turn counter-clockwise, negative if
	 * clockwise, zero if collinear; the sign is exact. The value is twice the signed triangle area.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		double detleft = (ax - cx) * (by - cy);
		double detright = (ay - cy) * (bx - cx);
		double det = detleft - detright;
		if (detleft > 0 ? detright <= 0 : detleft < 0 ? detright >= 0 : true) {
			return det; // the two products have opposite signs (or one is zero): no cancellation
		}
		if (testDiff(detleft, detright, det, ccwerrboundA)) {
			return det;
		}
		BigDecimal acx = new BigDecimal(ax).subtract(new BigDecimal(cx));
		BigDecimal bcy = new BigDecimal(by).subtract(new BigDecimal(cy));
		BigDecimal acy = new BigDecimal(ay).subtract(new BigDecimal(cy));
		BigDecimal bcx = new BigDecimal(bx).subtract(new BigDecimal(cx));
		return acx.multiply(bcy).subtract(acy.multiply(bcx)).doubleValue();
	}
}
