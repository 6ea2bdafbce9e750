/* Stand-in for Pathfinder's merlin.MerlinApp (the model editor): only the loading of its preferences file. */
package merlin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import thunderheadeng.util.TeciProps;

public final class MerlinApp {
	/** The preferences file: ~/.pathfinder/pathfinder.props. */
	public static final File PREFS_FILE = new File(new File(System.getProperty("user.home"), ".pathfinder"),
			"pathfinder.props");

	private MerlinApp() {
	}

	/** Reads the preferences file; fails with an IOException if it is missing or unreadable. */
	public static TeciProps loadAppPreferences() throws IOException {
		TeciProps props = new TeciProps();
		try (InputStream is = new FileInputStream(PREFS_FILE)) {
			props.load(is);
		}
		return props;
	}
}
