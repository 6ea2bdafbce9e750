/* Stand-in for the maker's thunderheadeng.util.DataCache: a map that creates missing values on demand. */
package thunderheadeng.util;

import java.util.Map;
import java.util.function.Function;

public class DataCache<K, V> {
	public final Map<K, V> map;
	private final Function<? super K, ? extends V> d_gen;

	public DataCache(Map<K, V> map, Function<? super K, ? extends V> gen) {
		this.map = map;
		d_gen = gen;
	}

	/** The value for key, created by the generator and stored if absent. */
	public V get(K key) {
		V v = map.get(key);
		if (v == null && !map.containsKey(key)) {
			v = d_gen.apply(key);
			map.put(key, v);
		}
		return v;
	}
}
