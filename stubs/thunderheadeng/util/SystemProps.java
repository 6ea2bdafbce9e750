/* Stand-in for the maker's thunderheadeng.util.SystemProps: typed access to Java system properties (-Dkey=value). */
package thunderheadeng.util;

public class SystemProps {
	public static boolean isDefined(TypedProp<?> prop) {
		return System.getProperty(prop.key) != null;
	}

	/** The system property parsed as the type of the default value, or the default if undefined. */
	@SuppressWarnings("unchecked")
	public static <T> T get(TypedProp<T> prop) {
		String s = System.getProperty(prop.key);
		if (s == null)
			return prop.defVal;
		s = s.trim();
		Object d = prop.defVal;
		if (d instanceof Long)
			return (T) Long.valueOf(s);
		if (d instanceof Integer)
			return (T) Integer.valueOf(s);
		if (d instanceof Double)
			return (T) Double.valueOf(s);
		if (d instanceof Boolean)
			return (T) Boolean.valueOf(s);
		return (T) s;
	}
}
