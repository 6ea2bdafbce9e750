/*
 * Turns the navigation mesh into flat arrays for a native geodesic solver and converts the
 * polyline it returns into triangle points and the interior edges crossed along it. The
 * constructor uploads the mesh only when GeodesicsJNI reports none yet, so later planners reuse
 * the native mesh already set. findPath walks the native points backwards, finding a triangle
 * shared by each consecutive pair, filling gaps between non-adjacent triangles with a
 * breadth-first triangle chain, and recording edges through addCheckLast. The first native point
 * is appended last, so both lists run from the last native point to the first.
 */
package inferno.sim.steering.geodesics;

import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

public class GeodesicPlanner {

    public static final boolean isON = false;

    private Mesh mesh;

    private double[] points;
    private int[] faces;
    private int[] forcedBoundaryEdges;

    /**
     * Holds the raw native points of the most recent search.
     */
    private Point3d[] debugPath;

    public GeodesicPlanner(Mesh mesh) {
        this.mesh = mesh;
        if (!GeodesicsJNI.isMeshCreated()) init();
    }
    
    public void init() {
        createFacesAndPoints();
        GeodesicsJNI.createMesh(points, faces, forcedBoundaryEdges);        
    }

    private void createFacesAndPoints() {
        Vertex[] verts = mesh.getVerts();
        Tri[] tris = mesh.getTris();
        WingedEdge[] boundaryEdges = mesh.getBoundaryEdges();

        // Coordinates are written at 3*id, so slots follow vertex ids rather than the order of
        // getVerts; the array has room for verts.length + 1 vertices.
        points = new double[3 * (verts.length + 1)];
        faces = new int[3 * tris.length];
        forcedBoundaryEdges = new int[2 * boundaryEdges.length];

        for (int i = 0; i < verts.length; i++) {
            int id = verts[i].id;
            points[(3 * id)] = verts[i].p.x;
            points[(3 * id) + 1] = verts[i].p.y;
            points[(3 * id) + 2] = verts[i].p.z;
        }
        // Faces are also placed by triangle id, e.g. the triangle with id 2 fills faces[6],
        // faces[7] and faces[8] with its three vertex ids.
        for (int i = 0; i < tris.length; i++) {
            int id = tris[i].id;
            faces[(3 * id)] = tris[i].v[0].id;
            faces[(3 * id) + 1] = tris[i].v[1].id;
            faces[(3 * id) + 2] = tris[i].v[2].id;
        }
        
        // Each boundary edge contributes its two vertex ids, in the order of the boundaryEdges
        // array.
        for (int i = 0; i < boundaryEdges.length; i++) {
            forcedBoundaryEdges[(2 * i)] = boundaryEdges[i].v1().id;
            forcedBoundaryEdges[(2 * i) + 1] = boundaryEdges[i].v2().id;
        }
    }
    
