/* Stand-in for the maker's thunderheadeng.io.ExampleFileFilter: a Swing file chooser filter by file extension. */
package thunderheadeng.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExampleFileFilter extends FileFilter {
	private final String d_ext;
	private final String d_description;

	public ExampleFileFilter(String extension, String description) {
		d_ext = extension.toLowerCase();
		d_description = description;
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || FilenameManager.splitFilename(f.getName())[1].toLowerCase().equals(d_ext);
	}

	@Override
	public String getDescription() {
		return d_description + " (*." + d_ext + ")";
	}
}
