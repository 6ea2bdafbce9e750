package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.OccAgent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Spatial index of the active agents by the bounding boxes of their collision shapes, for finding
 * the agents near a point or within a region. It holds the locations of the last update; the index
 * is not serialized, so it is empty after a snapshot is read until the next update.
 */
public class OccLocator implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Transient, so readObject rebuilds both fields empty after a snapshot is read.
	 */
	private transient RTree<OccAgent> d_tree;
	/** The box under which each indexed agent is stored. */
	private transient Map<OccAgent, AABox> d_boxes;

	public OccLocator() {
		init();
	}

	private void init() {
		d_tree = new RTree<>();
		// Keyed by identity, so lookups never depend on how OccAgent defines equals and hashCode.
		d_boxes = new IdentityHashMap<>();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// After defaultReadObject the transient fields are null; without init, update and find
		// would meet null fields.
		init();
	}

	/**
	 * Makes the index hold exactly the given agents at their current locations.
	 *
	 * @param agents the active agents
	 * @param time simulation time of the locations
	 * @param dt time step
	 */
	public void update(Collection<OccAgent> agents, double time, double dt) {
		// An identity set, to match the identity keys of d_boxes.
		final Set<OccAgent> present = Collections.newSetFromMap(new IdentityHashMap<>());
		for (OccAgent agent : agents) {
			present.add(agent);
			update(agent, dt);
		}
		// Iterates over a copy of the keys, because remove changes d_boxes, which would break
		// iteration over its live key set.
		for (OccAgent agent : new ArrayList<>(d_boxes.keySet())) {
			if (!present.contains(agent)) {
				remove(agent);
			}
		}
	}

	/**
	 * Adds the agent at its current location, or moves it there.
	 *
	 * @param agent the agent
	 * @param dt time step
	 */
	public void update(OccAgent agent, double dt) {
		final AABox box = agent.getOcc().getBoundingBox(true);
		// The box is stored first; a non-null previous box means the agent is already in the tree.
		final AABox old = d_boxes.put(agent, box);
		if (old != null) {
			// An agent whose box hasn't changed stays in the tree untouched, which saves a remove
			// and an insert.
			if (old.getMin().equals(box.getMin()) && old.getMax().equals(box.getMax())) {
				return;
			}
			d_tree.remove(agent);
		}
		d_tree.insert(box, agent);
	}

	/** Takes the agent out of the index. */
	public void remove(OccAgent agent) {
		if (d_boxes.remove(agent) != null) {
			d_tree.remove(agent);
		}
	}

	public boolean isEmpty() {
		return d_boxes.isEmpty();
	}

	/**
	 * Marks in res every indexed agent whose box the test accepts.
	 */
	public void find(ITest<AABox> test, IResult<OccAgent> res) {
		d_tree.find(test, res);
	}

	/**
	 * Hands to foundOcc every other agent whose body overlaps the occupant's body placed at tryLoc.
	 */
	public void getOverlappingOccs(Occupant occ, Point3d tryLoc, Consumer<? super OccAgent> foundOcc) {
		final IAgentBodyShape shape = occ.bodyShape.moveTo(tryLoc);
		// Boxes filter first; only candidates whose boxes intersect get the exact shape test.
		final AABox box = occ.getBoundingBox(tryLoc, true);
		find(b -> box.intersects(b) ? Containment.INTERSECTS : Containment.OUTSIDE,
				(other, containment) -> {
					// Excludes the occupant itself by reference, so its own entry at the old
					// location never counts.
					if (other.getOcc() != occ && Inter.shapesOverlap(shape, other.getOcc().bodyShape)) {
						foundOcc.accept(other);
					}
				});
	}

	/**
	 * @return test for boxes reaching into the vertical cylinder of the given radius around the
	 *         agent, as high as the agent
	 */
	public static ITest<AABox> testCyl(OccAgent agent, double radius) {
		final Point3d p = agent.getPos();
		// Passes the squared radius; the cylinder reaches from the agent's position up by its
		// height.
		return testCyl(p, radius * radius, p.z, p.z + agent.getOcc().height);
	}

	/**
	 * @param center center of the cylinder's axis
	 * @param radiusSq squared radius of the cylinder
	 * @param zMin bottom of the cylinder
	 * @param zMax top of the cylinder
	 * @param planes further bounds: only the side of each plane where {@code plane.dot(p) >= 0}
	 *            counts
	 * @return test for boxes reaching into the bounded vertical cylinder
	 */
	public static ITest<AABox> testCyl(Point3d center, double radiusSq, double zMin, double zMax,
			Plane3d... planes) {
		return box -> {
			final Point3d min = box.getMin();
			final Point3d max = box.getMax();
			if (max.z < zMin || min.z > zMax) {
				return Containment.OUTSIDE;
			}
			// The gap along x from the center to the box, 0 when the center lies within the box's
			// x span. A box from x 2 to 4 gives 1 for a center at x 5 and 0 for one at x 3.
			final double dx = Math.max(0, Math.max(min.x - center.x, center.x - max.x));
			final double dy = Math.max(0, Math.max(min.y - center.y, center.y - max.y));
			// Squares are compared to skip a square root; this is the exact distance from the axis
			// to the box's footprint.
			if (dx * dx + dy * dy > radiusSq) {
				return Containment.OUTSIDE;
			}
			for (Plane3d plane : planes) {
				// A box is cut off only when all its corners lie on the excluded side, so boxes
				// straddling a plane still count.
				if (allBelow(plane, min, max)) {
					return Containment.OUTSIDE;
				}
			}
			// Only OUTSIDE or INTERSECTS is returned, even for a box wholly inside the cylinder.
			return Containment.INTERSECTS;
		};
	}

	private static boolean allBelow(Plane3d plane, Point3d min, Point3d max) {
		final Point3d corner = new Point3d();
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, so i = 5 gives (max.x, min.y,
			// max.z).
			corner.set((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y,
					(i & 4) == 0 ? min.z : max.z);
			if (plane.dot(corner) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return filter accepting the agents other than self that the collision filter accepts
	 */
	public static Predicate<OccAgent> exclude(OccAgent self, Predicate<OccAgent> collisionFilter) {
		return other -> other != self && collisionFilter.test(other);
	}
}
