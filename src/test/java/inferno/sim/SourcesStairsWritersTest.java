package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Stairs, occupant sources and the room and door usage writers, in the simulation behind the licence check. */
public class SourcesStairsWritersTest
{
	/**
	 * Each test gets a fresh folder for the run's output files, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The example with only the occupants given (lines of its [occupants] section). */
	private static String model(String occupants) throws Exception
	{
		// Everything from "[occupants]" on is dropped, along with any sections after it, so
		// callers append their own sections after the occupants. Without the marker, substring
		// throws.
		String text = SimRun.example();
		return text.substring(0, text.indexOf("[occupants]")) + "[occupants]\n" + occupants;
	}

	private static String occ(String name, String loc)
	{
		return "{\"profile\":0,\"behavior\":0,\"name\":\"" + name + "\",\"loc\":\"" + loc
				+ "\",\"rseed\":1,\"OccProfile.REAC_TIME\":0.1,\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":0.0198,"
				+ "\"OccProfile.PRINT_EXTRA_OUTPUT\":0}\n";
	}

	@Test
	public void occupantsOnAStairMoveAtTheStairSpeed() throws Throwable
	{
		// RoomB becomes a stair rising 3.2 m over its 5 m run; its treads: riser 0.18, tread 0.28
		double riser = 0.18, tread = 0.28, rise = 3.2;
		// The start z is rise / 5 = 0.64, the stair's height at x = 6 on a climb from x = 5 to x =
		// 10 (see the last check). Each replace must match the example's text exactly, or it
		// changes nothing and the room stays flat.
		String text = model("0: " + occ("Occ0", "6 2 " + rise / 5))
				.replace("6: 10 0 0", "6: 10 0 " + rise).replace("7: 10 1.5 0", "7: 10 1.5 " + rise)
				.replace("8: 10 2.5 0", "8: 10 2.5 " + rise).replace("9: 10 4 0", "9: 10 4 " + rise)
				.replaceAll("\n1 open ", "\n1 stair ")
				+ "\n[stairs]\n1 " + riser + " " + tread + "\n";
		SimRun run = SimRun.of(tmp.getRoot(), text);
		OccAgent a = run.kb.getAgents().get(0);
		// Speed is measured only from t = 2 on, leaving the start of the walk out.
		while (run.engine.t() < 2)
			run.step();
		Point3d p0 = new Point3d(a.getPos());
		double t0 = run.engine.t();
		while (run.engine.t() < 4)
			run.step();
		Point3d p = a.getPos();
		// the stair speed is the speed over the floor plan; the occupant climbs the stair's slope meanwhile
		double speed = Math.hypot(p.x - p0.x, p.y - p0.y) / (run.engine.t() - t0);
		// riser / tread = 0.18 / 0.28, about 0.64, picks the factor applied to the occupant's
		// maxVel, with 3% slack.
		double expected = a.getOcc().maxVel * KnownFuncs.SFPE_STAIR_FUNCTION.get(riser / tread);
		assertEquals(expected, speed, 0.03 * expected);
		// The height follows the slope: 0.64 at x = 6 and 3.2 at x = 10.
		assertEquals(rise * (p.x - 5) / 5, p.z, 0.01);
	}

	/** The sections of an occupant source Src with the flowrate function (its x, then y), bounds and JSON fields given. */
	private static String source(String function, String min, String max, String fields)
	{
		// function is spliced in as the x array, a comma and the y key. fields goes just before
		// groupTemplates, so unless it is empty it must end with a comma.
		return "\n[functions]\n0: {\"type\":\"pw\",\"x\":" + function + ",\"extrapolate\":false}\n"
				+ "[distributions]\n0: {\"urn\":[{\"0\":1.0}],\"type\":\"int\"}\n1: {\"type\":\"cc\",\"val\":\"1\"}\n"
				+ "[group-templates]\n0: {\"maxDistance\":2.0,\"slowdownTime\":5.0,\"requiresLeader\":false,\"allowSmallerGroups\":false,"
				+ "\"prefNumberOfMembers\":1,\"exactDistanceCalculation\":true,\"restrictRoom\":false,\"specifyProfiles\":false,\"ungrouped\":true}\n"
				+ "[occupant-sources]\n0: {\"name\":\"Src\",\"bounds\":{\"min\":\"" + min + "\",\"max\":\"" + max + "\"},\"flowrate\":0,"
				+ "\"profiles\":0,\"behaviors\":0,\"enforceFlowrate\":false," + fields + "\"groupTemplates\":0}\n";
	}

