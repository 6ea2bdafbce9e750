/* Stand-in for the maker's thunderheadeng.util.TriConsumer: an action on three arguments. */
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
