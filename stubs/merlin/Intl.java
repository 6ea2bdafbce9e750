/* Stand-in for Pathfinder's merlin.Intl (translation of user-facing text): the text is returned as it is. */
package merlin;

public final class Intl {
	private Intl() {
	}

	public static String intl(String text) {
		return text;
	}
}
