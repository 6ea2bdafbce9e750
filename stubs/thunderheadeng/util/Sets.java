/* Stand-in for the maker's thunderheadeng.util.Sets: sets built from arrays. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class Sets {
	/** An insertion-ordered identity set of the given elements. */
	@SafeVarargs
	public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... elems) {
		return new LinkedIdentityHashSet<>(Arrays.asList(elems));
	}

	/** An insertion-ordered (equals-based) set of the given elements. */
	@SafeVarargs
	public static <T> LinkedHashSet<T> fromArrayLHS(T... elems) {
		return new LinkedHashSet<>(Arrays.asList(elems));
	}
}
