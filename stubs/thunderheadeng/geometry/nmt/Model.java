/* Stand-in for the maker's thunderheadeng.geometry.nmt.Model: a small non-manifold polygon model. Planar
 * polygon faces and line edges are added with group numbers; the model then splits them against each other:
 * coplanar faces are overlaid (each resulting face lists the groups of the input faces it lies in), faces in
 * other planes cut a face along their line of intersection, and every edge lists the groups of the input
 * edges it lies on and of the input faces through whose inside it runs. The planar overlay is JTS's (noding
 * by union, then polygonizing). */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.operation.union.UnaryUnionOp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;

public class Model {
	/** Distance within which a point counts as on a plane or an edge. */
	private static final double TOL = 1e-6;
	/** Points closer than this are one vertex. */
	private static final double SNAP = 1e-8;

	/** An input face. */
	private static final class Poly {
		final NmtUtil.Frame frame;
		final Point3d[][] loops;
		final int[] faceGroups;
		/** Per edge of the loops, in order. */
		final int[][] edgeGroups;
		/** In frame's 2D coordinates: outer loop, then holes. */
		final Polygon shape;
		final AABox bounds;

		Poly(NmtUtil.Frame frame, Point3d[][] loops, int[] faceGroups, int[][] edgeGroups, Polygon shape) {
			this.frame = frame;
			this.loops = loops;
			this.faceGroups = faceGroups;
			this.edgeGroups = edgeGroups;
			this.shape = shape;
			bounds = new AABox();
			for (Point3d[] l : loops) {
				for (Point3d p : l) {
					bounds.add(p);
				}
			}
		}
	}

	/** An input line edge. */
	private static final class Wire {
		final Point3d a, b;
		final int group;

		Wire(Point3d a, Point3d b, int group) {
			this.a = a;
			this.b = b;
			this.group = group;
		}
	}

	/** A cell of the vertex snapping grid. */
	private static final class Cell {
		final long x, y, z;

		Cell(long x, long y, long z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Cell && ((Cell) o).x == x && ((Cell) o).y == y && ((Cell) o).z == z;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(x) * 961 + Long.hashCode(y) * 31 + Long.hashCode(z);
		}
	}

	private final GeometryFactory d_gf = new GeometryFactory();
	private final List<Poly> d_polys = new ArrayList<>();
	private final List<Wire> d_wires = new ArrayList<>();

	/** Built from the input when asked for; null after input was added. */
	private List<Face> d_faces;
	private List<Edge> d_edges;
	/** Used while building. */
	private List<Vertex> d_verts;
	private Map<Cell, List<Vertex>> d_grid;
	private Map<Long, Edge> d_edgeMap;

	public Model() {
	}

	/** Adds a polygon face whose edges share its group. */
	public boolean addPolygonFace(int group, Plane3d plane, Point3d[] pts) {
		return addPolygonFace(plane, new Point3d[][] { pts }, new int[] { group },
			Collections.nCopies(pts.length, new int[] { group }));
	}

	/**
	 * Adds a polygon face lying in plane (its points are taken onto the plane).
	 * @param loops the outer loop, then any holes
	 * @param faceGroups groups of the face
	 * @param edgeGroups groups of each edge, for the loops' edges in order
	 * @return false (adding nothing) if the polygon is degenerate
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups) {
		Vector3d n = plane.getNormal();
		double len2 = n.lengthSquared();
		if (!(len2 > 0) || loops.length == 0 || loops[0].length < 3) {
			return false;
		}
		Point3d on = new Point3d(loops[0][0]);
		on.scaleAdd(-plane.dot(on) / len2, n, on);
		NmtUtil.Frame frame = new NmtUtil.Frame(n, on);
		Polygon shape = polygon(frame, loops);
		if (shape == null || !(shape.getArea() > TOL * TOL)) {
			return false;
		}
		d_polys.add(new Poly(frame, loops, faceGroups, edgeGroups.toArray(new int[edgeGroups.size()][]), shape));
		d_faces = null;
		return true;
	}

	/** Adds a copy of a face (of any model) in the given group, its edges too. */
	public void addFace(Face f, int group) {
		Point3d[][] loops = new Point3d[f.edgeLoops.size()][];
		int edges = 0;
		for (int i = 0; i < loops.length; i++) {
			loops[i] = f.edgeLoops.get(i).edges.stream().map(eu -> eu.v1().loc).toArray(Point3d[]::new);
			edges += loops[i].length;
		}
		NmtUtil.Frame fr = f.frame;
		Plane3d plane = new Plane3d(fr.n.x, fr.n.y, fr.n.z, Plane3d.calcD(fr.n, fr.o));
		addPolygonFace(plane, loops, new int[] { group }, Collections.nCopies(edges, new int[] { group }));
	}

