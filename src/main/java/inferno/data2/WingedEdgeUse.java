package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A tri's side: a {@link WingedEdge} seen in the tri's own vertex order.
 */
public class WingedEdgeUse implements Serializable {
    static final long serialVersionUID = 1L;

    public final WingedEdge wedge;
    private final byte d_sgn; // positive when the tri runs along the edge's base direction

    public WingedEdgeUse(WingedEdge wedge, byte sgn) {
        this.wedge = wedge;
        d_sgn = sgn;
    }

    public Vertex n1() {
        // d_sgn swaps the base edge's ends to follow the tri's vertex order. A d_sgn of 0 counts
        // as negative.
        return d_sgn > 0 ? wedge.base.n1 : wedge.base.n2;
    }

    public Vertex n2() {
        return d_sgn > 0 ? wedge.base.n2 : wedge.base.n1;
    }

    // unit direction from n1() to n2()
    public Vector3d edgeDir() {
        Vector3d d = new Vector3d();
        d.sub(n2().p, n1().p);
        d.normalize();
        return d;
    }

    // point at t from n1() (0) to n2() (1)
    public Point3d get(double t) {
        Point3d p = new Point3d();
        // t outside 0..1 extrapolates past the ends.
        p.interpolate(n1().p, n2().p, t);
        return p;
    }

    // positive on the tri's side of the edge, 0 on it (within tolerance), negative beyond it
    public double whichSide(Point3d pt, double tolerance) {
        // The sign flip makes the result relative to this tri, not to the edge's base direction.
        return d_sgn * wedge.whichSide(pt, tolerance);
    }
}
