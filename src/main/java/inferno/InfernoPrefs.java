/*
 * Holds typed preference keys with their defaults: a numeric override defaulting to 10000, and
 * three output flags that all default to true.
 */
package inferno;

import thunderheadeng.util.TypedProp;

public class InfernoPrefs {
	
	public static final TypedProp<Long> SID_OVERRIDE = new TypedProp<>("sid", 10000L);

	public static final TypedProp<Boolean> INCLUDE_POUT = new TypedProp<>("pout", true);
	public static final TypedProp<Boolean> INCLUDE_TOUT = new TypedProp<>("tout", true);
	public static final TypedProp<Boolean> INCLUDE_SNAPSHOT = new TypedProp<>("snapshotout",true);	
	
}
