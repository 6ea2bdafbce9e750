/* Stand-in for the maker's thunderheadeng.util.PropertySet: a map-backed IPropertySet; undefined properties read as their default. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet, Serializable {
	static final long serialVersionUID = 1L;

	private final Map<Object, Object> d_values = new LinkedHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return d_values.containsKey(prop.key) ? (T) d_values.get(prop.key) : prop.defVal;
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_values.put(prop.key, value);
	}

	public <T> void remove(Prop<T> prop) {
		d_values.remove(prop.key);
	}

	public <T> boolean isDefined(Prop<T> prop) {
		return d_values.containsKey(prop.key);
	}
}
