package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.ConnectedMesh.Vertex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.DataCache;
import thunderheadeng.util.DataListCache;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Utility for working with mesh nodes
 */
public class NodeUtil {

	/**
	 * Find sub planes of the face, triangulate it and return the result
	 * 
	 * @param node
	 * @param maxArea
	 * @return
	 */
	public static TriangulateResult triangulate(ANode node, double maxArea) {
		// find planes that this mesh connects through triangle edges
		List<Pair<Plane3d, List<Tri>>> planarSubFaces = new ArrayList<>();
		Set<Tri> visited = new IdentityHashSet<>();
		// the origin is marked here because the search only marks the neighbours it pushes.
		for (Tri t : node.getMesh()) {
			if (!visited.add(t))
				continue;
			List<Tri> planarTris = new ArrayList<>();
			Plane3d plane = findConnectedPlanarFaces(t, planarTris, visited, t2 -> t2.node == node);
			if (planarTris.isEmpty()) {
				continue; // should never happen
			}
			planarSubFaces.add(new Pair<>(plane, planarTris));
		}

		// triangulate all subfaces
		List<TriInfo> allTriInfo = new ArrayList<>();

		// edge length of an equilateral triangle with the target area
		double maxEdge = Math.sqrt((2.0 * maxArea) / Math.sin(Math.toRadians(60d)));
		planarSubFaces.parallelStream().forEach(planeTris -> {
			try {
				// each task builds its own triangulator, so no Mesh instance is shared between
				// threads.
				Mesh triangulator = new Mesh();
				triangulator.setRefinementOptions(0);
				triangulator.setMaxArea(maxArea);
				TriInfo subFaceTriInfo = triangulate(planeTris.v2, planeTris.v1, maxEdge, triangulator);

				// put into reduction collection
				synchronized (allTriInfo) {
					// ArrayList is not thread safe and several sub faces finish concurrently; the
					// order of allTriInfo therefore varies between runs, and so do the vertex and
					// triangle ids.
					allTriInfo.add(subFaceTriInfo);
				}
			} catch (Throwable e) {
				// a sub face that fails to triangulate, including an empty one, is left out of the
				// result and the rest continue.
				e.printStackTrace();
			}
		});

		// reduce the subfaces into a unified mesh
		TriInfo unified;
		// with one sub face its arrays are used as they are; with none the loop below yields an
		// empty mesh.
		if (allTriInfo.size() == 1) {
			unified = allTriInfo.get(0);
		} else {
			// unified vertex index for each distinct point
			DataListCache pointIndex = new DataListCache();

			// generate complete mesh from sub faces
			ArrayList<Integer> verts = new ArrayList<>();
			ArrayList<Integer> tris = new ArrayList<>();
			List<EdgeData> triEdges = new ArrayList<>();
			ArrayList<Integer> triAdjacency = new ArrayList<>();
			for (TriInfo subFaceTriInfo : allTriInfo) {
				verts.clear();
				verts.ensureCapacity(subFaceTriInfo.verts.length);

				// convert to the unified mesh for the node
				Integer[] triToMeshVertex = new Integer[subFaceTriInfo.verts.length];
				for (int i = 0; i < subFaceTriInfo.verts.length; i++) {
					// map this vertex to the unified node triangulation
					Integer unifiedIndex = pointIndex.get(subFaceTriInfo.verts[i]);

					// add instance
					verts.add(unifiedIndex);

					triToMeshVertex[i] = unifiedIndex;
				}

				// map and add each triangle
				int trianglesOff = tris.size();
				tris.ensureCapacity(tris.size() + subFaceTriInfo.tris.length);
				// points equal across sub faces map to one unified index, which joins sub faces
				// along shared boundaries.
				for (int i : subFaceTriInfo.tris) {
					tris.add(triToMeshVertex[i]);
				}

				// edge data can be added directly because it doesn't reference vertex IDs
				triEdges.addAll(Arrays.asList(subFaceTriInfo.triEdges));

				// need to remap triangle adjacency from sub face to node
				triAdjacency.ensureCapacity(triAdjacency.size() + subFaceTriInfo.triAdjacency.length);
				for (int i : subFaceTriInfo.triAdjacency) {
					triAdjacency.add(i + trianglesOff);
				}
			}

			// convert back to the TriInfo structure that expects array
			unified = new TriInfo(
			// arrays the size needed and cast to the correct type
					(Point3d[]) pointIndex.toArray(Point3d.class), theUtil.toIntArray(tris), triEdges.toArray(new EdgeData[triEdges.size()]), theUtil.toIntArray(triAdjacency));
		}

		return convertTriInfo(node, unified);

	}

