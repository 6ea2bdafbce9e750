package inferno.sim;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.Util;

/**
 * Represents parameters that are used in a simulation. Also used to load/save
 * parameter files.
 */
public class Param implements Serializable {
    static final long serialVersionUID = 1L; //serialization

    public double max_time = 0;

    /**
     * Whether to show the VIS widgets (useful for debugging/troubleshooting )
     */

    public boolean show_vis = false;
    /**
     * occupant time history file name
     */
    @IOFile
    @OutputFile
    public String out_occ_time_history = "vis.pfd";
    /**
     * geometry time history file name
     */
    @IOFile
    @OutputFile
    public String out_geom_time_history = "geomvis.pfg";
    /**
     * summary output file name
     */
    @IOFile
    @OutputFile
    public String out_summary = "summary.txt";
    /**
     * output PDF report file name
     */
    @IOFile
    @OutputFile
    public String out_report = "report.pdf";
    /**
     * output performance file name
     */
    @IOFile
    @OutputFile
    public String out_performance = "performance.txt";
    /**
     * node usage output file name
     */
    @IOFile
    @OutputFile
    public String out_room_usage = "rooms.csv";
    /**
     * door usage output file name
     */
    @IOFile
    @OutputFile
    public String out_door_usage = "doors.csv";
    /**
     * occupant cumulative output file name
     */
    @IOFile
    @OutputFile
    public String out_occ_cumulative = "occupants.csv";
    /**
     * occupant detailed output file name
     */
    @IOFile
    @OutputFile
    public String out_occ_detailed = "occupants_detailed.csv";
    /**
     * occupant individual output file name (token: "{id}" will be replaced with actual occupant id)
     */
    @IOFile
    @OutputFile
    public String out_occ_individual = "occupant_{id}.csv";
    /**
     * exit clear times data output file name
     */
    @IOFile
    @OutputFile
    public String out_clear_times = "clear.csv";
    /**
     * snapshot output file name (base only - will have numbers appended)
     */
    @IOFile
    @OutputFile
    public String out_snapshot_base = "snapshot";
    /**
     * simulation results/settings binary file
     */
    @IOFile
    @OutputFile
    public String out_results = "results.pfr";

    /**
     * geometry file created by importing a 3d model (only filled in if actually imported)
     */
    @IOFile
    public String imported_geom = "importedgeom.geom";

    /**
     * views file shown in viewer upon startup
     */
    @IOFile
    public String views = "views.json";

    /**
     * Input file name -- also used as the basename for all simulation output.
     */
    @IOFile
    public String input = "input.txt";
    /**
     * output directory for this simulation
     */
    public String dir;
    /**
     * initial size of dt
     */
    public double dt_init = 0.025;
    /**
     * Time interval (s) between visualization (file) outputs
     */
    public double dt_vis = 0.25;
    /**
     * Time interval (s) between metadata outputs about walls to be dynamically
     * hidden/shown
     */
    public double dt_wall_meta = 0.5;
    /**
     * Time interval (s) between periodic csv data outputs (room occupancy, door
     * flow)
     */
    public double dt_csv_data = 5;
    /**
     * Time interval (s) between 'snapshot' file outputs.
     */
    public double dt_snapshot = 120;
    /**
     * output stream to use for standard output while running simuation
     */
    public transient PrintStream out = System.out;
    /**
     * output stream to use for error outputs
     */
    public transient PrintStream err = System.err;
    /**
     * stream for possible input from user
     */
    public transient InputStream in = System.in;
    public int slower = 0;
    public boolean handle_collisions = false;
    public boolean reactive_steering = true;
    public boolean inertia = true;
    public boolean vel_from_density = true;
    public double specific_flowrate_max = 1.32; // Max specific flowrate
    public boolean door_flow_from_density = true;
    public double door_flow_density_min = 1.9;
    public double door_flow_density_max = 3;

    /**
     * Flag to indicate whether a summary of total velocity
     * calculation time should be saved.
     */
    @Deprecated
    public boolean print_performance = false;

    /**
     * occupant experiences more than this density they begin to be enlarged
     */
    public double density_max = 3.55;

    /**
     * occupant body ellipse has been adjusted to within this amount of the target ellipse.
     */
    public double max_trim_error = Util.inchesToMeters(1.0);

