/*
 * Stand-in for the maker's thunderheadeng.util.Predicates: shared always-true/always-false predicates
 * (recognised by identity, so combinations simplify) and serializable and/or/not combinators.
 */
package thunderheadeng.util;

import java.util.function.Predicate;

public class Predicates {
	/** The two constant predicates; an enum keeps their identity through serialization. */
	enum Const implements Predicate<Object> {
		TRUE, FALSE;

		@Override
		public boolean test(Object t) {
			return this == TRUE;
		}

		/**
		 * Unlike the default and of java.util.function.Predicate, which always wraps both sides in
		 * a new predicate, this goes through Predicates.and, so a constant side simplifies:
		 * TRUE.and(p) returns p itself.
		 */
		@Override
		public Predicate<Object> and(Predicate<? super Object> other) {
			return Predicates.and(this, other);
		}

		@Override
		public Predicate<Object> or(Predicate<? super Object> other) {
			return Predicates.or(this, other);
		}

		/**
		 * Gives back the other constant, not a new lambda as Predicate's default negate does, so
		 * alwaysTrue and alwaysFalse still recognise the result by identity.
		 */
		@Override
		public Predicate<Object> negate() {
			return this == TRUE ? FALSE : TRUE;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) (Predicate<?>) Const.TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) (Predicate<?>) Const.FALSE;
	}

	/** True if the predicate is the shared always-true predicate. */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == Const.TRUE;
	}

	/** True if the predicate is the shared always-false predicate. */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == Const.FALSE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
		if (alwaysFalse(a) || alwaysFalse(b))
			return alwaysFalse();
		if (alwaysTrue(a))
			return (Predicate<T>) b;
		if (alwaysTrue(b))
			return (Predicate<T>) a;
		return new And<>(a, b);
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		if (alwaysTrue(a) || alwaysTrue(b))
			return alwaysTrue();
		if (alwaysFalse(a))
			return (Predicate<T>) b;
		if (alwaysFalse(b))
			return (Predicate<T>) a;
		return new Or<>(a, b);
	}

	public static <T> Predicate<T> not(Predicate<? super T> a) {
		if (alwaysTrue(a))
			return alwaysFalse();
		if (alwaysFalse(a))
			return alwaysTrue();
		return new Not<>(a);
	}

	private static class And<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> a, b;

		And(Predicate<? super T> a, Predicate<? super T> b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean test(T t) {
			return a.test(t) && b.test(t);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof And && ((And<?>) o).a.equals(a) && ((And<?>) o).b.equals(b);
		}

		@Override
		public int hashCode() {
			return 0x3a1 ^ a.hashCode() * 31 + b.hashCode();
		}
	}

	private static class Or<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> a, b;

		Or(Predicate<? super T> a, Predicate<? super T> b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean test(T t) {
			return a.test(t) || b.test(t);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Or && ((Or<?>) o).a.equals(a) && ((Or<?>) o).b.equals(b);
		}

		@Override
		public int hashCode() {
			return 0x5c7 ^ a.hashCode() * 31 + b.hashCode();
		}
	}

	private static class Not<T> extends APredicate<T> {
		static final long serialVersionUID = 1L;
		private final Predicate<? super T> a;

		Not(Predicate<? super T> a) {
			this.a = a;
		}

		@Override
		public boolean test(T t) {
			return !a.test(t);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Not && ((Not<?>) o).a.equals(a);
		}

		@Override
		public int hashCode() {
			return ~a.hashCode();
		}
	}
}