	private static TriangulateResult convertTriInfo(ANode node, TriInfo unified) {

		// one vertex per triangulated point
		List<Vertex> verts = new ArrayList<Vertex>(unified.verts.length);

		for (int i = 0; i < unified.verts.length; i++)
			verts.add(new Vertex(i, unified.verts[i]));

		// edge data to the door edges carrying it
		DataCache<EdgeData, List<WingedEdge>> doorVerts = new DataCache<>(new HashMap<>(),
				key -> new ArrayList<>());
		for (WingedEdge wedge : node.getDoorEdges())
			doorVerts.get(wedge.data).add(wedge);

		// map from edge (indices) to connecting mesh edges
		Map<IxEdge, ConnectedMesh.Edge> edgeMap = new LinkedHashMap<>();
		// ConnectedMesh.Edge instances will be added to the triangles and then an array of them will be created and added to the mesh
		// if the array is constructed with the triangle edges instances, then they won't be properly connected to the mesh edges instances
		Function<IxEdge, ConnectedMesh.Edge> edgeGen = keyEdge -> {
			ConnectedMesh.Vertex n1 = verts.get(keyEdge.first);
			ConnectedMesh.Vertex n2 = verts.get(keyEdge.second);
			// computeIfAbsent runs this before inserting the key, so edgeMap.size() is the index
			// the new edge will get, matching its position in edgeMap.values() when the mesh is
			// built.
			return new ConnectedMesh.Edge(edgeMap.size(), n1, n2);
		};

		ConnectedMesh.Tri[] tris = new ConnectedMesh.Tri[unified.tris.length / 3];

		// temporary lookup table of door edges to vertices
		DataCache<WingedEdge, List<Vertex>> doorVertsOut = new DataCache<>(new LinkedIdentityHashMap<>(),
				key -> new ArrayList<>(2));

		// triangle edges need to be mapped back to global edges
		Map<ConnectedMesh.Edge, EdgeData> tempEdgeMap = new LinkedIdentityHashMap<>();

		// connect vertices and edges to triangles
		for (int i = 0; i < unified.tris.length; i += 3) {
			//
			// connect vertices to triangle
			//
			ConnectedMesh.Vertex[] triVerts = new ConnectedMesh.Vertex[3];
			for (int j = 0; j < 3; j++)
				// get the existing vertex for this triangle
				triVerts[j] = verts.get(unified.tris[i + j]);

			//
			// connect edges to triangle
			//
			ConnectedMesh.Edge[] triEdges = new ConnectedMesh.Edge[3];
			for (int j = 0; j < 3; j++) {
				// get the two connected vertices
				int firstId = unified.tris[i + j];
				// we use the PLUSONEMODTHREE and MINUSONEMODTHREE arrays so the triangles can be processed with a for loop and avoid modulo calculations
				int secondId = unified.tris[i + PLUSONEMODTHREE[j]];

				// lookup the winged edge data associated with this edge
				EdgeData wEdgeData = unified.triEdges[i + j];

				// get or add the edge that corresponds to this edge, edges of type 4 keep their direction
				IxEdge ixEdge;
				// a type 4 edge between the same two vertices in opposite directions becomes two
				// separate mesh edges.
				if (wEdgeData.type == 4)
					ixEdge = new IxEdgeDirected(firstId, secondId);
				else
					ixEdge = new IxEdge(firstId, secondId);
				ConnectedMesh.Edge triEdge = edgeMap.computeIfAbsent(ixEdge, edgeGen);

				// connect triangle to generated edge
				triEdges[j] = triEdge;

				// add association of the edge to the corresponding winged edge data
				tempEdgeMap.put(triEdge, wEdgeData);
			}

			// generate new triangle with the connected vertices and edges
			ConnectedMesh.Tri newTri = new ConnectedMesh.Tri(i / 3, triVerts, triEdges);

			// connect edges to triangle and triangles to edges
			for (int j = 0; j < 3; j++) {
				ConnectedMesh.Edge triEdge = triEdges[j];

				// setup edge connectivity
				if (triEdge.n1 == triVerts[j]) {
					assert triEdge.t1 == null : "encountered non-manifold sub-mesh";
					triEdge.t1 = newTri;
				} else {
					assert triEdge.n2 == triVerts[j];
					assert triEdge.t2 == null : "encountered non-manifold sub-mesh";
					triEdge.t2 = newTri;
				}
			}

			tris[newTri.id] = newTri;
		}

		// give every edge-connected group of triangles around a vertex its own vertex instance
		Deque<ConnectedMesh.Tri> stack = new ArrayDeque<>();
		Set<ConnectedMesh.Tri> stackVisited = new IdentityHashSet<>();

		// unique vertices, insertion order defines the vertex ids
		Set<ConnectedMesh.Vertex> uniqueVerts = new LinkedIdentityHashSet<>();

		// split vertices so each group of triangles joined through edges around a point gets its
		// own Vertex; a fan touching only at the point ends up with one vertex per fan, and ids
		// follow insertion order from 0.
		for (ConnectedMesh.Tri tt : tris)
			// iterate over the 3 vertices
			for (int j = 0; j < 3; j++) {
				// get the vertex to replace
				Vertex existing = tt.verts[j];

				// if the vertex is already in the set, don't process it
				if (uniqueVerts.contains(existing))
					continue;

				// generate the replacement merged vertex
				Vertex merged = new Vertex(uniqueVerts.size(), existing.p);
				// add it to the unique set
				uniqueVerts.add(merged);

				// use a depth first search starting from the initial triangle to visit all connected triangles and replace the vertex
				stack.push(tt);
				stackVisited.add(tt);

				while (!stack.isEmpty()) {
					ConnectedMesh.Tri current = stack.pop();

					// use identity comparison 
					int vec = -1;
					for (int k = 0; k < 3; k++) {
						if (current.verts[k] == existing) {
							vec = k;
							break;
						}
					}

					// replace if it exists
					if (vec != -1) {
						current.verts[vec] = merged;

						// merge connecting edges which contain existing vertex
						ConnectedMesh.Edge[] touching = new ConnectedMesh.Edge[] {
						// the first and last edge of the triangle touch the original vertex
								current.edges[vec], current.edges[MINUSONEMODTHREE[vec]] };
						// for vec = 0 these are edges[0] (v0 to v1) and edges[2] (v2 to v0).
						for (ConnectedMesh.Edge edge : touching) {
							if (edge.n1 == existing)
								edge.n1 = merged;
							else if (edge.n2 == existing)
								edge.n2 = merged;
						}

						// add adjacent triangles to the stack if they haven't been visited yet
						for (ConnectedMesh.Edge edge : touching) {
							ConnectedMesh.Tri adjTri = edge.getAdjTri(current);
							if (adjTri == null)
								continue;
							if (stackVisited.add(adjTri))
								stack.push(adjTri);
						}
					}
				}

				// each vertex search starts fresh, so a triangle may be visited again for one of
				// its other vertices.
				stackVisited.clear();
			}

		// build list of triangles that share each vertex
		DataCache<ConnectedMesh.Vertex, List<ConnectedMesh.Tri>> vertToTri = new DataCache<>(new IdentityHashMap<>(),
				vert -> new ArrayList<>());
		for (ConnectedMesh.Tri tt : tris)
			for (ConnectedMesh.Vertex vert : tt.verts)
				vertToTri.get(vert).add(tt);
		// place them into the vertices
		vertToTri.map.entrySet().forEach(kvp -> {
			ConnectedMesh.Vertex key = kvp.getKey();
			List<ConnectedMesh.Tri> val = kvp.getValue();
			key.tris = theUtil.toArray(val, ConnectedMesh.Tri.class);
		});

		// re-associate vertices to the winged edges
		for (Map.Entry<ConnectedMesh.Edge, EdgeData> entry : tempEdgeMap.entrySet()) {
			ConnectedMesh.Edge edge = entry.getKey();
			EdgeData data = entry.getValue();
			// doorVerts is a HashMap, so EdgeData is matched by equals rather than identity.
			List<WingedEdge> wedges = doorVerts.map.get(data);
			if (wedges == null)
				continue; // no door edges for this data

			ConnectedMesh.Vertex vp1 = edge.n1;
			ConnectedMesh.Vertex vp2 = edge.n2;
			// connect vertex pair to winged edges sharing the same data
			for (WingedEdge wedge : wedges) {
				List<Vertex> doorVertList = doorVertsOut.get(wedge);
				// each vertex appears once per door edge list, even when several triangle edges
				// share it.
				if (!doorVertList.contains(vp1))
					doorVertList.add(vp1);
				if (!doorVertList.contains(vp2))
					doorVertList.add(vp2);
			}
		}

		// vertex ids match their position in uniqueVerts and edge ids match their position in
		// edgeMap; mesh.verts[id] lookups depend on this.
		ConnectedMesh finalMesh = new ConnectedMesh(theUtil.toArray(uniqueVerts, ConnectedMesh.Vertex.class),
				theUtil.toArray(edgeMap.values(), ConnectedMesh.Edge.class), tris);

		// triEdgeData runs parallel to unified.tris: entry 3 * t + j belongs to the edge from
		// vertex j to vertex j + 1 of triangle t.
		return new TriangulateResult(finalMesh, doorVertsOut.map, unified.triEdges);
	}