	/** Adds a line edge; where it lies in a face's plane it splits the face. */
	public void addEdge(int group, LineSeg3D line) {
		d_wires.add(new Wire(line.p1, line.p2, group));
		d_faces = null;
	}

	public List<Face> getFaces() {
		build();
		return Collections.unmodifiableList(d_faces);
	}

	public List<Face> getFaces(Predicate<? super Face> filter) {
		build();
		return d_faces.stream().filter(filter).collect(Collectors.toList());
	}

	/** Edges that belong to the group. */
	public List<Edge> getEdges(int group) {
		build();
		return d_edges.stream().filter(e -> NmtUtil.testGroups(e.groups, g -> g == group)).collect(Collectors.toList());
	}

	/** A face holding p (on its boundary counts), or null. */
	public Face findFace(Point3d p) {
		build();
		for (Face f : d_faces) {
			if (f.bounds.contains(p, TOL) && Math.abs(f.frame.dist(p)) <= TOL
				&& f.toPolygon().covers(d_gf.createPoint(f.frame.to2d(p)))) {
				return f;
			}
		}
		return null;
	}

	/** Faces whose bounds overlap the box. */
	public List<Face> findFaces(AABox box) {
		build();
		return d_faces.stream().filter(f -> box.intersects(f.bounds)).collect(Collectors.toList());
	}

	/** A point inside the face (not on its boundary), or null if it has none. */
	public Point3d findPointInFace(Face f) {
		Point ip = f.toPolygon().getInteriorPoint();
		return ip.isEmpty() ? null : f.frame.to3d(ip.getCoordinate());
	}

	private Polygon polygon(NmtUtil.Frame frame, Point3d[][] loops) {
		LinearRing[] rings = new LinearRing[loops.length];
		for (int i = 0; i < loops.length; i++) {
			if (loops[i].length < 3) {
				return null;
			}
			Coordinate[] c = new Coordinate[loops[i].length + 1];
			for (int k = 0; k < loops[i].length; k++) {
				c[k] = frame.to2d(loops[i][k]);
			}
			c[loops[i].length] = c[0];
			rings[i] = d_gf.createLinearRing(c);
		}
		LinearRing[] holes = new LinearRing[rings.length - 1];
		System.arraycopy(rings, 1, holes, 0, holes.length);
		return d_gf.createPolygon(rings[0], holes);
	}

	private void build() {
		if (d_faces != null) {
			return;
		}
		d_faces = new ArrayList<>();
		d_verts = new ArrayList<>();
		d_grid = new HashMap<>();
		d_edgeMap = new LinkedHashMap<>();
		// the input points first, so that they keep their exact places
		for (Poly p : d_polys) {
			for (Point3d[] l : p.loops) {
				for (Point3d q : l) {
					vertex(q);
				}
			}
		}
		for (Wire w : d_wires) {
			vertex(w.a);
			vertex(w.b);
		}
		List<List<Poly>> planes = new ArrayList<>();
		for (Poly p : d_polys) {
			List<Poly> home = null;
			for (List<Poly> c : planes) {
				NmtUtil.Frame f = c.get(0).frame;
				if (Math.abs(f.n.dot(p.frame.n)) >= 1 - 1e-9 && Math.abs(f.dist(p.frame.o)) <= TOL) {
					home = c;
					break;
				}
			}
			if (home == null) {
				planes.add(home = new ArrayList<>());
			}
			home.add(p);
		}
		for (List<Poly> c : planes) {
			buildFaces(c);
		}
		for (Wire w : d_wires) {
			buildWire(w);
		}
		d_edges = new ArrayList<>(d_edgeMap.values());
		assignEdgeGroups();
		d_verts = null;
		d_grid = null;
		d_edgeMap = null;
	}

