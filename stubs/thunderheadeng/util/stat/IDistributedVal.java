/* Stand-in for the maker's thunderheadeng.util.stat.IDistributedVal: a value drawn from a distribution with a given random source. */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

public interface IDistributedVal<T> extends Serializable {
	T getValue(Random r);
}
