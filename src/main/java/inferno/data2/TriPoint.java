/*
 * Holds a mutable point on a triangle; equality and hashing use only the point, so two TriPoints
 * at one position match whatever their triangles.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class TriPoint implements Serializable {
    static final long serialVersionUID = 1L;

    public Tri tri;
    public Point3d p;

    public TriPoint(Tri tri, Point3d p) {
        this.tri = tri;
        this.p = p;
    }

    /**
     * Changing p while the object sits in a hash collection changes its hash, and lookups there
     * will no longer find it.
     */
    public void set(Tri tri, Point3d p) {
        this.tri = tri;
        this.p = p;
    }

    @Override
    public int hashCode() {
        return p.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof TriPoint && ((TriPoint) o).p.equals(p);
    }

    @Override
    public String toString() {
        return p.toString();
    }
}
