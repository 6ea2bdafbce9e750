/* Stand-in for the maker's thunderheadeng.gui.Application: the base of the programs' main classes.
 * It notes the start, has the program load its native libraries, and loads a native library by name. */
package thunderheadeng.gui;

import java.io.File;
import java.util.logging.Logger;

public abstract class Application
{
	protected Application(String name, String[] args)
	{
		Logger.getLogger(Application.class.getName()).fine("starting " + name + " " + String.join(" ", args));
		loadLibraries();
	}

	/** Loads the native libraries that the program needs from the start. */
	protected abstract void loadLibraries();

	/** Tells whether the folder is the program's installation folder. */
	public abstract boolean isInstallFolder(File folder);

	/** Loads the native library of the given name from java.library.path. */
	public static void loadLib(String name)
	{
		System.loadLibrary(name);
	}
}