	/**
	 * doorVerts is keyed by identity, so lookups need the same WingedEdge instances as
	 * node.getDoorEdges().
	 */
	public static class TriangulateResult {
		public final ConnectedMesh mesh;
		public final Map<WingedEdge, List<ConnectedMesh.Vertex>> doorVerts;
		public final EdgeData[] triEdgeData;

		public TriangulateResult(ConnectedMesh mesh, Map<WingedEdge, List<ConnectedMesh.Vertex>> doorVerts,
				EdgeData[] triEdgeData) {
			this.mesh = mesh;
			this.doorVerts = doorVerts;
			this.triEdgeData = triEdgeData;
		}
	}

	/** triangulated points, triangle indices, edge data per triangle edge and triangle adjacency */
	private static class TriInfo {
		public final Point3d[] verts;
		public final int[] tris;
		public final EdgeData[] triEdges;
		public final int[] triAdjacency;

		public TriInfo(Point3d[] verts, int[] tris, EdgeData[] triEdges, int[] triAdjacency) {
			super();
			this.verts = verts;
			this.tris = tris;
			this.triEdges = triEdges;
			this.triAdjacency = triAdjacency;
		}

	}

	/**
	 * entry j holds (j + 1) % 3 and (j + 2) % 3, the next and previous corner of a triangle.
	 */
	private static final int[] PLUSONEMODTHREE = new int[] { 1, 2, 0 };
	private static final int[] MINUSONEMODTHREE = new int[] { 2, 0, 1 };

