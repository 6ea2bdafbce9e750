/* Stand-in for the maker's thunderheadeng.geometry.search.IResult: receives each object a search finds, with
 * how its bounds relate to the search region. */
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface IResult<T> {
	void mark(T object, Containment containment);
}
