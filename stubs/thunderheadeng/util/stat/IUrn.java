/* Stand-in for the maker's thunderheadeng.util.stat.IUrn: a discrete distribution over values with weights. */
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;

public interface IUrn<T> extends IDistributedVal<T> {
	/** Each distinct value with its weight, in order. */
	Map<T, Double> getWeights();

	/** Adds each distinct value to out. */
	void getUnique(Collection<? super T> out);

	/** The distinct values in a new collection of the given class (which needs a no-argument constructor). */
	<C extends Collection<? super T>> C getUnique(Class<C> type);
}
