/* Stand-in for Pathfinder's merlin.MerlinPrefs: the preference keys the simulator's tools read. */
package merlin;

import thunderheadeng.util.TypedProp;

public final class MerlinPrefs {
	/** Whether written simulator input is annotated. */
	public static final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<>("annotate", false);

	private MerlinPrefs() {
	}
}
