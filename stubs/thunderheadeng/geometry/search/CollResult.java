/* Stand-in for the maker's thunderheadeng.geometry.search.CollResult: a search result that gathers the found
 * objects into a collection, optionally only those of a type that an acceptor accepts. */
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.function.Predicate;

public class CollResult<T> implements IResult<T> {
	private final Collection<? super T> d_coll;
	private final Class<? extends T> d_type;
	private final Predicate<? super T> d_acceptor;

	public CollResult(Collection<? super T> coll) {
		this(coll, null, null);
	}

	public CollResult(Collection<? super T> coll, Class<? extends T> type, Predicate<? super T> acceptor) {
		d_coll = coll;
		d_type = type;
		d_acceptor = acceptor;
	}

	@Override
	public void mark(T object, Containment containment) {
		if ((d_type == null || d_type.isInstance(object)) && (d_acceptor == null || d_acceptor.test(object))) {
			d_coll.add(object);
		}
	}
}
