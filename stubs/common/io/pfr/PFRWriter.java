/*
 * Stand-in for the maker's common.io.pfr.PFRWriter: writes the results file as a plain index naming the
 * simulation's input and output files, one "key=path" line each (relative names taken in the output folder).
 */
package common.io.pfr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public final class PFRWriter {
	private PFRWriter() {
	}

	public static void createResultsFiles(String dir, String input, String results, String occHistory,
			String geomHistory, String importedGeom, String views) throws IOException {
		try (PrintWriter w = new PrintWriter(resolve(dir, results), StandardCharsets.UTF_8)) {
			w.println("# Inferno results index");
			w.println("input=" + input);
			w.println("occ_time_history=" + resolve(dir, occHistory).getPath());
			w.println("geom_time_history=" + resolve(dir, geomHistory).getPath());
			w.println("imported_geom=" + resolve(dir, importedGeom).getPath());
			w.println("views=" + resolve(dir, views).getPath());
		}
	}

	private static File resolve(String dir, String fn) {
		File f = new File(fn);
		return f.isAbsolute() || dir == null ? f : new File(dir, fn);
	}
}
