/*
 * Stand-in for the maker's common.io.FileUtil: the names of a simulation's output files, derived from the model
 * name ("<name>_summary.txt", "<name>.pfr", ...) in the output folder.
 */
package common.io;

import java.io.File;

public final class FileUtil {
	private FileUtil() {
	}

	private static File fn(File dir, String name, String suffix) {
		return new File(dir, name + suffix);
	}

	public static File getOccHistFn(File dir, String name)       { return fn(dir, name, "_vis.pfd"); }
	public static File getGeomHistFn(File dir, String name)      { return fn(dir, name, "_geomvis.pfg"); }
	public static File getSummaryFn(File dir, String name)       { return fn(dir, name, "_summary.txt"); }
	public static File getReportFn(File dir, String name)        { return fn(dir, name, "_report.pdf"); }
	public static File getPerformanceFn(File dir, String name)   { return fn(dir, name, "_performance.txt"); }
	public static File getNodesFn(File dir, String name)         { return fn(dir, name, "_rooms.csv"); }
	public static File getDoorsFn(File dir, String name)         { return fn(dir, name, "_doors.csv"); }
	public static File getOccsFn(File dir, String name)          { return fn(dir, name, "_occupants.csv"); }
	public static File getOccsDetailedFn(File dir, String name)  { return fn(dir, name, "_occupants_detailed.csv"); }
	public static File getOccFn(File dir, String name)           { return fn(dir, name, "_occupant_{id}.csv"); }
	public static File getSnapshotBase(File dir, String name)    { return fn(dir, name, ""); }
	public static File getResultsFn(File dir, String name)       { return fn(dir, name, ".pfr"); }
}
