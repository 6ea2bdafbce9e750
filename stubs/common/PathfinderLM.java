/*
 * Stand-in for the maker's common.PathfinderLM, the licence manager. No licence can be had here, so it always
 * refuses: it never starts and never authorizes, whatever the preferences say.
 */
package common;

import thunderheadeng.util.TeciProps;

public class PathfinderLM {
	private static final String NO_LICENCE =
			"No Pathfinder licence is available here: the licence manager is a stand-in that always refuses.";

	/** Tries to start lm from the preferences; always fails. */
	public static boolean startFromPrefs(PathfinderLM lm, TeciProps prefs) {
		return false;
	}

	public boolean isAuthorized() {
		return false;
	}

	public String getLastError() {
		return NO_LICENCE;
	}

	public String getDescription() {
		return "Pathfinder licence manager (stand-in, no licence)";
	}

	/** Nothing was started, so there is nothing to close. */
	public void closeLM() {
	}
}
