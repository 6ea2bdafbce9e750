package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Provides a generic place to hold {@link Occupant}-associated debug data. In particular,
 * there are functions to register supplier functions to compute data on-demand.
 * 
 */
public interface IProps extends Serializable {

	boolean isNull();
	
	/**
	 * The supplier is stored and evaluated when the value is read, not now.
	 */
	void setDbgFunc(Occupant owner, String key, Supplier<Serializable> dbgFunc);

	void setDbg(Occupant owner, String key, Serializable dbgVal);

	boolean isDbgDefined(Occupant owner, String key);

	Vector3d getDbgV3D(Occupant owner, String key);

	Point3d getDbgP3D(Occupant owner, String key);

	double getDbgDouble(Occupant owner, String key);

	Integer getDbgInt(Occupant owner, String key);

	int getDbgInt(Occupant owner, String key, int dflt);

	Boolean getDbgBool(Occupant owner, String key);

	Serializable getDbgObj(Occupant owner, String key);

	/** Remove all registered dbg functions and remove all stored dbg data */
	void resetDbg(Occupant owner);

}