	/** Overlays the coplanar input faces, cut by the other faces and by the line edges in their plane. */
	private void buildFaces(List<Poly> coplanar) {
		NmtUtil.Frame frame = coplanar.get(0).frame;
		List<Geometry> lines = new ArrayList<>();
		List<Polygon> shapes = new ArrayList<>();
		STRtree index = new STRtree();
		AABox bounds = new AABox();
		for (Poly p : coplanar) {
			Polygon s = polygon(frame, p.loops);
			index.insert(s.getEnvelopeInternal(), shapes.size());
			shapes.add(s);
			for (Point3d[] loop : p.loops) {
				Point3d[] closed = new Point3d[loop.length + 1];
				System.arraycopy(loop, 0, closed, 0, loop.length);
				closed[loop.length] = loop[0];
				addLine(frame, closed, lines);
			}
			bounds.add(p.bounds);
		}
		for (Poly q : d_polys) {
			if (!coplanar.contains(q) && q.bounds.intersects(bounds, TOL)) {
				addCut(frame, q, lines);
			}
		}
		for (Wire w : d_wires) {
			if (Math.abs(frame.dist(w.a)) <= TOL && Math.abs(frame.dist(w.b)) <= TOL) {
				addLine(frame, new Point3d[] { w.a, w.b }, lines);
			}
		}
		Polygonizer pz = new Polygonizer();
		pz.add(UnaryUnionOp.union(lines));
		for (Object o : pz.getPolygons()) {
			Polygon cell = (Polygon) o;
			Point ip = cell.getInteriorPoint();
			Set<Integer> groups = new TreeSet<>();
			for (Object i : index.query(ip.getEnvelopeInternal())) {
				Poly p = coplanar.get((Integer) i);
				if (shapes.get((Integer) i).contains(ip)) {
					for (int g : p.faceGroups) {
						groups.add(g);
					}
				}
			}
			if (!groups.isEmpty()) {
				makeFace(frame, cell, groups.stream().mapToInt(Integer::intValue).toArray());
			}
		}
	}

	/** Adds to lines the part of q's plane-crossing line that lies in q (in frame's 2D coordinates). */
	private void addCut(NmtUtil.Frame frame, Poly q, List<Geometry> lines) {
		NmtUtil.Frame qf = q.frame;
		Vector3d d = new Vector3d();
		d.cross(frame.n, qf.n);
		double dd = d.lengthSquared();
		if (dd < 1e-18) {
			return; // parallel planes
		}
		// a point on both planes: (h1 (n2 x d) + h2 (d x n1)) / |d|^2 for planes n.x = h
		double h1 = frame.n.dot(new Vector3d(frame.o)), h2 = qf.n.dot(new Vector3d(qf.o));
		Vector3d a = new Vector3d(), b = new Vector3d();
		a.cross(qf.n, d);
		b.cross(d, frame.n);
		Point3d x0 = new Point3d();
		x0.scaleAdd(h1 / dd, a, x0);
		x0.scaleAdd(h2 / dd, b, x0);
		// that line in q's 2D coordinates, long enough to cross all of q
		Coordinate p0 = qf.to2d(x0);
		double du = d.dot(qf.u), dv = d.dot(qf.v), dl = Math.hypot(du, dv);
		du /= dl;
		dv /= dl;
		Envelope env = q.shape.getEnvelopeInternal();
		double r = Math.hypot(env.getWidth(), env.getHeight()) + 1;
		double tc = (env.centre().x - p0.x) * du + (env.centre().y - p0.y) * dv;
		LineString line = d_gf.createLineString(new Coordinate[] {
			new Coordinate(p0.x + (tc - r) * du, p0.y + (tc - r) * dv),
			new Coordinate(p0.x + (tc + r) * du, p0.y + (tc + r) * dv) });
		Geometry cut = q.shape.intersection(line);
		for (int i = 0; i < cut.getNumGeometries(); i++) {
			Geometry g = cut.getGeometryN(i);
			if (g instanceof LineString) {
				Coordinate[] cs = g.getCoordinates();
				Point3d[] ps = new Point3d[cs.length];
				for (int k = 0; k < cs.length; k++) {
					ps[k] = qf.to3d(cs[k]);
				}
				addLine(frame, ps, lines);
			}
		}
	}

