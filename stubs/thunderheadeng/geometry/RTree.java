/* Stand-in for the maker's thunderheadeng.geometry.RTree: a spatial index of objects by their AABox. Objects
 * are kept in a list; queries go through a bounding-volume tree (median splits on the longest axis) that is
 * rebuilt lazily after the contents change. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public class RTree<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int LEAF_SIZE = 8;

	private static final class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final AABox box;
		final T obj;
		int index;

		Entry(AABox box, T obj, int index) {
			this.box = box;
			this.obj = obj;
			this.index = index;
		}

		double center(int axis) {
			switch (axis) {
			case 0: return box.getMinX() + box.getMaxX();
			case 1: return box.getMinY() + box.getMaxY();
			default: return box.getMinZ() + box.getMaxZ();
			}
		}
	}

	private static final class Node<T> {
		final AABox box = new AABox();
		Entry<T>[] entries;
		Node<T> left, right;
	}

	private final List<Entry<T>> d_entries = new ArrayList<>();
	private final Map<T, Entry<T>> d_byObj = new IdentityHashMap<>();
	private transient volatile Node<T> d_root;

	public RTree() {
	}

	public void insert(AABox box, T obj) {
		Entry<T> e = new Entry<>(box, obj, d_entries.size());
		d_entries.add(e);
		d_byObj.put(obj, e);
		d_root = null;
	}

	/** Removes obj (found by identity); returns whether it was held. */
	public boolean remove(T obj) {
		Entry<T> e = d_byObj.remove(obj);
		if (e == null) {
			return false;
		}
		Entry<T> last = d_entries.remove(d_entries.size() - 1);
		if (last != e) {
			last.index = e.index;
			d_entries.set(e.index, last);
		}
		d_root = null;
		return true;
	}

	public void clear() {
		d_entries.clear();
		d_byObj.clear();
		d_root = null;
	}

	/** Bounds of everything held (an invalid box when empty). */
	public AABox getBoundingBox() {
		AABox bb = new AABox();
		for (Entry<T> e : d_entries) {
			bb.add(e.box);
		}
		return bb;
	}

	/**
	 * Marks in res every object whose box the test finds positive. When a whole subtree lies INSIDE the test
	 * region, its objects are marked INSIDE without testing them one by one.
	 */
	public void find(ITest<AABox> test, IResult<? super T> res) {
		Node<T> root = root();
		if (root != null) {
			find(root, test, res);
		}
	}

	private void find(Node<T> n, ITest<AABox> test, IResult<? super T> res) {
		Containment c = test.test(n.box);
		if (!c.positive) {
			return;
		}
		if (c == Containment.INSIDE) {
			markAll(n, res);
		} else if (n.entries != null) {
			for (Entry<T> e : n.entries) {
				Containment ce = test.test(e.box);
				if (ce.positive) {
					res.mark(e.obj, ce);
				}
			}
		} else {
			find(n.left, test, res);
			find(n.right, test, res);
		}
	}

	private void markAll(Node<T> n, IResult<? super T> res) {
		if (n.entries != null) {
			for (Entry<T> e : n.entries) {
				res.mark(e.obj, Containment.INSIDE);
			}
		} else {
			markAll(n.left, res);
			markAll(n.right, res);
		}
	}

	private Node<T> root() {
		Node<T> root = d_root;
		if (root == null && !d_entries.isEmpty()) {
			synchronized (this) {
				root = d_root;
				if (root == null) {
					@SuppressWarnings("unchecked")
					Entry<T>[] es = d_entries.toArray(new Entry[d_entries.size()]);
					root = build(es, 0, es.length);
					d_root = root;
				}
			}
		}
		return root;
	}

	private static <T> Node<T> build(Entry<T>[] es, int from, int to) {
		Node<T> n = new Node<>();
		for (int i = from; i < to; i++) {
			n.box.add(es[i].box);
		}
		if (to - from <= LEAF_SIZE) {
			n.entries = Arrays.copyOfRange(es, from, to);
			return n;
		}
		double w = n.box.getWidth(), d = n.box.getDepth(), h = n.box.getHeight();
		final int axis = w >= d && w >= h ? 0 : d >= h ? 1 : 2;
		Arrays.sort(es, from, to, Comparator.comparingDouble((Entry<T> e) -> e.center(axis)));
		int mid = (from + to) >>> 1;
		n.left = build(es, from, mid);
		n.right = build(es, mid, to);
		return n;
	}
}
