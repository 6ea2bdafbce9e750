/* Stand-in for the maker's thunderheadeng.util.TypedProp: a named preference with a typed default value. */
package thunderheadeng.util;

import java.io.Serializable;

public class TypedProp<T> implements Serializable {
	static final long serialVersionUID = 1L;

	public final String key;
	public final T defVal;

	public TypedProp(String key, T defVal) {
		this.key = key;
		this.defVal = defVal;
	}
}