	/** Adds the polyline (its points snapped to the model's vertices) in frame's 2D coordinates. */
	private void addLine(NmtUtil.Frame frame, Point3d[] pts, List<Geometry> lines) {
		List<Coordinate> cs = new ArrayList<>();
		for (Point3d p : pts) {
			Coordinate c = frame.to2d(vertex(p).loc);
			if (cs.isEmpty() || !cs.get(cs.size() - 1).equals2D(c)) {
				cs.add(c);
			}
		}
		if (cs.size() >= 2) {
			lines.add(d_gf.createLineString(cs.toArray(new Coordinate[cs.size()])));
		}
	}

	private void makeFace(NmtUtil.Frame frame, Polygon cell, int[] groups) {
		List<List<Vertex>> rings = new ArrayList<>();
		rings.add(ring(frame, cell.getExteriorRing().getCoordinates(), true));
		if (rings.get(0) == null) {
			return;
		}
		for (int i = 0; i < cell.getNumInteriorRing(); i++) {
			List<Vertex> hole = ring(frame, cell.getInteriorRingN(i).getCoordinates(), false);
			if (hole != null) {
				rings.add(hole);
			}
		}
		List<FaceLoop> loops = new ArrayList<>();
		for (List<Vertex> vs : rings) {
			List<EdgeUse> eus = new ArrayList<>();
			for (int i = 0; i < vs.size(); i++) {
				Vertex a = vs.get(i), b = vs.get((i + 1) % vs.size());
				Edge e = edge(a, b);
				eus.add(new EdgeUse(e, e.v1 == a));
			}
			loops.add(new FaceLoop(eus));
		}
		Face face = new Face(groups, loops, frame);
		for (FaceLoop fl : loops) {
			for (EdgeUse eu : fl.edges) {
				if (!eu.edge.faces.contains(face)) {
					eu.edge.faces.add(face);
				}
			}
		}
		d_faces.add(face);
	}

	/** The closed ring's vertices, counter-clockwise about frame.n if ccw; null if fewer than 3 remain. */
	private List<Vertex> ring(NmtUtil.Frame frame, Coordinate[] closed, boolean ccw) {
		List<Vertex> vs = new ArrayList<>();
		for (int i = 0; i < closed.length - 1; i++) {
			Vertex v = vertex(frame.to3d(closed[i]));
			if (vs.isEmpty() || vs.get(vs.size() - 1) != v) {
				vs.add(v);
			}
		}
		while (vs.size() > 1 && vs.get(0) == vs.get(vs.size() - 1)) {
			vs.remove(vs.size() - 1);
		}
		if (vs.size() < 3) {
			return null;
		}
		if (Orientation.isCCW(closed) != ccw) {
			Collections.reverse(vs);
		}
		return vs;
	}

	/** Splits the line edge at the vertices on it into model edges. */
	private void buildWire(Wire w) {
		Vertex a = vertex(w.a), b = vertex(w.b);
		if (a == b) {
			return;
		}
		Vector3d dir = new Vector3d();
		dir.sub(b.loc, a.loc);
		double len2 = dir.lengthSquared();
		Map<Vertex, Double> on = new HashMap<>();
		for (Vertex v : d_verts) {
			Vector3d av = new Vector3d();
			av.sub(v.loc, a.loc);
			double t = av.dot(dir) / len2;
			Point3d foot = new Point3d(a.loc);
			foot.scaleAdd(t, dir, foot);
			if (t > 0 && t < 1 && foot.distance(v.loc) <= TOL) {
				on.put(v, t);
			}
		}
		List<Vertex> chain = new ArrayList<>(on.keySet());
		chain.sort(Comparator.comparingDouble(on::get));
		chain.add(0, a);
		chain.add(b);
		for (int i = 0; i + 1 < chain.size(); i++) {
			edge(chain.get(i), chain.get(i + 1));
		}
	}

