package inferno.data2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.units.ConstantUnitSrc;

/**
 * Builds the navigation {@link Mesh} from the model's points, tris and edge lines.
 * <p>
 * Points at the same position become one {@link Vertex}. Tris that share two vertices share one
 * {@link WingedEdge}: 't1' runs along the edge's base direction (lies on its positive side), 't2'
 * against it. A door, exit door or boundary line gives its edge that type, the door's node and the
 * base direction of the line; other edges are plain, or boundaries when only one tri uses them.
 * Door edges are handed to the door's node and to the nodes on either side.
 */
public class MeshBuilder {
    /** A tri as read from the model. */
    public static class MTri {
        public final int index; // id of the built tri
        public final ANode node;
        public final Tri.Terrain terrain;
        public final int[] pts; // point indices, in the tri's order

        public MTri(int index, ANode node, Tri.Terrain terrain, int p0, int p1, int p2) {
            this.index = index;
            this.node = node;
            this.terrain = terrain;
            this.pts = new int[] {p0, p1, p2};
        }
    }

    // an edge line of the model
    private static class EdgeLine {
        final ANode node;
        final int type;
        final int p0, p1;

        EdgeLine(ANode node, int type, int p0, int p1) {
            this.node = node;
            this.type = type;
            this.p0 = p0;
            this.p1 = p1;
        }
    }

    // an edge while building: 't1' runs from n1 to n2, 't2' from n2 to n1
    private static class BEdge {
        Vertex n1, n2;
        Tri t1, t2;
        EdgeData data;
        WingedEdge built;

        BEdge(Vertex n1, Vertex n2, Tri t1) {
            this.n1 = n1;
            this.n2 = n2;
            this.t1 = t1;
        }

        void flip() {
            Vertex n = n1;
            n1 = n2;
            n2 = n;
            Tri t = t1;
            t1 = t2;
            t2 = t;
        }
    }

    private final List<Point3d> d_points;
    private final List<MTri> d_tris = new ArrayList<>();
    private final List<EdgeLine> d_edgeLines = new ArrayList<>();

    // filled by finish
    private final List<Vertex> d_verts = new ArrayList<>();
    private final Map<Point3d, Vertex> d_vertAt = new HashMap<>();
    private double d_toMeters;

    public MeshBuilder(List<Point3d> points) {
        d_points = points;
    }

    /**
     * Adds a tri of the given points.
     * @return the tri, or null when it can't be a tri (unknown terrain, bad or repeated points, no area)
     */
    public MTri addTri(ANode node, Tri.Terrain terrain, int p0, int p1, int p2) {
        int n = d_points.size();
        // Indices are checked before any point is read, so bad input returns null instead of
        // throwing.
        if (terrain == null || p0 < 0 || p1 < 0 || p2 < 0 || p0 >= n || p1 >= n || p2 >= n) {
            return null;
        }
        Vector3d a = new Vector3d(), b = new Vector3d();
        a.sub(d_points.get(p1), d_points.get(p0));
        b.sub(d_points.get(p2), d_points.get(p0));
        // a becomes the cross product of two sides, whose length is twice the area. It is zero for
        // collinear or repeated points, e.g. (0,0,0), (1,0,0), (2,0,0). The test is exact and uses
        // model units.
        a.cross(a, b);
        if (a.lengthSquared() == 0) {
            return null;
        }
        // Ids count accepted tris only, so they run from 0 to n-1. finish indexes sides by them.
        MTri tri = new MTri(d_tris.size(), node, terrain, p0, p1, p2);
        d_tris.add(tri);
        return tri;
    }

    /** The id the tri gets in the built mesh. */
    public int indexOf(MTri tri) {
        return tri.index;
    }

    public void addDoorEdge(ANode door, int p0, int p1) {
        d_edgeLines.add(new EdgeLine(door, EdgeData.TYPE_DOOR, p0, p1));
    }

    public void addExitDoorEdge(ANode door, int p0, int p1) {
        d_edgeLines.add(new EdgeLine(door, EdgeData.TYPE_EXIT, p0, p1));
    }

    public void addBoundaryEdge(int p0, int p1) {
        d_edgeLines.add(new EdgeLine(null, EdgeData.TYPE_BOUNDARY, p0, p1));
    }