    private Pair<List<TriPoint>, List<TriEdge>> findPath(Point3d startPos, int startPosTri, Point3d endPos, int endPosTri) {
        // The GEO_JNI and GEO_JAVA timers separate the native solve from the Java conversion.
        Engine.TIME_ACCUM.begin("GEO_JNI");
        Point3d[] points = GeodesicsJNI.findPath(startPos, startPosTri, endPos, endPosTri);
        Engine.TIME_ACCUM.end("GEO_JNI");
        debugPath = points;

        Engine.TIME_ACCUM.begin("GEO_JAVA");
        /* -- Create the list of TriPoints -- */
        ArrayList<TriPoint> triPoints = new ArrayList<>();
        ArrayList<TriEdge> triEdges = new ArrayList<>();
        
        // With native points A, B, C the pairs (C, B) then (B, A) are handled, adding triangle
        // points for C and B; A is added after the loop.
        for (int i = points.length - 2; i >= 0; i--) {      // loop backwards, starting from the second point from the end
            Point3d p1 = points[i+1];
            Point3d p2 = points[i];
            WingedEdge e1 = null;

            // Skip consecutive points that (nearly) coincide
            if (!p1.epsilonEquals(p2, 0.0001)) {

                Tri parTri = getSharedTri(p1, p2);
                // A pair with no shared triangle is skipped with a warning, so its p1 gets no
                // triangle point.
                if (parTri == null) {
                    System.out.println("Warning: possible unconnected triangle");
                } else {
                    /* -- If we don't have tris along the way, connect up the dots! -- */
                    if (!triPoints.isEmpty()) {
                        Tri prevTri = triPoints.get(triPoints.size() - 1).tri;
                        e1 = trianglesConnected(prevTri, parTri);
                        // getTriPath returns the chain from prevTri to parTri, both included; each
                        // is tagged with p1 and its edges that pass through p1 are recorded.
                        if (e1 == null) {
                            // Triangles are not adjacent
                            // Get the ListPath between them and add those triPoints to the list
                            List<Tri> listOfTris = getTriPath(prevTri, parTri);
                            for (Tri tri : listOfTris) {
                                triPoints.add(new TriPoint(tri, p1));
                                // Add in between edges
                                for (TriEdge e2 : getAdjacentEdges(tri, p1)) {
                                    addCheckLast(triEdges, e2);
                                }
                            }
                        }
                    }

                    // Add on triEdge
                    if (!isVertex(p1)) {
                        // A point off every vertex lies on some edge, and that edge is recorded
                        // with the triangle it is reached in.
                        WingedEdge pointEdge = getEdge(p1);
                        if (pointEdge != null) {
                            addCheckLast(triEdges, new TriEdge(parTri, pointEdge));
                        }
                    } else if (e1 !=  null) {
                        addCheckLast(triEdges, new TriEdge(parTri, e1));
                    }

                    // Add on triPoint
                    TriPoint tp1 = new TriPoint(parTri, p1);
                    triPoints.add(tp1);
                }
            }
        }        
        
        // The first native point takes its triangle from mesh.getTri rather than getSharedTri and
        // is added even when it coincides with the point before it.
        Tri startTri = mesh.getTri(points[0]);
        triPoints.add(new TriPoint(startTri, points[0]));            
        
        WingedEdge e1 = getEdge(points[0]);
        if (e1 != null) {
            TriEdge triEdge = new TriEdge(startTri, e1);
            addCheckLast(triEdges, triEdge);
        }
        
        Pair<List<TriPoint>, List<TriEdge>> pair = new Pair<>(triPoints, triEdges);        
        Engine.TIME_ACCUM.end("GEO_JAVA");
        return pair;
    }
   
    /**
     * Boundary edges are never recorded, and an edge with the same id as the last recorded one is
     * dropped, so a run of one edge collapses to a single entry while repeats further apart are
     * kept.
     */
    private void addCheckLast(ArrayList<TriEdge> triEdges, TriEdge e2) {
        // Don't add boundary edges
        if (e2.edge.isBoundary()) return;

        if (triEdges.isEmpty() || triEdges.get(triEdges.size()-1).edge.id != e2.edge.id) {
            triEdges.add(e2);
        }
    }
    
    private ArrayList<TriEdge> getAdjacentEdges(Tri tri, Point3d point) {
        // A point at a vertex lies on two of the triangle's edges, so the list can hold more than
        // one entry.
        ArrayList<TriEdge> edges = new ArrayList<>();
        for (WingedEdgeUse eu : tri.eu) {
            WingedEdge edge = eu.wedge;
            if (isPointOnEdge(point, edge)) {
                edges.add(new TriEdge(tri, edge));
            }
        }
        return edges;
    }
    
    // Returns null if the tris are not connected
    private WingedEdge trianglesConnected(Tri tri1, Tri tri2) {
        // Adjacency is found by comparing winged-edge ids, and the first shared edge is returned.
        if (tri1 == null || tri2 == null) return null;
        
        WingedEdgeUse[] tri1Edges = tri1.eu;
        WingedEdgeUse[] tri2Edges = tri2.eu;
        
        for (WingedEdgeUse tri1Edge : tri1Edges) {
            WingedEdge triedge1 = tri1Edge.wedge;
            for (WingedEdgeUse tri2Edge : tri2Edges) {
                WingedEdge triedge2 = tri2Edge.wedge;
                if (triedge1.id == triedge2.id) {
                    return triedge1;
                }
            }
        }
        
        // if function hasn't returned early, then not adjacent tris
        return null;
    }
    
    // Checks adjacency by counting shared vertices
    private boolean trianglesConnected2(Tri tri1, Tri tri2) {
        Vertex[] tri1verts = tri1.v;
        Vertex[] tri2verts = tri2.v;
        int joints = 0;
        for (Vertex tri1vert : tri1verts) {
            for (Vertex tri2vert : tri2verts) {
                if (tri1vert.id == tri2vert.id) {
                    // Returns as soon as the second shared vertex id is counted, which means the
                    // triangles share an edge.
                    if (++joints == 2) return true;
                }
            }            
        }
        return false;
    }
    
    private Tri getSharedTri(Point3d p1, Point3d p2) {
        // Returns the first triangle in p1's list that p2's list also holds, so when both points
        // lie on a shared edge the choice follows the order of p1Tris.
        double epsilon = 1e-6;
        List<Tri> p1Tris = mesh.getTris(p1, epsilon);
        List<Tri> p2Tris = mesh.getTris(p2, epsilon);
        for (Tri tri : p1Tris) {
            if (p2Tris.contains(tri)) {
                return tri;
            }
        }
        System.out.println("Error: no shared tri: " + p1 + ", " + p2);
        return null;
    }
    
