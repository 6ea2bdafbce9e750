/* Stand-in for the maker's thunderheadeng.util.ListMap: a small map kept in a list of entries (equals-based, insertion order). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
	static final long serialVersionUID = 1L;

	private final ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<>();

	private SimpleEntry<K, V> find(Object key) {
		for (SimpleEntry<K, V> e : d_entries)
			if (Objects.equals(e.getKey(), key))
				return e;
		return null;
	}

	@Override
	public int size() {
		return d_entries.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return find(key) != null;
	}

	@Override
	public V get(Object key) {
		SimpleEntry<K, V> e = find(key);
		return e == null ? null : e.getValue();
	}

	@Override
	public V put(K key, V value) {
		SimpleEntry<K, V> e = find(key);
		if (e != null)
			return e.setValue(value);
		d_entries.add(new SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		SimpleEntry<K, V> e = find(key);
		if (e == null)
			return null;
		d_entries.remove(e);
		return e.getValue();
	}

	@Override
	public void clear() {
		d_entries.clear();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public int size() {
				return d_entries.size();
			}

			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public Iterator<Entry<K, V>> iterator() {
				return (Iterator) d_entries.iterator();
			}
		};
	}
}
