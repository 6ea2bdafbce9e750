/* Stand-in for the maker's thunderheadeng.legacy.v1.util.LinkedIdentityHashMap: the same insertion-ordered identity map. */
package thunderheadeng.legacy.v1.util;

public class LinkedIdentityHashMap<K, V> extends thunderheadeng.util.LinkedIdentityHashMap<K, V> {
	static final long serialVersionUID = 1L;
}
