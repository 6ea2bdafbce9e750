/* Stand-in for the maker's thunderheadeng.util.APredicate: a serializable predicate whose and/or/negate stay serializable. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

public abstract class APredicate<T> implements Predicate<T>, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public Predicate<T> and(Predicate<? super T> other) {
		return Predicates.and(this, other);
	}

	@Override
	public Predicate<T> or(Predicate<? super T> other) {
		return Predicates.or(this, other);
	}

	@Override
	public Predicate<T> negate() {
		return Predicates.not(this);
	}
}