	/**
	 * Convert the triangles in the input collection into triangle mesh
	 * 
	 * @param planeTris
	 * @param planeDouble
	 * @param maxEdgeLength
	 * @param delaBella
	 * @return triangulated points, triangles and their edge data
	 * @throws Exception
	 */
	private static TriInfo triangulate(List<Tri> planeTris, Plane3d planeDouble, double maxEdgeLength, Mesh delaBella)
			throws Exception {
		// thrown into the parallel task, which drops this sub face.
		if (planeTris.isEmpty())
			throw new Exception("No triangles");

		thunderheadeng.geometry.Plane3d plane = new thunderheadeng.geometry.Plane3d(planeDouble.x, planeDouble.y,
				planeDouble.z, planeDouble.w);

		// convert to local space
		Matrix4d w2l = thunderheadeng.geometry.Util.getWorldToLocalXform(plane);

		// this is a map from the point in local space to the index from the delaBella
		Map<Point2d, Integer> pointToTriIndex = new LinkedHashMap<>();
		// maps the local 2d point to the world point
		Map<Point2d, Point3d> ixToPoint = new HashMap<>();
		// if the point exists, return its index
		// otherwise, add it to the map and to the delaBella
		Function<Point3d, Integer> add2DTri = pp -> {
			// only x and y of the local point are kept; points differing only in local z merge
			// into one index and the last world point registered for it wins.
			Point3d local = Util3D.xform(w2l, pp, true);
			Point2d flat = new Point2d(local.x, local.y);

			// only needed if we need to reverse look up the original point
			ixToPoint.put(flat, pp);

			// like edgeGen, this runs before the key is inserted, so the current map size is the
			// index of the point just passed to addPoint; the map and the triangulator's point
			// list grow in step.
			Function<Point2d, Integer> adder = pp2d -> {
				// add to mesh, we do this so we're not doing it multiple times for duplicate points down below
				delaBella.addPoint(pp2d.x, pp2d.y);
				// we add the data at the end, the total number of points added is the existing map size

				return pointToTriIndex.size();
			};

			// if no existing index, call the adder and add it
			return pointToTriIndex.computeIfAbsent(flat, adder);
		};

		//
		// convert the edges to global edge triangle index
		// keep track of the edge data and the corresponding edge
		// which is a key for the edge data in order to create a mapping table between triangle edges and winged edges
		//

		DataListCache triEdgeData = new DataListCache();
		// we need to use an additional data entry to mark the edges that aren't used by winged edges
		int dataBaseIndex = 3;
		// reserve slot 0 for edges with no winged edge data; any triangle edge missing from
		// triEdgeToDataInt resolves to this entry.
		triEdgeData.get(new EdgeData(null, 0));
		IdentityHashSet<Tri> planeTrisSet = new IdentityHashSet<>(planeTris);
		BiPredicate<Tri, WingedEdge> boundsTest = (ft, wEdge) -> {
			// true if the edge borders no triangle of this sub face
			Tri adjTri = wEdge.getAdjTri(ft);
			return adjTri == null || !planeTrisSet.contains(adjTri);
		};
		Predicate<WingedEdge> isBoundary = wEdge -> {
			// non-manifold edges count as boundary
			return wEdge.t1 == null || wEdge.t2 == null || wEdge.isBoundary();
		};

		Set<WingedEdge> pushed = new IdentityHashSet<>();

		ToDoubleBiFunction<Point3d, Point3d> comparePoints = (np1, np2) -> {
			if (np1.x != np2.x)
				return np1.x - np2.x;
			if (np1.y != np2.y)
				return np1.y - np2.y;

			return np1.z - np2.z;
		};

		for (Tri tt : planeTris) {
			for (WingedEdgeUse use : tt.eu) {
				WingedEdge wEdge = use.wedge;

				// a winged edge shared by two triangles of the sub face is constrained only once.
				if (!pushed.add(wEdge))
					continue;

				// boundary and non-manifold edges are always constraints; internal edges only
				// where the neighbouring triangle lies outside this sub face.
				boolean isInternal = !isBoundary.test(wEdge) && wEdge.isInternal();

				// skip internal edges that don't border the sub face
				if (isInternal && !boundsTest.test(tt, wEdge))
					continue;

				// sort points
				Point3d p1 = wEdge.p1();
				Point3d p2 = wEdge.p2();
				// fix the endpoint order so a winged edge processed by two sub faces is split from
				// the same end with the same fractions, giving identical intermediate points that
				// merge into one unified vertex.
				if (comparePoints.applyAsDouble(p1, p2) > 0) {
					Point3d swap = p2;
					p2 = p1;
					p1 = swap;
				}

				// first add vertices to mesh
				int ix1 = add2DTri.apply(p1);

				// edge ids given to the triangulator are data indices shifted up by dataBaseIndex;
				// the lookup table further down subtracts it again.
				int euri = triEdgeData.indexOf(wEdge.data) + dataBaseIndex;

				// create segmented edge based on the target edge length
				// segment length is fixed to the supplied value, that way all boundaries should always generate
				// and not create breaks in the edge

				double pDis = p1.distance(p2);

				if (pDis <= maxEdgeLength) { // just complete whole edge
					int ix2 = add2DTri.apply(p2);

					// endpoints that land on the same 2D point would make a zero length
					// constraint, so no edge is added.
					if (ix1 != ix2)
						delaBella.addEdge(ix1, ix2, euri);
				} else { // edge needs to be segmented

					// start of the current segment
					int segId = ix1;

					// number of segments to create
					int division = (int) Math.ceil(pDis / maxEdgeLength);
					// for an edge of length 2.5 with maxEdgeLength 1, division is 3 and the inner
					// points sit at 1/3 and 2/3.
					double fraction = 1d / division;

					// create the internal edges
					for (int i = 1; i < division; i++) { // first point is already calculated by the parent loop, we stop
															// before the last one
						Point3d p3 = Util3D.lerp(p1, p2, i * fraction);

						int ix3 = add2DTri.apply(p3);
						// segments whose points collapse in 2D are skipped and segId stays put,
						// keeping the chain connected.
						if (segId != ix3) {
							delaBella.addEdge(segId, ix3, euri);
							segId = ix3;
						}
					}

					// final check to connect to ix2
					int ix2 = add2DTri.apply(p2);
					if (segId != ix2)
						delaBella.addEdge(segId, ix2, euri);
				}

			}
		}

		if (!delaBella.triangulateEvenOdd(1))
			throw new Exception("Could not triangulate connected area");

		TriangulatorInfo output = delaBella.getOutput(5);

		// generate a lookup table for joining triangle edges (globally indexed for triangles) back to the original
		Map<IxEdge, Integer> triEdgeToDataInt = new HashMap<>();
		for (int i = 0; i < output.edgeIds.length; i++) {
			int id = output.edgeIds[i];
			// skip internal edges
			if (id == -1)
				continue;

			int off = i * 2;
			IxEdge edge = new IxEdge(output.edges[off + 0], output.edges[off + 1]);
			triEdgeToDataInt.put(edge, id);
		}

		// reconstruct the point cloud from the output. We use the original world points whenever one is available
		Point3d[] triangulatePoints = new Point3d[output.points.length];
		Matrix4d l2w = thunderheadeng.geometry.Util.getLocalToWorldXform(plane);
		for (int i = 0; i < output.points.length; i++) {
			Point2d p2d = output.points[i];
			// exact Point2d lookup; original points keep their world coordinates instead of a
			// round trip through w2l and l2w, so boundary points shared by sub faces stay bitwise
			// equal.
			Point3d p3d = ixToPoint.get(p2d);
			if (p3d == null) // new point, convert the local point to world space
				p3d = Util3D.xform(l2w, new Point3d(p2d.x, p2d.y, 0), true);
			triangulatePoints[i] = p3d;
		}

		//
		// generate triangle edge map
		//

		// convert winged edge data list into array
		EdgeData[] datas = (EdgeData[]) triEdgeData.toArray(EdgeData.class);

		// map each triangle edge to its winged edge data
		EdgeData[] triangleEdges = new EdgeData[output.triangles.length];
		for (int i = 0; i < output.triangles.length; i += 3) {
			for (int j = 0; j < 3; j++) {
				int k = i + j;
				int v1 = output.triangles[k];
				int v2 = output.triangles[i + PLUSONEMODTHREE[j]];

				// get the edge data for this local index
				IxEdge edge = new IxEdge(v1, v2);
				// a missing edge falls back to dataBaseIndex, giving 0, the placeholder entry; an
				// id of 5 gives datas[2].
				int ix = triEdgeToDataInt.getOrDefault(edge, dataBaseIndex) - dataBaseIndex;

				triangleEdges[k] = datas[ix];
			}
		}

		return new TriInfo(triangulatePoints, output.triangles, triangleEdges, output.adjTris);
	}

