package inferno.sim;

import java.io.Serializable;

/**
 * Column headers of the output tables. The text written to a file stays as given, whatever the
 * user interface's language.
 */
public class WriterIntl {
	/** A column header. */
	public static class ColHeader implements Serializable {
		static final long serialVersionUID = 1L;

		/** text written to the file */
		public final String fileStr;

		public ColHeader(String fileStr) {
			this.fileStr = fileStr;
		}

		@Override
		public String toString() {
			// toString yields the file text, so a header prints as written.
			return fileStr;
		}
	}

	/** @return the column header for the given file text */
	public static ColHeader intl(String fileStr) {
		// Each call builds a new header that keeps the text unchanged.
		return new ColHeader(fileStr);
	}
}
