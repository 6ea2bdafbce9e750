/* Stand-in for the maker's thunderheadeng.util.LinkedIdentityHashSet: a set comparing elements by identity, iterating in insertion order. */
package thunderheadeng.util;

import java.util.Collection;

public class LinkedIdentityHashSet<E> extends IdentityHashSet<E> {
	static final long serialVersionUID = 1L;

	public LinkedIdentityHashSet() {
		super(new LinkedIdentityHashMap<>());
	}

	public LinkedIdentityHashSet(int expectedSize) {
		super(new LinkedIdentityHashMap<>(expectedSize));
	}

	public LinkedIdentityHashSet(Collection<? extends E> c) {
		this();
		addAll(c);
	}
}
