package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The base line of a {@link WingedEdge}: from n1 to n2.
 */
public class Edge implements Serializable {
    static final long serialVersionUID = 1L;

    public final Vertex n1, n2;

    public Edge(Vertex n1, Vertex n2) {
        this.n1 = n1;
        this.n2 = n2;
    }

    // point at t along the edge, 0 at n1 and 1 at n2
    public Point3d get(double t) {
        // A new point on each call, so callers may change it.
        Point3d p = new Point3d();
        // Linear in t, so values outside 0 to 1 extend the line past n1 or n2.
        p.interpolate(n1.p, n2.p, t);
        return p;
    }

    public Point3d midpoint() {
        return get(0.5);
    }
}
