package inferno.geom;

import inferno.data2.TriPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Triangle mesh with edge and vertex adjacency. Containment and crossing tests work on x and y
 * only.
 */
public class ConnectedMesh implements Serializable {

	static final long serialVersionUID = 1L;
	
	public final Vertex[] verts;
	public final Tri[] tris;
	public final Edge[] edges;
	/**
	 * These transient fields are rebuilt from tris after construction and after deserialization.
	 */
	private transient AABox modelBounds;
	private transient RTree<Tri> triSearch;
	
	public ConnectedMesh(
			final Vertex[] verts,
			final Edge[] edges,
			final Tri[] tris
	)
	{
		this.verts = verts;
		this.edges = edges;
		this.tris = tris;
		
		this.triSearch = this.calcTriSearch(tris);
		this.modelBounds = this.triSearch.getBoundingBox();
	}
	
	/**
	 * Necessary for serializing the cycle of adjacency relations in edges, tris, and verts.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		// Vertex.tris and Edge.t1/t2 are transient. Writing them after the default fields lets the
		// stream refer back to Tri objects already written, so shared instances stay shared.
		// readObject must visit verts and then edges in this same order.
		out.defaultWriteObject();
		for(final Vertex v : this.verts) {
			v.writeAdjacency(out);
		}
		for(final Edge edge : this.edges) {
			edge.writeAdjacency(out);
		}
	}

	/**
	 * Necessary for deserializing the cycle of adjacency relations in edges, tris, and verts;
	 * transient fields also need rebuilding.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for(final Vertex v : this.verts) {
			v.readAdjacency(in);
		}
		for(final Edge edge : this.edges) {
			edge.readAdjacency(in);
		}

		this.triSearch = this.calcTriSearch(this.tris);
		this.modelBounds = this.triSearch.getBoundingBox();
	}
	
	private RTree<Tri> calcTriSearch(final Tri[] tris) {
		final RTree<Tri> tree = new RTree<>();
		for(int i = 0; i < tris.length; ++i) {
			final Tri tri = tris[i];
			// Each triangle is indexed by the box around its three vertices.
			tree.insert(new AABox(new Point3d[] { tri.verts[0].p, tri.verts[1].p, tri.verts[2].p }), tri);
		}
		
		return tree;
	}
	
	/**
	 * Locate the triangle containing pt whose plane lies closest to pt, within a distance of 1e-6.
	 * If no such triangle can be found, then null is returned.
	 * @param pt	Point to find containing triangle of.
	 * @return Containing triangle of pt closest to its plane, or else null.
	 */
	public Tri find(final Point3d pt) {
		// One-element arrays let the lambda update the best distance and triangle. The 1e-6 radius
		// is also the starting distance bound. Each accepted triangle lowers the bound, so a later
		// triangle replaces it only if it is at least as close.
		final double[] dist = new double[1];
		dist[0] = 1e-6;
		// TODO pool objects
		final Tri[] min = new Tri[1];
		min[0] = null;
		
		this.triSearch.find(
				(ITest) new BoundingSphere(pt, dist[0]),
				(t, c) -> {
					final Plane3d plane = t.plane;
					final double d = plane.distance(pt);
					if(d <= dist[0]) {
						if(Inter3D.classifyConvexPolyPoint(
								1e-6, pt, new Point3d[] { t.verts[0].p, t.verts[1].p, t.verts[2].p }
						).positive)
						{
							min[0] = t;
							dist[0] = d;
						}
					}
				}
		);
		
		return min[0];
	}
	
