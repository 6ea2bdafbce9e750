/*
 * Represents one triangle of a mesh attached to an ANode, with its geometry precomputed at
 * construction and its links to neighbours filled in later. Construction derives center, radius,
 * normal, plane and slope and registers the triangle with its node. setAdjacency then fills the
 * edge uses and neighbouring triangles, and only after that can setSearchConnections and test run,
 * since both read eu. The adjacency arrays are transient and are saved and restored through
 * writeAdjacency and readAdjacency instead.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class Tri implements Serializable, IIdentifiable {
    // STATIC DATA
    static final long serialVersionUID = 1L;

    /**
     * Kind of surface; description gives the display word for each kind.
     */
    public enum Terrain {
        OPEN("level"), STAIR("stair"), RAMP("ramp");

        public final String description;

        Terrain(String description) {
            this.description = description;
        }

        public boolean isOpen() {
            return this == OPEN;
        }

        public boolean isStair() {
            return this == STAIR;
        }

        public boolean isRamp() {
            return this == RAMP;
        }
    }

    /**
     * Bit flags checked against flags with testAllFlags and testAnyFlags.
     */
    public static final int FLAG_NEAR_INVERSE_TRI = 1 << 0;
    public static final int FLAG_INVERSE_TRI = 1 << 1;

    public final int id;
    public final ANode node;
    // traversal
    public final Vertex[] v; // vertices
    public transient WingedEdgeUse[] eu = new WingedEdgeUse[3]; // edge uses, one per side
    /**
     * Empty until setAdjacency; afterwards entry i is the neighbour across edge i, or null on a
     * boundary edge.
     */
    public transient Tri[] t = new Tri[0]; // edge adjacent Tris
    // spatial
    public final double radius;
    public final Point3d center;
    public final Vector3d normal;
    public final Terrain terrain;
    public final Plane3d plane;
    public final double actualSlope;
    // state
    public int flags;
    // not serialized by default; see writeAdjacency/readAdjacency
    public transient PathGen.SearchConnection[] searchConnections;

    public SpeedModifier getSpeedModifier() {
        return d_speedMod;
    }

    private SpeedModifier d_speedMod;
    public void setSpeedModifier(SpeedModifier speedMod) {
        d_speedMod = speedMod;
    }

    /**
     * Center must be computed before radius, which measures from it; registering with the node
     * comes last, so the node sees a fully built triangle apart from adjacency.
     */
    public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2) {
        this.id = id;
        flags = 0;
        this.node = node;
        this.v = new Vertex[] {v0, v1, v2};
        this.terrain = terrain;
        this.center = calcCenter();
        this.radius = calcRadius();
        this.normal = calcNormal();
        this.plane = new Plane3d(v0.p, v1.p, v2.p);

        actualSlope = Util.getSlope(normal);
        d_speedMod = SpeedModifier.IDENTITY;

        node.addMeshElem(this);
    }

    // sets the edge uses and the edge adjacent tris
    public void setAdjacency(WingedEdge ab, WingedEdge bc, WingedEdge ca) {
        eu[0] = getEdgeUse(ab, 0);
        eu[1] = getEdgeUse(bc, 1);
        eu[2] = getEdgeUse(ca, 2);
        // adjTri reads eu, so all three edge uses must be filled before this line.
        t = new Tri[] {adjTri(0), adjTri(1), adjTri(2)};
    }

    public boolean testAllFlags(int _flags) {
        return (flags & _flags) == _flags;
    }

    public boolean testAnyFlags(int _flags) {
        return (flags & _flags) != 0;
    }

    /**
     * Needs setAdjacency first; the three neighbour connections come first in the array, with t[i]
     * null for boundary edges, followed by the transport edges each wedge reports for this node.
     */
    public void setSearchConnections() {
        final List<PathGen.SearchConnection> scs = new ArrayList<>();

        // connect for triangle [i]
        for (int i = 0; i < 3; ++i)
            scs.add(new PathGen.SearchConnection(eu[i], t[i], false));

        // connect with transport edges of other nodes
        for (int i = 0; i < 3; ++i)
            scs.addAll(eu[i].wedge.getTransportEdges(node));

        searchConnections = scs.toArray(new PathGen.SearchConnection[0]);
    }

    private WingedEdgeUse getEdgeUse(WingedEdge edge, int edgeIndex) {
        // The sign is +1 when the shared edge starts at this triangle's vertex v[edgeIndex], and
        // -1 otherwise.
        byte sgn = edge.base.n1 == v[edgeIndex] ? (byte) 1 : (byte) -1; // positive when edge's main orient points in same direction as 'tri'
        return new WingedEdgeUse(edge, sgn);
    }

    private Tri adjTri(int edgeIndex) {
        WingedEdge e = eu[edgeIndex].wedge;
        return e.isBoundary() ? null : this == e.t1 ? e.t2 : e.t1;
    }

    /**
     * readAdjacency must read the same three objects in this order.
     */
    public void writeAdjacency(ObjectOutputStream s) throws IOException {
        s.writeObject(eu);
        s.writeObject(t);
        s.writeObject(searchConnections);
    }

    public void readAdjacency(ObjectInputStream s) throws IOException, ClassNotFoundException {
        eu = (WingedEdgeUse[]) s.readObject();
        t = (Tri[]) s.readObject();
        searchConnections = (PathGen.SearchConnection[]) s.readObject();
    }

    /**
     * Uses the largest center-to-vertex distance, so a circle of this radius about center covers
     * all three vertices.
     */
    private double calcRadius() {
        return Math.max(Inter.dist(center, v[0].p),
                        Math.max(Inter.dist(center, v[1].p),
                                 Inter.dist(center, v[2].p)));
    }

    private Point3d calcCenter() {
        return Util.triCenter(v[0].p, v[1].p, v[2].p);
    }

    private Vector3d calcNormal() {
        return Util.triNormal(v[0].p, v[1].p, v[2].p);
    }

    /**
     * Returns length·sqrt(1 + slope²): with slope 0.5 and length 2, horiz is 1 and the result is
     * sqrt(5) ≈ 2.236.
     */
    public double project2dLength(double length) {
        double horiz = actualSlope * length;
        return Math.sqrt(length * length + horiz * horiz);
    }

    public double getArea() {
        return Util.triArea(v[0].p, v[1].p, v[2].p);
    }

    public Point3d getCenter() {
        return center;
    }

    public Vector3d getNormal() {
        return normal;
    }

    public Plane3d getPlane() {
        return plane;
    }

    /**
     * The kb argument is unused; the value comes from the node's stair data, and is 0 when the
     * node has none.
     */
    public double getSlope(KB kb) {
        return node.stairData != null ? node.stairData.slope : 0;
    }

    public AABox getBoundingBox() {
        return new AABox(new Point3d[] {
                v[0].p,
                v[1].p,
                v[2].p});
    }

    public boolean hasVert(Vertex vert) {
        assert vert != null;
        return vert == v[0] || vert == v[1] || vert == v[2];
    }

    // true when pt lies inside or on the boundary of the tri in the xy plane
    public boolean containsExact(Point3d pt) {
        Point3d p0 = v[0].p;
        Point3d p1 = v[1].p;
        Point3d p2 = v[2].p;
        // pt must lie on the non-negative side of each directed edge v0→v1, v1→v2 and v2→v0 in
        // turn; z coordinates are ignored.
        return (PreciseGeom.orient2d(p0.x, p0.y,
                                     p1.x, p1.y,
                                     pt.x, pt.y) >= 0 &&
                PreciseGeom.orient2d(p1.x, p1.y,
                                     p2.x, p2.y,
                                     pt.x, pt.y) >= 0 &&
                PreciseGeom.orient2d(p2.x, p2.y,
                                     p0.x, p0.y,
                                     pt.x, pt.y) >= 0);

    }

    public enum PointTest {
        INSIDE(true), ON_EDGE(true), OUTSIDE(false);

        /**
         * True for INSIDE and ON_EDGE, so callers can treat edge points as contained.
         */
        public final boolean positive;

        PointTest(boolean isPositive) {
            positive = isPositive;
        }
    }

    /**
     * Returns OUTSIDE as soon as any edge puts pt on its negative side; a zero on any edge, within
     * tol, yields ON_EDGE, and otherwise the result is INSIDE. Needs eu from setAdjacency.
     */
    public PointTest test(Point3d pt, double tol) {
        boolean atEdge = false;
        for (int i = 0; i < 3; ++i) {
            double whichSide = eu[i].whichSide(pt, tol);
            if (whichSide < 0)
                return PointTest.OUTSIDE;
            atEdge = atEdge || whichSide == 0;
        }
        return atEdge ? PointTest.ON_EDGE : PointTest.INSIDE;
    }

    // interface/utility
    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
    }
}
