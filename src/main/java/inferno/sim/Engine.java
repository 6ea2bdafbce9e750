/*
 * Runs an evacuation-style time-step simulation of occupant and camera agents held in a KB, on a
 * dedicated thread started by run(). The constructor and runSingleThread open the output writers,
 * and when the step counter is zero they perform one-time setup. Each step then updates sources
 * and groups, runs queued ops and scripts, steers and moves agents in parallel, updates nodes,
 * doors, elevators and AI, and advances time. Frames, snapshots and observer metadata are written
 * on their own schedules. Other threads steer the run through pause/resume/cancel, pushOp and
 * scheduleSnapshot; the shared state goes through synchronized methods, atomic flags and a
 * synchronized op list.
 */
package inferno.sim;

import common.PathfinderLM;
import common.io.pfr.PFRWriter;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.SerializedOutputStream;
import inferno.io.SnapshotWriter;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.Intl;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Engine extends Observable implements  Serializable{
	/**
	 * Base for the per-agent processors handed to an MTListProcessor. It skips any agent whose
	 * isDone() is true and passes the engine along, so subclasses can reach the KB and its params.
	 */
	private abstract static class AAgentProc<T extends IAgent> implements MTProcessor.IProc<T> {
		private final Engine d_engine;

		public AAgentProc(Engine engine) {
			d_engine = engine;
		}
		
		@Override
		public void process(T item, int index, int total) {
			if (!item.isDone()) {
				process(d_engine, item, index, total);
			}
		}

		protected abstract void process(Engine engine, T item, int index, int total);
	}
	
	/**
	 * Calls init on each agent during one-time setup. Agents whose init returns false are
	 * collected, and the engine invalidates them after the parallel pass ends.
	 */
	private static class InitProc<T extends IAgent> extends AAgentProc<T>  {
		/**
		 * Synchronized because process runs on several pool threads at once. The order of entries
		 * follows the order in which the threads finish, not the list order.
		 */
		public final Set<T> failed = Collections.synchronizedSet(new LinkedHashSet<>());

		public InitProc(Engine engine) {
			super(engine);
		}

		@Override
		protected void process(Engine engine, T item, int index, int total) {
			// initialize occupants
			if (!item.init(engine.d_kb, engine.d_kb.getParams())) {
				failed.add(item);
			}
		}
	}

	private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
		public UpdateProc(Engine engine) {
			super(engine);
		}

		/**
		 * Empty hook that the step loop calls before every update pass.
		 */
		@SuppressWarnings("unused")
		public void prepare(Engine engine) {}

		@Override
		protected void process(Engine engine, T item, int index, int total) {
			// The dt comes from the KB, so it reflects any change made by realtime correction at
			// the end of the previous step.
			item.update(engine.d_kb, engine.d_kb.getParams(), engine.d_kb.getDt());
		}
	}

	private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {
		public PreMoveProc(Engine engine) {
			super(engine);
		}

		@Override
		protected void process(Engine engine, T item, int index, int total) {
			item.preMove(engine.d_kb, engine.d_kb.getParams(), engine.d_kb.getDt());
		}
	}
	
	/**
	 * Runs each agent's AI core. The loop calls it after movement, nodes, doors, elevators and the
	 * cycle breaker have all been handled for the step.
	 */
	private static class AiUpdateProc extends AAgentProc<OccAgent> {
		public AiUpdateProc(Engine engine) {
			super(engine);
		}
	
		@Override
		protected void process(Engine engine, OccAgent item, int index, int total) {
			item.getAiCore().update(engine, engine.d_kb, item);
		}
	}

    private static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

    public static final String THREAD_NAME = "Engine";

	/**
     * Whether run with -Ddev flag.
     */
    private static final boolean isDev = System.getProperty("dev") != null;

    /**
     * Whether run with -Ddev flag.
     *
     * @return true if -Ddev
     */
    public static boolean isDev() {
        return isDev;
    }

    static final long serialVersionUID = 1;

	/**
	 * Reported through META_STATE. In mkMetaMap, FINISHED takes precedence over PAUSED, and PAUSED
	 * takes precedence over RUNNING.
	 */
	public static enum State {RUNNING, PAUSED, FINISHED}
	
	/** timestep index */
	public static final IPropertySet.Prop<Long> META_TIME_TS = new IPropertySet.Prop<>("ts", 0L);
	/** current simulation time */
	public static final IPropertySet.Prop<Double> META_TIME_SIM = new IPropertySet.Prop<>("simulation_time", 0d);
	/** total wall clock time simulation has taken */
	public static final IPropertySet.Prop<Double> META_TIME_WALL = new IPropertySet.Prop<>("wall_clock_time", 0d);
	/** current simulation time step */
	public static final IPropertySet.Prop<Double> META_TIME_DT = new IPropertySet.Prop<>("dt", 0d);
	/** # occupants still active */
	public static final IPropertySet.Prop<Integer> META_OCCS_REM = new IPropertySet.Prop<>("occupants_remaining", 0);
	/** max occupants in simulation, including dead/deleted ones */
	public static final IPropertySet.Prop<Integer> META_OCCS_TOTAL = new IPropertySet.Prop<>("occupants_total", 0);
	/**
	 * Distance-to-goal statistics cover only agents that have a path follower; when there are
	 * none, all three are 0.
	 */
	public static final IPropertySet.Prop<Double> META_DTG_MAX = new IPropertySet.Prop<>("distance_to_goal_max", 0d);
	public static final IPropertySet.Prop<Double> META_DTG_AVG = new IPropertySet.Prop<>("distance_to_goal_avg", 0d);
	public static final IPropertySet.Prop<Double> META_DTG_MIN = new IPropertySet.Prop<>("distance_to_goal_min", 0d);
	/** true if the simulation appears to make no progress */
	public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = new IPropertySet.Prop<>("stuck_status", false);
	/**
	 * Run state published in every metadata map.
	 */
	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<>("state", State.RUNNING);

    private final TeciProps d_prefs;
    private final KB d_kb;

	/**
	 * Agent lists are obtained from the KB. The occupant list is the one the parallel processor
	 * iterates and the one whose emptiness ends the run.
	 */
	private final List<OccAgent> d_occAgents;
	private final List<CameraAgent> d_camAgents;
	private final Param d_param;
	/**
	 * Timing sections such as STARTUP and SIMULATION; this accumulator is also published through
	 * the static TIME_ACCUM.
	 */
	private final TimeAccum d_ticks;
	/**
	 * Transient: readObject recreates it, and the engine thread starts it before simulating.
	 */
	private transient PathfinderLM d_license;

	/**
	 * Step counter. A value of zero means one-time setup has not yet run, so an engine restored
	 * from a snapshot with a nonzero count resumes without repeating setup.
	 */
	private long d_ts;
	/**
	 * Kept as BigDecimal so repeated additions of dt do not drift. Adding BigDecimal.valueOf(0.1)
	 * ten times gives exactly 1.0, whereas doubles give 0.9999999999999999.
	 */
	private BigDecimal d_dt;
	/**
	 * Wall seconds taken by the last step; it is set only in realtime mode.
	 */
	private double d_wallDt;
	private BigDecimal d_simTime;

	private OccVisWriter d_occHistWriter;
	private GeomVisWriter d_geomHistWriter;

	private SerializedOutputStream d_roomUsageStream;
	private SerializedOutputStream d_doorUsageStream;
	private RoomUsageWriter d_roomUsageWriter;
	private DoorUsageWriter d_doorUsageWriter;
	/**
	 * Either one combined CSV writer or one writer per occupant, depending on occ_csv_file_as_one.
	 */
	private IOccDataWriter d_occDataWriters;
	/**
	 * Agents registered through addOccWriter during a step. They are handed to the occupant data
	 * writer after that step's CSV output, then the list is cleared.
	 */
	private transient List<OccAgent> d_newOccDataWriters;
	private Deque<DensityWriter> d_densityWriters;
	private SnapshotWriter d_snapshotWriter;

	private transient GLWindow d_glView;

	/**
	 * Pause depth. pause() increments it and resume() decrements it, and the engine stays paused
	 * while it is above zero, so every pause needs a matching resume. d_enginePaused is true only
	 * while the engine thread sits in the checkPause wait loop.
	 */
	private transient int d_paused;
	private transient boolean d_enginePaused;
	private transient AtomicBoolean d_cancel;
	private transient AtomicBoolean d_writeSnapshot;
	private transient AtomicBoolean d_finished;
	/**
	 * One-element array that serves both as the lock and as the holder for the failure raised on
	 * the engine thread; callers read it through throwCaughtExceptionIfPresent.
	 */
	private Throwable[] d_caughtException = new Throwable[] {null};

	/**
	 * Points at the accumulator of the most recently constructed or deserialized engine.
	 */
	public static TimeAccum TIME_ACCUM;
	
	/**
	 * The timed callback fires once simulation time reaches the time of the last invocation plus
	 * the interval. d_notifyCallback is the flag that actually triggers a run, and other threads
	 * can also raise it.
	 */
	private transient Runnable d_timedCallback;
	private transient double d_timedCallbackInterval;
	private transient double d_timedCallbackLastInvoked;
	private transient AtomicBoolean d_notifyCallback;
	/**
	 * Operations pushed from any thread. The engine thread runs them between steps, and every 100
	 * ms while paused.
	 */
	private List<EngineOp> d_opQueue;
	
	/**
	 * Next simulation times for the vis frame, CSV frame, snapshot and cycle breaker.
	 * POSITIVE_INFINITY means the check never fires.
	 */
	private double d_nextPlotTime;
	private double d_nextCSVPlotTime;
	private double d_nextSnapshotTime;
	private double d_nextCbTime;
	private double d_cbUpdateInterval;

	private transient ScriptHandler d_scripting;
	
	/**
	 * Builds the writers, schedules and processors from the params, but does not start the
	 * simulation; run() does that.
	 */
	public Engine(TeciProps prefs, KB kb, Param param, TimeAccum ticks) throws FileNotFoundException {
		d_prefs = prefs;
		d_license = new PathfinderLM();
		d_kb = kb;
		d_param = param;
		// A null accumulator is replaced with a fresh one, so d_ticks is never null afterwards.
		d_ticks = ticks != null ? ticks : new TimeAccum();
		TIME_ACCUM = d_ticks;
		d_ticks.begin("STARTUP");
		d_occAgents = d_kb.getAgents();
		d_camAgents = d_kb.getCameraAgents();

		d_simTime = BigDecimal.ZERO;
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);
		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history, kb);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
		d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
		d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
		d_roomUsageWriter = new RoomUsageWriter(kb);
		d_doorUsageWriter = new DoorUsageWriter(kb);
		d_snapshotWriter = new SnapshotWriter(d_param.out_snapshot_base + ".snapshot");
		d_occDataWriters = (d_kb.getParams().occ_csv_file_as_one) ? new OccDataWriterSingle(d_kb) : new OccDataWriterMultiple(d_kb);
		d_densityWriters = new ArrayDeque<>();
		addDensityWriters();
		d_newOccDataWriters = new ArrayList<>();
		// A non-positive interval disables that output. For example, dt_vis = 0.5 puts the first
		// scheduled vis frame at 0.5 s, although one-time setup later resets the vis schedule to
		// 0.
		d_nextPlotTime = d_param.dt_vis > 0 ? d_param.dt_vis : Double.POSITIVE_INFINITY;
		d_nextCSVPlotTime = d_param.dt_csv_data > 0 ? d_param.dt_csv_data : Double.POSITIVE_INFINITY;
		d_nextSnapshotTime = d_param.dt_snapshot > 0 ? d_param.dt_snapshot : Double.POSITIVE_INFINITY;
		// The cycle breaker runs only when the interval derived from the agents is positive.
		d_cbUpdateInterval = CycleBreaker.getUpdateInterval(d_occAgents);
		d_nextCbTime = d_cbUpdateInterval > 0 ? d_cbUpdateInterval : Double.POSITIVE_INFINITY;

		// With the view shown, the pause depth starts at 1, so the first checkPause blocks until a
		// caller invokes resume().
		if (param.show_vis) {
			createVis();

			pause(); // pause until view is loaded
		}
		// An infinite interval with a null callback keeps the timed callback idle until a caller
		// installs one.
		setTimedCallback(Double.POSITIVE_INFINITY, null);
		d_notifyCallback = new AtomicBoolean(false);

		// Synchronized because pushOp adds from other threads while the engine thread iterates
		// under the list's lock.
		d_opQueue = Collections.synchronizedList(new ArrayList<>());
	
		d_ts = 0L;
		d_scripting = new ScriptHandler(this, d_kb);
	}

	/**
	 * Failures are only logged, so a results-file error does not stop the simulation.
	 */
	private void writeResultsFile() {
		try {
			Param p = d_kb.getParams();
			PFRWriter.createResultsFiles(
					p.dir,
					p.input,
					p.out_results,
					p.out_occ_time_history,
					p.out_geom_time_history,
					p.imported_geom,
					p.views);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	/**
	 * Reads object stream, creating transient fields using default values.
	 *
	 * @param in object stream to read from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Restores the default fields, then rebuilds every transient one. The pause depth restarts
		// at zero, so a restored engine runs unpaused even when it recreates the view.
		in.defaultReadObject();
		d_license = new PathfinderLM();
		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);
		// Must follow defaultReadObject, because d_param is only available after it.
		if (d_param.show_vis) createVis();
		d_notifyCallback = new AtomicBoolean(false);
		d_newOccDataWriters = new ArrayList<>();
		d_scripting = new ScriptHandler(this, d_kb);
		TIME_ACCUM = d_ticks;
	}

	/**
	 * Adds one writer that covers all density regions, or none when there are no regions. Each
	 * call appends another writer.
	 */
	public void addDensityWriters() {
		if (!d_kb.getDensityRegions().isEmpty()) {
			final DensityWriter dw = new DensityWriter(d_param);
			for (final Region r : d_kb.getDensityRegions()) {
				dw.addRegion(r.name, r.area, null);
			}
			d_densityWriters.add(dw);
		}
	}
	/**
	 * Only agents with a positive outputTimeHistory are queued. They join the occupant data writer
	 * at the next write phase.
	 */
	public void addOccWriter(OccAgent occAgent) {
		if (0 < occAgent.getOcc().outputTimeHistory) {
			d_newOccDataWriters.add(occAgent);
		}
	}

	public boolean hasDensityFields() {
		return System.getProperty("smooth_voronoi") != null ||  !d_densityWriters.isEmpty();
	}
	/**
	 * Records the current simulation time as the last invocation. With an interval of 5 set at t =
	 * 12, the first run comes at t >= 17.
	 */
	public void setTimedCallback(double interval, Runnable callback) {
		d_timedCallback = callback;
		d_timedCallbackInterval = interval;
		d_timedCallbackLastInvoked = t();
	}
	private void checkTimedCallback() {
		// Raises the flag and runs the callback once the interval has elapsed since the last run.
		if (t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
			d_notifyCallback.set(true);
			notifyTimedCallback();
		}
	}
	/**
	 * Runs only when a callback is set and the flag is raised, then clears the flag and restamps
	 * the time. Because checkPause calls this every 100 ms, a scheduleCallbackNotification made
	 * while paused still takes effect.
	 */
	private void notifyTimedCallback() {
		if (d_timedCallback != null && d_notifyCallback.get()) {
			d_timedCallback.run();
			d_timedCallbackLastInvoked = t();
			d_notifyCallback.set(false);
		}
	}
	/**
	 * Runs the callback regardless of the interval. It is used on pause, on resume and when the
	 * engine thread exits.
	 */
	private void forceCallback() {
		d_notifyCallback.set(true);
		notifyTimedCallback();
	}
	/**
	 * The engine thread writes the snapshot at its next checkSnapshot: at the end of a step when
	 * snapshots are enabled, or when cancelled.
	 */
	public void scheduleSnapshot() {
		d_writeSnapshot.set(true);
	}

	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Installs real Props and opens the view. When the window closes, the view reference is
	 * cleared under the engine lock, and the switch back to NullProps is queued as an op, so it
	 * runs on the engine thread between steps.
	 */
	private void createVis() {
		d_kb.setProps(new Props());
		d_glView = new GLWindow("Debug", this);
		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				synchronized (Engine.this) {
					d_glView = null;
					d_param.show_vis = false;
				}
				pushOp(engine -> engine.d_kb.setProps(new NullProps()));
			}
		});
		d_param.show_vis = true;
		updateVis();
	}
	/**
	 * Does nothing when the view is already showing.
	 */
	public synchronized void showVis() {
		if (d_param.show_vis) {
			return;
		}

		createVis();

		d_glView.setVisible(true);
	}

	public Param getParam() {
		return d_param;
	}

	public int getAgentCount() {
		return d_kb.getOccs().size();
	}

	/**
	 * The resume() call lowers the pause depth, so an engine waiting in checkPause can leave its
	 * loop and reach checkCancel.
	 */
	public void cancel() {
		d_cancel.set(true);
		resume(); // wake up Engine thread so it can terminate if paused
	}

	/**
	 * Writes any pending snapshot before throwing, so a snapshot requested before cancellation is
	 * still saved.
	 */
	public void checkCancel() throws CanceledException {
		if (d_cancel.get()) {
			checkSnapshot();
			throw new CanceledException();
		}
	}

	public void pause() {
		pause(false);
	}

	/**
	 * With wait set, the caller blocks until the engine thread enters checkPause and calls
	 * notifyAll; the depth is raised either way.
	 */
	public synchronized void pause(boolean wait) {
		d_paused++;
		if (wait && d_paused > 0 && !d_enginePaused) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	public synchronized void resume() {
		d_paused--;
	}

	public synchronized boolean isPaused() {
		return d_paused > 0;
	}

	public void scheduleCallbackNotification() {
		 d_notifyCallback.set(true);
	}

	/**
	 * Called by the engine thread at the top of each step. wait(100) releases this monitor, so
	 * pause, resume, isPaused and t() can run from other threads; the loop keeps serving queued
	 * ops and the timed callback until the depth falls to zero.
	 */
	private synchronized void checkPause(Runnable paused, Runnable resumed) {
		if (d_paused > 0) {
			LOGGER.info("paused");
			d_ticks.end("SIMULATION");

			d_enginePaused = true;
			paused.run();
			// Wakes any caller blocked in pause(true).
			notifyAll();
			while (d_paused > 0) {
				processOpQueue();
				notifyTimedCallback();
				try {
					wait(100);
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
			d_enginePaused = false;

			d_ticks.begin("SIMULATION");
			LOGGER.info("resume");
			resumed.run();
		}
	}

	/**
	 * Background path-estimate workers are paused while ops run, so ops do not race them. Holding
	 * the list's lock keeps pushOp from adding mid-iteration. Each op is notified afterwards to
	 * release a pushOp(op, true) caller.
	 */
	private void processOpQueue() {
		getKB().getPathEstimates().pauseWorkers();
		synchronized(d_opQueue) {
			for (EngineOp op : d_opQueue) {
				op.run(this);
				synchronized(op) {
					op.notifyAll();
				}
			}
			d_opQueue.clear();
		}
		getKB().getPathEstimates().resumeWorkers();
	}
	public void pushOp(EngineOp op) {
		pushOp(op, false);
	}
	/**
	 * The caller locks the op before queueing it. The engine must take that same monitor to
	 * notify, which it can only do once wait() has released it, so the notification cannot arrive
	 * before the caller is waiting.
	 */
	public void pushOp(EngineOp op, boolean wait) {
		if (!wait) {
			d_opQueue.add(op);
		} else {
			synchronized (op) {
				d_opQueue.add(op);
				try {
					op.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/**
	 * headMap(t, true) is a live view, so clearing it also removes those events from the KB. With
	 * events at 1.0 and 2.0 and t = 2.0, both are queued and the map is left empty.
	 */
	private void processTimeBasedEvents() {
		// queue all events due at or before the current time
		NavigableMap<Double, EngineOp> eventMap = d_kb.getEvents().headMap(t(), true);
		d_opQueue.addAll(eventMap.values());
		eventMap.clear();
	}

	public boolean hasFutureTimeBasedEvents() {
		return !d_kb.getEvents().isEmpty();
	}
	/** Tries to start the license manager, sleeping briefly between attempts.
	 * @param maxAttempts number of attempts
	 * @return true if started
	 */
	private boolean startLicenseServerWithRetry(int maxAttempts) {
		for (int attempts = 0; attempts < maxAttempts; attempts++) {
			if (PathfinderLM.startFromPrefs(d_license, d_prefs)) {
				return true;
			}
			try {
				TimeUnit.MILLISECONDS.sleep(150 - (new Random()).nextInt(100));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Returns at once and simulates on a new thread named Engine. Failures are stored for
	 * throwCaughtExceptionIfPresent, with ExecutionException unwrapped to its cause; cancellation
	 * is only logged. The finally block marks the run finished, fires the callback, posts final
	 * metadata and closes the license.
	 */
	public void run() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (d_caughtException) {
					d_caughtException[0] = null;
				}
				final MetaUpdator updator = new MetaUpdator();
				try {
					boolean started = startLicenseServerWithRetry(3);
					LOGGER.config(d_license.getDescription());
					if (!started) {
						LOGGER.log(Level.WARNING, d_license.getLastError());
						throw new RuntimeException("Unable to start license manager.");
					}
					if (!d_license.isAuthorized()) {
						throw new RuntimeException("Unable to authorize license manager.");
					}

					runSingleThread(updator);
				} catch (CanceledException e) {
					LOGGER.log(Level.SEVERE, "canceled");
					LOGGER.log(Level.SEVERE, e.toString(), e);
				} catch (ExecutionException e) {
					synchronized (d_caughtException) {
						d_caughtException[0] = e.getCause();
					}
				} catch (Throwable t){
					synchronized (d_caughtException) {
						d_caughtException[0] = t;
					}
				} finally {
					// Set before the final callback and post, so both report FINISHED.
					d_finished.set(true);
					try {
						forceCallback();
						updator.post(Engine.this);
					} catch (Throwable t) {
						LOGGER.log(Level.SEVERE, t.toString(), t);
					}

					d_license.closeLM();
				}
			}
		}, THREAD_NAME).start();
	}

	public KB getKB() {
		return d_kb;
	}

	public boolean isFinished() {
		return d_finished.get();
	}

	/**
	 * Polls at the given interval, then rethrows whatever the engine thread stored.
	 */
	public void waitUntilFinished(long sleepTime) throws ExecutionException, FileNotFoundException {
		while (!isFinished()) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		throwCaughtExceptionIfPresent();
	}

	/**
	 * A FileNotFoundException or ExecutionException is rethrown as is, any other failure is
	 * wrapped in an ExecutionException, and nothing is thrown when the run succeeded.
	 */
	public void throwCaughtExceptionIfPresent() throws ExecutionException, FileNotFoundException {
		synchronized (d_caughtException) {
			Throwable t = d_caughtException[0];
			if (t instanceof FileNotFoundException) {
				throw (FileNotFoundException)d_caughtException[0];
			} else if (t instanceof ExecutionException) {
				throw (ExecutionException)t;
			} else if (t != null) {
				throw new ExecutionException(t);
			}
		}
	}

	/**
	 * Observable only notifies after setChanged, so skipping it would silently drop every message.
	 */
	private void postMessage(IPropertySet metadata) {
		setChanged();
		notifyObservers(metadata);
	}

	/**
	 * Synchronized because observers, callbacks and ops read the time while the engine thread
	 * advances it.
	 */
	public synchronized double t() {
		return d_simTime.doubleValue();
	}
	/**
	 * Also pushes the new time into the KB, so agents see the same clock.
	 */
	private synchronized void updateTime(BigDecimal dt) {
		d_simTime = d_simTime.add(dt);
		d_kb.setCurrentSimTime(d_simTime.doubleValue());
	}

	/**
	 * Next multiple of the interval strictly after now. At t = 7.3 with an interval of 2,
	 * ceil(3.65) * 2 = 8; at t = 8 that equals now, so the result becomes 10. An interval of zero
	 * yields infinity.
	 */
	private double getInitTime(double checkInterval) {
		if (checkInterval == 0) {
			return Double.POSITIVE_INFINITY;
		} else {
			double t = Math.ceil(t() / checkInterval) * checkInterval;
			if (theUtil.eq(t, t(), 0.0))	{
				t += checkInterval;
			}
			return t;
		}
	}

	public long getCurrentTimeStep() {
		return d_ts;
	}
	public double getCurrentDt() {
		return d_kb.getDt();
	}
	public double getPreviousWallDt() {
		return d_wallDt;
	}

	/**
	 * Number of processing threads, from the nthreads system property or the processor count.
	 */
	public static int getNumProcThreads() {

		// Falls back to the processor count when the nthreads property is not an integer. With
		// -Dnthreads=abc on 8 cores, the method logs the error and returns 8.
		String n = Integer.toString(Runtime.getRuntime().availableProcessors());
		String s = System.getProperty("nthreads", n);
		int np = Integer.parseInt(n);
		try {
			np = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
		return np;
	}

	/**
	 * Body of the engine thread. It opens the text outputs, builds the parallel processors, runs
	 * one-time setup when the step counter is zero, loops over steps until done, then writes the
	 * final frames and summaries. The finally block always closes the outputs and stops the KB
	 * thread pool.
	 */
	private void runSingleThread(final MetaUpdator updator) throws CanceledException, FileNotFoundException, ExecutionException {
		if (!d_license.isAuthorized()) {
			throw new RuntimeException("no license");
		}
		assert d_kb.isValid();
		// dt is reset to its initial value on every start, including a resume from a snapshot.
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_kb.setDt(d_dt.doubleValue());

		double wallTimeBegin = 0;
		double startSimTime = t();
		double timeLag = 0;
		// Negative infinity makes the first step update the door queues.
		double nextDoorQueueTime = Double.NEGATIVE_INFINITY;
		// Wall-clock threshold, in seconds, for the next metadata post.
		double metaTime = d_param.dt_wall_meta;
		// A max_time of zero means no time limit.
		double maxSimTime = (d_param.max_time == 0) ? Double.POSITIVE_INFINITY : d_param.max_time;

		final List<Closeable> outs = new ArrayList<>();
		PrintStream roomUsageOut, doorUsageOut;
		try {
			roomUsageOut = Output.openTxtStream(d_roomUsageStream);
			outs.add(roomUsageOut);
			doorUsageOut = Output.openTxtStream(d_doorUsageStream);
			outs.add(doorUsageOut);

			d_occDataWriters.open(d_param);
			outs.add(d_occDataWriters);

			for (final DensityWriter d : d_densityWriters) {
				d.open();
				outs.add(d);
			}

		} catch (FileNotFoundException e) {
			// Closes whatever opened before the failure, then rethrows it.
			for (final Closeable o : outs) Output.close(o);
			throw e;
		}

		// All occupant passes share this processor and its list; only the per-item procedure
		// changes between passes.
		final MTListProcessor occProc = new MTListProcessor(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
		occProc.setList(d_occAgents);


		InitProc<OccAgent> init;
		PreMoveAssistedEvacClientsProc<OccAgent> postRun;
		PreMoveProc<OccAgent> preMove;
		UpdateProc<OccAgent> updateOcc;
		AiUpdateProc aiUpdate = new AiUpdateProc(this);
		// The assisted-evacuation pass is only created when the KB has teams.
		if(d_kb.getAssistedEvacTeams()==null || d_kb.getAssistedEvacTeams().isEmpty())
			postRun = null;
		else
			postRun = new PreMoveAssistedEvacClientsProc<>(this);

		init = new InitProc<>(this);
		preMove = new PreMoveProc<>(this);
		updateOcc = new UpdateProc<>(this);

		theTimer timer = new theTimer();
		// This processor's list is swapped before each density pass, according to which nodes need
		// fields.
		final MTListProcessor nodeProc = new MTListProcessor(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());

		// Stays empty unless density writers exist; the setup code later fills it with their
		// nodes.
		List<ANode> list = Collections.emptyList();

		final MTProcessor assistedEvacProc = new MTProcessor(getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());

		// updates the density field of each node in the processor's list
		MTProcessor.IProc<ANode> DENSITY = new MTProcessor.IProc<ANode>() {
			@Override
			public void process(ANode node, int nodeIdx, int nodeCount) {
				node.updateDensityField(d_kb);
			}};

		// smooth_voronoi: update density fields of all nodes every step, not just the density-writer nodes
		final boolean voronoiDensity = System.getProperty("smooth_voronoi") != null;
		try {
			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");
			// Skipped when resuming from a snapshot, since the step counter is then already past
			// zero.
			if (d_ts == 0) {
				// one-time initialization
				timer.reset();
				boolean error = false;
				if (d_kb.hasQueueingDoors()) {
					List<ANode> thickDoors = new ArrayList<>();
					// Check for queuing doors too thick to correct
					for (ANode d : d_kb.getQueuingDoors()) {
						// A queuing door with positive area counts as an error. The return below
						// still runs the finally block, so outputs close and the thread ends
						// without a stored exception.
						if (d.getArea() > 0) {
							thickDoors.add(d);
							error = true;
						}
					}
					if (!thickDoors.isEmpty()) {
						LOGGER.log(Level.WARNING, "Fatal Error - Thick Doors");
						for (ANode thickDoor : thickDoors) {
							LOGGER.log(Level.FINER, thickDoor.name);
						}
						error = true;
					}
				}

				if (error) {
					LOGGER.log(Level.WARNING, "Simulation Aborted");
					return;
				}

				d_ticks.begin("SHRINK INTERNAL EDGES");
				d_kb.trimMeshes(d_param.max_trim_error);
				d_ticks.end("SHRINK INTERNAL EDGES");

				d_ticks.begin("SCRIPT");
				// Events due at the start and ops queued before run() execute before the scripts
				// are initialized.
				processTimeBasedEvents();
				processOpQueue();
				for (String id : d_kb.getScripts()) {
					d_scripting.init(id);
				}
				d_ticks.end("SCRIPT");

				d_ticks.begin("INIT");
				// Path estimates are initialized before any agent init needs them.
				d_kb.getPathEstimates().init();

				for (OccGroup g : d_kb.getOccupantGroups()) {   // must be initialized prior to threaded InitProc
					g.update(d_kb);
				}

				d_kb.getPathEstimates().pauseWorkers();  // make sure all worker threads are waiting
				// Workers stay paused for the whole parallel init. Agents that fail are removed
				// afterwards, on this thread, from the synchronized set.
				occProc.process(init);
				d_kb.getPathEstimates().resumeWorkers();

				d_kb.invalidateAgents(init.failed);

				for (CameraAgent agent : d_camAgents) {
					agent.init(d_kb, d_param);
				}
				// Overlap is checked only when collisions and reactive steering are both enabled.
				// Names are logged in batches of eight: the list is cleared once it holds more
				// than seven.
				if (d_param.handle_collisions && d_param.reactive_steering) {
					List<Occupant> overlap = d_kb.getInvalidOccs(d_kb.getOccs(), true);
					if (overlap.size() > 0) {
						LOGGER.warning(String.format("%d Overlapping Occupants%n", overlap.size()));
						List<String> names = new ArrayList<>();
						for (Occupant occ : overlap) {
							names.add(occ.name);
							if (7 < names.size()) {
								LOGGER.log(Level.FINER, names.toString());
								names.clear();
							}
						}
						LOGGER.log(Level.FINER, names.toString());
					}
				}
				d_ticks.end("INIT");

				d_ticks.begin("UPDATE NODES");
				// Occupant counts must exist before the first density or door update reads them.
				nodeProc.process(d_kb.getNodes(), (ANode item, int index, int total)-> item.updateOccupantCounts()); // initialize occupant Counts
				d_ticks.end("UPDATE NODES");


				// A threshold of 0 makes the first step write a vis frame. The threshold then
				// advances by dt_vis, so with dt_vis = 0 a frame is written every step.
				d_nextPlotTime = 0;
				writeResultsFile();

				if (!d_densityWriters.isEmpty()) {
					// An identity set merges nodes shared by several writers, so each node's field
					// is updated only once.
					Set<ANode> hs = new LinkedIdentityHashSet<>();
					for (final DensityWriter d : d_densityWriters) {
						d.getNodes(d_kb, hs);
					}
					list = new ArrayList<>(hs);
				}

				// all nodes if smooth_voronoi, otherwise only the density-writer nodes
				if (voronoiDensity) {
					nodeProc.setList(d_kb.getNodes());
				} else {
					nodeProc.setList(list);
				}
				d_ticks.begin("UPDATE DENSITY FIELD");
				nodeProc.process(DENSITY);
				d_ticks.end("UPDATE DENSITY FIELD");

				// Headers and a frame at the starting time are written before any step runs.
				d_ticks.begin("WRITE OUTPUT");
				d_occHistWriter.writeHeader(d_kb);
				d_geomHistWriter.writeHeader(d_kb);
				d_roomUsageWriter.writeHeader(roomUsageOut);
				d_doorUsageWriter.writeHeader(doorUsageOut);
				d_occDataWriters.writeHeader();

				for (final DensityWriter d : d_densityWriters) {
					d.writeHeader();
				}
				d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
				d_geomHistWriter.writeFrame(d_kb, t());
				d_roomUsageWriter.writeFrame(roomUsageOut, t());
				d_doorUsageWriter.writeFrame(doorUsageOut, t());
				d_occDataWriters.writeFrame(t(), false);
				for (final DensityWriter d : d_densityWriters) {
					d.writeFrame(d_kb, t());
				}
				d_kb.getOccEnvData().update(d_kb, t());
				d_ticks.end("WRITE OUTPUT");

				// Setup wall time counts toward the total wall time reported in metadata.
				wallTimeBegin = timer.curr();
				updator.addWallTime(wallTimeBegin);
			}

			// assure updated time
			d_kb.setCurrentSimTime(t());

			if (d_param.show_vis) {
				d_glView.setVisible(true);
			}
			// Draws the current state once before the first step, even when the run is resuming.
			updateVis();

			String msg = (d_ts == 0) ? "SIMULATION BEGIN" :
				String.format("SIMULATION RESUME from t=%g", t());
			LOGGER.log(Level.FINE, msg);
			d_ticks.begin("CALLBACK");
			checkTimedCallback();
			d_ticks.end("CALLBACK");

			// The same action serves both pausing and resuming: fire the callback and post
			// metadata, so observers see the new state.
			final Runnable pauseResumeCallback = ()->{
			  forceCallback();
			  updator.post(this);
			};

			// Since && binds tighter than ||, this reads (no agents and sources finished) or past
			// the max time. shutdown_empty is not consulted at this point.
			boolean occDone = d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished() || t() > maxSimTime;
			final boolean PRINT_OCC_PARAMS = System.getProperty("ex_print_occupant_params") != null;
			// The dump op runs in the first step's processOpQueue.
			if (PRINT_OCC_PARAMS) pushOp(new EngineOp.DumpAgentsTsv());


			while(!occDone) {
				// The counter advances before the pause check, so metadata posted while paused
				// reports the step about to run.
				d_ts++;
				checkPause(new Runnable(){
					@Override
					public void run()  {
						pauseResumeCallback.run();
					}
				}, new Runnable(){
					@Override
					public void run() {
						pauseResumeCallback.run();
					}
				});
				// Placed after the pause check, so a cancel issued while paused ends the run here.
				checkCancel();

				if (d_param.slower > 0) {
					try {
						Thread.sleep(d_param.slower);
					} catch (Throwable tmp) {
						LOGGER.log(Level.SEVERE, tmp.toString(), tmp);
					}
				}

				// The timer measures only this step's wall time, including any realtime wait at
				// the end.
				timer.reset();
				d_kb.clearPerTimeStepCaches();

				// dt is read once, so every phase of the step uses the same value even if realtime
				// correction changes it later.
				double dtDebug = d_kb.getDt();

				d_ticks.begin("UPDATE OCC SOURCES");
				// Sources receive the engine, so the agents they add can be registered through it.
				for (OccSource os : d_kb.getOccSources()) {
					os.update(this, dtDebug);
				}
				d_ticks.end("UPDATE OCC SOURCES");

				d_ticks.begin("UPDATE OCC GROUPS");
				for (OccGroupType type : d_kb.getOccupantGroupTypes()) {
					type.update(d_kb);
				}
				for (OccGroup g : d_kb.getOccupantGroups()) {
					g.update(d_kb);
				}
				d_ticks.end("UPDATE OCC GROUPS");

				d_ticks.begin("SCRIPT");
				// Ops and events run after sources and groups but before movement, so their
				// changes apply within this step.
				processTimeBasedEvents();
				processOpQueue();
				d_scripting.invokeCallbacks("onUpdate");
				d_ticks.end("SCRIPT");

				d_ticks.begin("UPDATE AE TEAMS");
				assistedEvacProc.process(d_kb.getAssistedEvacTeams(), (AssistedEvacTeam item, int index, int total)-> item.update(d_kb));
				d_ticks.end("UPDATE AE TEAMS");
				if (d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					d_kb.updateOccFinder(dtDebug);
					d_ticks.end("UPDATE OCC FINDER");
				}

				// update door queue flow helpers
				if (theUtil.le(nextDoorQueueTime, t(), 1E-6)) {
					d_kb.getPathEstimates().updateDoorQueues();
					nextDoorQueueTime = t() + d_param.door_queue_update_interval;
				}
				d_ticks.begin("STEERING CALC");
				// Workers are paused so that steering reads path data that is not changing
				// mid-pass.
				d_kb.getPathEstimates().pauseWorkers();
				occProc.process(preMove);
				if (postRun != null) {
					occProc.process(postRun);
				}
				d_kb.getPathEstimates().resumeWorkers();
				for (CameraAgent agent : d_camAgents) {
					agent.preMove(d_kb, d_param, dtDebug);
				}
				d_ticks.end("STEERING CALC");

				d_ticks.begin("UPDATE LOCATION");
				updateOcc.prepare(this);
				// Moves agents after every agent has finished preMove, so no agent's steering sees
				// another's new position.
				occProc.process(updateOcc);
				for (CameraAgent agent : d_camAgents) {
					agent.update(d_kb, d_param, dtDebug);
				}
				d_ticks.end("UPDATE LOCATION");

				d_ticks.begin("UPDATE NODES");
				// Counts are refreshed after movement, so door updates see the current occupancy.
				nodeProc.process(d_kb.getNodes(), (ANode item, int index, int total)-> item.updateOccupantCounts()); // update occupant counts before doors
				d_ticks.end("UPDATE NODES");


				d_ticks.begin("UPDATE DOORS");
				d_kb.updateDoors(dtDebug);
				d_ticks.end("UPDATE DOORS");

				d_ticks.begin("UPDATE ELEVATORS");
				d_kb.getElevatorControl().update(d_kb);
				d_ticks.end("UPDATE ELEVATORS");

				// Advancing by the interval keeps the cycle breaker on a fixed grid of times
				// rather than drifting with dt.
				if (d_nextCbTime <= t()) {
					d_ticks.begin("CYCLE BREAKER");
					d_kb.getCycleBreaker().resolve(d_kb, dtDebug, d_occAgents);
					d_ticks.end("CYCLE BREAKER");
					d_nextCbTime += d_cbUpdateInterval;
				}

				d_ticks.begin("UPDATE AI");
				occProc.process(aiUpdate); //As a final step to all occupant updates
				d_ticks.end("UPDATE AI");

				// Time advances only after all agent work, so the outputs below are stamped with
				// the end-of-step time.
				updateTime(d_dt);

				// Unlike the initial check, emptiness ends the loop here only when shutdown_empty
				// is set; the time limit applies either way.
				occDone |= (d_param.shutdown_empty && d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished()) || maxSimTime < t();
				d_ticks.begin("CALLBACK");
				checkTimedCallback();
				d_ticks.end("CALLBACK");

				d_kb.getOccEnvData().update(d_kb, t());

				// Finished agents are removed from the spatial finder, so later steps do not
				// collide with them.
				if (d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					for (final OccAgent o : d_occAgents) {
						if (o.isDone()) {
							d_kb.getOccFinder().remove(o);
						}
					}
					d_ticks.end("UPDATE OCC FINDER");
				}


				updateVis();

				d_ticks.begin("WRITE OUTPUT");
				// The last step always writes a frame. Pruning happens after the frame is written,
				// so agents finishing this step still appear in it.
				if (t() >= d_nextPlotTime || occDone) {
					d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
					d_nextPlotTime += d_param.dt_vis;
					d_kb.pruneFinishedAgents();
					d_geomHistWriter.writeFrame(d_kb, t());
				}

				// Density fields are updated for all nodes under smooth_voronoi, for the writer
				// nodes only when a CSV frame is due, and otherwise not at all.
				if (voronoiDensity) {
					nodeProc.setList(d_kb.getNodes());
				} else if (t() >= d_nextCSVPlotTime) {
					nodeProc.setList(list);
				} else {
					nodeProc.setList(Collections.<ANode>emptyList());
				}
				d_ticks.begin("UPDATE DENSITY FIELD");
				nodeProc.process(DENSITY);
				d_ticks.end("UPDATE DENSITY FIELD");

				// The threshold advances by one interval per write. With dt_csv_data = 0.1 and a
				// step of 0.25, it trails behind the time and a frame is written every step.
				if (t() >= d_nextCSVPlotTime) {
					d_roomUsageWriter.writeFrame(roomUsageOut, t());
					d_doorUsageWriter.writeFrame(doorUsageOut, t());
					d_occDataWriters.writeFrame(t(), true);
					for (final DensityWriter d : d_densityWriters) {
						d.writeFrame(d_kb, t());
					}
					d_nextCSVPlotTime += d_param.dt_csv_data;
				}

				// Agents registered during this step join after the CSV frame, so their data first
				// appears in the next frame.
				d_occDataWriters.addAgents(t(), d_newOccDataWriters);
				d_newOccDataWriters.clear();
				d_ticks.end("WRITE OUTPUT");



				if (SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT))	{
					d_ticks.begin("WRITE SNAPSHOT");
					if (t() >= d_nextSnapshotTime) {
						// The loop skips every missed interval, so one late step yields a single
						// snapshot. With dt_snapshot = 10, a next time of 10 and t = 35, the next
						// time becomes 40.
						d_writeSnapshot.set(true);
						do {
							d_nextSnapshotTime += d_param.dt_snapshot;
						} while (d_nextSnapshotTime < t());
					}
					checkSnapshot(); // in case set externally
					d_ticks.end("WRITE SNAPSHOT");
				}

				// Total wall time including the current step so far.
				double wallTimeElapsed = updator.totTime[0] + timer.curr();
				// Metadata goes out every dt_wall_meta wall seconds, and always on the last step.
				if (wallTimeElapsed >= metaTime || occDone) {
					final IPropertySet metaData = updator.mkMetaMap(this, timer.curr());
					postMessage(metaData);

					metaTime = wallTimeElapsed + d_param.dt_wall_meta;
				}

				// keep simulation time in step with wall clock time
				if (d_param.realtime) {
					// Compares simulation time since start, plus accumulated lag, with wall time
					// since setup ended.
					double simTimeElapsed = t() - startSimTime + timeLag;
					double dtSec = timer.curr();
					d_wallDt = dtSec;
					wallTimeElapsed = updator.totTime[0] - wallTimeBegin + dtSec;
					int cmp = theUtil.compare(wallTimeElapsed, simTimeElapsed, 1E-6);
					if (cmp < 0) {
						// simulation is ahead of wall clock: wait for the difference
						WaitTime waitTime = split(simTimeElapsed - wallTimeElapsed);

						d_ticks.begin("REALTIME CORRECTION");
	 					// wait releases the engine monitor, unlike sleep, so pause, resume and t()
	 					// from other threads are not blocked during the delay.
	 					synchronized(this) {
							try {
								this.wait(waitTime.millis, waitTime.nanos);
							} catch (InterruptedException e) {
								LOGGER.log(Level.SEVERE, e.toString(), e);
								}
						}
						d_ticks.end("REALTIME CORRECTION");

						// adjust dt based on wallclock
						d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, dtSec));
					}
					else if (cmp > 0) {
						// Falling behind caps dt at 0.2 s. The part of the step's wall time beyond
						// the current dt is added to the lag, so that deficit is not chased in
						// later steps. For example, dt = 0.05 and a 0.3 s step add 0.25 to the lag
						// and set dt to 0.2.
						double tmp2 = Math.min(.2, dtSec);
						if (dtSec > d_dt.doubleValue()) {
							timeLag += dtSec - d_dt.doubleValue();
						}
						d_dt = BigDecimal.valueOf(tmp2);
					}
					d_kb.setDt(d_dt.doubleValue());
				}
				// The step's time includes any realtime wait, because the timer was reset at the
				// top of the loop.
				updator.addWallTime(timer.curr());
			}

			LOGGER.fine("SIMULATION END");
			d_ticks.begin("SCRIPT");
			d_scripting.invokeCallbacks("onExit");
			d_ticks.end("SCRIPT");
			d_ticks.begin("WRITE OUTPUT");
			// Final frames are written at the end time whatever the CSV schedule says.
			d_roomUsageWriter.writeFrame(roomUsageOut, t());
			d_doorUsageWriter.writeFrame(doorUsageOut, t());
			d_occDataWriters.writeFrame(t(), false);
			for (final DensityWriter d : d_densityWriters) {
				d.writeFrame(d_kb, t());
			}
			d_ticks.end("WRITE OUTPUT");
			d_ticks.end("SIMULATION");

			// Every summary output is attempted even if an earlier one fails; the failures are
			// handled together below.
			List<FileNotFoundException> exceptions = new ArrayList<>();
			try {
				// The file gets the full summary; the log gets the shorter one, which stops after
				// the distance tables.
				PrintStream out = Output.openTxtStream(d_param.out_summary);
				printSummary(out, d_kb, true);
				Output.close(out);
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
					String utf8 = "UTF-8";
					// UTF-8 is used for both encoding and decoding, so the logged text survives
					// non-ASCII names.
					PrintStream out2 = new PrintStream(baos, false, utf8);
					printSummary(out2, d_kb, false);
					out2.flush();
					LOGGER.info(new String(baos.toByteArray(), utf8));
				}
			} catch (FileNotFoundException e) {
				exceptions.add(e);
			}
			try {
				if (SystemProps.get(InfernoPrefs.INCLUDE_POUT)) {
					PrintStream out = Output.openTxtStream(d_param.out_performance);
					printPerformance(out);
					Output.close(out);
				}
			} catch (FileNotFoundException e) {
				exceptions.add(e);
			}

			d_ticks.begin("WRITE OUTPUT");
			try {
				PrintStream dataOut = OccDataCumulativeWriter.open(d_param);
				OccDataCumulativeWriter.write(dataOut, d_kb, d_kb.getOccStats());
				OccDataCumulativeWriter.close(dataOut);
			} catch (FileNotFoundException e) {
				exceptions.add(e);
			} finally {
				d_ticks.end("WRITE OUTPUT");
			}

			if (!exceptions.isEmpty()) {  // any write error: log all but the last, throw the last
				// Flushes the params' output stream before the errors are logged and thrown.
				d_param.out.flush();
				for (int i = 0; i < exceptions.size() - 1; i++) {
					FileNotFoundException ex = exceptions.get(i);
					LOGGER.log(Level.SEVERE, ex.toString(), ex);
				}
				throw exceptions.get(exceptions.size() - 1);
			}

		} catch (CanceledException e) {
			throw e;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O errors are logged rather than stored, so the run still counts as a
			// success.
			LOGGER.log(Level.SEVERE, e.toString(), e);
		} finally {
			d_occHistWriter.close();
			d_geomHistWriter.close();

			for (final Closeable i : outs) Output.close(i);

			outs.clear();
			// Runs on every exit path, including cancellation and the thick-door abort.
			d_kb.getThreadPool().stopAndClearThreads();
		}
	}

	/**
	 * Arguments for Object.wait(long, int).
	 */
	private static class WaitTime {
		public final long millis;
		public final int nanos;
		public WaitTime(long millis, int nanos) {
			this.millis = millis;
			this.nanos = nanos;
		}
	}
	
	/** 
	 * Get milliseconds and nanos from sec */
	private WaitTime split(double sec) {
		// Keeps nanos within 0 to 999999, as Object.wait requires. For example, 0.0025 s is
		// 2,500,000 ns, which becomes 2 ms plus 500,000 ns; anything under 1 ms becomes 0 ms plus
		// the nanos.
		long tmp = (long)(sec * 1E9);
		if (tmp <= 999999) {
			return new WaitTime(0, (int)tmp);
		}
		long millis = tmp / 1000000;
		tmp -= millis * 1000000;
		return new WaitTime(millis, (int)tmp);
	}
	private void printPerformance(PrintStream out) {
		d_ticks.printSummary(out, "SIMULATION");
	}
	private void checkSnapshot() {
		// getAndSet clears the flag atomically, so a request raised from another thread is handled
		// exactly once.
		if (!d_writeSnapshot.getAndSet(false)) return;
		Param p = d_kb.getParams();
		String f = d_snapshotWriter.getFilename();
		p.out.printf("Writing snapshot, %s...%n", new File(f).getName());
		try {
			d_snapshotWriter.write(this);
			p.out.println("Snapshot written.");
		} catch (IOException e) {
			// Write errors are reported and logged but not thrown, so the simulation carries on.
			p.err.println(String.format("Error writing snapshot: %s->%s%n", e, e.getLocalizedMessage()));
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	/**
	 * Only agents with a finite refuge-reached or exited tag time count as completed. Their
	 * completion time prefers the refuge tag. With includeEverything false, output stops after the
	 * movement-distance tables.
	 */
	private void printSummary(PrintStream out, KB kb, boolean includeEverything) {
		OccStats stats = kb.getOccStats();
		Function<? super OccAgent, String> qf = (a)->a == null ? "" : "\"" + a.getName() + "\"";

		out.println();
		out.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
		out.println();
		out.printf(Intl.intl("Simulation:         %s%n"), getBaseName());
		out.printf(Intl.intl("Version:            %s%n"), "2019.1.0508");
		out.printf(Intl.intl("Mode:               %s%n"), getModeDesc());
		out.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
		out.println();

		Tag rr = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		Tag ex = kb.getPredefTag(PredefTag.EXITED);
		// only consider completed agents for averages!
		List<OccAgent> completed = kb.getAllAgentsEver().stream()
				.filter((a)->Double.isFinite(rr.getInfo(a).tLastTagged) ||
						Double.isFinite(ex.getInfo(a).tLastTagged))
				.collect(Collectors.toList());

		// The completed and not-completed counts are printed only when at least one agent did not
		// complete.
		if (completed.size() < kb.getAllAgentsEver().size()) {
			int c = completed.size();
			int nc = kb.getAllAgentsEver().size() - c;
			out.printf(Intl.intl("  Completed:          %d%n"), c);
			out.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), nc);
		}
		out.println();
		OccStats.ValueFunction<OccAgent> completionTime = (a)->
				Double.isFinite(rr.getInfo(a).tLastTagged) ?
					rr.getInfo(a).tLastTagged :
					ex.getInfo(a).tLastTagged;

		OccStats.QuantityStats<OccAgent> ct = OccStats.QuantityStats.getStats(completed, completionTime);
		out.printf(Intl.intl("Completion Times for All Occupants (s):%n"));
		out.printf(Intl.intl("  Min:              %5.1f\t%s%n"), ct.min, qf.apply(ct.minElement));
		out.printf(Intl.intl("  Max:              %5.1f\t%s%n"), ct.max, qf.apply(ct.maxElement));
		out.printf(Intl.intl("  Average:          %5.1f%n"), ct.avg);
		out.printf(Intl.intl("  StdDev:           %5.1f%n"), ct.stddev);
		out.println();


		Function<OccAgent, String> behaviorName = a->a.getOcc().behavior.name;
		Function<OccAgent, String> profileName = a->a.getOcc().parentProfile.getName();

		out.println(Intl.intl("Completion Times by Behavior (s):"));
		printTsvReport(out, completed, completionTime, behaviorName, Intl.intl("Behavior"), Intl.intl("*all behaviors*"));

		out.println(Intl.intl("Completion Times by Profile (s):"));
		printTsvReport(out, completed, completionTime, profileName, Intl.intl("Profile"), Intl.intl("*all profiles*"));

		OccStats.QuantityStats<OccAgent> ts = stats.getTravelDistanceStats(kb);
		out.printf(Intl.intl("Travel Distances for All Occupants (m):%n"));
		out.printf(Intl.intl("  Min:              %5.1f\t%s%n"), ts.min, qf.apply(ts.minElement));
		out.printf(Intl.intl("  Max:              %5.1f\t%s%n"), ts.max, qf.apply(ts.maxElement));
		out.printf(Intl.intl("  Average:          %5.1f%n"), ts.avg);
		out.printf(Intl.intl("  StdDev:           %5.1f%n"), ts.stddev);
		out.println();

		OccStats.ValueFunction<OccAgent> distanceMeters = (a)->a.getOcc().totalDistanceMeters;

		out.printf(Intl.intl("Movement Distance by Behavior (m):%n"));
		printTsvReport(out, completed, distanceMeters, behaviorName, Intl.intl("Behavior"), Intl.intl("*all behaviors*"));

		out.printf(Intl.intl("Movement Distance by Profile (m):%n"));
		printTsvReport(out, completed, distanceMeters,profileName, Intl.intl("Profile"), Intl.intl("*all profiles*"));


		if (!includeEverything) {
			//noinspection UnnecessaryReturnStatement
			return;
		}

		// Timing totals are read only for the full report.
		double startup = d_ticks.getTime("STARTUP");
		double simulation = d_ticks.getTime("SIMULATION");

		out.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
		out.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
		out.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);


		if (SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
			out.printf(Intl.intl("Startup Time:       %1.1fs%n"), startup);
			out.printf(Intl.intl("CPU Time:           %1.1fs%n"), simulation);
		}

		// Flow Summary:
		out.println();
		out.println(Intl.intl("Door Flow Rates:"));
		TsvOutput tsv = new TsvOutput();
		tsv.addRow(new String[]{Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"), Intl.intl("Flow_Avg")});
		tsv.addRow(new String[]{"", "(s)", "(s)", "", "(pers)", "(pers/s)"});
		for (ANode dn : kb.getDoorNodes()) {
			double fin = dn.getTimeFirstPersonEntered();
			double lout = dn.getTimeLastPersonExited();
			String loutname = dn.getNameLastPersonExited();
			int use = dn.getTotalUsage();
			String avg = "         ";
			// The average is printed only when the span from first entry to last exit exceeds 1 s;
			// otherwise the field is left blank. For example, 40 uses between 10 s and 30 s give
			// 2.00 persons per second.
			if (1 < lout - fin) {
				avg = String.format("%9.2f", ((double)use)/(lout - fin));
			}
			tsv.addRow(new String[]{dn.name,
					String.format("%.1f", fin),
					String.format("%.1f", lout),
					loutname != null ? loutname : "     ",
					Integer.toString(use),
					avg
			});
		}
		out.println(tsv.toString());

		// Room Summary:
		out.println(Intl.intl("Room Usage:"));
		tsv = new TsvOutput();
		tsv.addRow(new String[]{Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use")});
		tsv.addRow(new String[]{"", "(s)", "(s)", "", "(pers)"});
		// Rooms are every non-door node.
		for (ANode n : kb.getNodes()) {
			if (n.isDoor()) continue;
			double fin = n.getTimeFirstPersonEntered();
			double lout = n.getTimeLastPersonExited();
			int use = n.getTotalUsage();
			String outn = n.getNameLastPersonExited();
			tsv.addRow(new String[]{n.name,
					String.format("%.1f", fin),
					String.format("%.1f", lout),
					outn != null ? outn : "     ",
					Integer.toString(use)
			});
		}
		out.println(tsv.toString());
	}
	/**
	 * Prints one TSV row per group in key order, followed by a row for the whole list. Each row
	 * gives count, min and max with the matching agent's quoted name, average and standard
	 * deviation.
	 */
	private static void printTsvReport(PrintStream out, List<OccAgent> aliveAgents, OccStats.ValueFunction<OccAgent> valueFunction,
                                       Function<OccAgent, String> grouper, String groupLabel, String allLabel) {

		Function<? super OccAgent, String> qf = (a)->a == null ? "" : "\"" + a.getName() + "\"";
		// for tsv, null maps to empty field
		String[] HEADINGS = {groupLabel, Intl.intl("Count"), Intl.intl("Min"), Intl.intl("Min_Name"), Intl.intl("Max"), Intl.intl("Max_Name"), Intl.intl("Avg"), Intl.intl("StdDev")};
		Map<String, List<OccAgent>> reportingGroups = getReportingGroups(aliveAgents, grouper, allLabel);

		TsvOutput tsv = new TsvOutput();
		tsv.addRow(HEADINGS);
		for (Map.Entry<String, List<OccAgent>> e : reportingGroups.entrySet()) {
			OccStats.QuantityStats<OccAgent> qs = OccStats.QuantityStats.getStats(e.getValue(), valueFunction);
			tsv.addRow(new String[]{e.getKey(),
					Integer.toString(e.getValue().size()),
					String.format("%.1f", qs.min), qf.apply(qs.minElement),
					String.format("%.1f", qs.max), qf.apply(qs.maxElement),
					String.format("%.1f", qs.avg),
					String.format("%.1f", qs.stddev)
					});
			// Logs a placeholder line whenever a group's minimum is exactly zero.
			if (qs.min == 0.0) {
				LOGGER.log(Level.INFO, "...");
			}

		}
		out.println(tsv.toString());
	}

	/** Groups agents by the grouper's key in alphabetical order, followed by all agents under allLabel. */
	private static Map<String, List<OccAgent>> getReportingGroups(List<OccAgent> list, Function<OccAgent, String> grouper, String allLabel) {
		String key;
		// assemble by grouper (either behavior or profile)
		Map<String, List<OccAgent>> bc = new HashMap<>();
		for (OccAgent o : list) {
			key = grouper.apply(o);
			// computeIfAbsent creates each group's list on first sight of its key, keeping agents
			// in input order within the group.
			bc.computeIfAbsent(key, (k) -> new ArrayList<>()).add(o);
		}
		List<String> ordered = new ArrayList<>(bc.keySet());
		Collections.sort(ordered);  // force alphabetical order
		Map<String, List<OccAgent>> res = new LinkedHashMap<>();
		for (String o : ordered) {
			res.put(o, bc.remove(o));
		}
		assert bc.isEmpty();

		// add all agents
		res.put(allLabel, list);
		return res;
	}


	private String getBaseName() {
		String snapshot = d_param.out_snapshot_base;
		// Takes the text after the last file separator. With no separator, lastIndexOf returns -1
		// and the whole string is kept, so "out/run1" on a "/" system gives "run1".
		return snapshot.substring(snapshot.lastIndexOf(System.getProperty("file.separator")) + 1);
	}
	private String getModeDesc() {
		if (d_param.reactive_steering) {
			// Reports flow-limited only when the number of queuing doors equals the number of door
			// nodes.
			if (d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
				return Intl.intl("Steering (Flow-limited)");
			}
			return Intl.intl("Steering");
		} else {
		    return d_param.handle_collisions ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
		}
	}

	@Override
	public synchronized void addObserver(Observer obs) {
		super.addObserver(obs);
	}
	/**
	 * Gathers mesh parts, nodes, sources, agents and density fields on the engine thread. It then
	 * renders on the event dispatch thread, blocking through invokeAndWait until the frame is
	 * drawn.
	 */
	private void updateVis() {
		d_ticks.begin("RENDERER");

		if (d_param.show_vis) {
			List<Object> list = new ArrayList<>();
		    list.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
		    list.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
		    list.addAll(Arrays.asList(d_kb.getMesh().getTris()));
		    list.addAll(d_kb.getNodes());
			list.addAll(d_kb.getOccSources());
			list.addAll(d_occAgents);

			for (final ANode node : d_kb.getNodes()) {
				list.add(node.getDensityField());
			}

			try {
				final Consumer<GLWindow> render = (window)->{
					// the view may be closed concurrently
					synchronized (Engine.this) {
						if (d_glView != null) {
							d_glView.render(list);
						}
					}
				};
				// render on the event dispatch thread
				if (!EventQueue.isDispatchThread()) {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							render.accept(d_glView);
						}
					});
				} else {
					render.accept(d_glView);
				}
			} catch (InvocationTargetException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		d_ticks.end("RENDERER");
	}

	/**
	 * Flags the run as stuck when, over more than 10 simulated seconds, the set of tracked agents
	 * and sources kept its size, at least one was compared, and none reported progress. The
	 * verdict is held until the next check.
	 */
	private static class StuckChecker {
		private static final double T_STUCK_CHECK = 10.0;

		private Map<Object, IProgressNote> d_progress = null;
		private double d_lastCheckTime = Double.NaN;
		private boolean d_stuck = false;

		private void update(Engine eng) {
			if (d_progress == null) {
				d_progress = getCurrentProgress(eng.getKB());
			}

			double t = eng.t();
			// The first call only records a baseline time.
			if (Double.isNaN(d_lastCheckTime)) {
				d_lastCheckTime = t;
			}

			double dt = t - d_lastCheckTime;
			if (dt > T_STUCK_CHECK) {
				Map<Object, IProgressNote> np = getCurrentProgress(eng.getKB());

				d_stuck = checkStuck(eng, t, np);
				d_lastCheckTime = t;
				d_progress = np;
			}
		}

		private Map<Object, IProgressNote> getCurrentProgress(KB kb) {
			Map<Object, IProgressNote> res = new IdentityHashMap<>();
			for (OccAgent a : kb.getActiveAgents()) {
				res.put(a, a.getProgress(kb));
			}
			for (OccSource os : kb.getActiveOccSources()) {
				res.put(os, os.getProgress(kb));
			}
			return res;
		}

		private boolean checkStuck(Engine eng, double t, Map<Object, IProgressNote> np) {
			// nothing to track, or the set of tracked objects changed: not stuck
			if (np.size() == 0 || d_progress.size() != np.size()) {
				return false;
			}

			boolean stuck = false;
			Set<Object> both = new HashSet<>(np.keySet());
			both.addAll(d_progress.keySet());

			for (Object key : both) {
				IProgressNote lastP = d_progress.get(key);
				IProgressNote newP = np.get(key);

				// An object that appeared since the last check means the set changed, so the run
				// is not stuck.
				if (lastP == null) {
					return false;
				} else if (newP == null) {
					// no longer tracked; skip it
				} else {
					// A single object making progress clears the stuck verdict at once.
					if (newP.isMakingProgress(eng.getKB(), key, lastP)) {
						return false;
					} else {
						stuck = true;
					}
				}
			}

			return stuck;
		}

		public boolean isStuck(Engine eng) {
			update(eng);
			return d_stuck;
		}
	}
	/**
	 * Accumulates total wall time and builds the metadata posted to observers. Each value is set
	 * through safeSet, so one failing lookup does not stop the others from being reported.
	 */
	private static class MetaUpdator {
		private final double[] totTime;
		private final StuckChecker stuckChecker;

		public MetaUpdator() {
			totTime = new double[] { 0.0 };
			stuckChecker = new StuckChecker();
		}

		public void post(Engine d_engine) {
			post(d_engine, 0.0);
		}

		public void post(Engine d_engine, double wallTime) {
			d_engine.postMessage(mkMetaMap(d_engine, wallTime));
		}

		public IPropertySet mkMetaMap(final Engine e, double wallTime) {
			IPropertySet map = new PropertySet();
			safeSet(map, META_STATE, () ->
					e.isFinished() ? State.FINISHED :
					e.isPaused() ? State.PAUSED :
					State.RUNNING);
			map.set(META_TIME_TS, e.d_ts);
			safeSet(map, META_TIME_SIM, () -> e.t());
			// The wall time passed in is the current step's, which addWallTime has not yet added
			// to the total.
			map.set(META_TIME_WALL, totTime[0] + wallTime);
			safeSet(map, META_TIME_DT, () -> e.d_dt.doubleValue());
			safeSet(map, META_OCCS_REM, () -> e.d_kb.getActiveAgents().size());
			safeSet(map, META_OCCS_TOTAL, () -> e.d_kb.getAllAgentsEver().size());

			try {
				Point3d dist = getAllDTGs(e.d_occAgents); // min, max, avg
				map.set(META_DTG_MIN, dist.x);
				map.set(META_DTG_MAX, dist.y);
				map.set(META_DTG_AVG, dist.z);
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE, t.toString(), t);
			}
			// The stuck checker only advances when metadata is built, so its checks follow the
			// posting schedule.
			safeSet(map, META_STUCK_STATUS, () -> stuckChecker.isStuck(e));
			return map;
		}
		private static <T> void safeSet(IPropertySet map, IPropertySet.Prop<T> prop, Supplier<T> val) {
			try {
				map.set(prop, val.get());
			} catch (Throwable t) {
				LOGGER.log(Level.SEVERE, t.toString(), t);
			}
		}

		public void addWallTime(double dt) {
			totTime[0] += dt;
		}

		/**
		 * Returns min, max and average in x, y and z. Distances of 2, 4 and 9 give (2, 9, 5).
		 */
		private static Point3d getAllDTGs(List<OccAgent> d_occAgents) {
			if (d_occAgents.isEmpty()) {
				return new Point3d();
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double avg = 0.0;
			double val;
			int count = 0;
			for (OccAgent occ : d_occAgents) {
				if (occ.getPathFollow() == null) {
					// occupants without a path are skipped
				} else {
					count++;
					val = GoalUtil.distToGoal(occ);
					min = Math.min(val, min);
					max = Math.max(val, max);
					avg += val;
				}
			}
			if (count == 0) {
				return new Point3d(0.0, 0.0, 0.0);
			}
			return new Point3d(min, max, avg/count);
		}
	}

	/**
	 * Runs the assisted-evacuation client pre-move for occupant agents that have that module. The
	 * loop calls it right after the steering pass, while path workers are still paused.
	 */
	private static class PreMoveAssistedEvacClientsProc<T extends IAgent> extends AAgentProc<T>   {
		public PreMoveAssistedEvacClientsProc(Engine engine) {
			super(engine);
		}

		@Override
		protected void process(Engine engine, T item, int index, int total) {
			if ((item) instanceof OccAgent) {
				((OccAgent)item).getAssistedEvacClientModule().ifPresent(
						(client) -> client.preMoveAssistedEvacClients(engine.d_kb));
			}
		}
	}

	/**
	 * Thrown by checkCancel and rethrown by runSingleThread; the engine thread's run() catches it
	 * and only logs it.
	 */
	private class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;
	}
}
