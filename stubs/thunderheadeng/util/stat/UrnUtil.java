/* Stand-in for the maker's thunderheadeng.util.stat.UrnUtil: builds urns. */
package thunderheadeng.util.stat;

import java.util.Map;

public class UrnUtil {
	/** An urn drawing each key with probability proportional to its weight. */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
		return new Urn<T>(weights);
	}
}