    /**
     * Builds the mesh.
     * @param warnings receives a line for each edge line without a mesh edge and each edge used by
     * more tris than it can join
     * @param units the length unit of the points
     */
    public Mesh finish(List<String> warnings, ConstantUnitSrc units) {
        // Must be set before position is called. For points in centimeters it is 0.01.
        d_toMeters = units.getUnit().getConverterTo(SI.METER).convert(1);

        // vertices and tris
        List<Tri> tris = new ArrayList<>(d_tris.size());
        for (MTri mt : d_tris) {
            Vertex[] v = new Vertex[3];
            for (int i = 0; i < 3; ++i) {
                // Points merge only at exactly equal positions after conversion; nearly equal ones
                // give separate vertices.
                v[i] = d_vertAt.computeIfAbsent(position(mt.pts[i]), p -> {
                    Vertex vert = new Vertex(d_verts.size(), p);
                    d_verts.add(vert);
                    return vert;
                });
            }
            tris.add(new Tri(mt.index, mt.node, mt.terrain, v[0], v[1], v[2]));
        }

        // edges: side i of tri t (v[i] to v[i+1]) is sides[3 * t.id + i]
        Map<Long, BEdge> edges = new LinkedHashMap<>();
        List<BEdge> loose = new ArrayList<>();
        BEdge[] sides = new BEdge[3 * tris.size()];
        EdgeData boundary = new EdgeData(null, EdgeData.TYPE_BOUNDARY);
        for (Tri t : tris) {
            for (int i = 0; i < 3; ++i) {
                Vertex a = t.v[i], b = t.v[(i + 1) % 3];
                // The key ignores direction, so both tris of an edge find the same entry.
                BEdge e = edges.get(key(a, b));
                if (e == null) {
                    e = new BEdge(a, b, t);
                    edges.put(key(a, b), e);
                } else if (e.n1 == b && e.t2 == null) {
                    e.t2 = t;
                } else {
                    warnings.add("edge " + a.p + " - " + b.p + " of tri " + t.id + " is used by another tri; made a boundary");
                    e = new BEdge(a, b, t);
                    // Loose edges stay out of the map, so edge lines never find them and they
                    // always remain boundaries.
                    e.data = boundary;
                    loose.add(e);
                }
                sides[3 * t.id + i] = e;
            }
        }

        // edge lines
        Map<ANode, EdgeData> doorData = new HashMap<>();
        for (EdgeLine line : d_edgeLines) {
            Vertex a = d_vertAt.get(position(line.p0));
            Vertex b = d_vertAt.get(position(line.p1));
            // A point with no vertex means there is no edge.
            BEdge e = a != null && b != null ? edges.get(key(a, b)) : null;
            if (e == null) {
                warnings.add("no mesh edge between points " + line.p0 + " and " + line.p1);
                continue;
            }
            // Flipping swaps t1 and t2 along with the ends, so the base direction follows the line
            // from p0 to p1, and t1 may become null.
            if (e.n1 != a) {
                e.flip();
            }
            // All lines of one door node share one EdgeData, whose type is that of the node's
            // first line. A later line on the same edge replaces the data of an earlier one.
            e.data = line.type == EdgeData.TYPE_BOUNDARY ? boundary
                    : doorData.computeIfAbsent(line.node, node -> new EdgeData(node, line.type));
        }

        // winged edges
        EdgeData plain = new EdgeData(null, EdgeData.TYPE_PLAIN);
        // Map insertion order, with the loose edges appended, gives winged-edge ids that follow
        // tri order and are the same on every run.
        List<BEdge> all = new ArrayList<>(edges.values());
        all.addAll(loose);
        List<WingedEdge> wedges = new ArrayList<>(all.size());
        for (BEdge e : all) {
            if (e.data == null) {
                // Edges with no line are plain when two tris use them, and boundaries otherwise.
                e.data = e.t1 != null && e.t2 != null ? plain : boundary;
            }
            e.built = new WingedEdge(wedges.size(), e.data, new Edge(e.n1, e.n2), e.t1, e.t2);
            wedges.add(e.built);
        }

        // adjacency
        List<List<Tri>> vertTris = new ArrayList<>(d_verts.size());
        for (int i = 0; i < d_verts.size(); ++i) {
            vertTris.add(new ArrayList<>());
        }
        for (Tri t : tris) {
            // Side i of each tri gets the winged edge built for it.
            t.setAdjacency(sides[3 * t.id].built, sides[3 * t.id + 1].built, sides[3 * t.id + 2].built);
            for (Vertex v : t.v) {
                vertTris.get(v.id).add(t);
            }
        }
        for (Vertex v : d_verts) {
            // Each vertex lists its tris in order of tri id.
            v.t = vertTris.get(v.id).toArray(new Tri[0]);
        }

        // door edges of the doors and of the nodes they join
        for (WingedEdge w : wedges) {
            if (w.isDoor()) {
                w.data.node.addDoorEdge(w);
                if (w.getNode1() != null) {
                    w.getNode1().addDoorEdge(w);
                }
                if (w.getNode2() != null) {
                    w.getNode2().addDoorEdge(w);
                }
            }
        }

        return new Mesh(wedges, tris);
    }

    // position of a point, in meters
    private Point3d position(int pt) {
        Point3d p = d_points.get(pt);
        // + 0.0 turns -0.0 into 0.0, which hashes alike
        return new Point3d(p.x * d_toMeters + 0.0, p.y * d_toMeters + 0.0, p.z * d_toMeters + 0.0);
    }

    private static long key(Vertex a, Vertex b) {
        // The smaller id goes in the high 32 bits, so ids 7 and 3 both give (3 << 32) | 7. Ids are
        // non-negative, so the low int widens without sign bits.
        return ((long) Math.min(a.id, b.id) << 32) | Math.max(a.id, b.id);
    }
}
