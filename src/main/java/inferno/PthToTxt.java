/*
 * Command-line converter that reads a serialized model file into a MerlinData and writes it back
 * out as a text input file. It builds Inferno parameters and a knowledge base from the model, then
 * hands both to WriteMesh. main constructs the application and calls run, which checks the two
 * path arguments, deserializes the model and then converts it. The install-folder check needs a
 * results executable and a lib entry in the folder.
 */
package inferno;

import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.io.MerlinOIS;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;

public class PthToTxt extends Application {

	public PthToTxt(String[] args) {
		super("PthToTxt", args);
	}
	
	public static void main(String[] args) throws Throwable {
		PthToTxt app = new PthToTxt(args);
		app.run(args);
	}

	private void run(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
		File in = null, out = null;
		
		// Both paths are required, and only the input must already exist.
		if (args.length > 1) {
			in = new File(args[0]);
			System.out.println(in.getPath());
			
			// Taking the absolute form gives a bare output file name a parent directory, which the
			// getParentFile calls below depend on.
			out = new File(args[1]).getAbsoluteFile();
			System.out.println(out.getPath());
		
			if (!in.exists())
				throw new IllegalArgumentException("USAGE: PTH file in must exist.");
		} else
			throw new IllegalArgumentException("USAGE: PthToText <PTH file in> <TXT file out>");
		
		// Get mesh
		final MerlinData md = new MerlinData(false);
		try (FileInputStream isModel = new FileInputStream(in)) {
			// Both unit-system singletons are obtained before the model stream is read.
			SIUS.getInstance();
			EnglishUS.getInstance();
			
			BufferedInputStream buf = new BufferedInputStream(isModel);
			// The progress callback does nothing, so the read reports no progress.
			final MerlinOIS ois = new MerlinOIS(buf, prog -> {});
			final MerlinOIS.DecisionMaker dm = new MerlinOIS.DecisionMaker();
			// Answers false when the reader asks whether an older file should use new defaults.
			dm.pre104UseNewDefaults = () -> false;
			md.loadFrom(ois.readModel(dm));
		}
		
		// Convert to TXT
		final String name_root = InfernoUtil.rootFn(out.getName()); 
		final Param p = InfernoUtil.mkInfernoParam(null, md, out.getParentFile(), name_root, false);
		
		final List<String> notes = new ArrayList<>();
		// The annotation setting comes from the preference's default value, not from any stored
		// user choice.
		final InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, MerlinPrefs.KEY_ANNOTATE.defVal, notes);
		
		// Creates the output directory tree before anything is written into it.
		if(!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		
		WriteMesh.writeInputFile(md, out.getParentFile(), name_root, kb, p);
	}

	@Override
	protected void loadLibraries() {		
	}
	
	@Override
	public boolean isInstallFolder(File folder) {
		// The folder scores one point for a matching executable name and one for a "lib" entry.
		// Name matches ignore case.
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
		
		// Both entries must be present. Either one alone is not enough.
		return score == 2;
	}
	
}