	@Test
	public void anOccupantSourceReleasesItsFlowInsideItsBoundsAndTheyLeave() throws Throwable
	{
		// 1 person/s for 4 s, then falling to 0 at 6 s: 5 people, released in RoomA's box x1..3 y1..3
		String text = model("") + source("[0.0,4.0,6.0],\"y\":[1.0,1.0,0.0]", "(1, 1, -1)", "(3, 3, 1)", "");
		SimRun run = SimRun.of(tmp.getRoot(), text);
		assertEquals(0, run.kb.getAgents().size());
		Map<OccAgent, Point3d> start = new HashMap<>();
		int releasedBy3 = -1;
		// The 60 s cap ends the loop even if occupants never leave.
		while (!run.isDone() && run.engine.t() < 60) {
			run.step();
			// getAllAgentsEver still holds occupants that have left. The first position recorded
			// for each is where it was released.
			for (OccAgent a : run.kb.getAllAgentsEver())
				start.computeIfAbsent(a, k -> new Point3d(a.getPos()));
			// By t = 3.2 the flow has released 3.2 people, so 3 whole ones. The fourth is not due
			// until t = 4.
			if (releasedBy3 < 0 && run.engine.t() >= 3.2)
				releasedBy3 = start.size();
		}
		assertEquals("released by t=3.2", 3, releasedBy3);
		assertTrue("all left by t=" + run.engine.t(), run.isDone());
		assertEquals(5, start.size());
		Tag exited = run.kb.getPredefTag(PredefTag.EXITED);
		for (Map.Entry<OccAgent, Point3d> e : start.entrySet()) {
			Point3d p = e.getValue();
			assertTrue(e.getKey().getName() + " released at " + p, p.x > 0.95 && p.x < 3.05 && p.y > 0.95 && p.y < 3.05);
			// A finite tag time shows the occupant got the EXITED tag.
			assertTrue(e.getKey().getName() + " left", Double.isFinite(exited.getInfo(e.getKey()).tLastTagged));
		}
	}

	@Test
	public void aSourceAtAnExitDoorSendsItsOccupantsToAnotherExit() throws Throwable
	{
		// a second exit, EXIT2, in RoomA's wall at x=0; the source at EXIT releases 2 people in 5 s
		String text = model("").replace("3: EXIT id 4", "3: EXIT id 4\n4: EXIT2 id 5")
				.replace("3 1.0 1 - - - -", "3 1.0 1 - - - -\n4 1.0 0 - - - -")
				.replace("9: 10 4 0", "9: 10 4 0\n10: 0 1.5 0\n11: 0 2.5 0")
				.replaceAll("0 open 0 [0-9 ]+\n", "")
				.replace("[navmesh]", "[navmesh]\n0 open 0 1 2\n0 open 0 2 10\n0 open 10 2 3\n0 open 10 3 11\n0 open 11 3 4\n0 open 11 4 5")
				.replace("exit_door 3 7 8", "exit_door 3 7 8\nexit_door 4 10 11")
				+ source("[0.0,4.0,5.0],\"y\":[0.5,0.5,0.0]", "(9, 1, -1)", "(11, 3, 1)", "\"component\":3,");
		SimRun run = SimRun.of(tmp.getRoot(), text);
		run.run(60);
		assertTrue("all left by t=" + run.engine.t(), run.isDone());
		assertEquals(2, run.kb.getAllAgentsEver().size());
		// x = 0 is EXIT2's wall, so no occupant went out through EXIT.
		for (OccAgent a : run.kb.getAllAgentsEver())
			assertEquals(a.getName() + " left at " + a.getPos(), 0, a.getPos().x, 0.01);
	}

