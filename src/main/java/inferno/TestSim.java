/*
 * Loads a simulation from a text file, a pth file or a single-entry zip, builds an Engine and runs
 * it, logging one line per progress notification. run takes the input from the first argument, or
 * else from a file dialog that remembers the last choice in inferno.props. A second argument sends
 * the engine's output to a file. Of the two loadEngine overloads, the first unwraps a zip and the
 * second picks a parser by extension. initGraphics loads native libraries only when visualization
 * is on. Without a graphics window the process exits after the run; with one, the window-close
 * listener decides.
 */
package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

public class TestSim extends Application {

	/**
	 * Assigned at the end of the static block, after the root logger has been configured.
	 */
	private static
	Logger LOGGER;
	
	static {
		
		 //route uncaught AWT exceptions to handle() and set up logging
		 System.setProperty("sun.awt.exception.handler", TestSim.class.getName());
		 // Sets up the root logger with the library's split handler over stdout and stderr, using
		 // the INFO and WARNING levels.
		 TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.INFO, Level.WARNING,
				 TeciLogging.getDefaultLogFormat(), System.out, System.err);
		
		 try {
			 // A failure to set the system look and feel is printed but not fatal.
			 UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
		 LOGGER = Logger.getLogger(TestSim.class.getName());
	}	
	
	public TestSim(String[] args) {
		super("TestSim", args);
	}
	
	public static void main(String[] args) throws Throwable {
		TestSim app = new TestSim(args);
		app.run(args);
	}
	
	/**
	 * Named as the AWT exception handler by the property set above. The literal 00 is octal zero,
	 * so the process exits with status 0.
	 */
	public void handle(Throwable t) {
		t.printStackTrace();
		System.exit(00);
	}

