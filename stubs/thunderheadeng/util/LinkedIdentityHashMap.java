/* Stand-in for the maker's thunderheadeng.util.LinkedIdentityHashMap: a map comparing keys by identity, iterating in insertion order. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	static final long serialVersionUID = 1L;

	/** Wraps a key so that hashing and equality are by identity (the hash is not cached, so it survives serialization). */
	private static final class IdKey implements Serializable {
		static final long serialVersionUID = 1L;
		final Object k;

		IdKey(Object k) {
			this.k = k;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(k);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IdKey && ((IdKey) o).k == k;
		}
	}

	private final LinkedHashMap<IdKey, V> d_map;

	public LinkedIdentityHashMap() {
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int initialCapacity) {
		d_map = new LinkedHashMap<>(initialCapacity);
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		this();
		putAll(m);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new IdKey(key));
	}

	@Override
	public V get(Object key) {
		return d_map.get(new IdKey(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new IdKey(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new IdKey(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public int size() {
				return d_map.size();
			}

			@Override
			public Iterator<Entry<K, V>> iterator() {
				final Iterator<Entry<IdKey, V>> it = d_map.entrySet().iterator();
				return new Iterator<Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					@SuppressWarnings("unchecked")
					public Entry<K, V> next() {
						final Entry<IdKey, V> e = it.next();
						return new SimpleEntry<K, V>((K) e.getKey().k, e.getValue()) {
							static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}
		};
	}
}
