package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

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
			double dist = p.x < 5 ? p.distance(door) + door.distance(exit) : p.distance(exit);
			double tExit = exited.getInfo(a).tLastTagged;
			double tFree = dist / a.getOcc().maxVel;
			System.out.println(a.getName() + " " + tExit + " " + tFree);
			assertTrue(a.getName() + " left at " + tExit + ", free walk " + tFree, tExit >= 0.9 * tFree && tExit <= 2 * tFree + 5);
		}
	}
}
