/*
 * Predefined tags: each constant's newTag builds a fresh Tag, passing its lower-case name twice
 * along with true.
 */
package inferno.data2;

import java.util.function.Supplier;

public enum PredefTag {
	FINISHED("finished"),
	EXITED("exited"),
	REPORT_REFUGE_REACHED("report_refuge_reached");
	
	public final Supplier<Tag> newTag;
	
	private PredefTag(String name) {
		this(() -> new Tag(name, name, true));
	}

	private PredefTag(Supplier<Tag> newTag) {
		this.newTag = newTag;
	}

}