	/**
	 * Find the triangle edge traversals necessary for traveling in a straight line beginning at start,
	 * in the norm direction, for length.
	 * @param srcTri	The containing triangle hint; if this is incorrect then we don't even know where to look.
	 * @param start		The point within srcTri to begin search at
	 * @param norm		The unit vector direction of search
	 * @param length	Max length of search
	 * @return	The crossing edges object, or <tt>null</tt> if the end point lies within srcTri.
	 * @throws CrossedEdgesException	If triangle traversal cannot be determined due to numerical instability.
	 */
	public EdgeCrossing getCrossedEdges(final Tri srcTri, final Point3d start, final Vector3d norm, double length)
			throws CrossedEdgesException
	{
		if(length == Double.MAX_VALUE) {
			// Double.MAX_VALUE means unbounded. It is replaced by 1.5 times the model box
			// diagonal, divided by |norm|, so end lies past the mesh. A diagonal of 10 with a unit
			// norm gives 15.
			length = this.modelBounds.getMin().distance(this.modelBounds.getMax())*1.5/norm.length();
		}
		
		final Point3d end = Util3D.linePoint(start, norm, length);

		// Only x and y are compared. end counts as inside when its projection falls in srcTri,
		// edges included.
		if(srcTri.containsExact(end)) {
			return null;
		}
		
		final double[] lineParams = new double[2];
		final Set<Tri> seen = new IdentityHashSet<>();
		final Deque<EdgeCrossNode> stack = new ArrayDeque<>();
		stack.add(new EdgeCrossNode(srcTri, null));
		
		// If the stack empties before a boundary or the triangle containing end is reached,
		// CrossedEdgesException is thrown.
		while(!stack.isEmpty()) {
			// Depth-first: pushes go to the front, so the newest crossing is explored first.
			final EdgeCrossNode node = stack.pop();
			
			final Tri tri = node.tri;
			// Each triangle is expanded at most once.
			if(!seen.add(tri)) {
				// already seen
				continue;
			}
			
			// do looping indices: i, i+1, i+2
			// likely to not intersect for both lines, but separate
			for(int i = 0; i < 3; ++i) {
				final Tri adj = tri.adj(i);

				if(adj != null && seen.contains(adj)) {
					// don't recurse into tris we just came from
					continue;
				}

				final Edge edge = tri.edges[i]; // i is edge index

				// first iteration is on the src tri, which we don't know exactly where it is on the triangle.
				// the start point is not well-defined. so for the first tri, we check with the edge as a line segment.
				// all other edges' Z coordinates are well defined, so use them as a line.
				final Util.CopLineLine inter;
				if(node.crossing == null) {
					inter = Util.copLineSegLineSegExact(start, end, edge.n1.p, edge.n2.p, lineParams);
				}
				else {
					inter = Util.copLineLineSegExact(start, end, edge.n1.p, edge.n2.p, lineParams);
				}

				// A collinear result marks the neighbour as seen, so the search does not run along
				// this edge.
				if(inter == Util.CopLineLine.INTERSECT) {
					// lineParams[0] is the fraction from start to end. Multiplied by length, it
					// gives the distance along the ray when norm is a unit vector. lineParams[1]
					// is the fraction along the edge from n1.
					double t = lineParams[0]*length;
					if(t < 0) {
						//  numerical error can cause (start, norm) to slightly miss src tri when it should intersect.
						// in this case, coplanar intersect(es) can intersect behind the start point.
						// if for some reason an intersection is detected behind the start point, move it ahead
						// FUTURE pay attention to tri derivative direction so that we actually move "forward"?
						t = 0.0;
					}
					
					final double u = lineParams[1];
					final Point3d pushedPt = Util3D.linesegPoint(edge.n1.p, edge.n2.p, u);
					
					// intersection may have occurred on line segment that is on the boundary,
					// check for that case for boundary wall interaction
					final boolean isBoundary = isBoundaryHit(edge, adj, start, norm, t);

					if(isBoundary || adj != null) {
						final EdgeCrossing.Type type = isBoundary?
							EdgeCrossing.Type.BOUNDARY
							: EdgeCrossing.Type.CROSS;
						
						// when we're on a boundary, adj is null, and we can't tell what the enter tri should be, so just
						// stick with our current one, otherwise get the adjacent one
						final Tri enterTri = adj == null? tri : adj;
						final EdgeCrossing crossing = new EdgeCrossing(
								node.crossing, edge, pushedPt, enterTri, end, new Vector3d(norm), t, type
						);
						
						// This is reached with adj non-null whenever type is CROSS, because the
						// enclosing branch requires either a boundary hit or a neighbour.
						if(type.terminal || adj.containsExact(end)) {
							// boundary hit or end point reached, so we're finished
							crossing.finalizeCrossings();
							return crossing;
						}
						else {
							// check numerical error near zero;
							// if first iteration, we have both tri and edge; find orientation and being going OUTWARD
							// else coming from different edge, just march forward without checking
							if(node.crossing == null && lineParams[0] == 0.0) {
								// we're on the first tri
								// check if we're "on" the edge; directional derivative Dot edge.norm should always be positive
								final Point3d p1 = edge.n1.p;
								final Point3d p2 = edge.n2.p;
								// this is > 0 if dest is below, so when start is above, for slight numerical error
								// < 0 should be detected
								final double o = PreciseGeom.orient2d(p1.x, p1.y, p2.x, p2.y, end.x, end.y);
								final boolean orient = tri.getEdgeOrient(i);

								// On the source tri, a hit at parameter 0 means start lies on this
								// edge. For CCW tris, orient2d is positive on the interior side of
								// an edge that runs the tri's way and negative for a reversed
								// edge. If end is on the interior side, the ray heads back inward
								// and the edge is skipped.
								if(orient && o > 0 || !orient && o < 0) {
									continue;
								}
							}
							
							// not on boundary or end point;
							// push down next crossed triangle
							stack.push(new EdgeCrossNode(adj, crossing));
						}
					}
				}
				else if(inter == Util.CopLineLine.COLINEAR) {
					// coplanar and collinear - add adjacent triangle so we don't search even in parallel with this edge
					seen.add(adj);
				}
			}
		}
		
		// we exhausted triangles before we found the ending triangle
		throw new CrossedEdgesException();
	}
	