	/**
	 * Find planes that this triangle connects to through common edges and add them to the result collection
	 * 
	 * @param origin origin triangle, might already be in the results collection
	 * @param result collection that triangles should be added to
	 * @param visited collection used to track which triangles have already been processed
	 * @param subFaceTest function returning true if the triangle should be included as part of this subface
	 * @return
	 */
	private static Plane3d findConnectedPlanarFaces(Tri origin, List<Tri> result, Set<Tri> visited,
			Predicate<Tri> subFaceTest) {
		Deque<Tri> stack = new ArrayDeque<>();
		stack.push(origin);
		Vector3d planeNormal = origin.normal;

		while (!stack.isEmpty()) {
			Tri current = stack.pop();
			// special case since this will always get processed, but won't be assigned and added to the result by the parent
			result.add(current);
			for (WingedEdgeUse use : current.eu) {
				// boundaries do not connect triangles

				if (!use.wedge.isInternal())
					continue;

				Tri adjTri = use.wedge.getAdjTri(current);

				// check if tri should be added
				if (adjTri == null)
					continue;
				Vector3d adjNormal = adjTri.normal;
				if (visited.contains(adjTri))
					continue;

				// compared against the origin normal, not the current triangle's, so small
				// differences cannot chain across many triangles.
				if (!planeNormal.epsilonEquals(adjNormal, 1e-12))
					continue;

				// check test
				if (!subFaceTest.test(adjTri))
					continue;

				visited.add(adjTri);
				stack.push(adjTri);
			}
		}

		// return the plane of the origin triangle
		return origin.plane;
	}

