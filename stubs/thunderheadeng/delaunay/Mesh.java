/* Stand-in for the maker's thunderheadeng.delaunay.Mesh: a 2D constrained Delaunay triangulator with even-odd
 * region filling, optional refinement to a maximum triangle area, and Voronoi cells of the result. The
 * triangulation and the Voronoi cells are JTS's (ConformingDelaunayTriangulator, which may split constraint
 * edges with extra points, and VoronoiDiagramBuilder). */
package thunderheadeng.delaunay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulator;
import org.locationtech.jts.triangulate.ConstraintVertex;
import org.locationtech.jts.triangulate.Segment;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;
import org.locationtech.jts.triangulate.quadedge.Vertex;

public class Mesh {
	/** Rounds of area refinement at most. */
	private static final int MAX_REFINE_ROUNDS = 40;

	private final List<Coordinate> d_points = new ArrayList<>();
	/** Constraint edges: point index, point index, id. */
	private final List<int[]> d_edges = new ArrayList<>();
	private double d_maxArea;

	/** Output of the last triangulation. */
	private List<Coordinate> d_outPts;
	private int[] d_tris;
	private int[] d_adj;
	private Map<Long, Integer> d_consIds;

	public Mesh() {
	}

	/** Adds a point; returns its index. */
	public int addPoint(double x, double y) {
		d_points.add(new Coordinate(x, y));
		return d_points.size() - 1;
	}

	/** Adds a constraint edge between two point indices, tagged with id (reported in TriangulatorInfo.edgeIds). */
	public void addEdge(int a, int b, int id) {
		d_edges.add(new int[] { a, b, id });
	}

