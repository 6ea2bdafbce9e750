/*
 * Tests an occupant simulation built from the example model text, which each test loads through
 * SimRun into a fresh temporary folder, often after editing the text by string replacement. A test
 * then steps or runs the engine and checks the knowledge base: exit times, how a door limits flow
 * and builds a queue, where goals end, tag time, assisted waiting, queue-time estimates,
 * door-crossing paths and script callbacks. Node index 2 is taken as door D0 and index 3 as the
 * exit throughout.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.PathGen;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The simulation behind the licence check. */
public class SimulationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exampleOccupantsAllLeaveThroughTheExit() throws Throwable
	{
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example());
		Point3d exit = new Point3d(10, 2, 0), door = new Point3d(5, 2, 0);
		Map<OccAgent, Point3d> start = new HashMap<>();
		for (OccAgent a : run.kb.getAgents())
			start.put(a, new Point3d(a.getPos()));
		double t = run.run(120);
		assertTrue("all left by t=" + t, run.isDone());
		Tag exited = run.kb.getPredefTag(PredefTag.EXITED);
		for (OccAgent a : run.kb.getAllAgentsEver()) {
			Point3d p = start.get(a);
			// Occupants left of x = 5 must pass the door at (5,2) first, so an occupant starting
			// at (1,2) walks 4 + 5 = 9 m. The exit time must fall between 0.9 and 2 times the
			// free-walk time plus 5 s.
			double dist = p.x < 5 ? p.distance(door) + door.distance(exit) : p.distance(exit);
			double tExit = exited.getInfo(a).tLastTagged;
			double tFree = dist / a.getOcc().maxVel;
			assertTrue(a.getName() + " left at " + tExit + ", free walk " + tFree, tExit >= 0.9 * tFree && tExit <= 2 * tFree + 5);
		}
	}

	private static String occupant(int i, double x, double y)
	{
		// Builds one line of the occupants section: the index, then a JSON object. The seed i + 1
		// gives every occupant its own random stream.
		return i + ": {\"profile\":0,\"behavior\":0,\"name\":\"O" + i + "\",\"loc\":\"" + x + " " + y + " 0\",\"rseed\":" + (i + 1)
				+ ",\"OccProfile.REAC_TIME\":0.1,\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":0.0198,\"OccProfile.PRINT_EXTRA_OUTPUT\":0}\n";
	}

	/** The example with twelve occupants in RoomA and a door D0 half a metre wide. */
	private SimRun crowdAtNarrowDoor(String param) throws Throwable
	{
		StringBuilder occs = new StringBuilder("[occupants]\n");
		// Integer division and remainder lay the twelve on a 4 by 3 grid with x from 1 to 4 and y
		// from 1 to 3. For example, i = 7 lands at (3,2).
		for (int i = 0; i < 12; i++)
			occs.append(occupant(i, 1 + i / 3, 1 + i % 3));
		// The (?s) flag lets the dot match newlines, so everything from the occupants header to
		// the end of the text is replaced. The door record's 1.0 becomes 0.5, and the extra
		// parameter line goes right after max_time.
		String text = SimRun.example().replaceAll("(?s)\\[occupants\\].*", occs.toString())
				.replace("2 1.0 0 1 - - -", "2 0.5 0 1 - - -")
				.replace("max_time 300", "max_time 300\n" + param);
		return SimRun.of(tmp.getRoot(), text);
	}

	@Test
	public void aNarrowDoorLimitsTheFlowAndMakesAQueue() throws Throwable
	{
		SimRun run = crowdAtNarrowDoor("reactive_steering 0");
		DoorQueue d0 = run.kb.getNodes().get(2).doorQueue;
		List<Double> passes = new ArrayList<>();
		int maxQueue = 0;
		while (!run.isDone() && run.engine.t() < 60) {
			run.step();
			maxQueue = Math.max(maxQueue, d0.size());
			// A loop rather than an if, because one step can let several occupants pass. Usage in
			// both directions is summed so each crossing adds one timestamp.
			while (passes.size() < d0.getUsage(DoorDir.POSITIVE).get() + d0.getUsage(DoorDir.NEGATIVE).get())
				passes.add(run.engine.t());
		}
		assertEquals(12, passes.size());
		// With the 0.5 m width, 1 / 0.66 gives about 1.515 s between passes, less two initial time
		// steps of slack for step rounding.
		double minGap = 1 / (1.32 * 0.5) - 2 * run.param.dt_init;
		for (int i = 1; i < passes.size(); i++)
			assertTrue("passes " + passes, passes.get(i) - passes.get(i - 1) >= minGap);
		assertTrue("queue " + maxQueue, maxQueue >= 6);
	}

	@Test
	public void anOccupantLeavingTheQueueTakesOnlyItselfOut() throws Throwable
	{
		SimRun run = crowdAtNarrowDoor("reactive_steering 0");
		DoorQueue d0 = run.kb.getNodes().get(2).doorQueue;
		// Steps until at least six occupants are queued, so that removing one leaves a queue that
		// still has to be rebuilt.
		while (d0.size() < 6)
			run.step();
		// Refreshes the queue before counting, so the later size comparison reflects only the
		// removal and not the refresh itself.
		d0.updateQueue(run.kb, 0);
		int queued = d0.size();
		// Takes the first agent, in knowledge-base order, that is in the queue.
		OccAgent leaving = run.kb.getAgents().stream().filter(d0::contains).findFirst().get();
		d0.removeFromQueue(leaving);
		d0.updateQueue(run.kb, 0);
		assertEquals(queued - 1, d0.size());
		assertTrue(!d0.contains(leaving));
	}

	/** Runs the example with every occupant on the given behaviour script. */
	private SimRun runScript(String script, double maxTime) throws Throwable
	{
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example().replace("GOTO EXIT any", script));
		run.run(maxTime);
		assertTrue(run.isDone());
		return run;
	}

	@Test
	public void goalsEndWhereTheySay() throws Throwable
	{
		// waits 5 s in place, then leaves: Occ3 walks 3.15 s to the exit
		SimRun wait = runScript("WAIT 5; GOTO EXIT any", 30);
		OccAgent occ3 = wait.kb.getAllAgentsEver().stream().filter(a -> a.getName().equals("Occ3")).findFirst().get();
		assertEquals(8.15, wait.kb.getPredefTag(PredefTag.EXITED).getInfo(occ3).tLastTagged, 0.3);

		// go to RoomB: everyone ends inside it, nobody exits
		SimRun room = runScript("GOTO ROOM 1", 30);
		for (OccAgent a : room.kb.getAllAgentsEver()) {
			// RoomB spans x from 5 to 10. An EXITED time of positive infinity means the occupant
			// was never tagged as exited.
			assertTrue(a.getName() + " at " + a.getPos(), a.getPos().x >= 5 - 1e-6 && a.getPos().x < 10);
			assertEquals(Double.POSITIVE_INFINITY, room.kb.getPredefTag(PredefTag.EXITED).getInfo(a).tLastTagged, 0);
		}

		// go to a point: everyone ends within its radius
		SimRun point = runScript("GOTO POINT (8,3,0) 0.2", 30);
		for (OccAgent a : point.kb.getAllAgentsEver())
			assertEquals(a.getName(), 0, a.getPos().distance(new Point3d(8, 3, 0)), 0.2 + 1e-6);
	}

	@Test
	public void aTagCountsOverlappingTagsOnce() throws Throwable
	{
		OccAgent a = SimRun.of(tmp.getRoot(), SimRun.example()).kb.getAgents().get(0);
		Tag tag = new Tag("Tagged", "", false);
		// The tag is set at 0 and 1 and cleared at 5 and 6. Counting nested tags once makes it
		// span 0 to 6, so 6 s accumulate by t = 10, rather than 5 + 5.
		tag.tag(0, a);
		tag.tag(1, a);
		tag.untag(5, a);
		tag.untag(6, a);
		assertEquals(6, tag.getInfo(a).getTAccum(10), 1e-9);
	}

	@Test
	public void anAssistedOccupantSeeksOnlyWhileItFollowsItsHelper() throws Throwable
	{
		// Inserts the ASSIST flag into Occ0's JSON right after its name.
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example().replace("\"name\":\"Occ0\",", "\"name\":\"Occ0\",\"OccProfile.ASSIST\":true,"));
		OccAgent assisted = run.kb.getAgents().get(0), helper = run.kb.getAgents().get(1);
		run.step();
		// Without a helper relation, the assisted occupant waits.
		assertTrue(assisted.isWaiting(run.kb));
		run.engine.pushOp(new EngineOp.AddRelation(assisted, new IRelation.AssistedBy(helper)));
		// The test takes two steps after pushing the relation op before it checks that waiting has
		// stopped.
		run.step();
		run.step();
		assertTrue(!assisted.isWaiting(run.kb));
	}

	@Test
	public void queueTimeEstimatesGrowAlongTheQueue() throws Throwable
	{
		// An empty parameter keeps the default steering. Four seconds lets the crowd gather behind
		// D0.
		SimRun run = crowdAtNarrowDoor("");
		run.run(4);
		WingedEdge door = run.kb.getNodes().get(2).getDoorEdges().get(0);
		// RoomA lies on D0's negative side
		DoorQueueEstimate.OccQueue queue = run.kb.getPathEstimates().getQueue(door).getQueue(DoorDir.NEGATIVE);
		assertTrue("heading for D0: " + queue.size(), queue.size() >= 6);
		LocalTimeEstimate estimate = new LocalTimeEstimate.QueueSizes();
		double prev = -1, first = 0;
		for (int i = 0; i < queue.size(); i++) {
			DoorQueueEstimate.OccDist od = queue.get(i);
			// The three infinite limits leave the queue time bounded by nothing but the queue
			// itself.
			double t = estimate.getQueueTime(run.kb, od.occ, door, DoorDir.NEGATIVE, od.dist,
					Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
			assertTrue("estimate " + t + " after " + prev, t >= prev);
			if (i == 0) first = t;
			prev = t;
		}
		// Non-decreasing alone would pass with all times equal; this requires real growth from
		// front to back.
		assertTrue(prev > first);
	}

	@Test
	public void aPathGoesThroughTheDoorsToTheExit() throws Throwable
	{
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example());
		Mesh mesh = run.kb.getMesh();
		ANode d0 = run.kb.getNodes().get(2), exit = run.kb.getNodes().get(3);
		Point3d start = new Point3d(1, 1, 0);
		PathGen.IPathGoal goal = PathGen.newEdgeGoal(exit.getDoorEdges());
		// The accept-all filter leaves every edge available.
		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(mesh, mesh.getTri(start), null, null, start, goal, 0,
				Double.POSITIVE_INFINITY, p -> true);
		List<ANode> doors = new ArrayList<>();
		// Keeps only the door edges crossed, in order along the path.
		for (TriEdge e : path.v2)
			if (e.edge.isDoor())
				doors.add(e.edge.data.node);
		assertEquals(List.of(d0, exit), doors);
		// string-pulled round the door's lower jamb, then on to the exit
		double viaJamb = start.distance(new Point3d(5, 1.5, 0)) + 5;
		double length = PathGen.getPathLength(path.v1);
		assertTrue("length " + length, length >= viaJamb - 1e-9 && length < viaJamb + 0.1);

		// a filter that forbids D0 leaves no way out
		assertNull(PathGen.getPath(mesh, mesh.getTri(start), null, null, start, goal, 0, Double.POSITIVE_INFINITY,
				p -> p.edge == null || p.edge.data.node != d0));
	}

	@Test
	public void customScriptsAreCalledEachStepAndAtTheEnd() throws Throwable
	{
		// onUpdate counts the steps into out_report, and onExit appends the engine time at the
		// end.
		String script = "var steps = 0;\n"
				+ "function onUpdate() { steps++; kb.getParams().out_report = 'steps ' + steps; }\n"
				+ "function onExit() { kb.getParams().out_report += ' exit at ' + engine.t(); }\n";
		// The script is UTF-8 encoded to Base64 and embedded in a JSON section appended to the
		// model text.
		String json = "{\"custom-scripts\":[{\"src_base64\":\""
				+ Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)) + "\"}]}";
		SimRun run = SimRun.of(tmp.getRoot(), SimRun.example() + "\n[json]\n" + json + "\n");
		for (int i = 0; i < 3; i++)
			run.step();
		assertEquals("steps 3", run.param.out_report);
		// Within 0.1 s the run is expected to make exactly one more update and then call onExit.
		double t = run.run(0.1);
		assertEquals("steps 4 exit at " + t, run.param.out_report);
	}
}
