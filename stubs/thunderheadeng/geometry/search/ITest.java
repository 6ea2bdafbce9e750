/* Stand-in for the maker's thunderheadeng.geometry.search.ITest: a search region that classifies the bounds
 * (usually an AABox) of the objects in a search structure. */
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface ITest<T> {
	Containment test(T bounds);
}
