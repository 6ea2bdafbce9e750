/*
 * Stand-in for the maker's thunderheadeng.util.Filters: predicates accepting or rejecting given objects,
 * collections or arrays of objects. acceptAll/rejectAll are the shared constants of Predicates.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class Filters extends Predicates {
	public static <T> Predicate<T> acceptAll() {
		return alwaysTrue();
	}

	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return alwaysFalse();
	}

	public static <T> Predicate<T> rejectAll(Class<T> type) {
		return alwaysFalse();
	}

	/** Accepts objects equal to obj. */
	public static <T> Predicate<T> accept(T obj) {
		return new Member<>(Arrays.asList(obj), true);
	}

	/** Accepts members of the collection. */
	public static <T> Predicate<T> accept(Collection<? extends T> objs) {
		return new Member<>(objs, true);
	}

	/** Accepts members of the array. */
	public static <T> Predicate<T> accept(T[] objs) {
		return new Member<>(Arrays.asList(objs), true);
	}

	/** Rejects objects equal to obj. */
	public static <T> Predicate<T> reject(T obj) {
		return new Member<>(Arrays.asList(obj), false);
	}

	/** Rejects members of the collection. */
	public static <T> Predicate<T> reject(Collection<? extends T> objs) {
		return new Member<>(objs, false);
	}

	/** Rejects members of the array. */
	public static <T> Predicate<T> reject(T[] objs) {
		return new Member<>(Arrays.asList(objs), false);
	}

	/** Rejects members of the collection, typed as a predicate on type. */
	public static <T> Predicate<T> reject(Collection<?> objs, Class<T> type) {
		return new Member<>(objs, false);
	}

	/** Membership test; keeps serializable sets as they are (a live view), copies anything else. */
	private static class Member<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Collection<?> d_objs;
		private final boolean d_accept;

		Member(Collection<?> objs, boolean accept) {
			d_objs = objs instanceof Set && objs instanceof Serializable ? objs : new HashSet<>(objs);
			d_accept = accept;
		}

		@Override
		public boolean test(T t) {
			return d_objs.contains(t) == d_accept;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Member && ((Member<?>) o).d_accept == d_accept && ((Member<?>) o).d_objs.equals(d_objs);
		}

		@Override
		public int hashCode() {
			return Objects.hash(d_accept, d_objs);
		}
	}
}
