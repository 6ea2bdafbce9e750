/* Stand-in for the maker's thunderheadeng.util.QuadFunction: a function of four arguments. */
package thunderheadeng.util;

@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {
	R apply(A a, B b, C c, D d);
}