	private void assignEdgeGroups() {
		STRtree index = new STRtree();
		for (Poly p : d_polys) {
			Envelope env = new Envelope(p.bounds.getMinX(), p.bounds.getMaxX(), p.bounds.getMinY(), p.bounds.getMaxY());
			env.expandBy(TOL);
			index.insert(env, p);
		}
		for (Edge e : d_edges) {
			Point3d m = new Point3d();
			m.interpolate(e.v1.loc, e.v2.loc, 0.5);
			Set<Integer> groups = new TreeSet<>();
			for (Object o : index.query(new Envelope(m.x, m.x, m.y, m.y))) {
				Poly p = (Poly) o;
				if (!p.bounds.contains(m, TOL) || Math.abs(p.frame.dist(m)) > TOL) {
					continue;
				}
				Coordinate c = p.frame.to2d(m);
				boolean onEdge = false;
				int k = 0;
				for (int r = 0; r <= p.shape.getNumInteriorRing(); r++) {
					Coordinate[] ring = (r == 0 ? p.shape.getExteriorRing() : p.shape.getInteriorRingN(r - 1)).getCoordinates();
					for (int i = 0; i + 1 < ring.length; i++, k++) {
						if (Distance.pointToSegment(c, ring[i], ring[i + 1]) <= TOL) {
							onEdge = true;
							for (int g : p.edgeGroups[k]) {
								groups.add(g);
							}
						}
					}
				}
				if (!onEdge && p.shape.contains(d_gf.createPoint(c))) {
					for (int g : p.faceGroups) {
						groups.add(g);
					}
				}
			}
			for (Wire w : d_wires) {
				if (distToSegment(m, w.a, w.b) <= TOL) {
					groups.add(w.group);
				}
			}
			e.groups = groups.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	private static double distToSegment(Point3d p, Point3d a, Point3d b) {
		Vector3d ab = new Vector3d(), ap = new Vector3d();
		ab.sub(b, a);
		ap.sub(p, a);
		double l2 = ab.lengthSquared();
		double t = l2 > 0 ? Math.max(0, Math.min(1, ap.dot(ab) / l2)) : 0;
		Point3d foot = new Point3d(a);
		foot.scaleAdd(t, ab, foot);
		return foot.distance(p);
	}

	/** The model's vertex at p: an existing one within SNAP, else a new one. */
	private Vertex vertex(Point3d p) {
		long cx = (long) Math.floor(p.x / SNAP), cy = (long) Math.floor(p.y / SNAP), cz = (long) Math.floor(p.z / SNAP);
		for (long dx = -1; dx <= 1; dx++) {
			for (long dy = -1; dy <= 1; dy++) {
				for (long dz = -1; dz <= 1; dz++) {
					List<Vertex> vs = d_grid.get(new Cell(cx + dx, cy + dy, cz + dz));
					if (vs != null) {
						for (Vertex v : vs) {
							if (v.loc.distanceSquared(p) <= SNAP * SNAP) {
								return v;
							}
						}
					}
				}
			}
		}
		Vertex v = new Vertex(new Point3d(p), d_verts.size());
		d_verts.add(v);
		d_grid.computeIfAbsent(new Cell(cx, cy, cz), c -> new ArrayList<>(1)).add(v);
		return v;
	}

	/** The model's edge between two vertices (either way round), made if new. */
	private Edge edge(Vertex a, Vertex b) {
		long key = ((long) Math.min(a.id, b.id) << 32) | Math.max(a.id, b.id);
		return d_edgeMap.computeIfAbsent(key, k -> new Edge(a, b));
	}
}
