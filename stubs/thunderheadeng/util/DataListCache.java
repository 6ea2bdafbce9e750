/* Stand-in for the maker's thunderheadeng.util.DataListCache: numbers distinct (equal) values in order of first appearance. */
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataListCache<T> {
	private final HashMap<T, Integer> d_index = new HashMap<>();
	private final List<T> d_list = new ArrayList<>();

	/** The index of value, adding it at the end if not yet present. */
	public int indexOf(T value) {
		return get(value);
	}

	/** The index of value, adding it at the end if not yet present. */
	public Integer get(T value) {
		Integer ix = d_index.get(value);
		if (ix == null) {
			ix = d_list.size();
			d_list.add(value);
			d_index.put(value, ix);
		}
		return ix;
	}

	/** The values in index order, as an array of the given element type. */
	@SuppressWarnings("unchecked")
	public T[] toArray(Class<? super T> type) {
		return d_list.toArray((T[]) Array.newInstance(type, d_list.size()));
	}
}
