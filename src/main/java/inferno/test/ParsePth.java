package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import merlin.MerlinPrefs;
import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.io.MerlinOIS;

/** Utility for loading / parsing a .pth file
 *
 */
public class ParsePth {
	/**
	 * Bit flags; combine them with |, e.g. OPT_PREPARE_VIS | OPT_UPGRADE_DEFAULTS == 3.
	 */
	public static final int OPT_PREPARE_VIS = 1;
	public static final int OPT_UPGRADE_DEFAULTS = 1 << 1;

	/** 
	 * @param fnModel Path of the .pth file that should be loaded as a Model
	 * @param infernoDir Dir in which the simulator input files are written.
	 * @param infernoFn Filename, relative to infernoDir, from which the root name of the written input files is derived.
	 * @param tweak hook for tweaking the Model and the KB any way you want; may be null.
	 * @param flags one or several of {@link #OPT_PREPARE_VIS} (to enable visualization), or {@link #OPT_UPGRADE_DEFAULTS} (to 
	 * 				opt into use of up-to-date default behavior for loading data.)
	 */
	public static KB load(String fnModel, File infernoDir, String infernoFn, Tweaks.ITweak tweak, int flags) {
		// Stays null if anything fails. The error is printed and not rethrown, and the stream is
		// closed either way.
		KB kb = null;
		try(InputStream is = new FileInputStream(fnModel)) {
			kb = load(is, infernoDir, infernoFn, tweak, flags);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return kb;
	}

	public static KB load(InputStream is, File infernoDir, String infernoFn, Tweaks.ITweak tweak, int flags) throws Throwable {		
		// Creates the directory the output files go into. The parent is null only when the
		// combined path has no parent.
		File parentDir = new File(infernoDir, infernoFn).getParentFile();
		if(parentDir != null) {
			parentDir.mkdirs();
		}
		MerlinData model_rep = new MerlinData(false);

		MerlinOIS ois = new MerlinOIS(new BufferedInputStream(is), t -> {});

		MerlinOIS.DecisionMaker dm = new MerlinOIS.DecisionMaker();
		// Evaluated when the reader asks; true only if OPT_UPGRADE_DEFAULTS is set.
		dm.pre104UseNewDefaults = () -> test(flags, OPT_UPGRADE_DEFAULTS);
		MerlinData model = ois.readModel(dm);		
		model_rep.loadFrom(model);
		
		// The tweak first edits the model data before the KB is built from it, and then edits the
		// finished KB below.
		if(tweak != null) {
			tweak.tweak(model_rep);
		}
		
		String prefix = InfernoUtil.rootFn(infernoFn);
		// Debug visualization turns on when the debug-vis system property is present, whatever its
		// value.
		Param param = InfernoUtil.mkInfernoParam(null, model_rep, infernoDir, prefix, System.getProperty("debug-vis") != null);
		ArrayList logs = new ArrayList<>();
		InfernoUtil.KBInfo ki = InfernoUtil.mkInfernoKB(model_rep, param, (Boolean) MerlinPrefs.KEY_ANNOTATE.defVal, logs);
		
		if(tweak != null) {
			tweak.tweak(ki.kb);
		}

		// A write failure is printed only; the KB is still returned.
		try {
			WriteMesh.writeInputFile(model_rep, infernoDir, prefix, ki, param);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		return ki.kb;
	}

	/**
	 * True only when every bit of flag is set in flags.
	 */
	private static boolean test(int flags, int flag) {
		return (flags & flag) == flag;
	}
}
