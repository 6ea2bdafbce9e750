/* Stand-in for the maker's thunderheadeng.io.FilenameManager: file name helpers. */
package thunderheadeng.io;

public final class FilenameManager {
	private FilenameManager() {
	}

	/** Splits a file name into its root and its extension (without the dot; "" when there is none). */
	public static String[] splitFilename(String name) {
		int dot = name.lastIndexOf('.');
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (dot <= sep)
			return new String[] { name, "" };
		return new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}
}
