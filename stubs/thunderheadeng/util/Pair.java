/* Stand-in for the maker's thunderheadeng.util.Pair: an immutable pair with value equality. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
	static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof Pair && Objects.equals(((Pair<?, ?>) o).v1, v1) && Objects.equals(((Pair<?, ?>) o).v2, v2);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
