/*
 * Stores and reads per-occupant debug values in each Occupant's dbgProps map, locking on the
 * occupant itself so that reads and writes to one occupant's map happen one at a time. Getters
 * cast the stored value to the requested type, and the vector and point getters return copies.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Props implements IProps {

    static final long serialVersionUID = 1L;

    public boolean isNull() {
        return false;
    }

    // DEBUG
    public void setDbg(Occupant key, String name, Serializable val) {
        synchronized (key) {
            key.dbgProps.put(name, val);
        }
    }

    /**
     * The supplier runs once, right away and outside the lock, and its result is stored rather
     * than the supplier.
     */
    public void setDbgFunc(Occupant key, String name, Supplier<Serializable> get) {
        setDbg(key, name, get.get());
    }

    public boolean isDbgDefined(Occupant key, String name) {
        synchronized (key) {
            return key.dbgProps.containsKey(name);
        }
    }

    public Vector3d getDbgV3D(Occupant key, String name) {
        synchronized (key) {
            Vector3d rist = (Vector3d) key.dbgProps.get(name);
            return rist == null ? null : new Vector3d(rist);
        }
    }

    public Point3d getDbgP3D(Occupant key, String name) {
        synchronized (key) {
            Point3d rp3d = (Point3d) key.dbgProps.get(name);
            return rp3d == null ? null : new Point3d(rp3d);
        }
    }

    /**
     * A missing name unboxes null and throws NullPointerException, so check isDbgDefined first; a
     * value of another type throws ClassCastException.
     */
    public double getDbgDouble(Occupant key, String name) {
        synchronized (key) {
            return (Double) key.dbgProps.get(name);
        }
    }

    public Integer getDbgInt(Occupant key, String name) {
        synchronized (key) {
            return (Integer) key.dbgProps.get(name);
        }
    }

    /**
     * The nested call locks the same occupant again, which Java monitors allow; a missing name
     * yields default_.
     */
    public int getDbgInt(Occupant key, String name, int default_) {
        synchronized (key) {
            Integer val = getDbgInt(key, name);
            return val == null ? default_ : val;
        }
    }

    public Boolean getDbgBool(Occupant key, String name) {
        synchronized (key) {
            return (Boolean) key.dbgProps.get(name);
        }
    }

    public Serializable getDbgObj(Occupant key, String name) {
        synchronized (key) {
            return (Serializable) key.dbgProps.get(name);
        }
    }

    public void resetDbg(Occupant key) {
        synchronized (key) {
            key.dbgProps.clear();
        }
    }
}
