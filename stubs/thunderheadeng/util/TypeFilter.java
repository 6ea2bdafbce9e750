/* Stand-in for the maker's thunderheadeng.util.TypeFilter: accepts instances of a given type. */
package thunderheadeng.util;

public class TypeFilter<T> extends APredicate<T> {
	static final long serialVersionUID = 1L;

	private final Class<?> d_type;

	public TypeFilter(Class<?> type) {
		d_type = type;
	}

	@Override
	public boolean test(T t) {
		return d_type.isInstance(t);
	}
}
