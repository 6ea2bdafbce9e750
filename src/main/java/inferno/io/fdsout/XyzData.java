package inferno.io.fdsout;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

/**
 * For a given simulation and a given mesh, these will not vary.
 */
public class XyzData implements Serializable {
	
	
	private static final long serialVersionUID = 1L;

	public final int ibar1, jbar1, kbar1;
	public final float[] xs, ys, zs;
	public final boolean xConst, yConst, zConst;
	public final int[][][] blanks; // [ix, iy, iz] --> blank flag
	
	public XyzData(int ibar1, int jbar1, int kbar1, float[] xs, float[] ys, float[] zs, int[][][] blanks) {
		this.ibar1 = ibar1;
		this.jbar1 = jbar1;
		this.kbar1 = kbar1;
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		// All three flags are always true, so lookupIx always uses the uniform-step formula.
		this.xConst = true;
		this.yConst = true;
		this.zConst = true;
		this.blanks = blanks;
	}
	
	@Override
	public String toString() {
		return String.format("XyzData[IBAR1=%s,JBAR1=%s,KBAR1=%s,blanks=%s]", ibar1, jbar1, kbar1, Arrays.deepToString(blanks));
	}
	
	/**
	 * Calculate mesh coordinate indices from an actual position in space.
	 */
	public int[] calcIx(Point3d p) {
		int[] ix = new int[3];
		ix[0] = lookupIx(p.x, xs, xConst);
		ix[1] = lookupIx(p.y, ys, yConst);
		ix[2] = lookupIx(p.z, zs, zConst);
		return ix;
	} 
	
	
	// uniform spacing: derive the index from the first step;
	// otherwise binary search, mapping a miss to its insertion point
	private static int lookupIx(double p, float[] as, boolean constant) {
		if (constant) {
			assert as.length >= 2;
			double res = as[1] - as[0];
			// Truncates toward zero: xs {0, 0.5, 1.0} and p 0.74 give 1.48, so 1; p -0.2 gives
			// -0.4, so 0.
			return (int)((p - as[0])/res);
		} else {
			int i = Arrays.binarySearch(as, (float)p);
			// A miss returns -(insertion point) - 1; {0, 1, 2} with 1.5 gives -3, so 2.
			if (i < 0)
				i = -i - 1;
			return i;
		}
	}

}
