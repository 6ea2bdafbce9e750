/*
 * Holds a triangulated walking surface of vertices, winged edges and tris, and answers the
 * geometric queries a simulation needs on it. It finds the tri under or containing a point, and
 * walks a moving point or body across adjacent tris until an exit or a boundary stops it. It also
 * measures how far a straight path gets before it is obstructed, and collects nearby blocking
 * edges. Most queries flood outward from a starting tri through each tri's neighbours in t[] and
 * edge uses in eu[], using visited sets to limit revisits. An RTree over tri bounding boxes serves
 * point and box lookups; it is transient and is rebuilt in the constructor and after
 * deserialization. A per-radius table of trimmed internal edges is filled by
 * shrinkInternalEdgesFromBoundary and read through ceiling lookups, so it must hold a radius at
 * least as large as any radius later asked for.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.Engine;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.util.IdSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class Mesh implements Serializable {
	/**
	 * Parts of one internal edge that stay usable for a given radius. splits holds edge parameters
	 * (0 at base.n1, 1 at base.n2) in ascending order, read in pairs so that [splits[2k],
	 * splits[2k+1]] is one travellable interval; an empty array means no part is travellable. The
	 * binary searches below depend on that order and on the even length.
	 */
	public static class SplitEdge implements Serializable {
		public interface ILocResolver {
			public double resolve(SplitEdge edge, double lolim, double hilim, double t);
		}

		/**
		 * Snaps to the nearer end of the gap, with ties going to lolim; for lolim 0.3, hilim 0.5
		 * and t 0.4 both distances are 0.1, so 0.3 is returned.
		 */
		public static final ILocResolver DEF_RESOLVER = new ILocResolver() {
			@Override
			public double resolve(SplitEdge edge, double lolim, double hilim, double t) {
				return (t - lolim) <= (hilim - t) ? lolim : hilim;
			}
		};

		/**
		 * Default serial UID for Java serialization.
		 */
		static final long serialVersionUID = 1;

		public final WingedEdge	wedge;
		public final double[]	splits;

		public SplitEdge(WingedEdge wedge, double[] splits) {
			this.wedge = wedge;
			this.splits = splits;
		}

		public Point3d get(double t) {
			return Util3D.linesegPoint(wedge.base.n1.p, wedge.base.n2.p, t);
		}

		public double get(Point3d p) {
			return Util3D.tOnLineSeg(wedge.base.n1.p, wedge.base.n2.p, p);
		}

		public boolean isTravellable() {
			return splits.length > 0;
		}

		/**
		 * binarySearch's insertion point counts the splits below t, and an odd count means t sits
		 * inside an interval; t equal to a split counts as crossable. With splits {0.1, 0.4, 0.6,
		 * 0.9}, t 0.2 gives insertion point 1 (crossable) and t 0.5 gives 2 (a gap).
		 */
		public boolean isCrossable(double t) {
			final int res = Arrays.binarySearch(splits, t);

			if (res >= 0) {
				return true;
			}

			return (-1 - res) % 2 != 0;
		}

		/**
		 * When the point is already travellable, findClosest(Point3d) hands back the same object,
		 * so the reference test returns loc itself; otherwise the snapped point keeps loc's tri.
		 */
		public TriPoint findClosest(TriPoint loc) {
			final Point3d cl = findClosest(loc.p);

			if (cl == null) {
				return null;
			}

			if (loc.p == cl) {
				return loc;
			}

			return new TriPoint(loc.tri, cl);
		}

		/**
		 * Returns the index of the first split of the interval that holds t or lies nearest to it;
		 * the index is even, so index+1 is that interval's end.
		 */
		private int findSegment(double t) {
			final int res = Arrays.binarySearch(splits, t);

			if (res >= 0) {
				// An exact hit on an odd index is an interval's end, so step back to its start.
				return res % 2 == 0 ? res : res - 1;
			}
			final int idx = -1 - res;

			// An odd insertion point means t lies inside the interval that starts at idx-1.
			if (idx % 2 != 0) {
				return idx - 1;
			}

			// Before the first split or after the last, the first or last interval is used.
			if (idx == 0) {
				return 0;
			}

			if (idx == splits.length) {
				return splits.length - 2;
			}

			// In a gap, the nearer neighbouring interval wins. For splits {0, 0.3, 0.5, 1} and t
			// 0.35 the insertion point is 2; 0.05 <= 0.15 picks index 0, the interval [0, 0.3].
			return (t - splits[idx - 1]) <= (splits[idx] - t) ? idx - 2 : idx;
		}

		/**
		 * Returns the endpoints of the travellable interval nearest to p's parameter, or null when
		 * none remains; with one interval the projection of p is skipped.
		 */
		public Point3d[] findSegment(Point3d p) {
			if (splits.length == 0) {
				return null;
			}

			final int idx;

			if (splits.length == 2) {
				idx = 0;
			} else {
				double t = get(p);
				idx = findSegment(t);
			}

			return new Point3d[] { get(splits[idx]), get(splits[idx + 1]) };
		}

		/**
		 * Returns p itself when its parameter is already travellable, the snapped point otherwise,
		 * and null for an edge with no intervals.
		 */
		public Point3d findClosest(Point3d p) {
			if (splits.length == 0) {
				return null;
			}

			double t = get(p);
			double res = findClosest(t);

			// The exact equality works because findClosest(double) returns t unchanged whenever it
			// is already travellable.
			if (res == t) {
				return p;
			}

			if (Double.isNaN(res)) {
				return null;
			}

			return get(res);
		}

		public double findClosest(double t) {
			return findClosest(t, DEF_RESOLVER);
		}

		/**
		 * Given a position along the line segment, find the closest point that is traversable.
		 * @param t Position to find closest traversable point for.
		 * @param sel Chooses between the two bounding splits when the position lies in a gap.
		 * @return Closest traversable position, or {@link Double#NaN} if no position is traversable,
		 * i.e. {@link #isTravellable()} == false.
		 */
		public double findClosest(double t, ILocResolver sel) {
			if (splits.length == 0) {
				return Double.NaN;
			}

			// A single interval reduces to clamping t into it.
			if (splits.length == 2) {
				if (t < splits[0]) {
					return splits[0];
				}

				if (t > splits[1]) {
					return splits[1];
				}

				return t;
			}
			final int res = Arrays.binarySearch(splits, t);

			// The point matches an exact split in the array.
			// This means that the point is on the edge. Therefore, it is good.
			if (res >= 0) {
				return t;
			}

			// The point falls somewhere between the normal splits.
			// If an odd number of splits passed before it, it is on the edge. Therefore, it is good.
			final int idx = -1 - res;

			if (idx % 2 != 0) {
				return t;
			}
			final double deftRes;

			// The point falls outside the bounds of the splits.
			// Therefore, the appropriate end position is the closest.
			if (idx == 0) {
				deftRes = splits[0];
			} else if (idx == splits.length) {
				deftRes = splits[splits.length - 1];
			} else {

				// The point falls in a gap between two segments.
				// Let the resolver pick one of the bounding splits.
				deftRes = sel.resolve(this, splits[idx - 1], splits[idx], t);
			}

			return deftRes;
		}
	}

	/**
	 * Box test in the horizontal plane only: z is ignored, so every tri box in the vertical column
	 * through the point passes, within 1e-6. It never answers INSIDE, which the result's assert
	 * relies on.
	 */
	private static class PtBBIntersectTest implements ITest<AABox> {
		private final Point3d d_pt;

		public PtBBIntersectTest(Point3d pt) {
			d_pt = pt;
		}

		@Override
		public Containment test(AABox box) {
			Point3d bbmax = box.getMax();
			Point3d bbmin = box.getMin();

			if (!theUtil.ge(d_pt.x, bbmin.x, 1e-6) || !theUtil.le(d_pt.x, bbmax.x, 1e-6)
				|| !theUtil.ge(d_pt.y, bbmin.y, 1e-6) || !theUtil.le(d_pt.y, bbmax.y, 1e-6)) {
				return Containment.OUTSIDE;
			}

			return Containment.INTERSECTS;
		}
	};

	/**
	 * Collects the tris met by the vertical line through a point, keyed by absolute height
	 * difference so the first map entry is the nearest tri; a later tri at exactly the same
	 * distance replaces the earlier one.
	 */
	private static class PtBBIntersectResult implements IResult<Tri> {
		private final Point3d							d_pt;
		public final NavigableMap<Double, TriPoint>		ptMap;

		public PtBBIntersectResult(Point3d p) {
			d_pt = p;
			ptMap = new TreeMap<>();
		}

		@Override
		public void mark(Tri tri, Containment cont) {
			assert cont != Containment.INSIDE;
			final Point3d pt = lineTriIntersection(d_pt, Z_NEG, tri);

			if (pt != null) {
				final double dist = Math.abs(pt.z - d_pt.z);
				ptMap.put(dist, new TriPoint(tri, pt));

				// A hit within 1e-6 of the point cannot be beaten, so the RTree search is aborted
				// with CancellationException, which projectToMesh catches.
				if (dist <= 1e-6) {
					throw new CancellationException();
				}
			}
		}
	}

	/**
	 * Ordered by ascending squared distance, which getCloseEdges uses to sort its result.
	 */
	public static final class EdgeDist implements Comparable<EdgeDist> {
		public final WingedEdge	edge;
		public final double		distSq;

		public EdgeDist(WingedEdge edge, double distSq) {
			this.edge = edge;
			this.distSq = distSq;
		}

		@Override
		public int compareTo(EdgeDist l) {
			return Double.compare(distSq, l.distSq);
		}
	}

	/**
	 * Result of traceMovingShape: the final location, the time reached, and the boundary edge that
	 * stopped the body or the exit edge reached, each null when not applicable.
	 */
	public static class ShapeTrace implements Serializable {
		public final TriPoint		loc;
		public final double			t;
		public final WingedEdge		boundary;
		public final WingedEdge		exit;

		public ShapeTrace(TriPoint loc, double t, WingedEdge boundary, WingedEdge exit) {
			this.loc = loc;
			this.t = t;
			this.boundary = boundary;
			this.exit = exit;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(Mesh.class.getName());

	static final long		serialVersionUID	= 1;

	private final Vertex[]	d_verts;
	private final WingedEdge[]	d_edges;
	private final Tri[]		d_tris;

	/**
	 * Edges whose isBoundary() was true at construction; computed once.
	 */
	private final WingedEdge[]	d_boundaryEdges;

	/**
	 * Maps a self-collision radius to a SplitEdge array indexed by edge id; a null slot means the
	 * edge is untrimmed or is a boundary. It is serialized, unlike the RTree.
	 */
	private NavigableMap<Double, SplitEdge[]>		d_trimmedMeshes;
	/**
	 * Transient, so generateTriFinder rebuilds it in the constructor and in readObject.
	 */
	private transient RTree<Tri>	d_triFinder;
	/**
	 * Length of the diagonal of the RTree's bounding box, set by generateTriFinder.
	 */
	private transient Double		d_cachedModelExtents	= null;

	private static final double	TRI_EPSILON			= 1e-6;
	private static final Vector3d	Z_NEG = new Vector3d(0, 0, -1);
	private static final Point3d	ZERO_PT	= new Point3d(0, 0, 0);
	private static final Vector3d	ZERO_VEC = new Vector3d(0, 0, 0);

	/**
	 * Vertices are gathered from edge endpoints and tri corners into an identity set so a shared
	 * vertex appears once, then sorted by id. The edge and tri arrays keep the collections'
	 * iteration order. The trimmed-edge table starts empty, so shortened-edge queries need
	 * shrinkInternalEdgesFromBoundary first.
	 */
	public Mesh(Collection<WingedEdge> edges, Collection<Tri> tris) {
		Collection<Vertex> verts = new LinkedIdentityHashSet();

		for (WingedEdge e : edges) {
			verts.add(e.base.n1);
			verts.add(e.base.n2);
		}

		for (Tri t : tris) {
			for (int i = 0; i < 3; ++i) {
				verts.add(t.v[i]);
			}
		}
		d_verts = verts.toArray(new Vertex[verts.size()]);
		Arrays.sort(d_verts, Comparator.comparing((Vertex v) -> v.id));

		d_edges = edges.toArray(new WingedEdge[edges.size()]);
		d_tris = tris.toArray(new Tri[tris.size()]);

		List<WingedEdge> boundaries = new ArrayList<>(d_edges.length);

		for (WingedEdge edge : d_edges) {
			if (edge.isBoundary()) {
				boundaries.add(edge);
			}
		}
		d_boundaryEdges = boundaries.toArray(new WingedEdge[boundaries.size()]);

		generateTriFinder();
		d_trimmedMeshes = new TreeMap<>();
	}

	/**
	 * Inserts every tri by its bounding box, then caches the model extents from the tree's overall
	 * box.
	 */
	private void generateTriFinder() {
		d_triFinder = new RTree<Tri>();

		for (Tri tri : d_tris) {
			d_triFinder.insert(tri.getBoundingBox(), tri);
		}
		AABox bb = d_triFinder.getBoundingBox();
		d_cachedModelExtents = bb.getMin().distance(bb.getMax());
	}

	/**
	 * After the default fields, adjacency is written for every vertex and then every tri;
	 * readObject reads it back in that order, which lines up because defaultReadObject restores
	 * the arrays in the same order before its loops run.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		for (Vertex v : d_verts) {
			v.writeAdjacency(out);
		}
		for (Tri t : d_tris) {
			t.writeAdjacency(out);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		for (Vertex v : d_verts) {
			v.readAdjacency(in);
		}
		for (Tri t : d_tris) {
			t.readAdjacency(in);
		}
		// Both transient fields, the RTree and the cached extents, come back only through this
		// call.
		generateTriFinder();
	}

	public double dtModified() {
		return 0;
	}

	public WingedEdge[] getBoundaryEdges() {
		return d_boundaryEdges;
	}

	/**
	 * Flags every tri whose normal z is not at or above zero within 1e-12 as inverse, and for each
	 * such tri submits a task that flags nearby connected tris. inverseDist is asked once, when
	 * the first inverse tri is found, and squared; the one-element array lets the lambdas read it.
	 * The thread pool is created only if there is an inverse tri, and the method then waits for
	 * its tasks to finish.
	 */
	public void initTriFlags(final DoubleSupplier inverseDist) {
		final double[] minLoopDistSq = { Double.NaN };
		ExecutorService execSvc = null;

		for (final Tri t : d_tris) {
			// Anything facing upwards is ok
			if (theUtil.ge0(t.normal.z, 1e-12)) {
				continue;
			}
			// Flag updates are synchronized per tri because tasks started here may be setting
			// flags on the same tri at the same time.
			synchronized (t) {
				t.flags |= Tri.FLAG_INVERSE_TRI;
			}

			if (Double.isNaN(minLoopDistSq[0])) {
				minLoopDistSq[0] = inverseDist.getAsDouble();
				minLoopDistSq[0] *= minLoopDistSq[0];
			}

			if (execSvc == null) {
				execSvc = Executors.newFixedThreadPool(Engine.getNumProcThreads());
			}
			execSvc.submit(() -> markTrisNearInverseTri(t, minLoopDistSq[0]));
		}

		if (execSvc != null) {
			execSvc.shutdown();

			try {
				execSvc.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first flood from refTri across shared edges, flagging each reached tri, refTri
	 * included, as near an inverse tri. A neighbour is pushed only when the shared edge lies
	 * within the squared 2D limit of refTri's edges. Neighbours enter visited before the distance
	 * test, so a tri rejected through one edge is not reconsidered through another.
	 */
	private static void markTrisNearInverseTri(Tri refTri, double minLoopDistSq) {
		Set<Tri> visited = new IdentityHashSet();
		visited.add(refTri);

		Deque<Tri> expand = new ArrayDeque<>();
		expand.push(refTri);

		while (!expand.isEmpty()) {
			Tri t = expand.pop();
			int i = 0;

			// Must be one at a time because there
			// are threads which are marking as they go
			synchronized (t) {
				t.flags |= Tri.FLAG_NEAR_INVERSE_TRI;
			}

			for (; i < 3; ++i) {
				WingedEdge we = t.eu[i].wedge;
				Tri adjTri = we.getAdjTri(t);

				if (adjTri == null || !visited.add(adjTri)) {
					continue;
				}

				if (distSqToTri(we, refTri) <= minLoopDistSq) {
					expand.push(adjTri);
				}
			}
		}
	}

	/**
	 * Note: disregards Z difference; assumes the result will be used for 2D operations.
	 */
	private static double distSqToTri(WingedEdge we, Tri comp) {
		// Takes the minimum over comp's three edges of the squared distance between the nearest
		// points of each segment pair; returns 0 at once when we is one of comp's edges.
		double min = Double.MAX_VALUE;
		double[] ts = new double[2];

		for (int i = 0; i < 3; ++i) {
			WingedEdge compWE = comp.eu[i].wedge;

			if (compWE == we) {
				return 0;
			}
			Inter3D.getNearestTLinesegLineSeg(we.p1().x, we.p1().y, 0, we.p2().x, we.p2().y, 0,
				compWE.p1().x, compWE.p1().y, 0, compWE.p2().x, compWE.p2().y, 0, 1e-9, ts);
			final Point3d pt = we.get(ts[0]);
			final Point3d dpt = compWE.get(ts[1]);
			final double dist = Util2D.distanceSq(pt.x, pt.y, dpt.x, dpt.y);

			if (dist < min) {
				min = dist;
			}
		}

		return min;
	}

	/**
	 * Tests every tri, without the RTree, for where the line from p toward dest meets its plane
	 * inside the tri, and returns the hit nearest p by squared distance. hitPt receives that
	 * point; when nothing is hit the method returns null and hitPt is left unchanged.
	 */
	public Tri getTri(Point3d hitPt, final Point3d p, final Point3d dest) {
		NavigableMap<Double, TriPoint> touching = new TreeMap<>();
		final Vector3d direction = Inter.normalize(Inter.vector(p, dest));

		for (Tri tri : d_tris) {
			final Point3d pt = lineTriIntersection(p, direction, tri);

			if (pt != null) {
				final TriPoint next = new TriPoint(tri, pt);
				touching.put(p.distanceSquared(pt), next);
			}
		}

		if (touching.isEmpty()) {
			return null;
		}

		final TriPoint resp = touching.values().iterator().next();
		hitPt.set(resp.p);

		return resp.tri;
	}

	public List<Tri> findTris(ITest<AABox> test) {
		return findTris(test, Filters.acceptAll(Tri.class));
	}

	/**
	 * Collects each tri the RTree reports for the box test and the filter accepts, in the tree's
	 * visiting order.
	 */
	public List<Tri> findTris(ITest<AABox> test, final Predicate<Tri> filter) {
		final List<Tri> result = new ArrayList<>();

		d_triFinder.find(test, new IResult<Tri>() {
			@Override
			public void mark(Tri object, Containment containment) {
				if (!filter.test(object)) {
					return;
				}
				result.add(object);
			}
		});

		return result;
	}

	public Collection<WingedEdge> findEdges(ITest<AABox> test) {
		return findEdges(test, Filters.acceptAll(WingedEdge.class));
	}

	/**
	 * Gathers the edges of tris found by the box test and keeps an edge only if the box around its
	 * own endpoints also passes. The identity set drops edges shared by two found tris; an
	 * accepted edge skips the filter and box test, while a rejected one may be tested again from
	 * its other tri.
	 */
	public Collection<WingedEdge> findEdges(ITest<AABox> test, Predicate<WingedEdge> filter) {
		List<Tri> tmpResult = findTris(test);
		Set<WingedEdge> result = new IdentityHashSet<>();

		AABox box = new AABox();
		for (Tri t : tmpResult) {
			for (int i = 0; i < 3; ++i) {
				final WingedEdge we = t.eu[i].wedge;

				if (result.contains(we) || !filter.test(we)) {
					continue;
				}

				box.reset();
				box.add(we.p1());
				box.add(we.p2());

				if (test.test(box).positive) {
					result.add(we);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first tri, in RTree order, whose plane value at p is within TRI_EPSILON and
	 * which contains p exactly, so for a point on a shared edge the choice depends on that order;
	 * null if none. Throwing CancellationException from mark is how the search stops early.
	 */
	public Tri getTri(final Point3d p) {
		Tri[] tris = { null };

		try {
			d_triFinder.find(new ITest<AABox>() {
				@Override
				public Containment test(AABox bb) {
					return bb.contains(p, TRI_EPSILON)
						? Containment.INTERSECTS
						: Containment.OUTSIDE;
				}
			}, new IResult<Tri>() {
				@Override
				public void mark(Tri tri, Containment containment) {
					assert containment != Containment.INSIDE;

					if (Math.abs(tri.plane.dot(p)) <= TRI_EPSILON && tri.containsExact(p)) {
						tris[0] = tri;

						throw new CancellationException();
					}
				}
			});
		} catch (CancellationException ce) {
			// Stops the search once a tri is found
		}

		return tris[0];
	}

	/**
	 * Same tests as getTri(Point3d) but collects every match, so a point on a shared edge or
	 * vertex yields several tris.
	 */
	public List<Tri> getTris(final Point3d p) {
		final List<Tri> tris = new ArrayList<>(2);
		d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox bb) {
				return bb.contains(p, TRI_EPSILON)
					? Containment.INTERSECTS
					: Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri tri, Containment containment) {
				assert containment != Containment.INSIDE;

				if (Math.abs(tri.plane.dot(p)) <= TRI_EPSILON && tri.containsExact(p)) {
					tris.add(tri);
				}
			}
		});

		return tris;
	}

	/**
	 * The box and plane tests use TRI_EPSILON; only the in-tri test uses epsilon, accepting any
	 * result other than OUTSIDE.
	 */
	public List<Tri> getTris(final Point3d p, final double epsilon) {
		final List<Tri> tris = new ArrayList<>(2);
		d_triFinder.find(new ITest<AABox>() {
			@Override
			public Containment test(AABox bb) {
				return bb.contains(p, TRI_EPSILON)
					? Containment.INTERSECTS
					: Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override
			public void mark(Tri tri, Containment containment) {
				assert containment != Containment.INSIDE;

				if (Math.abs(tri.plane.dot(p)) <= TRI_EPSILON &&
					!tri.test(p, epsilon).equals(Tri.PointTest.OUTSIDE)) {
					tris.add(tri);
				}
			}
		});

		return tris;
	}

	private static boolean eq2d(Vertex v1, Vertex v2) {
		return theUtil.eq(v1.p.x, v2.p.x, 1e-6) && theUtil.eq(v1.p.y, v2.p.y, 1e-6);
	}

	private static double cross2d(double ax, double ay, double bx, double by) {
		return ax * by - bx * ay;
	}

	/**
	 * Uses edgeRadius both as the report distance and as the pivot search radius.
	 */
	public List<EdgeDist> getCloseBoundaries(Tri startTri, final Point3d objLoc,
		ANode ignNode, final double edgeRadius, final Predicate<PathChange> collide) {
		return getCloseBoundaries(startTri, objLoc, ignNode, edgeRadius, edgeRadius, collide);
	}

	/**
	 * Passes getCloseEdges the negation of the caller's predicate combined with a filter from
	 * EdgeFilters.rejectAllBoundaries, so an edge is reported where that combination is false.
	 */
	public List<EdgeDist> getCloseBoundaries(Tri startTri, final Point3d objLoc,
		ANode ignNode, final double edgeRadius, final double pivotRadius,
		final Predicate<PathChange> collide) {
		return getCloseEdges(startTri, objLoc, ignNode, edgeRadius, pivotRadius,
			rejectBoundaries(collide).negate());
	}

	public List<EdgeDist> getCloseEdges(Tri startTri, final Point3d objLoc,
		ANode ignNode, final double edgeRadius, final Predicate<PathChange> collide) {
		return getCloseEdges(startTri, objLoc, ignNode, edgeRadius, edgeRadius, collide);
	}

	/**
	 * Breadth-first search from startTri over tris whose edges lie within pivotRadius of objLoc in
	 * 2D. An edge is reported with its squared distance when collide returns true for entering it
	 * and it lies within edgeRadius; the list is sorted nearest first. Vertices within pivotRadius
	 * that touch a vertical edge act as pivots: the side of each pivot direction the search passed
	 * on is carried along each path, and a branch passing a pivot on the other side is dropped. A
	 * zero edgeRadius gives the shared immutable empty list.
	 */
	public List<EdgeDist> getCloseEdges(Tri startTri, final Point3d objLoc,
		ANode ignNode, final double edgeRadius, final double pivotRadius,
		final Predicate<PathChange> collide) {
		// Sweep algorithm, but must search for BOTH pivots
		if (edgeRadius == 0) {
			return Collections.emptyList();
		}
		List<EdgeDist> boundaries = Collections.emptyList();

		final double pivotRadiusSq = pivotRadius * pivotRadius;
		final double edgeRadiusSq = edgeRadius * edgeRadius;
		Set<Tri> evaluated = new IdSet<>();
		Deque<CloseEdgeNode> expand = new ArrayDeque<>();
		// The start node has no entry edge and no pivot record.
		expand.add(new CloseEdgeNode(null, startTri, 0, Collections.<EPoint2d, PivotVert>emptyMap()));

		final PathChange pc = new PathChange();
		// One pivot direction per 2D vertex position, shared by all nodes, so vertices stacked at
		// the same x and y reuse one unit vector from objLoc.
		final Map<EPoint2d, Vector2d> pivotDirs = new ListMap<>();
		// tmpPt is a reused lookup key; it is copied before being stored because it changes on
		// every lookup.
		final EPoint2d tmpPt = new EPoint2d();
		final Vector2d[] vecs = new Vector2d[3];

		while (!expand.isEmpty()) {
			// remove() takes from the head while add() appends, so tris are visited breadth first.
			CloseEdgeNode node = expand.remove();

			for (int i = 0; i < 3; ++i) {
				final Vertex n = node.tri.v[i];
				final double d = distsq2d(n.p, objLoc);

				// vecs[i] stays null for vertex i when it is beyond the pivot radius or is not a
				// pivot.
				if (d > pivotRadiusSq) {
					vecs[i] = null;
				} else {
					tmpPt.set(n.p.x, n.p.y);
					Vector2d vec = pivotDirs.get(tmpPt);

					if (vec == null && isPivotVert(n)) {
						vec = new Vector2d(n.p.x - objLoc.x, n.p.y - objLoc.y);
						Util2D.safeNormalize(vec, 1e-9);
						pivotDirs.put(new EPoint2d(tmpPt), vec);
					}
					vecs[i] = vec;
				}
			}

			for (int i = 0; i < 3; ++i) {
				Tri tri = node.tri.t[i];
				WingedEdgeUse neweuse = node.tri.eu[i];
				WingedEdge newedge = neweuse.wedge;

				// Skips the edge just entered through and neighbours already finished; a tri can
				// still be queued more than once before it is marked evaluated at the end of its
				// loop.
				if (newedge == node.edge || (tri != null && evaluated.contains(tri))) {
					continue;
				}
				final double distsq = nearestDistToEdgeSq(objLoc, newedge);

				if (distsq > pivotRadiusSq) {
					continue;
				}
				// Vertical edges, having no 2D length, are neither pivot-tested nor entered.
				final boolean isVert = isVertical(newedge);
				Map<EPoint2d, PivotVert> newMap = Collections.emptyMap();

				if (!isVert) {
					final Vector2d v1 = vecs[i];
					// Pairs vecs[i] and vecs[(i+1)%3] with n1 and n2 of eu[i], so it relies on
					// edge use i joining vertices i and i+1.
					final Vector2d v2 = vecs[(i + 1) % 3];

					if (v1 != null || v2 != null) {
						newMap = new ListMap<>();

						// Each end of the edge is tested as a pivot against the opposite end;
						// failing either drops this edge from both the report and the search.
						if (!testPivot(node.pivotSides, newMap, objLoc, v1,
								newedge, neweuse.n1(), neweuse.n2().p, tmpPt)
								|| !testPivot(node.pivotSides, newMap, objLoc,
								v2, newedge, neweuse.n2(), neweuse.n1().p, tmpPt)) {
							continue;
						}
					}
				}
				// s is the tri on objLoc's side, and the crossing tested is into the tri on the
				// other side. When objLoc lies on the edge or the edge is vertical, the entry tri
				// is the one opposite startTri for internal edges, or the one in the node adjacent
				// to ignNode otherwise.
				final Tri s = isVert ? null : whichSide(newedge, objLoc);

				final boolean crossable;

				if (s != null) {
					pc.set(newedge.getAdjTri(s), newedge);
					crossable = !collide.test(pc);
				} else {
					final Tri entry;

					if (newedge.isInternal()) {
						entry = newedge.getAdjTri(startTri);
					} else {
						entry = newedge.getTri(newedge.getAdjNode(ignNode));
					}

					pc.set(entry, newedge);
					crossable = !collide.test(pc);
				}

				// The search reaches pivotRadius, but only edges within edgeRadius are reported.
				if (!crossable && distsq <= edgeRadiusSq) {
					if (boundaries.isEmpty()) {
						boundaries = new ArrayList<>();
					}
					boundaries.add(new EdgeDist(newedge, distsq));
				}

				// Blocking edges do not stop the flood: it continues through any non-vertical,
				// non-boundary edge into its neighbour, carrying the pivot record made for that
				// edge.
				if (tri != null && !isVert && !newedge.isBoundary()) {
					final CloseEdgeNode next = new CloseEdgeNode(newedge, tri, distsq, newMap);
					expand.add(next);
				}
			}
			evaluated.add(node.tri);
		}

		if (!boundaries.isEmpty()) {
			Collections.sort(boundaries);
		}

		return boundaries;
	}

	/**
	 * One search step: the edge entered through (null at the start), the tri reached, and the
	 * pivot sides recorded on the path to it.
	 */
	private static class CloseEdgeNode {
		public final WingedEdge	edge;
		public final Tri		tri;
		public final double		distsq;
		public final Map<EPoint2d, PivotVert>	pivotSides;

		public CloseEdgeNode(WingedEdge edge, Tri tri, double distsq, Map<EPoint2d, PivotVert> pivotVecs) {
			this.edge = edge;
			this.tri = tri;
			this.distsq = distsq;
			this.pivotSides = pivotVecs;
		}
	}

	/**
	 * A vertex is a pivot when any edge of its tris that ends at it is vertical.
	 */
	private static boolean isPivotVert(Vertex n) {
		for (Tri tri : n.t) {
			for (int i = 0; i < 3; ++i) {
				WingedEdge edge = tri.eu[i].wedge;

				if ((edge.v1() == n || edge.v2() == n) && isVertical(edge)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True when the edge's squared 2D length is within 1e-9 of zero, so its ends are stacked
	 * vertically.
	 */
	private static boolean isVertical(WingedEdge edge) {
		Point3d p1 = edge.p1();
		Point3d p2 = edge.p2();
		double x = p2.x - p1.x;
		double y = p2.y - p1.y;
		double distSq = x * x + y * y;

		return theUtil.eq0(distSq, 1e-9);
	}

	/**
	 * Returns false when this pivot forbids the crossing, and otherwise records in newMap which
	 * side of the pivot direction the far end othNode lies on. A clear side differing from the
	 * side recorded at this position forbids it unless the recorded pivot vertex is endNode
	 * itself, in which case the recorded side is kept. When othNode lies on the pivot line (cross
	 * within 1e-9 of zero) any recorded side is inherited. The recorded vertex carries forward so
	 * later steps compare against it.
	 */
	private static boolean testPivot(Map<EPoint2d, PivotVert> prevMap, Map<EPoint2d, PivotVert> newMap,
		Point3d objLoc, Vector2d pivot, WingedEdge crossed, Vertex endNode, Point3d othNode,
		EPoint2d tmpPt) {
		if (pivot == null) {
			return true;
		}
		tmpPt.set(endNode.p.x, endNode.p.y);
		PivotVert prevPivot = prevMap.get(tmpPt);

		Boolean direction;
		final double pivotDot = whichSide(objLoc, pivot, othNode);

		if (!theUtil.eq0(pivotDot, 1e-9)) {
			direction = pivotDot > 0;

			if (prevPivot != null && direction != prevPivot.dir) {
				if (prevPivot.vert != endNode) {
					return false;
				}
				direction = prevPivot.dir;
			}
		} else {
			direction = prevPivot != null ? Boolean.valueOf(prevPivot.dir) : null;
		}

		if (direction != null) {
			Vertex pivotEdge = prevPivot != null ? prevPivot.vert : endNode;
			newMap.put(new EPoint2d(tmpPt), new PivotVert(pivotEdge, direction));
		}

		return true;
	}

	/**
	 * Cross product of the pivot direction with the unit direction from objLoc to othNode in 2D;
	 * when othNode coincides with objLoc in 2D the vector stays zero, the result is zero and the
	 * side is left undetermined.
	 */
	private static double whichSide(Point3d objLoc, Vector2d pivot, Point3d othNode) {
		double odx = othNode.x - objLoc.x;
		double ody = othNode.y - objLoc.y;
		double dist = odx * odx + ody * ody;

		if (theUtil.gt0(dist, 1e-9)) {
			double invDist = 1 / Math.sqrt(dist);
			odx *= invDist;
			ody *= invDist;
		}

		return Util2D.cross(pivot.x, pivot.y, odx, ody);
	}

	/**
	 * Pivot vertex and side recorded for one 2D position.
	 */
	private static class PivotVert {
		public final Vertex vert;
		public final boolean dir;

		public PivotVert(Vertex vert, boolean dir) {
			this.vert = vert;
			this.dir = dir;
		}
	}

	/**
	 * 2D point that compares equal to any tuple within a small tolerance.
	 */
	private static class EPoint2d extends Point2d {
		public EPoint2d() {
		}

		public EPoint2d(double x, double y) {
			super(x, y);
		}

		public EPoint2d(Tuple2d t) {
			super(t);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || o instanceof Tuple2d && super.epsilonEquals((Tuple2d) o, 1e-9);
		}
	}

	private static double distsq2d(Point3d p1, Point3d p2) {
		final double dx = p2.x - p1.x;
		final double dy = p2.y - p1.y;

		return dx * dx + dy * dy;
	}

	/**
	 * An edge with one tri returns that tri whatever pt is. Otherwise the side test uses a 1e-6
	 * tolerance, and a point on the edge line gives null.
	 */
	private static Tri whichSide(WingedEdge edge, Point3d pt) {
		if (edge.t1 == null) {
			// Assume that if there is no T1, then the point is outwards of T2
			return edge.t2;
		}

		if (edge.t2 == null) {
			return edge.t1;
		}

		WingedEdge we = edge;

		final double dist = we.whichSide(pt, 1e-6);

		if (dist == 0) {
			// On the edge
			return null;
		}

		if (dist > 0) {
			// Right side is T1
			return we.t1;
		}
		return we.t2;
	}

	/**
	 * Squared 2D distance from objLoc to the nearest point of the edge segment.
	 */
	private static double nearestDistToEdgeSq(Point3d objLoc, WingedEdge newWedge) {
		final Point3d n1p = newWedge.base.n1.p;
		final Point3d n2p = newWedge.base.n2.p;

		return Inter2D.distSqToNearestPtOnLineSeg(n1p.x, n1p.y, n2p.x, n2p.y, objLoc.x, objLoc.y);
	}

	/**
	 * Decides whether meeting the edge at time t stops the mover; here a collide result of true
	 * lets a non-boundary edge be passed. For a point (radius 0), an edge met behind the start
	 * never stops it, one met at time zero is judged for the tri the direction points into, and
	 * otherwise a boundary or rejected edge stops it. For a sized body, a passable edge never
	 * stops it; the rest stop it when the lt0 test on the 2D dot of direction with the first wall
	 * normal holds, or, with no normal, when direction is not parallel to the edge.
	 */
	private static boolean isBoundaryHit(WingedEdge newwedge, Predicate<PathChange> collide,
		PathChange pc, Tri tri, Point3d p, Vector3d direction, double radius, double t) {
		if (radius == 0) {
			if (theUtil.lt0(t, TRI_EPSILON)) {
				// Already on the edge
				return false;
			}

			if (theUtil.eq0(t, TRI_EPSILON)) {
				double side = newwedge.whichSide(direction, 1e-9);

				if (side != 0) {
					tri = newwedge.getTri(side);
				}
			}

			return newwedge.isBoundary() || !collide.test(pc.set(tri, newwedge));
		}
		double side = newwedge.whichSide(direction, 1e-9);

		if (side == 0) {
			if (!newwedge.isBoundary() && collide.test(pc.set(null, newwedge))) {
				return false;
			}
		} else {
			tri = newwedge.getTri(side);

			if (!newwedge.isBoundary() && collide.test(pc.set(tri, newwedge))) {
				return false;
			}
		}

		Pair<?, ?> wallnorm = Util.getWallNorm(newwedge, p);

		if (wallnorm == null) {
			return side != 0;
		}
		final Vector3d nv1 = (Vector3d) wallnorm.v1;
		final double dot = nv1.x * direction.x + nv1.y * direction.y;

		// Hit only when moving against the wall normal
		return theUtil.lt0(dot, TRI_EPSILON);
	}

	/**
	 * Diagonal of the tris' bounding box; getCrossedEdgesImpl uses it to bound an unlimited walk.
	 */
	public double getModelExtents() {
		return d_cachedModelExtents;
	}

	/**
	 * Best-first search from t, ordered by the 2D distance from p to the edge through which each
	 * tri was reached, for the earliest edge that stops the body moving from p along way. Times
	 * are in units of way, so time 1 means p+way. Each tri is queued at most once, and the result
	 * is the earliest stopping edge with its time, or null when none is met before tLim.
	 */
	public EdgeCrossing getBoundaryHit(Tri t, final Point3d p, final Vector3d way,
		final Predicate<PathChange> collide, double tLim, IAgentBodyShape body) {
		final double radius = body.getEnclosingRadius();
		final double[] ts = new double[2];
		final Set<Tri> evaluated = new IdentityHashSet<>();
		final PriorityQueue<QueuedTri> toevaluate = new PriorityQueue<>();
		WingedEdge result = null;
		double resultT = Double.MAX_VALUE;
		toevaluate.add(new QueuedTri(t, 0));
		evaluated.add(t);

		// Converts the distance tolerance into a time tolerance; for a way of length 2 it is 5e-7.
		final double eps = TRI_EPSILON / way.length();
		final PathChange pc = new PathChange();
		final boolean poly = body instanceof PolygonShape;

		while (!toevaluate.isEmpty()) {
			QueuedTri qt = toevaluate.remove();
			Tri tri = qt.tri;

			for (int i = 0; i < 3; ++i) {
				Tri newtri = tri.t[i];

				if (newtri != null && !evaluated.add(newtri)) {
					continue;
				}
				final WingedEdgeUse neweuse = tri.eu[i];

				// Circles sweep the enclosing radius against the edge's capsule, writing entry and
				// exit times into ts.
				if (!poly) {
					if (!movingSphereLineSegIsect2d(p, radius, way, neweuse.wedge.base.n1.p,
							neweuse.wedge.base.n2.p, ts, TRI_EPSILON)) {
						// No intersect
						continue;
					}
				} else {
					// For polygons the circle sweep is only a cheap pre-test on a scratch array;
					// the polygon sweep then writes the times used below into ts.
					double[] ets = { ts[0], ts[1] };

					if (!movingSphereLineSegIsect2d(p, radius, way, neweuse.wedge.base.n1.p,
							neweuse.wedge.base.n2.p, ets, TRI_EPSILON)) {
						// No intersect
						continue;
					}
					PolygonShape poly1 = (PolygonShape) body;

					if (!movingPolygonLineSegIsect2d(neweuse.wedge, poly1, way, ts,
							TRI_EPSILON)) {
						// No intersect
						continue;
					}
				}
				final double t0 = ts[0], t1 = ts[1];

				// Ignore ones too far away
				// Ignore ones that start already traversed
				// Ignore ones that are at end points, unless point-ray
				if (theUtil.ge(t0, tLim, eps) || theUtil.lt0(t1, eps)
					|| theUtil.eq0(t1, eps) && radius != 0) {
					continue;
				}

				// newtri, null beyond a boundary without a neighbour, is the tri on the far side
				// of the edge.
				if (isBoundaryHit(neweuse.wedge, collide, pc, newtri, p, way, radius, t0)) {
					if (t0 < resultT) {
						resultT = Math.max(0, t0); // Floating point error correction: some are negative
						result = neweuse.wedge;
						// Filter bordering ones aggressively
						tLim = resultT < tLim ? resultT : tLim;
					}
				} else if (newtri != null && !neweuse.wedge.isExit()) {
					double distsq = nearestDistToEdgeSq(p, neweuse.wedge);
					QueuedTri next = new QueuedTri(newtri, distsq);
					toevaluate.add(next);
				}
			}
		}

		if (result == null || resultT > tLim) {
			return null;
		}
		// Only edge and time are filled in: the crossing has no parent, entry point, tri,
		// destination or velocity.
		return new EdgeCrossing(null, result, null, null, null, null, resultT, EdgeCrossing.Type.BOUNDARY);
	}

	/**
	 * Sweeps the shape's points along vel against the edge treated as a two-point convex polygon,
	 * writing entry and exit times into ts.
	 */
	public static boolean movingPolygonLineSegIsect2d(WingedEdge edge, PolygonShape poly,
		Vector3d vel, double[] ts, double epsilon) {
		final Point3d[] edgePts = { edge.p1(), edge.p2() };

		return Inter.movingCPolyCPoly2d(poly.getPoints(), vel, edgePts, ts, epsilon);
	}

	/**
	 * Sweeps a circle of the given radius from p along vel against the segment n1-n2 in 2D.
	 * The entry and exit times are written to ts.
	 */
	public static boolean movingSphereLineSegIsect2d(final Point3d p, double radius, Vector3d vel,
			Point3d n1, Point3d n2, double[] ts, double eps) {
		// A zero radius reduces to a ray against the flattened segment, and both times are set to
		// the single hit time.
		if (radius == 0) {
			Point3d tmp = Inter.copRayLineSeg(new Point3d(p.x, p.y, 0), new Vector3d(vel.x, vel.y, 0),
					new Point3d(n1.x, n1.y, 0), new Point3d(n2.x, n2.y, 0), ts, eps);
			if (tmp != null) {
				ts[1] = ts[0];
			}

			return tmp != null;
		}

		// Otherwise the segment becomes a capsule given by its midpoint, unit axis and length.
		double cx = (n1.x + n2.x) * 0.5, cy = (n1.y + n2.y) * 0.5;
		double dx = n2.x - n1.x;
		double dy = n2.y - n1.y;
		double dz = 0;
		double n = Math.sqrt(dx * dx + dy * dy);

		// A zero-length segment gets a vertical axis of length 1, so the capsule around that point
		// is still well formed for the ray at z 0.
		if (n == 0) {
			dx = 0;
			dy = 0;
			dz = 1;
			n = 1;
		} else {
			double inv = 1 / n;
			dx *= inv;
			dy *= inv;
		}

		if (!Inter3D.rayCapsuleIsect(p.x, p.y, 0, vel.x, vel.y, 0,
				cx, cy, 0, dx, dy, dz, n, radius, ts, eps)) {
			return false;
		}
		// Reject degenerate zero-length intersections
		return !theUtil.eq(ts[0], ts[1], eps);
	}

	/**
	 * Sweeps a circle of radius from p1 to p2, so times 0 to 1 span that segment, against the
	 * segment between center and dir, then clamps the times to [0, 1]. Returns null when no span
	 * of positive length remains; entry -0.2 and exit 0.4 become [0, 0.4].
	 */
	private static double[] lineSegCapsuleIsect2d(Point3d p1, Point3d p2,
		Point3d center, Point3d dir, double radius, double eps) {
		final Vector3d vel = Inter.vector(p1, p2);
		final double[] ts = new double[2];

		if (!movingSphereLineSegIsect2d(p1, radius, vel, center, dir, ts, eps)) {
			return null;
		}
		thunderheadeng.geometry.Util.clampTs(ts, 0, 1);

		if (theUtil.eq(ts[0], ts[1], eps)) {
			return null;
		}
		assert ts[0] < ts[1];

		return ts;
	}

	private static double distSq2d(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;

		return dx * dx + dy * dy;
	}

	/**
	 * Thrown when getCrossedEdgesImpl runs out of tris before reaching the end point or a terminal
	 * edge.
	 */
	public static class CrossedEdgesException extends Exception {
		@Override
		public String getLocalizedMessage() {
			return "Could not finish edge crossing";
		}
	}

	/**
	 * Logs the failure at SEVERE and rethrows it unchanged.
	 */
	public EdgeCrossing getCrossedEdges(Tri t, final Point3d p, final Vector3d vel,
		final Predicate<PathChange> mask, double endt) throws CrossedEdgesException {
		try {
			return getCrossedEdgesImpl(t, p, vel, mask, endt);
		} catch (CrossedEdgesException ce) {
			LOGGER.log(Level.SEVERE, ce.toString(), ce);

			throw ce;
		}
	}

	/**
	 * Walks the segment from p to p + vel*endDt through adjacent tris, building a chain of
	 * EdgeCrossings, and returns the first crossing that is terminal or whose next tri contains
	 * the end point, after finalizeCrossings. Returns null when the start tri already contains the
	 * end point.
	 */
	private EdgeCrossing getCrossedEdgesImpl(Tri t, final Point3d p, final Vector3d vel,
		final Predicate<PathChange> mask, double endDt) throws CrossedEdgesException {
		// An unlimited time is replaced by one carrying p 1.5 model extents away; with extents 100
		// and speed 2, endDt becomes 75.
		if (endDt == Double.MAX_VALUE) {
			endDt = getModelExtents() * 1.5 / vel.length();
		}
		final Point3d end = Util3D.linePoint(p, vel, endDt);

		if (t.containsExact(end)) {
			return null;
		}
		final double[] ts = new double[2];
		final Set<Tri> evaluated = new IdentityHashSet<>();
		final Deque<EdgeCrossNode> expand = new ArrayDeque<>();
		expand.add(new EdgeCrossNode(t, null));
		final PathChange pc = new PathChange();

		while (!expand.isEmpty()) {
			// pop and push both use the head of the deque, so the walk is depth first.
			EdgeCrossNode node = expand.pop();
			Tri tri = node.tri;

			if (!evaluated.add(tri)) {
				continue;
			}

			for (int i = 0; i < 3; ++i) {
				final Tri newtri = tri.t[i];

				if (newtri != null && evaluated.contains(newtri)) {
					continue;
				}
				final WingedEdgeUse neweuse = tri.eu[i];
				final Util.CopLineLine cll;

				// The first step tests the segment p-end; later steps test the whole line through
				// p and end against the edge.
				if (node.crossing == null) {
					cll = Util.copLineSegLineSegExact(p, end, neweuse.wedge.base.n1.p,
							neweuse.wedge.base.n2.p, ts);
				} else {
					cll = Util.copLineLineSegExact(p, end, neweuse.wedge.base.n1.p,
							neweuse.wedge.base.n2.p, ts);
				}

				if (cll == Util.CopLineLine.INTERSECT) {
					// ts[0] is the parameter along p-end, so it scales to time: ts[0] 0.4 with
					// endDt 75 gives 30. Small negative values from rounding are clamped to 0.
					double dt = ts[0] * endDt;

					if (dt < 0) {
						dt = 0;
					}
					double s = ts[1];
					// ts[1] locates the crossing point on the edge.
					Point3d newart = Util3D.linesegPoint(neweuse.wedge.base.n1.p, neweuse.wedge.base.n2.p, s);
					EdgeCrossing.Type newtype;

					if (isBoundaryHit(neweuse.wedge, mask, pc, newtri, p, vel, 0, dt)) {
						newtype = EdgeCrossing.Type.BOUNDARY;
					} else if (neweuse.wedge.isExit()) {
						newtype = EdgeCrossing.Type.EXIT;
					} else {
						newtype = EdgeCrossing.Type.CROSS;
					}
					// A boundary edge without a neighbour keeps the current tri as the crossing's
					// tri.
					Tri refTri = newtri != null ? newtri : tri;
					// Each crossing gets its own velocity copy because finalizeCrossings rewrites
					// it in place.
					EdgeCrossing next = new EdgeCrossing(node.crossing, neweuse.wedge, newart, refTri,
							end, new Vector3d(vel), dt, newtype);

					if (newtype.terminal || newtri.containsExact(end)) {
						next.finalizeCrossings();

						return next;
					}

					// Starting on this edge: only cross when the end lies on the far side
					if (node.crossing == null && ts[0] == 0) {
						Point3d a = neweuse.n1().p, b = neweuse.n2().p;

						if (PreciseGeom.orient2d(a.x, a.y, b.x, b.y, end.x, end.y) > 0) {
							continue;
						}
					}
					expand.push(new EdgeCrossNode(newtri, next));
				} else if (cll == Util.CopLineLine.COLINEAR) {
					evaluated.add(newtri);
				}
			}
		}

		throw new CrossedEdgesException();
	}

	/**
	 * Returns where the line through p along direction meets tri's plane, or null when
	 * Inter.linePlane finds no point or the point lies outside the tri.
	 */
	private static Point3d lineTriIntersection(final Point3d p, Vector3d direction, Tri tri) {
		final Point3d pt = Inter.linePlane(p, direction, tri.plane, 0);

		if (pt == null) {
			return null;
		}

		if (!tri.containsExact(pt)) {
			return null;
		}

		return pt;
	}

	/**
	 * One walk step: the tri to explore and the crossing that led into it, null at the start.
	 */
	private static class EdgeCrossNode {
		public final Tri					tri;
		public final EdgeCrossing	crossing;

		public EdgeCrossNode(Tri tri, EdgeCrossing crossing) {
			this.tri = tri;
			this.crossing = crossing;
		}
	}

	/**
	 * One edge crossing in a walk; crossings chain through parent from the last back to the first.
	 * t is the time the edge is reached, enterLoc the point on the edge with the tri entered,
	 * destPt the walk's end point, and tangentVel the velocity followed after this crossing, which
	 * finalizeCrossings sets.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing> {
		/**
		 * Terminal types end the walk in getCrossedEdgesImpl; CROSS lets it continue.
		 */
		public enum Type {
			BOUNDARY(true),
			EXIT(true),
			CROSS(false);

			public final boolean terminal;

			private Type(boolean term) {
				terminal = term;
			}
		}

		public EdgeCrossing			parent;
		public final WingedEdge		edge;
		public final TriPoint		enterLoc;
		public final Vector3d		tangentVel;
		public final Point3d		destPt;
		public final double			t;
		public final Type			type;

		public EdgeCrossing(EdgeCrossing parent, WingedEdge edge, Point3d edgeIsect,
				Tri tri, Point3d dest, Vector3d tangentVel, double t, Type crossType) {
			this.parent = parent;
			enterLoc = new TriPoint(tri, edgeIsect);
			destPt = dest;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = crossType;
		}

		@Override
		public int compareTo(EdgeCrossing l) {
			return Double.compare(t, l.t);
		}

		/**
		 * Moves within the entered tri for the time elapsed since this crossing.
		 */
		public TriPoint traverseInTriangle(double time) {
			time -= t;

			return Util.traverseSingleTriangle(enterLoc, tangentVel, time);
		}

		/**
		 * Walks back the chain to the latest crossing reached before timeLeft and moves linearly
		 * from its entry point with its velocity; before any crossing it moves within p's tri with
		 * vel. With crossings at t 2 and 5 and timeLeft 4, the crossing at 2 is used and the point
		 * is its entry plus tangentVel times 2.
		 */
		public static TriPoint find(final TriPoint p, Vector3d vel, EdgeCrossing crossing,
				double timeLeft) {
			EdgeCrossing prev = crossing;

			while (prev != null && timeLeft <= prev.t) {
				prev = prev.parent;
			}

			final TriPoint loc;

			if (prev == null) {
				loc = Util.traceInTri(p.tri, p.p, vel, timeLeft);
			} else {
				Point3d p2 = Util3D.linePoint(prev.enterLoc.p, prev.tangentVel, timeLeft - prev.t);
				loc = new TriPoint(prev.enterLoc.tri, p2);
			}

			return loc;
		}

		/**
		 * Returns the chain in walk order, first crossing first.
		 */
		public List<EdgeCrossing> flatten() {
			Deque<EdgeCrossing> list = new ArrayDeque<>();

			for (EdgeCrossing cur = this; cur != null; cur = cur.parent) {
				list.addFirst(cur);
			}

			return new ArrayList<>(list);
		}

		/**
		 * Called on the last crossing. Projects the end point and last velocity onto the last
		 * tri's plane along z, then gives each earlier crossing the velocity that carries it from
		 * its entry point to the next entry point in exactly the time between them, so the chain
		 * forms a continuous path. Entries at (0,0,0) and (3,0,0) reached at times 1 and 2.5 give
		 * (2,0,0). A gap of TRI_EPSILON or less gets zero velocity instead of a division by it.
		 */
		public void finalizeCrossings() {
			EdgeCrossing cur = this;

			Util.projectAlongZ(cur.destPt, cur.destPt, cur.enterLoc.tri.plane);
			Util.projectAlongZEq(cur.enterLoc.tri.plane, cur.tangentVel);

			for (EdgeCrossing next = cur.parent; next != null; next = next.parent) {
				final double dt = cur.t - next.t;

				if (theUtil.gt0(dt, TRI_EPSILON)) {
					next.tangentVel.sub(cur.enterLoc.p, next.enterLoc.p);
					next.tangentVel.scale(1 / dt);
				} else {
					next.tangentVel.set(0, 0, 0);
				}
				cur = next;
			}
		}
	}

	/**
	 * Queue entry ordered by ascending criteria, so the PriorityQueue returns the nearest tri
	 * first.
	 */
	private static class QueuedTri implements Comparable<QueuedTri> {
		public final Tri		tri;
		public final double	criteria;

		public QueuedTri(Tri t, double criteria) {
			tri = t;
			this.criteria = criteria;
		}

		@Override
		public int compareTo(QueuedTri l) {
			return Double.compare(criteria, l.criteria);
		}
	}

	/**
	 * The combined predicate is true only when both the boundary-edge filter and filter accept.
	 */
	private static Predicate<PathChange> rejectBoundaries(final Predicate<PathChange> filter) {
		return Predicates.and(PathFilters.filterEdges(EdgeFilters.rejectAllBoundaries()), filter);
	}

	public boolean isPathObstructed(TriPoint start, TriPoint dest, double radius,
		final Predicate<WingedEdge> collide) {
		return isPathObstructed(start.tri, start.p, dest.tri, dest.p, radius, collide);
	}

	/**
	 * Classifies a direction or offset vector with the caller's tolerance; unlike the private
	 * overload it has no shortcut for edges with one tri.
	 */
	public static Tri whichSide(WingedEdge edge, Vector3d objLoc, double errorFactorOverride) {
		WingedEdge we = edge;
		final double dist = we.whichSide(objLoc, errorFactorOverride);

		if (dist == 0) {
			// On the edge
			return null;
		}

		if (dist > 0) {
			// Right side is T1
			return we.t1;
		}

		return we.t2;
	}

	/**
	 * A finite obstruction distance means the path is blocked.
	 */
	public boolean isPathObstructed(final Tri start, final Point3d objBaseLoc, final Tri dest,
		final Point3d destLoc, final double radius, final Predicate<WingedEdge> collide) {
		return Double.isFinite(getPathObstructionDist(start, objBaseLoc, dest, destLoc,
				radius, collide));
	}

	public double getPathObstructionDist(TriPoint start, TriPoint dest, double radius,
		final Predicate<WingedEdge> collide) {
		return getPathObstructionDist(start.tri, start.p, dest.tri, dest.p, radius, collide);
	}

	/**
	 * Returns the distance from objBaseLoc toward destLoc at which a boundary first stops a body
	 * of the given radius, or positive infinity when none is met before the destination. The
	 * direction is projected onto start's plane along z and normalized, so sweep times are
	 * distances. The flood enters a neighbour through a non-boundary edge that collide accepts;
	 * rejected edges neither admit nor stop the search. A boundary beyond the destination is
	 * ignored: destination 5 away, a wall at 3 gives 3, at 7 infinity.
	 */
	public double getPathObstructionDist(final Tri start, final Point3d objBaseLoc, final Tri dest,
			final Point3d destLoc, final double radius, final Predicate<WingedEdge> collide) {
		if (start == null) {
			return Double.POSITIVE_INFINITY;
		}
		final double[] ts = new double[2];

		final Set<Tri> evaluated = new IdentityHashSet<>();
		final Vector3d vel = Util3D.vector(objBaseLoc, destLoc);
		Util.projectAlongZEq(start.plane, vel);

		if (Util.safeNormalize(vel, 1e-9) == 0) {
			if (start == dest || dest == null) {
				return Double.POSITIVE_INFINITY;
			}
			// No planar movement, so only the edge shared with the destination can obstruct
			final WingedEdge cur = Util.getSharedEdge(start, dest);

			if (cur == null) {
				return Double.POSITIVE_INFINITY;
			}
			// Returns 0, obstructed at once, when the shared edge is a boundary or collide rejects
			// it.
			return !cur.isBoundary() && collide.test(cur) ? Double.POSITIVE_INFINITY : 0;
		}
		Tri goal = null;
		double eta = Double.POSITIVE_INFINITY;
		Stack<Tri> queued = new Stack<>();
		queued.add(start);
		final PathChange pc = new PathChange();

		while (!queued.isEmpty()) {
			Tri cur = queued.pop();
			evaluated.add(cur);

			// With dest null, any tri whose polygon contains destLoc within 1e-6 counts as the
			// destination.
			if (dest != null ? cur == dest : Inter.pointOnPoly(destLoc, cur.plane,
					1e-6, cur.v[0].p, cur.v[1].p, cur.v[2].p)) {
				// Distance along the unit direction to destLoc; the nearest candidate destination
				// tri is kept.
				double dist = Util3D.tOnLine(objBaseLoc, vel, destLoc);

				if (dist < eta) {
					goal = cur;
					eta = dist;
				}
			}

			for (int i = 0; i < 3; ++i) {
				final Tri newtri = cur.t[i];
				final WingedEdgeUse neweuse = cur.eu[i];

				if (newtri != null && evaluated.contains(newtri)) {
					continue;
				}

				if (neweuse.wedge.isExit()) {
					continue;
				}

				if (!movingSphereLineSegIsect2d(objBaseLoc, radius, vel, neweuse.wedge.base.n1.p,
						neweuse.wedge.base.n2.p, ts, TRI_EPSILON)) {
					continue;
				}
				final double t0 = ts[0], t1 = ts[1];

				// Ignore ones too far away
				// Ignore ones that start already traversed
				// Ignore ones that are at end points, unless point-ray
				if (theUtil.ge(t0, eta, TRI_EPSILON) || theUtil.lt0(t1, TRI_EPSILON)
					|| theUtil.eq0(t1, TRI_EPSILON) && radius != 0) {
					continue;
				}

				// A rejected edge is also entered when a destination is already found and the
				// edge's sweep is centred on the destination distance.
				if (!neweuse.wedge.isBoundary() && (collide.test(neweuse.wedge)
					|| goal != null && theUtil.eq((t0 + t1) * 0.5, eta, TRI_EPSILON))) {
					assert newtri != null;
					queued.push(newtri);
				} else if (t0 < eta && isBoundaryHit(neweuse.wedge, Filters.acceptAll(PathChange.class),
						pc, newtri, objBaseLoc, vel, radius, t0)) {
					// Always pick shortest reaching boundary as target
					goal = null;
					eta = t0;
				}
			}
		}

		// A goal reached with no nearer boundary means unobstructed; otherwise eta is the first
		// stopping distance, or infinity when nothing was met.
		if (dest != null && goal == null) {
			return eta;
		}

		if (goal != null) {
			return Double.POSITIVE_INFINITY;
		}

		return eta;
	}

	/**
	 * Walks the centre point with getCrossedEdges and sweeps the body with getBoundaryHit, and a
	 * terminal crossing caps the sweep's time. A boundary hit places the body on the crossing
	 * chain at the hit time; with no crossing the body moves within its tri for tLim; otherwise it
	 * ends at the walk's end point in the last tri reached, with the exit edge recorded for an
	 * EXIT crossing. Returns null when the walk fails.
	 */
	public ShapeTrace traceMovingShape(TriPoint p, Vector3d way, Predicate<PathChange> collMask,
		double tLim, IAgentBodyShape body) {
		EdgeCrossing crossing;

		try {
			crossing = getCrossedEdges(p.tri, p.p, way, collMask, tLim);
		} catch (CrossedEdgesException ce) {
			return null;
		}

		if (crossing != null && crossing.type.terminal) {
			tLim = crossing.t;
		}
		EdgeCrossing bound = getBoundaryHit(p.tri, p.p, way, collMask, tLim, body);
		TriPoint np;
		WingedEdge bsp, exit;
		double comp;

		if (bound != null) {
			np = EdgeCrossing.find(p, way, crossing, bound.t);
			comp = bound.t;
			bsp = bound.edge;
			exit = null;
		} else if (crossing == null) {
			np = Util.traceInTri(p.tri, p.p, way, tLim);
			comp = tLim;
			bsp = exit = null;
		} else {
			np = new TriPoint(crossing.enterLoc.tri, crossing.destPt);
			comp = tLim;
			bsp = null;
			exit = crossing.type == EdgeCrossing.Type.EXIT ? crossing.edge : null;
		}

		return new ShapeTrace(np, comp, bsp, exit);
	}

	/**
	 * A null slot means the edge was not trimmed, so it is travellable; otherwise at least one
	 * interval must remain. Needs a cached radius at or above selfCollRadius.
	 */
	public boolean isEdgeTravellable(WingedEdge edge, double selfCollRadius) {
		SplitEdge[] trimmed = getShortenedEdges(selfCollRadius);
		assert trimmed != null;
		SplitEdge splitEdge = trimmed[edge.id];

		return splitEdge == null ? true : splitEdge.splits.length > 0;
	}

	/**
	 * Returns def unchanged for an untrimmed edge, null when no part is travellable, and otherwise
	 * the nearest travellable point on the edge, keeping def's tri.
	 */
	public TriPoint getUnobstructedPointOnEdge(double selfCollRadius, TriPoint def,
		WingedEdge edge) {
		SplitEdge splitEdge = getShortenedEdge(selfCollRadius, edge);

		if (splitEdge == null) {
			return def;
		}

		final Point3d res = splitEdge.findClosest(def.p);

		return res == null ? null : new TriPoint(def.tri, res);
	}

	/**
	 * Boundary edges always have a null slot here.
	 */
	public SplitEdge getShortenedEdge(double selfCollRadius, WingedEdge edge) {
		SplitEdge[] trimmed = getShortenedEdges(selfCollRadius);
		assert trimmed != null;

		return trimmed[edge.id];
	}

	/**
	 * Projects p vertically onto the mesh, taking the tri nearest in height. If that tri is
	 * vertical (normal z within 1e-6 of zero), the search passes through connected vertical tris
	 * to their non-vertical neighbours and picks the nearest non-boundary edge among those within
	 * a squared 2D distance of 1e-4, that is 0.01 units. Returns null, after logging, when nothing
	 * qualifies or no inside point is found.
	 */
	public TriPoint projectToMesh(Point3d p) {
		PtBBIntersectTest test = new PtBBIntersectTest(p);
		PtBBIntersectResult res = new PtBBIntersectResult(p);

		try {
			d_triFinder.find(test, res);
		} catch (CancellationException ce) {
			// Ignore
		}

		if (res.ptMap.isEmpty()) {
			LOGGER.log(Level.WARNING, "projectToMesh failed for " + p);

			return null;
		}
		TriPoint ret = res.ptMap.values().iterator().next();

		// A vertical tri needs the closest non-boundary edge of a non-vertical neighbour
		if (!theUtil.eq0(ret.tri.plane.getNormal().z, 1e-6)) {
			return ret;
		}
		double smallest = .0001;
		Tri close = null;
		int edgepos = -1;
		double preciseT = Double.NaN;
		Deque<Tri> tris = new ArrayDeque<>();
		IdSet<Tri> evaluated = new IdSet<>();
		tris.push(ret.tri);
		evaluated.add(ret.tri);

		while (!tris.isEmpty()) {
			Tri cur = tris.pop();

			for (int i = 0; i < 3; ++i) {
				Tri newt = cur.eu[i].wedge.getAdjTri(cur);

				if (newt == null || !evaluated.add(newt)) {
					continue;
				}

				if (theUtil.eq0(newt.plane.getNormal().z, 1e-6)) {
					tris.push(newt);
				} else {
					for (int j = 0; j < 3; ++j) {
						WingedEdgeUse eu = newt.eu[j];

						if (eu.wedge.isBoundary()) {
							continue;
						}
						Point3d v1 = eu.n1().p, v2 = eu.n2().p;
						double dist = Inter2D.distSqToNearestPtOnLineSeg(v1.x, v1.y, v2.x, v2.y, p.x, p.y);

						if (dist < smallest) {
							smallest = dist;
							preciseT = Inter2D.nearestTOnLineSeg(p.x, p.y, v1.x, v1.y, v2.x, v2.y);
							close = newt;
							edgepos = j;
						}
					}
				}
			}
		}

		if (close == null) {
			return null;
		}
		// preciseT is the nearest parameter on the chosen edge use.
		final Point3d np = close.eu[edgepos].get(preciseT);

		if (close.containsExact(np)) {
			// No error, pure 2d projection
			return new TriPoint(close, np);
		}
		// Invalid position not on the opposite Tri, but right above it
		final Vector3d vec;

		if (!(theUtil.eq0(preciseT, TRI_EPSILON) || theUtil.eq(preciseT, 1, TRI_EPSILON))) {
			// Inside the edge: step perpendicular to it
			WingedEdgeUse eu = close.eu[edgepos];
			vec = Util3D.vector(eu.n1().p, eu.n2().p);
			// The cross product of the tri normal with the edge direction is perpendicular to the
			// edge within the tri's plane.
			Vector3d bin = Util3D.cross(close.normal, vec);
			vec.set(bin);
			vec.normalize();
		} else {
			// At a vertex: step between its two edges
			int inpos = theUtil.eq0(preciseT, TRI_EPSILON) ? edgepos : (edgepos + 1) % 3;
			// inpos is the edge use starting at the vertex, edgepos when preciseT is 0 and the
			// next use when it is 1; (inpos+2)%3 is the use ending there, and summing the vectors
			// from the vertex along both gives a direction between them. With edgepos 0 and
			// preciseT 1, inpos is 1 and the uses are eu[0] and eu[1].
			WingedEdgeUse eu1 = close.eu[(inpos + 2) % 3];
			WingedEdgeUse eu2 = close.eu[inpos];
			vec = Util3D.add(Util3D.vector(eu1.n2().p, eu1.n1().p),
				Util3D.vector(eu2.n1().p, eu2.n2().p));
			vec.normalize();
		}

		// Tries nine steps, 1e-8 to 9e-8, along that direction and returns the first point the tri
		// contains.
		for (int i = 1; i < 10; ++i) {
			Point3d next = Util3D.linePoint(np, vec, i * 1e-8);

			if (close.containsExact(next)) {
				return new TriPoint(close, next);
			}
		}

		LOGGER.log(Level.WARNING, "projectToMesh failed for " + p);

		return null;
	}

	private static Vector3d addToGoalDir(Point3d p, Point3d dest, Vector3d velDir) {
		final Vector3d d2dest = Inter.vector(p, dest);
		final double newDist = d2dest.length() + velDir.length();
		final Vector3d resp = new Vector3d(d2dest);
		resp.normalize();
		resp.scale(newDist);

		return resp;
	}

	private static Vector3d calcGoalDir(Point3d base, Stack<Point3d> finalPath) {
		assert !finalPath.isEmpty();

		double distance = 0;
		Point3d next;
		Point3d prev = finalPath.pop();
		Vector3d resp = new Vector3d();
		resp.sub(prev, base);
		distance += resp.length();

		while (!finalPath.isEmpty()) {
			next = finalPath.pop();
			distance += prev.distance(next);
			prev = next;
		}
		resp.normalize();
		resp.scale(distance);

		return resp;
	}

	private static Vector3d dirToGoalThroughEdge(Point3d p, Point3d n1, Point3d n2,
		Vector3d n1Vel, Vector3d n2Vel, double DED) {
		final boolean velZero1 = n1Vel.equals(ZERO_PT);
		final boolean velZero2 = n2Vel.equals(ZERO_PT);

		if (velZero1 && velZero2) {
			// Very basic determination, only makes sense for initial direction determination
			Point3d intpt = Inter.nearPointOnLineSeg(p, n1, n2);
			Vector3d resp = new Vector3d();
			resp.sub(intpt, p);
			return resp;
		}

		if (velZero1) {
			Vector3d resp = new Vector3d();
			resp.sub(n1, p);
			return resp;
		}

		if (velZero2) {
			Vector3d resp = new Vector3d();
			resp.sub(n2, p);
			return resp;
		}

		assert n1Vel.dot(n2Vel) >= 0;

		final Point3d e0 = new Point3d(), e1 = new Point3d();
		e0.add(n1, n1Vel);
		e1.add(n2, n2Vel);

		Stack<Point3d> finalPath = new Stack<>();

		if (e0.equals(e1)) {
			finalPath.push(e0);
		} else {
			Point3d t = new Point3d();

			if (!Inter.lineLineProximity(n1, n1Vel, n2, n2Vel, t, null, DED
					* n1.distanceSquared(n2))) {
				finalPath.push(Inter.nearPointOnLineSeg(p, e0, e1));
			} else {
				double d1 = n1.distance(t);
				double maxD1 = n1Vel.length();

				if (d1 <= maxD1) {
					finalPath.push(e0);
					finalPath.push(t);
				} else {
					finalPath.push(Inter.nearPointOnLineSeg(p, e0, e1));
				}
			}
		}
		Point3d t = finalPath.peek();
		final Point3d c = new Point3d();
		boolean closer = Inter.lineSegLineSegProximity(n1, n2, p, t, c, null, 0);

		if (closer) {
			finalPath.push(c);

			return calcGoalDir(p, finalPath);
		}
		Vector3d n1Dir = addToGoalDir(p, n1, n1Vel);
		Vector3d n2Dir = addToGoalDir(p, n2, n2Vel);

		return n1Dir.lengthSquared() <= n2Dir.lengthSquared() ? n1Dir : n2Dir;
	}

	private static boolean isEdgeMergeableVert(Vertex v) {
		for (Tri tri : v.t) {
			for (WingedEdgeUse eu : tri.eu) {
				if (!(eu.wedge.base.n1 == v || eu.wedge.base.n2 == v)) {
					continue;
				}

				if (eu.wedge.isBoundary()) {
					// Don't merge if at end of a wall
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * An edge blocks when it is a boundary, an exit whose node connMask rejects, or a door whose
	 * node is physically closed and doorMask accepts.
	 */
	public static boolean isBoundary(WingedEdge we, Predicate<ANode> connMask,
		Predicate<ANode> doorMask) {
		return we.isBoundary() || we.isExit() && !connMask.test(we.data.node)
			|| we.isDoor() && we.data.node.isPhysicallyClosed() && doorMask.test(we.data.node);
	}

	private static Vertex[] mergeEdges(Vertex[] va, Vertex[] vb) {
		Vertex commonVert;

		if (va[0] == vb[0] || va[0] == vb[1]) {
			commonVert = va[0];
		} else if (va[1] == vb[0] || va[1] == vb[1]) {
			commonVert = va[1];
		} else {
			return null;
		}

		if (!isEdgeMergeableVert(commonVert)) {
			return null;
		}
		// Only collinear edges can be merged
		Vector3d V1 = Inter.normalize(Util3D.vectorN(va[0].p, va[1].p));
		Vector3d V2 = Inter.normalize(Util3D.vectorN(vb[0].p, vb[1].p));
		double epsilon = 1e-9;
		double dot = V1.dot(V2);

		if (!theUtil.eq(Math.abs(dot), 1, epsilon)) {
			return null;
		}
		Vertex nc1 = commonVert == va[0] ? va[1] : va[0];
		Vertex nc2 = commonVert == vb[0] ? vb[1] : vb[0];

		return new Vertex[] { nc1, nc2 };
	}

	/**
	 * Linear scan for exit-type edges: all of them when startNode is null, otherwise only those
	 * whose data node is startNode.
	 */
	public List<WingedEdge> getGoalEdges(ANode startNode) {
		List<WingedEdge> goals = new ArrayList<>();

		for (WingedEdge edge : d_edges) {
			EdgeData data = edge.data;

			if (startNode == null || startNode == data.node) {
				if (data.type == EdgeData.TYPE_EXIT) {
					goals.add(edge);
				}
			}
		}

		return goals;
	}

	private void getGoalEdges(List<WingedEdge> goals, ANode startNode) {
		goals.clear();
		goals.addAll(getGoalEdges(startNode));
	}


	/**
	 * A point within 1e-6 of a corner, coordinate by coordinate, returns every tri around that
	 * vertex as the vertex's own array; corners are tested before edges, so such a point gets the
	 * whole fan. A point within 1e-6 of an edge returns the tri and its neighbour across it,
	 * otherwise just the tri.
	 */
	public Tri[] getTouchingTris(Tri tri, Point3d p) {
		{
			for (Vertex v : tri.v) {
				if (p.epsilonEquals(v.p, 1e-6)) {
					return v.t;
				}
			}
		}
		for (int i = 0; i < 3; ++i) {
			WingedEdge we = tri.eu[i].wedge;
			if (Inter.nearDistToLineSeg(p, we.base.n1.p, we.base.n2.p) < 1e-6) {
				final Tri otherTri = we.getAdjTri(tri);
				return otherTri != null
					? new Tri[] { tri, otherTri }
					: new Tri[] { tri };
			}
		}

		return new Tri[] { tri };
	}

	/**
	 * Picks the feature to report: an explicit vertex, then an explicit edge, else the nearest
	 * corner or edge of tri within squared distance 1e-12 of p. Corners are tested first and an
	 * edge replaces one only when strictly nearer, so a tie keeps the vertex. Nothing near gives
	 * an empty array.
	 */
	public static TriEdge[] getTouchingEdges(Tri tri, WingedEdge wedge, Vertex vertex, Point3d p) {
		final double epsilonsq = 1e-12;
		Object tore = null;
		if (vertex != null) {
			tore = vertex;
		} else if (wedge != null) {
			tore = wedge;
		} else {
			double shortest = Double.POSITIVE_INFINITY;
			double dist;

			for (Vertex tevert : tri.v) {
				dist = p.distanceSquared(tevert.p);
				if (dist <= epsilonsq && dist < shortest) {
					shortest = dist;
					tore = tevert;
				}
			}

			for (int i = 0; i < 3; ++i) {
				WingedEdge we = tri.eu[i].wedge;
				dist = Inter3D.distSqToNearestPtOnLineSeg(we.base.n1.p, we.base.n2.p, p);
				if (dist <= epsilonsq && dist < shortest) {
					shortest = dist;
					tore = we;
				}
			}
		}

		if (tore instanceof Vertex) {
			Vertex v = (Vertex) tore;
			TriEdge[] tes = new TriEdge[v.t.length];
			// Pairs each tri around the vertex with the edge use at the vertex's index, so edge
			// use i is taken to start at vertex i.
			for (int j = 0; j < v.t.length; ++j) {
				Tri newt = v.t[j];
				WingedEdge newwe;
				if (v == newt.v[0]) {
					newwe = newt.eu[0].wedge;
				} else if (v == newt.v[1]) {
					newwe = newt.eu[1].wedge;
				} else {
					newwe = newt.eu[2].wedge;
				}
				tes[j] = new TriEdge(newt, newwe);
			}
			return tes;
		} else if (tore instanceof WingedEdge) {
			WingedEdge we = (WingedEdge) tore;
			Tri otri = we.getAdjTri(tri);
			if (otri != null) {
				TriEdge tria = new TriEdge(tri, we);
				TriEdge trib = new TriEdge(otri, we);
				return new TriEdge[]{tria, trib};
			} else {
				TriEdge tria = new TriEdge(tri, we);
				return new TriEdge[]{tria};
			}
		} else {
			return new TriEdge[0];
		}
	}


	/**
	 * Distinct nodes of the touching tris in encounter order; duplicates are found with equals
	 * through the list.
	 */
	public ANode[] getTouchingNodes(Tri startTri, Point3d p) {
		Tri[] tris = getTouchingTris(startTri, p);
		ArrayList<ANode> nodes = new ArrayList<>();
		for (Tri tri : tris) {
			if (!nodes.contains(tri.node)) {
				nodes.add(tri.node);
			}
		}

		return nodes.toArray(new ANode[nodes.size()]);
	}

	public Vertex[] getVerts() {
		return d_verts;
	}

	public WingedEdge[] getEdges() {
		return d_edges;
	}

	public Tri[] getTris() {
		return d_tris;
	}

	public void setSearchAdjacency() {
		for (Tri t : d_tris) {
			t.setSearchConnections();
		}
	}

	/**
	 * Sets up the search connections of all tris once the mesh has been built.
	 */
	public void postBuild() {
		setSearchAdjacency();
	}

	/**
	 * Uses the smallest cached radius at or above selfCollRadius, so edges are trimmed for at
	 * least the requested radius: with 0.25 and 0.5 cached, 0.3 uses 0.5. ceilingEntry is null
	 * when the request exceeds every cached radius, so such a radius must be cached.
	 */
	public SplitEdge[] getShortenedEdges(double selfCollRadius) {
		return d_trimmedMeshes.ceilingEntry(selfCollRadius).getValue();
	}

	/**
	 * Same lookup, but a request above every cached radius falls back to the largest: with 0.25
	 * and 0.5 cached, 0.7 gives 0.5.
	 */
	public double getCachedRadius(double selfCollRadius) {
		Map.Entry<Double, SplitEdge[]> e = d_trimmedMeshes.ceilingEntry(selfCollRadius);

		return e != null ? e.getKey() : d_trimmedMeshes.lastEntry().getKey();
	}

	/**
	 * Whole edge when untrimmed; otherwise the travellable interval nearest pos, or null when none
	 * remains.
	 */
	public Point3d[] getEdgeSegment(WingedEdge e, Point3d pos, double selfCollRadius) {
		SplitEdge[] trimmed = getShortenedEdges(selfCollRadius);
		SplitEdge splitEdge = trimmed[e.id];

		return splitEdge == null ? new Point3d[] { e.base.n1.p, e.base.n2.p }
			: splitEdge.findSegment(pos);
	}

	/**
	 * Computes one trimmed-edge array per radius, replacing any array already cached for the same
	 * radius.
	 */
	public void shrinkInternalEdgesFromBoundary(Collection<Double> selfCollRadii) {
		for (Double r : selfCollRadii) {
			SplitEdge[] trimmedEdges = shrinkInternalEdgesFromBoundary(r);
			d_trimmedMeshes.put(r, trimmedEdges);
		}
	}

	/**
	 * Boundary edges keep null slots.
	 */
	private SplitEdge[] shrinkInternalEdgesFromBoundary(double selfCollRadius) {
		SplitEdge[] splits = new SplitEdge[d_edges.length];

		for (WingedEdge e : d_edges) {
			if (e.isBoundary()) {
				continue;
			}
			splits[e.id] = shrinkInternalEdgeFromBoundary(e, selfCollRadius);
		}

		return splits;
	}

	private static Point3d pOnEdge(WingedEdge e, double t) {
		return Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t);
	}

	/**
	 * Finds the parts of an internal edge where a circle of selfCollRadius avoids every boundary.
	 * From the edge's tris it floods across each edge touched by the circle swept along the
	 * still-open part between lowerlim and higherlim; each boundary edge touched adds its blocked
	 * span, mapped to full-edge parameters, as markers. convertToSplitEdge turns the markers into
	 * travellable intervals, or null when nothing is blocked.
	 */
	private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge test, double selfCollRadius) {
		final NavigableMap<Double, List<WingedEdge>> bounderws = new TreeMap<>();
		double lowerlim = 0;
		double higherlim = 1;
		Point3d pa = test.base.n1.p;
		Point3d pb = test.base.n2.p;
		Stack<Tri> expand = new Stack<>();
		Set<WingedEdge> visitedEdge = new IdentityHashSet<>();
		Set<Tri> visitedTri = new IdentityHashSet<>();
		if (test.t1 != null) {
			expand.add(test.t1);
		}
		if (test.t2 != null) {
			expand.add(test.t2);
		}

		while (!expand.isEmpty()) {
			final Tri t = expand.pop();

			if (!visitedTri.add(t)) {
				continue;
			}

			for (int i = 0; i < 3; ++i) {
				WingedEdge we = t.eu[i].wedge;

				if (we == test || !visitedEdge.add(we)) {
					continue;
				}
				double[] r = lineSegCapsuleIsect2d(pa, pb, we.base.n1.p, we.base.n2.p, selfCollRadius, TRI_EPSILON);

				if (r == null) {
					continue;
				}

				if (we.isBoundary()) {
					// r is relative to the open part pa..pb, so it is rescaled: with lowerlim 0.2,
					// higherlim 1 and r[0] 0.5, start is 0.6.
					double start = r[0] * (higherlim - lowerlim) + lowerlim;
					double end = r[1] * (higherlim - lowerlim) + lowerlim;

					// Exact 0 and 1 come from the clamp in lineSegCapsuleIsect2d and are kept
					// exact so convertToSplitEdge can tell that spans reach the edge's ends.
					if (r[0] == 0) {
						start = 0;
					}

					if (r[1] == 1) {
						end = 1;
					}
					addShrinkMarkers(bounderws, we, start, end);

					// A span touching the open part's start moves lowerlim to its end, so later
					// sweeps skip the blocked part: with the open part [0, 1] and r [0, 0.2],
					// lowerlim becomes 0.2. A span touching the end lowers higherlim the same way.
					if (r[0] == 0) {
						lowerlim = r[1] * (higherlim - lowerlim) + lowerlim;
						pa = pOnEdge(test, lowerlim);
					}
					if (r[1] == 1) {
						// When r covers the whole open part, this uses the lowerlim just raised,
						// so both limits meet and the edge is emptied below.
						higherlim = r[0] * (higherlim - lowerlim) + lowerlim;
						pb = pOnEdge(test, higherlim);
					}

					if (lowerlim >= higherlim) {
						// Nothing of the edge remains traversable
						return new SplitEdge(test, new double[0]);
					}
				}
				// Neighbours are entered only through edges the sweep touches, which keeps the
				// flood near the edge; each edge is examined once.
				Tri next = t.t[i];

				if (next != null) {
					expand.push(next);
				}
			}
		}

		return convertToSplitEdge(test, bounderws);
	}

	/**
	 * Records the boundary edge at both the start and the end parameter of its blocked span.
	 */
	private static void addShrinkMarkers(Map<Double, List<WingedEdge>> shrinkPositions,
		WingedEdge bounderw, double start, double end) {
		List<WingedEdge> marker = shrinkPositions.get(start);

		if (marker == null) {
			marker = new LinkedList<>();
			shrinkPositions.put(start, marker);
		}
		marker.add(bounderw);

		marker = shrinkPositions.get(end);
		if (marker == null) {
			marker = new LinkedList<>();
			shrinkPositions.put(end, marker);
		}
		marker.add(bounderw);
	}

	private static double length2d(WingedEdge e) {
		Point3d p1 = e.base.n1.p;
		Point3d p2 = e.base.n2.p;
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	private static double[] preShrinkEdge(WingedEdge test, double selfCollRadius) {
		boolean px1 = isBoundaryVert(test.base.n1);
		boolean px2 = isBoundaryVert(test.base.n2);
		double len = length2d(test);

		if (!px1 && !px2) {
			return new double[] { 0, 1 };
		}

		double low = 0;
		double high = 1;
		double within = selfCollRadius / len;

		if (px1) {
			low += within;
		}

		if (px2) {
			high -= within;
		}

		if (low >= high) {
			return null;
		}

		return new double[] { low, high };
	}

	private static boolean isBoundaryVert(Vertex n) {
		for (Tri t : n.t) {
			for (WingedEdgeUse eu : t.eu) {
				if (!eu.wedge.isBoundary()) {
					continue;
				}

				if (eu.wedge.base.n1 == n || eu.wedge.base.n2 == n) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sweeps parameters in ascending order, toggling each boundary edge in or out of an open set;
	 * a key passed while spans stay open lies inside their union and is removed, so the keys left
	 * alternate blocked-start, blocked-end. The gaps, plus leading and trailing parts, become
	 * travellable intervals. Markers 0.2(A), 0.4(B), 0.5(A), 0.7(B), 0.8(C), 0.9(C) keep 0.2, 0.7,
	 * 0.8, 0.9, giving [0,0.2], [0.7,0.8], [0.9,1]. Keys 0 and 1 alone give an untravellable edge.
	 */
	private static SplitEdge convertToSplitEdge(WingedEdge test,
		Map<Double, List<WingedEdge>> splits) {
		// No markers means nothing is blocked, reported as null.
		if (splits.isEmpty()) {
			return null;
		}
		Iterator<Map.Entry<Double, List<WingedEdge>>> mapit = splits.entrySet().iterator();
		Set<WingedEdge> parity = new IdentityHashSet<>();

		while (mapit.hasNext()) {
			boolean wasEmpty = parity.isEmpty();

			for (WingedEdge we : mapit.next().getValue()) {
				if (!parity.add(we)) {
					parity.remove(we);
				}
			}
			// Drop markers that lie inside an already open boundary span
			if (!wasEmpty && !parity.isEmpty()) {
				mapit.remove();
			}
		}
		assert parity.isEmpty();
		List<Double> res = new ArrayList<>();
		double[] revs = theUtil.toDoubleArray(splits.keySet());

		// Add leading segment if the edge does not start inside a boundary span
		if (revs[0] != 0) {
			res.add(.0);
			res.add(revs[0]);
		}

		for (int i = 1; i < revs.length - 1; i += 2) {
			res.add(revs[i]);
			res.add(revs[i + 1]);
		}

		// Add trailing segment if the edge does not end inside a boundary span
		if (revs[revs.length - 1] != 1) {
			res.add(revs[revs.length - 1]);
			res.add(1.);
		}
		revs = theUtil.toDoubleArray(res);
		if (revs.length == 2 && revs[0] == 0 && revs[1] == 1) {
			// Full edge, no splits made
			return null;
		}

		return new SplitEdge(test, revs);
	}

	/**
	 * Returns the tri adjacent to both edges, testing a's t1 before its t2; null when they share
	 * none.
	 */
	public static Tri getSharedTri(WingedEdge a, WingedEdge b) {
		if (a.t1 != null && (a.t1 == b.t1 || a.t1 == b.t2)) {
			return a.t1;
		}

		if (a.t2 != null && (a.t2 == b.t1 || a.t2 == b.t2)) {
			return a.t2;
		}
		assert false : "Edges do not share a triangle: " + a + ", " + b;

		return null;
	}

}
