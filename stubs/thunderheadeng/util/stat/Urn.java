/*
 * Stand-in for the maker's thunderheadeng.util.stat.Urn: draws one of its values with probability
 * proportional to its weight. Values given as a plain collection weigh the same.
 */
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import thunderheadeng.util.LinkedIdentityHashMap;

public class Urn<T> implements IUrn<T> {
	static final long serialVersionUID = 1L;

	private final Map<T, Double> d_weights;
	private final List<T> d_vals;
	private final double[] d_cumulative;

	public Urn(T value) {
		this(Collections.singletonMap(value, 1.0));
	}

	public Urn(Collection<? extends T> values) {
		this(equalWeights(values));
	}

	/** Keeps an identity map's identity semantics; copies anything else into an ordered map. */
	public Urn(Map<T, Double> weights) {
		d_weights = weights instanceof LinkedIdentityHashMap || weights instanceof IdentityHashMap
				? new LinkedIdentityHashMap<>(weights) : new LinkedHashMap<>(weights);
		d_vals = new ArrayList<>(d_weights.keySet());
		d_cumulative = new double[d_vals.size()];
		double sum = 0;
		int i = 0;
		for (Double w : d_weights.values())
			d_cumulative[i++] = sum += w;
	}

	private static <T> Map<T, Double> equalWeights(Collection<? extends T> values) {
		Map<T, Double> m = new LinkedHashMap<>();
		for (T v : values)
			m.merge(v, 1.0, Double::sum);
		return m;
	}

	@Override
	public T getValue(Random r) {
		if (d_vals.isEmpty())
			return null;
		double x = r.nextDouble() * d_cumulative[d_cumulative.length - 1];
		for (int i = 0; i < d_cumulative.length; i++)
			if (x < d_cumulative[i])
				return d_vals.get(i);
		return d_vals.get(d_vals.size() - 1);
	}

	@Override
	public Map<T, Double> getWeights() {
		return Collections.unmodifiableMap(d_weights);
	}

	@Override
	public void getUnique(Collection<? super T> out) {
		out.addAll(d_vals);
	}

	@Override
	public <C extends Collection<? super T>> C getUnique(Class<C> type) {
		try {
			C out = type.getDeclaredConstructor().newInstance();
			out.addAll(d_vals);
			return out;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof Urn && ((Urn<?>) o).d_weights.equals(d_weights);
	}

	@Override
	public int hashCode() {
		return d_weights.hashCode();
	}

	@Override
	public String toString() {
		return "Urn" + d_weights;
	}
}
