/*
 * Runs the example simulation with its outputs open and appends snapshots to one file: one taken
 * early, one taken later with an op still queued, and one that fails part way through. The reader
 * must list only the two complete snapshots. It must also rebuild an engine from the later one
 * with the same time and occupant positions. Private engine writers are reached by reflection so
 * that their headers and first frames are written before stepping starts.
 */
package inferno.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.DoorUsageWriter;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.GeomVisWriter;
import inferno.sim.IOccDataWriter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccVisWriter;
import inferno.sim.Output;
import inferno.sim.RoomUsageWriter;
import inferno.sim.SimRun;
import inferno.sim.ai.AiUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Snapshots of a running simulation, written as Engine.checkSnapshot does and read back as the snapshot reader does. */
public class SnapshotTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a private Engine field by name, so renaming the field breaks this lookup with
	 * NoSuchFieldException.
	 */
	private static Object field(Engine engine, String name) throws ReflectiveOperationException
	{
		Field f = Engine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(engine);
	}

	/** Opens the outputs and writes their headers and first frame, as Engine.runSingleThread does before stepping. */
	private static void startOutputs(SimRun run) throws Exception
	{
		Engine e = run.engine;
		KB kb = run.kb;
		// The room and door usage writers get text streams opened on the engine's own serialized
		// streams.
		PrintStream rooms = Output.openTxtStream((SerializedOutputStream) field(e, "d_roomUsageStream"));
		PrintStream doors = Output.openTxtStream((SerializedOutputStream) field(e, "d_doorUsageStream"));
		IOccDataWriter occData = (IOccDataWriter) field(e, "d_occDataWriters");
		occData.open(run.param);
		OccVisWriter occHist = (OccVisWriter) field(e, "d_occHistWriter");
		GeomVisWriter geomHist = (GeomVisWriter) field(e, "d_geomHistWriter");
		RoomUsageWriter roomUsage = (RoomUsageWriter) field(e, "d_roomUsageWriter");
		DoorUsageWriter doorUsage = (DoorUsageWriter) field(e, "d_doorUsageWriter");
		// Every header is written before any frame, and the frames are stamped with the engine's
		// current time.
		occHist.writeHeader(kb);
		geomHist.writeHeader(kb);
		roomUsage.writeHeader(rooms);
		doorUsage.writeHeader(doors);
		occData.writeHeader();
		occHist.writeFrame(kb, e.t(), kb.getAgents());
		geomHist.writeFrame(kb, e.t());
		roomUsage.writeFrame(rooms, e.t());
		doorUsage.writeFrame(doors, e.t());
		occData.writeFrame(e.t(), false);
	}

	private static Map<String, Point3d> positions(KB kb)
	{
		// A LinkedHashMap keeps the agents in list order, and each position is copied so the map
		// keeps this moment's value.
		Map<String, Point3d> pos = new LinkedHashMap<>();
		for (OccAgent a : kb.getAgents())
			pos.put(a.getName(), new Point3d(a.getPos()));
		return pos;
	}

	@Test
	public void snapshotsListOnlyWholeOnesAndReadBackTheRunningSimulation() throws Throwable
	{
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example());
		startOutputs(run);
		File file = new File(tmp.getRoot(), "model.snapshot");
		// The same writer adds every snapshot to one file, which is why the reader later lists
		// more than one.
		SnapshotWriter writer = new SnapshotWriter(file.getPath());
		run.run(2);
		writer.write(run.engine);
		// The first snapshot is taken near t = 2 and the second after further running.
		run.run(4);
		// ops pushed in the AI update (as ReqAssistedByAiCore does) are still queued when the snapshot is written
		run.engine.pushOp(new EngineOp.SetAi(AiUtil::newCore, Collections.singletonList(run.kb.getAgents().get(0))));
		writer.write(run.engine);
		// Time and positions are recorded right after the second write, because the reopened
		// snapshot must match them exactly.
		double t = run.engine.t();
		Map<String, Point3d> pos = positions(run.kb);

		// a write that stops part way (something the engine holds cannot be written) leaves a partial snapshot
		run.engine.pushOp(new Unwritable());
		try {
			writer.write(run.engine);
			fail("the unserializable op must stop the write");
		} catch (IOException expected) {
		}

		// Only the two complete snapshots are listed; the truncated third one is not.
		List<SnapshotInfo> infos = SnapshotReader.getSnapshots(file);
		assertEquals(2, infos.size());
		// Allows 0.2 s of slack, since the run stops at a step boundary near 2 s.
		assertEquals(2, infos.get(0).t, 0.2);
		assertEquals(t, infos.get(1).t, 0);

		Engine read = SnapshotReader.openSnapshot(file, infos.get(1), false);
		assertEquals(t, read.t(), 0);
		Map<String, Point3d> readPos = positions(read.getKB());
		assertEquals(pos.keySet(), readPos.keySet());
		for (String name : pos.keySet())
			assertEquals(name, 0, pos.get(name).distance(readPos.get(name)), 0);
		// At least one occupant is still active, so the snapshot was taken mid-evacuation.
		assertTrue(read.getKB().getAgents().stream().anyMatch(a -> !a.isDone()));
	}

	/** An op holding an object that cannot be serialized. */
	private static class Unwritable implements EngineOp
	{
		/**
		 * Its held object is a plain Object, which Java serialization refuses, so writing this op
		 * throws an IOException.
		 */
		private static final long serialVersionUID = 1L;
		private final Object d_held = new Object();

		@Override
		public void run(Engine eng)
		{
		}
	}
}