	/**
	 * Check if intersection t occurred on edge with adjacency adj, and check that we're not moving
	 * in the direction that should give rise to a valid crossing to adj.
	 * @param edge	Crossed edge
	 * @param adj	edge's adjacent tri in exterior traversal direction
	 * @param start Ray origin
	 * @param norm	Ray unit vector direction
	 * @param t		Distance we impact edge at, presumably from crossing corner.
	 * @return	<tt>true</tt> if exited from boundary edge
	 */
	private static boolean isBoundaryHit(final Edge edge, final Tri adj, final Point3d start, final Vector3d norm, final double t) {
		if(theUtil.lt0(t, 1e-6)) {
			// impacted corner behind start, do not count a crossing
			return false;
		}
		
		boolean isBoundary = edge.isBoundary();
		
		// This handles a near-zero hit on a boundary edge. whichSide picks the side the ray heads
		// toward, and only a side with no triangle counts as leaving the mesh. A ray within 1e-9
		// of parallel falls through and counts as a boundary hit.
		if(isBoundary && theUtil.eq0(t, 1e-6)) {
			// If we start really close to the boundary and collide with it, only count a crossing if
			// we started on the front face and directed outside.
			
			
			// inside triangle:
			// pointing left when edge dir goes CCW (1)
			// pointing right when edge dir goes CW (-1)
			// cellDir * normal should be > 0
			
			// outside triangle:
			// using edge.nHat, the face pointing outside of the cell is +1
			// the face pointing inside is -1
			// cellDir * normal should be < 0

			// so condition is cellDir * normal with tol < 0 when edge.getTri(sgn) == null
			
			final double sgn = edge.whichSide(norm, 1e-9);
			if(sgn != 0) {
				return edge.getTri(sgn) == null;
			}
		}
		
		
		return isBoundary;
	}

	public static class CrossedEdgesException extends Exception {
		@Override
		public String getLocalizedMessage() {
			return "Could not finish edge crossing";
		}
	}

	/**
	 * Represents an edge along with its two connected tri's
	 */
	public static class Edge implements Serializable {
		
		static final long serialVersionUID = 1L;
		
		public final int id;
		public Vertex n1;
		public Vertex n2;
		/**
		 * t1 and t2 are restored by ConnectedMesh.readObject. A null one marks a boundary edge.
		 */
		public transient Tri t1;
		public transient Tri t2;
		
		public Edge(final int id, final Vertex n1, final Vertex n2) {
			this.id = id;
			this.n1 = n1;
			this.n2 = n2;
		}
		
		public void writeAdjacency(final ObjectOutputStream out) throws IOException {
			out.writeObject(this.t1);
			out.writeObject(this.t2);
		}
		
