/*
 * Represents a piecewise linear function with breakpoints x and values y, and x must be sorted
 * ascending for the binary searches to work. get returns the exact value at a breakpoint and
 * interpolates between breakpoints. Outside the range it either holds the end value or extends the
 * end segment, depending on extrapolate. getAUC sums trapezoids and uses getXAfter and getXBefore
 * to find the breakpoints that lie strictly inside the range.
 */
package inferno.data2.value;

import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PiecewiseFunction1d implements IFunction1d, Serializable {

	static final long serialVersionUID = 1L;
	
	public final double[] x;
	public final double[] y;
	public final boolean extrapolate;

	public PiecewiseFunction1d(final double[] x, final double[] y, final boolean extrapolate) {
		// At least two points are required because extrapolation uses the first or last pair. The
		// arrays are kept by reference, so later changes by the caller alter this function and its
		// hash.
		assert x.length >= 2 && x.length == y.length;

		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}
	
	@Override
	public boolean equals(final Object o) {
		return o == this ||
				o instanceof PiecewiseFunction1d &&
				((PiecewiseFunction1d) o).extrapolate == this.extrapolate &&
				Arrays.equals(((PiecewiseFunction1d) o).x, this.x) &&
				Arrays.equals(((PiecewiseFunction1d) o).y, this.y);
	}
	
	@Override
	public int hashCode() {
		return 0x5324aeef ^ Arrays.hashCode(this.x) + Arrays.hashCode(this.y) + Boolean.hashCode(this.extrapolate);
	}
	
	public static PiecewiseFunction1d newFunction(final boolean extrapolate, final double... points) {
		// points alternate x and y. For example, (false, 0,1, 2,3) gives x {0,2} and y {1,3}.
		assert points.length % 2 == 0;
		
		final double[] x = new double[points.length/2];
		final double[] y = new double[points.length/2];
		int i = 0;
		while(i < points.length) {
			x[i/2] = points[i++];
			y[i/2] = points[i++];
		}
		
		return new PiecewiseFunction1d(x, y, extrapolate);
	}
	
	private final double extrapolate(final double x, int i0, int i1) {
		final double x0 = this.x[i0];
		final double y0 = this.y[i0];
		// Evaluates the line through points i0 and i1. For example, (0,0) and (10,100) at x=-5
		// give slope 10 and a result of -50.
		final double slope = (this.y[i1] - y0)/(this.x[i1] - x0);

		return slope*x + (y0 - slope*x0);
	}
	
	@Override
	public double get(final double x) {
		final int index = Arrays.binarySearch(this.x, x);
		if(index < 0) {
			// A miss returns -(insertion point)-1. An insertion point of 0 lies below x[0], one
			// equal to the length lies past the last point, and any other value lies between
			// insertPt-1 and insertPt.
			final int insertPt = -index - 1;
			if(insertPt == 0) {
				return this.extrapolate? this.extrapolate(x, 0, 1) : this.y[0];
			}
			else if(insertPt == this.x.length) {
				return this.extrapolate? this.extrapolate(x, this.x.length-2, this.x.length-1) : this.y[this.y.length - 1];
			}
			else {
				return KnownFuncs.linInterp(this.x[insertPt-1], this.y[insertPt-1], this.x[insertPt], this.y[insertPt], x);				
			}
		}
		else {
			return this.y[index];
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		final JSONArray x = new JSONArray();
		for(int i = 0; i < this.x.length; ++i) {
			x.add(this.x[i]);
		}

		final JSONArray y = new JSONArray();
		for(int i = 0; i < this.y.length; ++i) {
			y.add(this.y[i]);
		}

		obj.put("type", "pw");
		obj.put("x", x);
		obj.put("y", y);
		obj.put("extrapolate", this.extrapolate);
		return obj;
	}

	@Override
	public double getAUC(final double x0, final double x1) {
		assert x1 >= x0;
		final int xa = this.getXAfter(x0);
		// -1 means no breakpoint lies strictly after x0, so the whole range is at or past the last
		// point.
		if(xa == -1) {
			// x0 is after the last point
			if(!this.extrapolate) {
				return this.y[this.y.length-1]*(x1 - x0);
			}
			else {
				// Beyond the breakpoints the function is either a line or a constant, so a single
				// trapezoid of the end values gives the exact area.
				return (this.get(x0) + this.get(x1)) / 2*(x1 - x0);
			}
		}
		else {
			final int xb = this.getXBefore(x1);
			if(xb == -1) {
				// x1 is before x[0]
				if(!this.extrapolate) {
					return this.y[0]*(x1 - x0);
				}
				else {
					return (this.get(x0) + this.get(x1)) / 2*(x1 - x0);
				}
			}
			else if(xa == xb + 1) {
				return (this.get(x0) + this.get(x1)) / 2*(x1 - x0);
			}
			else {
				double area = 0;
				// The interior regions and edge regions do not overlap
				// Do middle
				for(int i = xa; i <= xb-1; ++i) {
					area += (this.y[i] + this.y[i+1]) / 2*(this.x[i+1] - this.x[i]);
				}
				// Do first
				area += (this.get(x0) + this.y[xa]) / 2*(this.x[xa] - x0);
				// Do last
				area += (this.y[xb] + this.get(x1)) / 2*(x1 - this.x[xb]);
				return area;
			}
		}
	}
	
	private int getXAfter(final double x) {
		final int index = Arrays.binarySearch(this.x, x);
		if(index < 0) {
			final int insertPt = -index - 1;
			// Returns the index of the first breakpoint strictly greater than x, or -1 if there is
			// none. An exact hit steps past itself.
			return insertPt >= this.x.length? -1 : insertPt;
		}
		else {
			return index >= this.x.length-1? -1 : index + 1;
		}
	}

	private int getXBefore(final double x) {
		int index = Arrays.binarySearch(this.x, x);
		if(index < 0) {
			index = -index-1;
		}

		// Returns the index of the last breakpoint strictly less than x, or -1 if none exists.
		return index == 0? -1 : index - 1;
	}

}
