/* Stand-in for the maker's thunderheadeng.gui.guiFileChooser: a JFileChooser that can offer a filter
 * accepting every type of its other filters, and can pick the filter that fits a given file. */
package thunderheadeng.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class guiFileChooser extends JFileChooser
{
	private final FileFilter d_allSupported = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			if(f.isDirectory())
				return true;
			for(FileFilter ff : getChoosableFileFilters())
				if(isTypeFilter(ff) && ff.accept(f))
					return true;
			return false;
		}

		@Override
		public String getDescription()
		{
			return "All supported types";
		}
	};

	/** Offers, or withdraws, the filter that accepts the files of all the other filters. */
	public void setAllSupportedTypesFilterEnabled(boolean enabled)
	{
		if(enabled)
			addChoosableFileFilter(d_allSupported);
		else
			removeChoosableFileFilter(d_allSupported);
	}

	/** Makes the first type filter that accepts the file the current one; for a folder or a file that no
	 * type filter accepts, the filter of all supported types if offered. */
	public void selectFirstAppropriateFilter(File f)
	{
		if(f.isFile())
		{
			for(FileFilter ff : getChoosableFileFilters())
			{
				if(isTypeFilter(ff) && ff.accept(f))
				{
					setFileFilter(ff);
					return;
				}
			}
		}
		for(FileFilter ff : getChoosableFileFilters())
			if(ff == d_allSupported)
				setFileFilter(ff);
	}

	private boolean isTypeFilter(FileFilter ff)
	{
		return ff != d_allSupported && ff != getAcceptAllFileFilter();
	}
}