		public void readAdjacency(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			this.t1 = (Tri) in.readObject();
			this.t2 = (Tri) in.readObject();
		}
		
		public Tri getAdjTri(final Tri tri) {
			// Any tri other than t1 gets t1 back.
			return tri == this.t1? this.t2 : this.t1;
		}
		
		/**
		 * Classify an external vector as travelling out from this edge, or in.
		 * @param dir	Vector direction
		 * @param eps	Tolerance
		 * @return 2D cross product of the edge and dir, or 0.0 if within eps of zero
		 */
		public double whichSide(final Vector3d dir, final double eps) {
			final double cross = Util2D.cross(
					this.n2.p.x - this.n1.p.x, this.n2.p.y - this.n1.p.y,
					dir.x, dir.y
			);

			return theUtil.eq0(cross, eps) ? 0.0 : cross;
		}

		/**
		 * Get the adjacent tri for vector corresponding to side returned from {@link #whichSide(Vector3d, double)}.
		 * @param side	Vector which side of this edge
		 * @return	Adjacent triangle corresponding to side
		 */
		public Tri getTri(final double side) {
			// A side of zero maps to t1.
			return side >= 0.0? this.t1 : this.t2;
		}
		
		/**
		 * Quick check to see if this is a mesh boundary edge. This requires at least one of t1 or t2
		 * is <tt>null</tt>.
		 * @return <tt>true</tt> if this edge is on the boundary of the mesh
		 */
		public boolean isBoundary() {
			return this.t1 == null || this.t2 == null;
		}
	}

	/**
	 * Represents a 3D triangle. Verts are wound CCW.
	 * Edges[0] => verts[0,1]
	 */
	public static class Tri implements Serializable {
		
		static final long serialVersionUID = 1L;
		
		public final int id;
		public final Vertex[] verts;
		public final Plane3d plane;
		public final Edge[] edges;

		public Tri(final int id, final Vertex[] verts, final Edge[] edges) {
			this.id = id;
			this.verts = verts;
			this.edges = edges;
			
			this.plane = new Plane3d(verts[0].p, verts[1].p, verts[2].p);
		}
		
		/**
		 * Inclusive test in x and y: points on an edge or vertex count as inside, given CCW
		 * winding in the xy plane.
		 */
		public boolean containsExact(final Point3d p) {
			// do orient2d; each coord is same sign or 0
			final Point3d v0 = this.verts[0].p;
			final Point3d v1 = this.verts[1].p;
			final Point3d v2 = this.verts[2].p;

			final double d1 = PreciseGeom.orient2d(v0.x, v0.y, v1.x, v1.y, p.x, p.y);
			final double d2 = PreciseGeom.orient2d(v1.x, v1.y, v2.x, v2.y, p.x, p.y);
			final double d3 = PreciseGeom.orient2d(v2.x, v2.y, v0.x, v0.y, p.x, p.y);

			return d1 >= 0 && d2 >= 0 && d3 >= 0;
		}
		
		/**
		 * Return the opposite tri of edge i
		 * @param i	Edge index
		 * @return <tt>Null</tt> if i is a boundary edge, otherwise the adjacent tri
		 */
		public Tri adj(final int i) {
			return this.edges[i].getAdjTri(this);
		}
		
		/**
		 * Return whether the edge with same index as vertex i actually goes in the same
		 * direction, i.e. i'th vertex is on n1 of respective edge.
		 * @param i	Vertex index
		 * @return	<tt>true</tt> if edge runs in this tri in same direction, <tt>false</tt> if opposite
		 */
		public boolean getEdgeOrient(final int i) {
			return this.edges[i].n1 == this.verts[i];
		}
	}
	
	/**
	 * Represents a mesh vertex
	 */
	public static class Vertex implements Serializable {
		
		static final long serialVersionUID = 1L;
		
		public final int id;
		public final Point3d p;
		/**
		 * Restored by ConnectedMesh.readObject.
		 */
		public transient Tri[] tris;
		
		public Vertex(final int id, final Point3d p) {
			this.id = id;
			this.p = p;
		}

		@Override
		public String toString() {
			return this.p.toString();
		}
		
		public void writeAdjacency(final ObjectOutputStream out) throws IOException {
			out.writeObject(this.tris);
		}
		
