/*
 * Answers each IProps method it overrides with a fixed empty result and turns each setter and
 * reset into a no-op, so no state is kept and calls may come in any order.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Debug data holder used while no debug view is open: records nothing and finds nothing.
 */
public class NullProps implements IProps {
	static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public void setDbgFunc(Occupant owner, String key, Supplier<Serializable> dbgFunc) {
	}

	@Override
	public void setDbg(Occupant owner, String key, Serializable dbgVal) {
	}

	@Override
	public boolean isDbgDefined(Occupant owner, String key) {
		return false;
	}

	@Override
	public Vector3d getDbgV3D(Occupant owner, String key) {
		return null;
	}

	@Override
	public Point3d getDbgP3D(Occupant owner, String key) {
		return null;
	}

	@Override
	public double getDbgDouble(Occupant owner, String key) {
		// NaN marks the value as absent, since a double can't be null.
		return Double.NaN;
	}

	@Override
	public Integer getDbgInt(Occupant owner, String key) {
		return null;
	}

	@Override
	public int getDbgInt(Occupant owner, String key, int dflt) {
		// The caller's default comes back unchanged, e.g. getDbgInt(occ, key, 5) gives 5.
		return dflt;
	}

	@Override
	public Boolean getDbgBool(Occupant owner, String key) {
		return null;
	}

	@Override
	public Serializable getDbgObj(Occupant owner, String key) {
		return null;
	}

	@Override
	public void resetDbg(Occupant owner) {
	}
}