    /**
     * Exact equality with no tolerance, scanning every vertex; a point only slightly off a vertex
     * is treated as not a vertex.
     */
    private boolean isVertex(Point3d point) {
        Vertex[] verts = mesh.getVerts();
        for (Vertex v : verts) {
            if (v.p.equals(point)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first edge found through the point in the first touching triangle, or null for a
     * point strictly inside a triangle.
     */
    private WingedEdge getEdge(Point3d point) {
        for (Tri tri : mesh.getTris(point, 1e-6)) {
            ArrayList<TriEdge> adjacentEdges = getAdjacentEdges(tri, point);
            if (!adjacentEdges.isEmpty()) {
                return adjacentEdges.get(0).edge;
            }
        }
        return null;
    }
    
    private boolean isPointOnEdge(Point3d point, WingedEdge edge) {
        Vertex ev1 = edge.v1();
        Vertex ev2 = edge.v2();
        Point3d p1 = ev1.p;
        Point3d p2 = ev2.p;
        
        // The two distances add up to the edge length only on the segment, e.g. an edge of length
        // 2 with the point at its midpoint gives a difference of 0, while 0.1 off the midpoint
        // gives about 2.00998, a difference near 0.01.
        double distp1p2 = p1.distance(p2);
        double totalDist = p1.distance(point) + point.distance(p2);
        
        return totalDist - distp1p2 < 1e-10;
    }
    
    private Point3d getMidpoint(Pair<WingedEdge, DoorDir> edgePair) {
        // A missing pair or a pair with no edge yields null; otherwise the endpoints are averaged.
        if (edgePair == null || edgePair.v1 == null) {
            return null;
        }
        Point3d p1 = edgePair.v1.p1();
        Point3d p2 = edgePair.v1.p2();
        Point3d midPoint = new Point3d(p1);
        midPoint.add(p2);
        midPoint.scale(.5);
        return midPoint;
    }
    
    public Pair<List<TriPoint>, List<TriEdge>> getPath(Point3d startPos, int startTri, Point3d endPos, int endTri) {
        Pair<List<TriPoint>, List<TriEdge>> path = findPath(startPos, startTri, endPos, endTri);
        return path;
    }
    
    /**
     * True when the edges share any endpoint id, which includes an edge compared with itself.
     */
    public static boolean edgesGoThroughtVertex(WingedEdge edge1, WingedEdge edge2) {
        return edge1.v1().id == edge2.v1().id ||
                edge1.v1().id == edge2.v2().id ||
                edge1.v2().id == edge2.v1().id ||
                edge1.v2().id == edge2.v2().id;
    }    
    
    // Breadth-first search over adjacent tris, then walk the parent links back from endTri
    private ArrayList<Tri> getTriPath(Tri startTri, Tri endTri) {
        ArrayList<Tri> path = new ArrayList<Tri>();
        LinkedList<Tri> queue = new LinkedList<Tri>();
        HashSet<Tri> visited = new HashSet<Tri>();
        HashMap<Tri, Tri> parents = new HashMap<>();
        queue.add(startTri);
        visited.add(startTri);
        
        boolean found = false;
        // Each triangle keeps the parent it was first reached from, so the chain found is shortest
        // in number of triangles, and the search stops as soon as endTri appears among neighbours.
        while (!queue.isEmpty() && !found) {
            Tri curTri = queue.poll();
            // stop searching once endTri is reached
            for (WingedEdgeUse eu: curTri.eu) {
                if (found) break;
                for (Tri adjTri : eu.wedge.getAdjTris()) {
                    if (adjTri == null) continue;
                    if (adjTri.id == endTri.id) {
                        found = true;
                        parents.put(endTri, curTri);
                        break;
                    }
                    if (adjTri.id != curTri.id && !visited.contains(adjTri)) {
                        queue.add(adjTri);
                        visited.add(adjTri);
                        parents.put(adjTri, curTri);
                    }
                }
            }
        }
        // Prepending while following parents gives start-to-end order, e.g. parents E to X and X
        // to S give [S, X, E]; when endTri was never reached, the result is just [endTri].
        Tri curTri = endTri;
        boolean doneYet = false;
        path.add(0, endTri);
        while (!doneYet) {
            curTri = parents.get(curTri);
            if (curTri == null) break;
            path.add(0, curTri);
            if (curTri.id == startTri.id) {
                doneYet = true;
            }
        }
        return path;
    }
    
}
