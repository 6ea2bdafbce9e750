/*
 * Stand-in for Pathfinder's merlin.actions.InfernoUtil: makes the simulator's Param and KB from a model. The model's
 * text is parsed by SimpleParser as TestSim does for a .txt; the model's settings are added to its [param] section.
 */
package merlin.actions;

import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import merlin.MerlinApp;
import merlin.data.MerlinData;

public final class InfernoUtil {
	/** The KB made for a model. */
	public static class KBInfo {
		public final KB kb;

		KBInfo(KB kb) {
			this.kb = kb;
		}
	}

	/** KBs parsed by mkInfernoParam, until mkInfernoKB takes them, by their Param. */
	private static final Map<Param, KB> s_parsed = Collections.synchronizedMap(new IdentityHashMap<>());

	private InfernoUtil() {
	}

	/** The file name without its extension. */
	public static String rootFn(String fn) {
		int dot = fn.lastIndexOf('.');
		return dot > Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) ? fn.substring(0, dot) : fn;
	}

	/** The simulator input text of a model: its text, with its settings. */
	static String simText(MerlinData md) {
		String text = md.getText();
		if (!md.simParams.useDoorQueues)
			text += "\n[param]\nspecific_flowrate_max Infinity\n";
		return text;
	}

	/**
	 * Parses the model into a Param (and the KB that mkInfernoKB gives) with output files named from root in dir.
	 *
	 * @param app the editor, if any
	 * @param vis whether to show the debug window
	 */
	public static Param mkInfernoParam(MerlinApp app, MerlinData md, File dir, String root, boolean vis)
			throws IOException {
		SimpleParser parser = new SimpleParser(
				new ByteArrayInputStream(simText(md).getBytes(StandardCharsets.UTF_8)), dir, root + ".txt");
		try {
			parser.run();
		} catch (Exception e) {
			throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine(), e);
		}
		Param p = parser.getParam();
		p.out_occ_cumulative = new File(dir, root + "_occupants.csv").getPath();
		p.out_occ_detailed = new File(dir, root + "_occupants_detailed.csv").getPath();
		p.out_occ_individual = new File(dir, root + "_occupant_{id}.csv").getPath();
		p.show_vis |= vis;
		s_parsed.put(p, parser.getKB());
		return p;
	}

	/**
	 * The KB parsed with p by mkInfernoParam.
	 *
	 * @param annotate whether written input is annotated (the text is written as it is)
	 * @param notes    gets notes on the conversion
	 */
	public static KBInfo mkInfernoKB(MerlinData md, Param p, boolean annotate, List<String> notes) {
		KB kb = s_parsed.remove(p);
		if (kb == null)
			throw new IllegalStateException("The Param was not made by mkInfernoParam.");
		return new KBInfo(kb);
	}
}
