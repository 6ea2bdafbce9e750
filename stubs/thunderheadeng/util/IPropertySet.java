/* Stand-in for the maker's thunderheadeng.util.IPropertySet: typed properties (Prop: a key and a default value) read and written on an object. */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public interface IPropertySet {
	<T> T get(Prop<T> prop);

	<T> void set(Prop<T> prop, T value);

	/** A property: its key (what values are stored under) and its default value. */
	public static class Prop<T> implements Serializable {
		static final long serialVersionUID = 1L;

		public final Object key;
		public final T defVal;

		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString() {
			return "[Prop:" + key + "]";
		}
	}

	/** The values of the public static Prop fields declared by cls, in declaration order. */
	public static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> cls) {
		List<Prop<?>> ret = new ArrayList<>();
		for (Field f : cls.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Prop.class.isAssignableFrom(f.getType())) {
				try {
					Object v = f.get(null);
					if (v != null)
						ret.add((Prop<?>) v);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return ret;
	}
}
