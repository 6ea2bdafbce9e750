/* Stand-in for the maker's thunderheadeng.geometry.IParametric3D: a curve in 3D parametrised over t in [0,1]. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IParametric3D extends Serializable {
	/** A new point at parameter t (0 = start, 1 = end). */
	Point3d get(double t);

	/** A new vector holding the derivative d(point)/dt at t (not normalized). */
	Vector3d getTangent(double t);

	/** Arc length of the whole curve. */
	double length();

	/** Whether the curve is a straight segment. */
	boolean isLinear();
}