    public double elevator_call_distance = 0.5;

    public double min_repath_dt = 1;
    public double max_repath_dt = 4;

    public double local_tail_tol_frac = 0.1;
    public double local_speed_avg_time = 2.0;

    public double door_queue_update_interval = 0.1;

    public double max_pathspeed_history = 5;
    public double pathspeed_history_freq = 4;

    public double door_flowrate_f0 = 0.05;
    public double door_flowrate_Q = 0.5;

    public boolean realtime = false;

    public double boundary_layer = 0.15;
    public boolean shutdown_empty = true;

    /**
     *When movement and anim speed values are lower than
     *   this threshold, slow-down or freeze movement will be simulated
     */
    public double low_speed_threshold = 0.250;

    /**
     *  if true, create one occupants.csv file instead of one occupants{elevName}.csv
     *      for each elevator
     */
    public boolean occ_csv_file_as_one = false;

    /**
     *  if true, pathfinding will be biased towards movement speed target region occupants
     */
    public boolean measurement_region_seekspeed = false;

    public boolean smvDataEnable = false;

    public String smvDataFilePath = null;
    public long smvDataLastModified = 0;

    public double smvHypoxiaLimit = 0.195; // 19.5 % O2 concentration

    public double min_flowrate_factor = 0.1;

    /**
     * Initializes the default output file names for a given simulation input
     * (e.g., 'input_vis.pfd', 'input_summary.txt', ...), placed in the given
     * output directory.
     *
     * @param filename input sim filename (may include path but not needed)
     * @param outDir_  output directory
     */
    public Param(String filename, String outDir_) {

        //get rid of extension (if exists)
        filename = filename.replaceAll(".txt", "");

        //input file name, aka base/fnBase
        this.input = filename;

        this.dir = outDir_;  // HACK: filename may include dir info, just accept as is if so

        File outDir = new File(outDir_);

        // Each output path is built from outDir and the input base name with ".txt" removed. These
        // replace the relative defaults declared on the fields.
        this.out_occ_time_history = FileUtil.getOccHistFn(outDir, filename).getPath();
        this.out_geom_time_history = FileUtil.getGeomHistFn(outDir, filename).getPath();
        this.out_summary = FileUtil.getSummaryFn(outDir, filename).getPath();

        // Report file name is only set when the rout system property is set
        if (System.getProperty("rout") != null) {
        	// Otherwise out_report keeps its relative default and is not placed in outDir.
        	this.out_report = FileUtil.getReportFn(outDir, filename).getPath();
        }
        this.out_performance = FileUtil.getPerformanceFn(outDir, filename).getPath();
        this.out_room_usage = FileUtil.getNodesFn(outDir, filename).getPath();
        this.out_door_usage = FileUtil.getDoorsFn(outDir, filename).getPath();
        this.out_occ_cumulative = FileUtil.getOccsFn(outDir, filename).getPath();
        this.out_occ_detailed = FileUtil.getOccsDetailedFn(outDir, filename).getPath();
        this.out_occ_individual = FileUtil.getOccFn(outDir, filename).getPath();
        this.out_snapshot_base = FileUtil.getSnapshotBase(outDir, filename).getPath();
        this.out_results = FileUtil.getResultsFn(outDir, filename).getPath();
    }

    /**
     * Custom deserialization hook. out, err and in are transient, so they come back null and must
     * be pointed at the system streams again before the object is used.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Restores all non-transient fields. It has to run before anything else is read from the
        // stream.
        stream.defaultReadObject();
        //reset out/err stream if just deserialized
        out = System.out;
        err = System.err;
        in = System.in;
    }

    /**
     * Sets a parameter by name, parsing the value into the type of the
     * specified parameter.
     *
     * @param paramName param value to set
     * @param value     value to set (string format)
     *
     */
    public void set(String paramName, String value) {
        set(paramName, value, null);
    }

    /**
     * Sets a parameter by name, parsing the value into the type of the
     * specified parameter.
     *
     * @param paramName param value to set
     * @param value     value to set (string format)
     * @param fileDir   if value string is a file, then set it relative
     *                  to this directory
     *
     */