	private void run(String[] args) throws Throwable {
		
		SIUS.getInstance();
		EnglishUS.getInstance();
		
		// Get input file
		File in = null;
		if (args.length > 0)
			in = new File(args[0]);
		
		// The dialog is used when no argument was given or the named file does not exist.
		if (in == null || !in.exists()) {
			
			Properties props = new Properties();
			File pf = new File("inferno.props");
			// An empty props file is created first so that loading it succeeds on a first run.
			if (!pf.exists())
				pf.createNewFile();
			props.load(new FileInputStream(pf));
			File last_dir = new File(props.getProperty("last_dir", ""));
			
			// Open file dialog
			guiFileChooser fc = new guiFileChooser();
			fc.setAllSupportedTypesFilterEnabled(true);
			fc.addChoosableFileFilter(new ExampleFileFilter("txt", "Inferno files"));
			fc.addChoosableFileFilter(new ExampleFileFilter("pth", "Pathfinder files"));
			fc.addChoosableFileFilter(new ExampleFileFilter("zip", "ZIP files"));
			fc.setSelectedFile(last_dir);
			fc.selectFirstAppropriateFilter(last_dir);
			if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			
			// File name and save file back to property store
			in = fc.getSelectedFile();
			// Stores the chosen file's absolute path, which preselects that file the next time the
			// dialog opens.
			props.setProperty("last_dir", in.getAbsolutePath());
			props.store(new FileOutputStream("inferno.props"), "");
		}
		
		// Initialize timer
		TimeAccum timer = new TimeAccum();
		// STARTUP is timed inside the overall INFERNO span and ends once the engine is built and
		// the window listener is attached.
		timer.begin("INFERNO");
		
		// Load environment
		timer.begin("STARTUP");
		final Engine engine = loadEngine(in, timer);
		
		// Send output to file if arg supplied
		Param p = engine.getKB().getParams();
		// The output file name is resolved against the input file's directory, and err shares the
		// same stream as out.
		if (args.length > 1) {
			p.out = new PrintStream(new File(in.getParentFile(), args[1]));
			p.err = p.out;
		}
		
		// Close dialog conditionally
		if (engine.getGLView() != null) {
			// When the window closes, the process exits at once if the engine has finished.
			// Otherwise the user is asked whether to exit.
			engine.getGLView().addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					if (engine.isFinished())
						System.exit(0);
					if (JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						System.exit(0);
				}
			    });
		}
		timer.end("STARTUP");
		
		// Run environment
		engine.addObserver(new EngineObserver(in.getName()));
		engine.run();
		// Blocks until the engine reports that it has finished.
		engine.waitUntilFinished(100L);
		
		// Clean up
		timer.end("INFERNO");
		// With a graphics window open, the JVM stays alive and exiting is left to the window
		// listener.
		if (engine.getGLView() == null)
			System.exit(0);
	}

	/**
	 * Each notification argument must be an IPropertySet carrying the engine's time and occupant
	 * metadata.
	 */
	private static class EngineObserver implements Observer {
		
		private final String d_probId;
		
		public EngineObserver(String probId) {
			d_probId = probId;
		}
		
		@Override
		public void update(Observable o, Object arg) {
			IPropertySet ips = (IPropertySet) arg;
			// Each cast must match the stored type. A missing entry fails on unboxing.
			long ts = (long)       ips.get(Engine.META_TIME_TS);
			double ts_sim = (double)     ips.get(Engine.META_TIME_SIM);
			double ts_wall = (double)     ips.get(Engine.META_TIME_WALL);
			int rem = (int)        ips.get(Engine.META_OCCS_REM);
			// For example, step 12 at simulated time 3.5 gives "TS=   12  T=   3.500 ...",
			// followed by the input file name.
			final String line = String.format("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d INPUT=%s%n", ts, ts_sim, ts_wall, rem, d_probId);
			LOGGER.info(line);
		}
		
	}
	
	/**
	 * Resolves the base directory from the absolute path, so relative inputs still get a parent
	 * directory.
	 */
	private static Engine loadEngine(File fn, TimeAccum timerAccum) throws FileNotFoundException, Throwable {

		final File basedir = fn.getAbsoluteFile().getParentFile();
		
		/////////////////////////////////////////////////////////////////////////////////
		if(FilenameManager.splitFilename(fn.getName())[1].toLowerCase().equals("zip")) {
			try(ZipFile zip = new ZipFile(fn)) {
				// The archive must hold exactly one entry. With two or more entries, the error
				// reports the count.
				if(zip.size() != 1)
					throw new IOException(String.format("Expected \"%s\" to contain exactly one file but contains %d.", fn.getName(), zip.size()));
				
				final ZipEntry entry = zip.entries().nextElement();
				try(InputStream is = zip.getInputStream(entry)) {
					// The entry's own name picks the parser, and the zip's directory serves as the
					// base directory. The stream closes after this returns, so loading has to
					// finish reading it first.
					return loadEngine(basedir, entry.getName(), timerAccum, is);
				}
			}
		}
		/////////////////////////////////////////////////////////////////////////////////
		else {
			try(FileInputStream fis = new FileInputStream(fn)) {
				return loadEngine(basedir, fn.getName(), timerAccum, fis);
			}
		}

	}

	private static Engine loadEngine(final File basedir, final String fname, final TimeAccum timerAccum, final InputStream is) throws FileNotFoundException, Throwable {
		Engine engine = null;
		
		// The extension is lowercased, so "Model.PTH" is handled as "pth".
		final String ext = FilenameManager.splitFilename(fname)[1].toLowerCase();
		
		switch(ext) {
			case "txt":
				{
					KB kb = createKbFromTxt(basedir, fname, is);
					initGraphics(kb.getParams());
					
					engine = new Engine(loadPrefs(), kb, kb.getParams(), timerAccum);
				}
				break;
				
			case "pth":
				{
					KB kb = ParsePth.load(is, basedir, fname, null, ParsePth.OPT_PREPARE_VIS);
					
					// The results file name is the root part returned by splitFilename plus
					// ".pfr".
					kb.getParams().out_results = FilenameManager.splitFilename(fname)[0] + ".pfr";
					initGraphics(kb.getParams());
					
					engine = new Engine(loadPrefs(), kb, kb.getParams(), timerAccum);
				}
				break;
				
			// Any extension other than txt or pth is rejected.
			default: throw new IOException(String.format("Unsupported file type for file: %s", fname));
		}
		return engine;
	}


	/**
	 * If the application preferences cannot be read, an empty property set is used instead.
	 */
	private static TeciProps loadPrefs() {
		try {
			return MerlinApp.loadAppPreferences();
    	} catch(IOException e) {
    		return new TeciProps();
    	}
	}

	private static void initGraphics(Param p) {
		// Native libraries load only when visualization is enabled. A slower value of 0 becomes 15
		// in that case.
		if (p.show_vis) {
			if( p.slower == 0 )
				p.slower = 15;
			
			System.loadLibrary("FreeImage");
			// If the JNI library fails to load, jawt is loaded first and the load is retried. A
			// second failure propagates to the caller.
			try {
				loadLib("Pathfinder_jni");
			} catch (Throwable e) {
				loadLib("jawt");
				loadLib("Pathfinder_jni");
			}
		}
	}

	/**
	 * A parse error logs the last line read and its line number, then ends the process with status
	 * 1.
	 */
	private static KB createKbFromTxt(File basedir, String fname, InputStream is) throws FileNotFoundException {
		SimpleParser parser = new SimpleParser(is, basedir, fname);
		try {
			parser.run();
		} catch (Exception e) {
			LOGGER.severe("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
			LOGGER.severe(e.getLocalizedMessage());
			e.printStackTrace();
			System.exit(1);
		}
		//now, make some default output file strings
		Param p = parser.getParam();
		String rootfn = fname;
		// Strips text from the last dot, so "bldg.v2.txt" becomes "bldg.v2". This path is reached
		// only for a txt extension, so a dot is always present.
		rootfn = rootfn.substring(0, rootfn.lastIndexOf('.'));
		// The three occupant output paths are placed in the base directory next to the input file.
		p.set("out_occ_cumulative", (new File(basedir, rootfn + "_occupants.csv")).getPath());
		p.set("out_occ_detailed", (new File(basedir, rootfn + "_occupants_detailed.csv")).getPath());
		// The "{id}" placeholder is stored literally in the path.
		p.set("out_occ_individual", (new File(basedir, rootfn + "_occupant_{id}.csv")).getPath());
		return parser.getKB();
	}	

	@Override
	protected void loadLibraries() {		
	}
	
	@Override
	public boolean isInstallFolder(File folder) {
		// Uses the same two-point test as the converter: a results executable plus a lib entry,
		// both required.
		int score = 0;
		boolean hasEXE = Stream.of(folder.listFiles())
		              .anyMatch(x -> x.getName().equalsIgnoreCase("PathfinderResults.exe")
		            				|| x.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
		            				|| x.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
		            				|| x.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe")
		            				|| x.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe"));
			            			 
		if(hasEXE)
			score++;
		
		boolean hasLib = Stream.of(folder.listFiles())
	            .anyMatch(x -> x.getName().equalsIgnoreCase("lib"));
		if(hasLib)
			score++;
		
		return score == 2;
	}
	
}