	@Test
	public void aFlowrateThatBeganBeforeTheStartReleasesItsAreaFromTheStart()
	{
		// 1 person/s at t=0, rising 0.1 person/s each second: 2.2 people by t=2
		assertEquals(2.2, PiecewiseFunction1d.newFunction(false, -10, 0, 10, 2).getAUC(0, 2), 1e-9);
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException
	{
		// getDeclaredField sees only fields declared in the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Rows of a writer's CSV: the header's names, then each frame's numbers. */
	private static List<String[]> rows(ByteArrayOutputStream out)
	{
		List<String[]> rows = new ArrayList<>();
		// Quotes are stripped and cells are split on commas and the spaces around them. split
		// drops trailing empty lines.
		for (String line : out.toString().split("\n"))
			rows.add(line.replace("\"", "").split("\\s*,\\s*"));
		return rows;
	}

	/** @return the numbers in the named column of the frames */
	private static double[] column(List<String[]> rows, String name)
	{
		int i = Arrays.asList(rows.get(0)).indexOf(name);
		assertTrue(name + " in " + Arrays.toString(rows.get(0)), i >= 0);
		// Row 0 is the header, so each later row gives one number.
		return rows.subList(1, rows.size()).stream().mapToDouble(r -> Double.parseDouble(r[i].trim())).toArray();
	}

	@Test
	public void roomAndDoorWritersCountTheOccupantsThatLeft() throws Throwable
	{
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example());
		// The engine's own writers are read by reflection so that their output can go to memory.
		RoomUsageWriter rooms = (RoomUsageWriter) field(run.engine, "d_roomUsageWriter");
		DoorUsageWriter doors = (DoorUsageWriter) field(run.engine, "d_doorUsageWriter");
		ByteArrayOutputStream roomBytes = new ByteArrayOutputStream(), doorBytes = new ByteArrayOutputStream();
		PrintStream roomOut = new PrintStream(roomBytes), doorOut = new PrintStream(doorBytes);
		// as runSingleThread: the header and a frame at t=0, a frame every dt_csv_data, and one at the end
		rooms.writeHeader(roomOut);
		doors.writeHeader(doorOut);
		rooms.writeFrame(roomOut, run.engine.t());
		doors.writeFrame(doorOut, run.engine.t());
		// Adding dt_csv_data, rather than taking the current time, keeps frames on the dt_csv_data
		// grid even when a step passes the mark.
		double next = run.param.dt_csv_data;
		while (!run.isDone() && run.engine.t() < 120) {
			run.step();
			if (run.engine.t() >= next) {
				rooms.writeFrame(roomOut, run.engine.t());
				doors.writeFrame(doorOut, run.engine.t());
				next += run.param.dt_csv_data;
			}
		}
		assertTrue(run.isDone());
		// runSingleThread stops one step later at the earliest (the step after the one that prunes the finished occupants)
		run.step();
		rooms.writeFrame(roomOut, run.engine.t());
		doors.writeFrame(doorOut, run.engine.t());

		List<String[]> r = rows(roomBytes), d = rows(doorBytes);
		// The header, the t = 0 frame and the end frame make 3 rows, so 4 needs at least one
		// periodic frame.
		assertTrue(r.size() >= 4);
		assertEquals(r.size(), d.size());
		// The frame written after the extra step is left out of the checks below.
		int last = r.size() - 2;
		String remaining = RoomUsageWriter.Header.REMAINING_TOTAL.toString(), exitedTotal = RoomUsageWriter.Header.EXITED_TOTAL.toString();
		double[] exited = column(r, exitedTotal), exitCrossings = column(d, "EXIT");
		// The example starts with 3 occupants in RoomA and 1 in RoomB, 4 in all.
		assertEquals(3, column(r, "RoomA")[0], 0);
		assertEquals(1, column(r, "RoomB")[0], 0);
		assertEquals(4, exited[last], 0);
		assertEquals(0, column(r, "RoomA")[last] + column(r, "RoomB")[last], 0);
		// door columns count the crossings since the previous frame: the exit's add up to each frame's exited total
		double sum = 0;
		for (int i = 0; i <= last; i++) {
			sum += exitCrossings[i];
			assertEquals("frame " + i, exited[i], sum, 0);
			assertEquals("frame " + i, exited[i], column(d, exitedTotal)[i], 0);
			assertEquals("frame " + i, 4 - exited[i], column(r, remaining)[i], 0);
			assertEquals("frame " + i, 4 - exited[i], column(d, remaining)[i], 0);
		}
		// All three RoomA occupants cross D0, each in the +X direction.
		assertEquals(3, Arrays.stream(column(d, "D0")).sum(), 0);
		assertEquals(3, Arrays.stream(column(d, "D0 [+X]")).sum(), 0);
		assertEquals(0, Arrays.stream(column(d, "D0 [-X]")).sum(), 0);
	}
}
