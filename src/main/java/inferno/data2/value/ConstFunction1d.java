/*
 * Represents a function that returns val for every x. Equality and hashing use that value, the
 * JSON form is tagged "const", and the area is val times the width.
 */
package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class ConstFunction1d implements IFunction1d, Serializable {

	static final long serialVersionUID = 1L;
	
	public final double val;
	
	public ConstFunction1d(final double val) {
		this.val = val;
	}

	@Override
	public double get(final double x) {
		return this.val;
	}
	
	@Override
	public boolean equals(final Object o) {
		return o == this || o instanceof ConstFunction1d && ((ConstFunction1d) o).val == this.val;
	}
	
	@Override
	public int hashCode() {
		return 0xea3283f ^ Double.hashCode(this.val);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		obj.put("type", "const");
		obj.put("val", this.val);
		return obj;
	}
	
	@Override
	public double getAUC(final double x0, final double x1) {
		assert x1 >= x0;
		// For example, val 2 over [1, 4] gives 2*3 = 6, and a negative val gives a negative area.
		return this.val*(x1 - x0);
	}

}