		public void readAdjacency(final ObjectInputStream in) throws IOException, ClassNotFoundException {
			this.tris = (Tri[]) in.readObject();
		}
	}
	
	/**
	 * One step of a ray's path. parent links to the previous crossing, so the head is the last
	 * crossing.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing> {

		public EdgeCrossing parent;
		
		public final Edge edge;
		public final Tri enterTri;
		public final Point3d enterLoc;
		public final Vector3d tangentVel;
		public final Point3d destPt;

		/** Crossing distance (distance at which object passes this edge) */
		public final double t;
		public final Type type;

		public EdgeCrossing(
				final EdgeCrossing parent,
				final Edge edge,
				final Point3d enterLoc,
				final Tri enterTri,
				final Point3d destPt,
				final Vector3d tangentVel,
				final double t,
				final Type type)
		{
			this.parent = parent;
			this.enterTri = enterTri;
			this.enterLoc = enterLoc;
			this.destPt = destPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = type;
		}

		@Override
		public int compareTo(final EdgeCrossing o) {
			return Double.compare(this.t, o.t);
		}
		
		/**
		 * Move from this crossing to a new location inside this triangle using direct computation. 
		 */
		public Point3d traverseInTriangle(final double t) {
			// Position at path distance t, measured from this crossing's distance.
			return Util3D.linePoint(this.enterLoc, this.tangentVel, t - this.t);
		}
		
		// TODO cache crossing loc hash
		
		public static EdgeCrossing find(final TriPoint src, final Vector3d dir, final EdgeCrossing head, final double t) {
			// Walks back from head to the latest crossing at or before t. Returns null if t
			// precedes every crossing.
			EdgeCrossing c = head;
			while(c != null && t < c.t) {
				c = c.parent;
			}
			
			return c;
		}

		/**
		 * Returns the crossings from first to last.
		 */
		public List<EdgeCrossing> flatten() {
			final Deque<EdgeCrossing> deque = new ArrayDeque<>();

			EdgeCrossing cur = this;
			while(cur != null) {
				deque.addFirst(cur);
				cur = cur.parent;
			}
			
			return new ArrayList<>(deque);
		}

		/**
		 * Project the destination onto the final triangle's plane, cancel the final tangent velocity
		 * in Z direction, and derive each earlier crossing's tangent velocity from successive enter locs.
		 */
		public void finalizeCrossings() {
			// Only the last crossing keeps the ray direction, with its z cancelled. Each earlier
			// crossing gets the average velocity to the next enter point. For example, enter
			// points 4 apart along x at t = 3 and t = 5 give (2, 0, 0).
			EdgeCrossing parent = this;
			EdgeCrossing child = parent.parent;

			Util.projectAlongZ(parent.destPt, parent.destPt, parent.enterTri.plane);
			Util.projectAlongZEq(parent.enterTri.plane, parent.tangentVel);
			
			while(child != null) {
				// child's velocity runs from its own enter point to parent's enter point
				
				final double dt = parent.t - child.t;
				// Crossings within 1e-6 in t would divide by a near-zero gap, so their velocity is
				// zeroed instead.
				if(theUtil.gt0(dt, 1e-6)) {
					child.tangentVel.sub(parent.enterLoc, child.enterLoc);
					child.tangentVel.scale(1.0/dt);
				}
				else {
					// i'm there and now i'm leaving? numerical error...
					child.tangentVel.set(0, 0, 0);
				}

				parent = child;
				child = parent.parent;
			}
		}

		public static enum Type {
			/**
			 * BOUNDARY ends the search. CROSS continues into the neighbour.
			 */
			BOUNDARY(true), CROSS(false);

			public final boolean terminal;
		
			private Type(final boolean terminal) {
				this.terminal = terminal;
			}
		}
	}
	
	/**
	 * Search stack entry. crossing is null only for the source triangle, which selects the
	 * segment-segment test.
	 */
	private static class EdgeCrossNode {
		
		public final Tri tri;
		public final EdgeCrossing crossing;
		
		public EdgeCrossNode(
				final Tri tri,
				final EdgeCrossing crossing)
		{
			this.tri = tri;
			this.crossing = crossing;
		}
		
	}

}
