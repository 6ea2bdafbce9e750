package inferno.data2.value;

import org.json.simple.JSONObject;

public interface IFunction1d {
	double get(double x);
	
	/**
	 * Enumerate the area under the function on range [x0, x1]. If the function is absolutely integrable
	 * on [x0, x1], then this is a definite integral.
	 * @param x0	Lower limit of integral
	 * @param x1	Upper limit of integral
	 * @return	The area
	 */
	double getAUC(double x0, double x1);
	/**
	 * The shown implementations mark the object with "type" set to "const" or "pw".
	 */
	JSONObject toJson();
}