    public void set(String paramName, String value, String fileDir) {

        //backwards compatibility
        if (paramName.equalsIgnoreCase("out_time_history")) {
            // The legacy name is mapped before the reflective lookup, so old files still set the
            // occupant history path. This match ignores case; the lookup below does not.
            paramName = "out_occ_time_history";
        }

        Class paramType;
        Field field;
        try {
            // getField only finds public fields, matched by exact, case-sensitive name. An unknown
            // name throws and ends up as the RuntimeException below.
            field = this.getClass().getField(paramName);
            paramType = field.getType();
            // Types are matched by simple name, so only primitive double, int, boolean, long and
            // String can be set. Boxed types and the stream fields reach the else branch.
            if (paramType.getSimpleName().equals("double")) {
                field.set(this, Double.parseDouble(value));
            } else if (paramType.getSimpleName().equals("int")) {
                field.set(this, Integer.parseInt(value));
            } else if (paramType.getSimpleName().equals("boolean")) {
                // Booleans are written as integers: "0" is false and any other integer is true.
                // "true" or "false" fail with NumberFormatException.
                field.set(this, Integer.parseInt(value) != 0);
            } else if (paramType.getSimpleName().equals("long")) {
                field.set(this, Long.parseLong(value));
            } else if (paramType.getSimpleName().equals("String")) {

                //if file type and file dir specified, make file absolute
                if (fileDir != null && field.isAnnotationPresent(Param.IOFile.class)) {
                    // Only @IOFile fields are resolved. For example, fileDir "/runs" and value
                    // "views.json" give "/runs/views.json". With no fileDir the value is kept as
                    // given.
                    value = new File(fileDir, value).getAbsolutePath();
                }

                field.set(this, value);
            } else {
                throw new Exception("Error setting param " + paramName);
            }
        } catch (Exception e) //failed to parse the parameter
        {
            e.printStackTrace();
            // Every failure (unknown name, bad number, unsupported type) is printed to stderr and
            // rethrown unchecked with the [0985] prefix, so callers need no checked handling.
            throw new RuntimeException("[0985] " + e.getMessage());
        }
    }

    /**
     * Gets parameter value by name.
     *
     * @param paramName param name
     *
     * @return value of the parameter, or null if it can't be read
     */
    public Object get(String paramName) {
        try {
            // Primitives come back boxed. Null is returned both for unknown names and for fields
            // that hold null, such as dir or smvDataFilePath.
            return this.getClass().getField(paramName).get(this);
        } catch (Exception e) {
            System.err.println("[0986] " + e.getMessage());
            return null;
        }
    }

    /**
     * Gets list of output files for a simulation.
     *
     * @return files of all non-null fields marked as output files
     */
    public File[] getOuputFiles() {
        // Only @OutputFile fields are listed; input, views and imported_geom are @IOFile but not
        // outputs. Paths are returned as stored, so out_occ_individual keeps its "{id}" token and
        // out_snapshot_base has no number appended.
        List<File> ret = new ArrayList<File>();
        Field[] pars = this.getClass().getFields();
        for (Field p : pars) {
            if (p.isAnnotationPresent(Param.OutputFile.class)) {
                try {
                    Object x = p.get(this);
                    // Null fields are skipped rather than turned into File objects.
                    if (x != null) {
                        ret.add(new File((String) x));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ret.toArray(new File[ret.size()]);
    }

    @Override
    public String toString() {
        //return a string representation of this object

        StringBuilder sb = new StringBuilder();
        // This is a HashMap, so output lines appear in hash order, not alphabetically.
        Map<String, Object> sortedMap = new HashMap<String, Object>();

        Field[] pars = getClass().getFields();

        for (Field p : pars) {
            String parName = p.getName();
            p.setAccessible(true);
            try {
                // The transient fields are the three streams, and they are left out of the dump.
                if (!Modifier.isTransient(p.getModifiers()))  // Exclude transient fields
                {
                    sortedMap.put(parName, p.get(this));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
            // Map.Entry renders as "name=value".
            sb.append(entry.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Marks String fields that hold file names, which set() resolves against fileDir. Runtime
     * retention is needed for isAnnotationPresent to see it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface IOFile {
    }

    /**
     * indicates that a file is an output file (and thus needs to be written to
     * by the sim)
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface OutputFile {
    }
}
