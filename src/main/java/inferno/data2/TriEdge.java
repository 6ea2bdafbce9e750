/*
 * Pairs a triangle with a winged edge as a value usable as a hash key, compared by the equality of
 * both parts.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

public class TriEdge implements Serializable {
    static final long serialVersionUID = 1L;

    public final Tri tri;
    public final WingedEdge edge;

    public TriEdge(Tri tri, WingedEdge edge) {
        this.tri = tri;
        this.edge = edge;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tri) + Objects.hashCode(edge);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof TriEdge))
            return false;
        TriEdge triEdge = (TriEdge) o;
        return Objects.equals(tri, triEdge.tri) && Objects.equals(edge, triEdge.edge);
    }

    /**
     * When tri is null, asks the edge for an adjacent triangle by passing null.
     */
    public Tri getValidTri() {
        return tri == null ? edge.getAdjTri(null) : tri;
    }
}