	/**
	 * Returns the min and max values in the vertex distances as a two-element array
	 * 
	 * @param vertDistances
	 * @return
	 */
	public static float[] getRange(float[] vertDistances) {
		// empty input returns {Float.MAX_VALUE, -Float.MAX_VALUE}; an unreached infinite distance
		// makes max infinite.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (float f : vertDistances) {
			if (f < min)
				min = f;
			if (f > max)
				max = f;
		}
		return new float[] { min, max };
	}

	/**
	 * Generate a distance field from door vertices
	 * 
	 * @param nodeId
	 * @param mesh
	 * @param tree
	 * @param doorVerts
	 * @return
	 */
	public static ValueFld getNodeDoorDistances(int nodeId, ConnectedMesh mesh, TriInterpolator3d[] tree,
			Collection<ConnectedMesh.Vertex> doorVerts) {
		float[] vertDistances = NodeUtil.calcVDists(mesh, doorVerts);
		float[] range = getRange(vertDistances);
		return new ValueFld(nodeId, mesh, tree, vertDistances, range);
	}

	private static float[] calcVDists(ConnectedMesh mesh, Collection<ConnectedMesh.Vertex> doorVerts) {
		float[] distances = new float[mesh.verts.length];
		Arrays.fill(distances, Float.POSITIVE_INFINITY);
		NodeUtil.pushZero(distances, mesh, doorVerts);
		return distances;
	}

	private static void pushZero(float[] vertDistances, ConnectedMesh mesh, Collection<ConnectedMesh.Vertex> roots) {
		// priority queue so vertices are processed in distance order which causes far
		// less updates
		Queue<PushNode> queue = new PriorityQueue<>();
		// root ids index mesh.verts, so roots must be vertices of this mesh; a duplicate root only
		// adds a stale entry.
		for (ConnectedMesh.Vertex root : roots)
			queue.add(new PushNode(root.id, 0));

		// local set is reused for all iterations
		IdentityHashSet<ConnectedMesh.Vertex> fv = new IdentityHashSet<>();

		while (!queue.isEmpty()) {
			PushNode node = queue.remove();
			ConnectedMesh.Vertex vertex = mesh.verts[node.vert];
			float val = node.val;


			// lazy deletion: stale queue entries with a value no better than the settled distance
			// are dropped here. Vertices unreachable from any root stay at positive infinity.
			if (val < vertDistances[node.vert]) {
				vertDistances[node.vert] = val;
				fv.clear();// clear set so each neighbour of this vertex is pushed once
				for (ConnectedMesh.Tri tri : vertex.tris) {

					// process the adjacent vertices
					for (Vertex adjVert : tri.verts) {
						if (adjVert == vertex)
							continue;
						// a neighbour shared by two triangles around this vertex is queued only
						// once per settle.
						if (fv.add(adjVert)) {
							float dist = (float) vertex.p.distance(adjVert.p);
							float proposed = val + dist;
							queue.add(new PushNode(adjVert.id, proposed));
						}
					}
				}
			}
		}
	}

	/**
	 * Use the vertices with the max value in the field as sinks and carry out a sink calculation on the mesh
	 * 
	 * @param input
	 * @param tree
	 * @param fldIn
	 * @param distEps epsilon for comparing vertex distances
	 * @return
	 */
	public static VectorFld calcMaxDistVectorFld(ConnectedMesh input, TriInterpolator3d[] tree, ValueFld fldIn,
			double distEps) {

		List<Vertex> sources = new ArrayList<>();
		double maxDist = Double.NEGATIVE_INFINITY;
		// vertices within distEps of the running maximum are kept as ties; a value beyond it by
		// more than distEps restarts the list.
		for (Vertex vertex : input.verts) {
			double val = fldIn.vertVals.applyAsDouble(vertex.id);
			int comp = theUtil.compare(val, maxDist, distEps);
			if (comp > 0) {
				sources.clear();
				sources.add(vertex);
				maxDist = val;
			} else if (comp == 0)
				sources.add(vertex);
		}

		VectorFld sinkFld = calcSinkVectorFld(input, tree, sources);

		return sinkFld;
	}

	public static VectorFld calcSinkVectorFld(ConnectedMesh input, TriInterpolator3d[] tree,
			Collection<Vertex> sinkVerts) {
		int[] vertSinks = calcVertSinks(input, sinkVerts);
		VectorFld sinkFld = new VectorFld(input, tree, vertSinks);
		return sinkFld;
	}

	private static int[] calcVertSinks(ConnectedMesh input, Collection<Vertex> sinkVerts) {
		int[] distances = new int[input.verts.length];
		NodeUtil.pushSinks(distances, input, sinkVerts);
		return distances;
	}

	private static void pushSinks(int[] vertSinks, ConnectedMesh mesh, Collection<Vertex> sinks) {
		// with no sinks every vertex is its own sink.
		if (sinks.isEmpty()) {
			for (int i = 0; i < vertSinks.length; i++)
				vertSinks[i] = i;
			return;
		}

		// priority queue so vertices are processed in distance order which causes far less updates

		Queue<SinkNode> queue = new PriorityQueue<NodeUtil.SinkNode>();

		for (Vertex sink : sinks)
			queue.add(new SinkNode(sink.id, sink.id, 0));

		// vertices never reached keep sink 0 from the array default.
		float[] vertDistances = new float[vertSinks.length];
		Arrays.fill(vertDistances, Float.POSITIVE_INFINITY);

		// local set is reused for all iterations
		IdentityHashSet<ConnectedMesh.Vertex> fv = new IdentityHashSet<>();

		while (!queue.isEmpty()) {
			SinkNode node = queue.remove();
			ConnectedMesh.Vertex vertex = mesh.verts[node.vert];
			float dist = node.dist;

			if (dist < vertDistances[node.vert]) {
				vertSinks[node.vert] = node.sink;
				vertDistances[node.vert] = dist;

				fv.clear();// clear set so each neighbour of this vertex is pushed once
				for (ConnectedMesh.Tri tri : vertex.tris) {
					// process the adjacent vertices
					for (Vertex adjVert : tri.verts) {
						if (adjVert == vertex)
							continue;
						if (fv.add(adjVert)) {
							float mdist = (float) vertex.p.distance(adjVert.p);
							float proposed = dist + mdist;
							// the stored sink is the vertex this one was reached from, not the
							// root; sinks record themselves, so following vertSinks from any
							// reached vertex steps toward its nearest sink.
							queue.add(new SinkNode(adjVert.id, node.vert, proposed));
						}
					}
				}
			}
		}

	}

	/** node used for shortest distance calculation */
	private static class PushNode implements Comparable<PushNode> {
		public final int vert;
		public final float val;

		public PushNode(int vert, float val) {
			super();
			this.vert = vert;
			this.val = val;
		}

		@Override
		public int compareTo(PushNode o) {
			return Float.compare(val, o.val);
		}
	}

	/** node used for shortest sink calculation */
	private static class SinkNode implements Comparable<SinkNode> {
		public final int vert;
		public final int sink;

		public final float dist;

		public SinkNode(int vert, int sink, float dist) {
			super();
			this.vert = vert;
			this.sink = sink;
			this.dist = dist;
		}

		@Override
		public int compareTo(SinkNode o) {
			return Float.compare(dist, o.dist);
		}
	}

	public static ValueFld getMinValues(int fldId, Collection<? extends ValueFld> fields) {
		// empty input gives null, and a single field is returned as it is, ignoring fldId.
		if (fields.isEmpty())
			return null;
		if (fields.size() == 1)
			return fields.iterator().next();
		assert theUtil.isUniform(theUtil.map(fields, vf -> vf.mesh));
		assert theUtil.isUniform(theUtil.map(fields, vf -> vf.triInfo), (t1, t2) -> t1 == t2);

		ValueFld in = fields.iterator().next();

		int vertCount = in.mesh.verts.length;

		float[] found = new float[vertCount];
		Arrays.fill(found, Float.POSITIVE_INFINITY);
		// each index reads and writes only its own slot, so the parallel update keeps a running
		// per-vertex minimum across fields.
		for (ValueFld fld : fields)
			theUtil.parallelSetAll(found, ix -> Math.min(found[ix], (float) fld.vertVals.applyAsDouble(ix)));

		float[] range = getRange(found);
		return new ValueFld(fldId, in.mesh, in.triInfo, found, range);
	}

	/**
	 * ixEdge but it's directed, first vertex is the start point
	 */
	private static class IxEdgeDirected extends IxEdge {

		public IxEdgeDirected(int first, int second) {
			super(first, second);
		}

		/**
		 * keeps the inherited order independent hash; directed edges that are equal have the same
		 * index sum, so the hash stays consistent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (!(obj instanceof IxEdgeDirected))
				return false;
			IxEdgeDirected other = (IxEdgeDirected) obj;
			return this.first == other.first && this.second == other.second;
		}
	}

	/**
	 * Undirected edge between two vertex (indices)
	 */
	private static class IxEdge {
		public final int first;
		public final int second;

		public IxEdge(int pt1, int pt2) {
			this.first = pt1;
			this.second = pt2;
		}

		/**
		 * (2, 5) and (5, 2) have the same sum, so both orders land in the same bucket.
		 */
		public int hashCode() {
			// order independent hash of the two indices
			return 0xFA938 ^ (this.first + this.second);
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			else if (!(obj instanceof IxEdge))
				return false;
			IxEdge other = (IxEdge) obj;
			// equal iff vertex indices match regardless of order
			return (this.first == other.first && this.second == other.second)
					|| (this.first == other.second && this.second == other.first);
		}
	}

}