	/** Adds constraint edges given as pairs of point indices (id 0). */
	public void addEdges(int[] pairs) {
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			addEdge(pairs[i], pairs[i + 1], 0);
		}
	}

	/** Minimum-angle quality refinement is not done by this stand-in: callers pass 0 (no bound). */
	public void setMinAngle(double degrees) {
	}

	/** No refinement besides the maximum area (setMaxArea) is done by this stand-in: callers pass 0. */
	public void setRefinementOptions(int options) {
	}

	/** Triangles larger than this get points inserted at their centroids; 0 (default) means no bound. */
	public void setMaxArea(double maxArea) {
		d_maxArea = maxArea;
	}

	/**
	 * Triangulates the points honouring the constraint edges, and keeps the triangles inside the constraint
	 * edges by the even-odd rule (crossing a constraint edge toggles inside/outside; the hull's exterior is
	 * outside). The argument is accepted for the callers' sake; both of them mean the same filling.
	 * @return false if the triangulation failed or left no triangle
	 */
	public boolean triangulateEvenOdd(int options) {
		d_tris = null;
		List<Coordinate> extra = new ArrayList<>();
		try {
			for (int round = 0; round < MAX_REFINE_ROUNDS; round++) {
				triangulate(extra);
				if (d_maxArea <= 0) {
					break;
				}
				int before = extra.size();
				for (int t = 0; t < d_tris.length; t += 3) {
					Coordinate a = d_outPts.get(d_tris[t]), b = d_outPts.get(d_tris[t + 1]), c = d_outPts.get(d_tris[t + 2]);
					if (GeomTests.orient2d(a.x, a.y, b.x, b.y, c.x, c.y) / 2 > d_maxArea) {
						extra.add(new Coordinate((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3));
					}
				}
				if (extra.size() == before) {
					break;
				}
			}
		} catch (RuntimeException e) {
			d_tris = null;
			return false;
		}
		return d_tris.length > 0;
	}

	private void triangulate(List<Coordinate> extra) {
		// constraint segments and their end vertices
		Map<Coordinate, ConstraintVertex> consVerts = new HashMap<>();
		List<Segment> segs = new ArrayList<>();
		for (int[] e : d_edges) {
			Coordinate a = d_points.get(e[0]), b = d_points.get(e[1]);
			if (!a.equals2D(b)) {
				consVerts.computeIfAbsent(a, ConstraintVertex::new);
				consVerts.computeIfAbsent(b, ConstraintVertex::new);
				segs.add(new Segment(a, b, e[2]));
			}
		}
		List<ConstraintVertex> sites = new ArrayList<>();
		Set<Coordinate> seen = new HashSet<>(consVerts.keySet());
		for (List<Coordinate> l : Arrays.asList(d_points, extra)) {
			for (Coordinate c : l) {
				if (seen.add(c)) {
					sites.add(new ConstraintVertex(c));
				}
			}
		}
		ConformingDelaunayTriangulator cdt = new ConformingDelaunayTriangulator(sites, 1e-6);
		cdt.setConstraints(segs, new ArrayList<>(consVerts.values()));
		cdt.formInitialDelaunay();
		cdt.enforceConstraints();
		@SuppressWarnings("unchecked")
		List<Vertex[]> jtsTris = cdt.getSubdivision().getTriangleVertices(false);

		// index the points: the added ones first, then the ones the triangulation made
		List<Coordinate> pts = new ArrayList<>(d_points);
		Map<Coordinate, Integer> index = new HashMap<>();
		for (int i = 0; i < d_points.size(); i++) {
			index.putIfAbsent(d_points.get(i), i);
		}
		int[] tris = new int[jtsTris.size() * 3];
		int w = 0;
		for (Vertex[] tv : jtsTris) {
			for (Vertex v : tv) {
				tris[w++] = index.computeIfAbsent(v.getCoordinate(), c -> {
					pts.add(c);
					return pts.size() - 1;
				});
			}
			Coordinate a = pts.get(tris[w - 3]), b = pts.get(tris[w - 2]), c = pts.get(tris[w - 1]);
			if (GeomTests.orient2d(a.x, a.y, b.x, b.y, c.x, c.y) < 0) {
				int s = tris[w - 2];
				tris[w - 2] = tris[w - 1];
				tris[w - 1] = s;
			}
		}
		Map<Long, Integer> consIds = new HashMap<>();
		@SuppressWarnings("unchecked")
		Collection<Segment> finalSegs = cdt.getConstraintSegments();
		for (Segment s : finalSegs) {
			Integer a = index.get(s.getStart()), b = index.get(s.getEnd());
			if (a != null && b != null) {
				consIds.put(key(a, b), (Integer) s.getData());
			}
		}

		// even-odd fill over the triangle adjacency
		int[] adj = adjacency(tris);
		int nt = tris.length / 3;
		int[] parity = new int[nt];
		Arrays.fill(parity, -1);
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int t = 0; t < nt; t++) {
			for (int j = 0; j < 3 && parity[t] < 0; j++) {
				if (adj[3 * t + j] < 0) {
					parity[t] = consIds.containsKey(edgeKey(tris, t, j)) ? 1 : 0;
					queue.add(t);
				}
			}
		}
		while (!queue.isEmpty()) {
			int t = queue.poll();
			for (int j = 0; j < 3; j++) {
				int n = adj[3 * t + j];
				if (n >= 0 && parity[n] < 0) {
					parity[n] = parity[t] ^ (consIds.containsKey(edgeKey(tris, t, j)) ? 1 : 0);
					queue.add(n);
				}
			}
		}

		// keep the inside triangles, and of the made points only those they use
		int[] remap = new int[pts.size()];
		Arrays.fill(remap, -1);
		List<Coordinate> outPts = new ArrayList<>(d_points);
		for (int i = 0; i < d_points.size(); i++) {
			remap[i] = i;
		}
		int[] kept = new int[tris.length];
		int k = 0;
		for (int t = 0; t < nt; t++) {
			if (parity[t] == 1) {
				for (int j = 0; j < 3; j++) {
					int p = tris[3 * t + j];
					if (remap[p] < 0) {
						remap[p] = outPts.size();
						outPts.add(pts.get(p));
					}
					kept[k++] = remap[p];
				}
			}
		}
		Map<Long, Integer> outIds = new HashMap<>();
		for (Map.Entry<Long, Integer> e : consIds.entrySet()) {
			int a = (int) (e.getKey() >>> 32), b = (int) (long) e.getKey();
			if (remap[a] >= 0 && remap[b] >= 0) {
				outIds.put(key(remap[a], remap[b]), e.getValue());
			}
		}
		d_outPts = outPts;
		d_tris = Arrays.copyOf(kept, k);
		d_adj = adjacency(d_tris);
		d_consIds = outIds;
	}

	private static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	private static long edgeKey(int[] tris, int t, int j) {
		return key(tris[3 * t + j], tris[3 * t + (j + 1) % 3]);
	}

	/** Per triangle corner j: the triangle sharing edge (j, j+1), or -1. */
	private static int[] adjacency(int[] tris) {
		int[] adj = new int[tris.length];
		Arrays.fill(adj, -1);
		Map<Long, Integer> firstUse = new HashMap<>();
		for (int i = 0; i < tris.length; i++) {
			Integer other = firstUse.putIfAbsent(edgeKey(tris, i / 3, i % 3), i);
			if (other != null) {
				adj[i] = other / 3;
				adj[other] = i / 3;
			}
		}
		return adj;
	}

	/** The last triangulation; everything is always filled in, whatever parts are asked for. */
	public TriangulatorInfo getOutput(int parts) {
		TriangulatorInfo info = new TriangulatorInfo();
		info.points = new Point2d[d_outPts.size()];
		for (int i = 0; i < info.points.length; i++) {
			info.points[i] = new Point2d(d_outPts.get(i).x, d_outPts.get(i).y);
		}
		info.triangles = d_tris.clone();
		info.adjTris = d_adj.clone();
		List<Integer> edges = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < d_tris.length; i++) {
			int n = d_adj[i];
			if (n < 0 || n > i / 3) { // each shared edge once, from its lower-numbered triangle
				int a = d_tris[i], b = d_tris[i - i % 3 + (i + 1) % 3];
				edges.add(a);
				edges.add(b);
				ids.add(d_consIds.getOrDefault(key(a, b), -1));
			}
		}
		info.edges = edges.stream().mapToInt(Integer::intValue).toArray();
		info.edgeIds = ids.stream().mapToInt(Integer::intValue).toArray();
		return info;
	}

	/**
	 * Voronoi cells of the last triangulation's points (same order as TriangulatorInfo.points), clipped to the
	 * points' bounding box.
	 */
	public VoronoiInfo getVoronoiOutput() {
		VoronoiDiagramBuilder vb = new VoronoiDiagramBuilder();
		vb.setSites(d_outPts);
		Envelope env = new Envelope();
		for (Coordinate c : d_outPts) {
			env.expandToInclude(c);
		}
		vb.setClipEnvelope(env);
		Geometry cells = vb.getDiagram(new GeometryFactory());

		Map<Coordinate, Integer> site = new HashMap<>();
		for (int i = 0; i < d_outPts.size(); i++) {
			site.putIfAbsent(d_outPts.get(i), i);
		}
		Map<Coordinate, Integer> corner = new HashMap<>();
		List<Point2d> corners = new ArrayList<>();
		int[][] polys = new int[d_outPts.size()][];
		for (int g = 0; g < cells.getNumGeometries(); g++) {
			Geometry cell = cells.getGeometryN(g);
			Integer s = site.get((Coordinate) cell.getUserData());
			if (s == null || cell.isEmpty() || cell.getDimension() != 2) {
				continue;
			}
			Coordinate[] ring = cell.getBoundary().getCoordinates();
			int n = ring.length - 1; // closed ring
			int[] poly = new int[n];
			boolean ccw = org.locationtech.jts.algorithm.Orientation.isCCW(ring);
			for (int i = 0; i < n; i++) {
				Coordinate c = ring[ccw ? i : n - 1 - i];
				poly[i] = corner.computeIfAbsent(c, cc -> {
					corners.add(new Point2d(cc.x, cc.y));
					return corners.size() - 1;
				});
			}
			polys[s] = poly;
		}
		for (int i = 0; i < polys.length; i++) {
			if (polys[i] == null) {
				polys[i] = new int[0];
			}
		}
		VoronoiInfo vor = new VoronoiInfo();
		vor.points = corners.toArray(new Point2d[corners.size()]);
		vor.polys = polys;
		return vor;
	}
}
