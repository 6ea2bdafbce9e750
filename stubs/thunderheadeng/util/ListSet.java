/* Stand-in for the maker's thunderheadeng.util.ListSet: a small set kept in a list (equals-based, insertion order). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListSet<E> extends AbstractSet<E> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<E> d_list;

	public ListSet() {
		d_list = new ArrayList<>();
	}

	public ListSet(int initialCapacity) {
		d_list = new ArrayList<>(initialCapacity);
	}

	public ListSet(Collection<? extends E> c) {
		d_list = new ArrayList<>(c.size());
		addAll(c);
	}

	@Override
	public int size() {
		return d_list.size();
	}

	@Override
	public boolean contains(Object o) {
		return d_list.contains(o);
	}

	@Override
	public boolean add(E e) {
		if (d_list.contains(e))
			return false;
		return d_list.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return d_list.remove(o);
	}

	@Override
	public void clear() {
		d_list.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return d_list.iterator();
	}
}
