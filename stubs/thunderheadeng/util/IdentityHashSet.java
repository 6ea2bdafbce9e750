/* Stand-in for the maker's thunderheadeng.util.IdentityHashSet: a set comparing elements by identity. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class IdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1L;

	private final Map<E, Boolean> d_map;

	public IdentityHashSet() {
		d_map = new IdentityHashMap<>();
	}

	public IdentityHashSet(int expectedSize) {
		d_map = new IdentityHashMap<>(expectedSize);
	}

	public IdentityHashSet(Collection<? extends E> c) {
		d_map = new IdentityHashMap<>(Math.max(c.size(), 4));
		addAll(c);
	}

	/** @param map an empty identity map that holds the elements as its keys */
	protected IdentityHashSet(Map<E, Boolean> map) {
		d_map = map;
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}
}
