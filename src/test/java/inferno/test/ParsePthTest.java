/*
 * Checks that a .pth model loads into the same KB as the example .txt, and that each Tweaks mode
 * reaches both the model data and the KB. The helper load wraps the chosen mode so the data it
 * tweaks is captured into d_data, and the test reads d_data right after each load.
 */
package inferno.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.PthToTxtTest;
import inferno.TestSimTest;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.data.MerlinData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading a .pth: through TestSim, and with the Tweaks modes. */
public class ParsePthTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The data that the last load's mode tweaked, set by the wrapper in load; each load replaces
	 * it.
	 */
	private MerlinData d_data;

	/** Loads the example .pth with mode, keeping the data the mode tweaked. */
	private KB load(Tweaks.ITweak mode) throws Exception
	{
		// A folder per mode, named by its toString; TemporaryFolder.newFolder fails on an existing
		// folder, so every mode loaded must print differently.
		File dir = tmp.newFolder(mode.toString());
		return ParsePth.load(PthToTxtTest.examplePth(dir).getPath(), dir, "two_rooms.txt", new Tweaks.ITweak() {
			// Forwards to the mode first, then keeps the tweaked data for the test's assertions.
			@Override public void tweak(MerlinData data) { mode.tweak(data); d_data = data; }
			@Override public void tweak(KB kb) { mode.tweak(kb); }
		}, 0);
	}

	private static Set<String> queuingDoors(KB kb)
	{
		return kb.getQueuingDoors().stream().map(n -> n.name).collect(Collectors.toSet());
	}

	@Test
	public void testSimLoadsAPthAndWritesItsTxtBeside() throws Throwable
	{
		// TestSim loads the .pth written into the temporary root and converts it to text; its KB
		// must print the same as the example .txt loaded directly.
		KB kb = TestSimTest.loadEngine(PthToTxtTest.examplePth(tmp.getRoot())).getKB();
		assertEquals(PthToTxtTest.contents(TestSimTest.loadEngine(TestSimTest.EXAMPLE).getKB()), PthToTxtTest.contents(kb));
		// The converted text is written into the same folder as the .pth.
		assertTrue(new File(tmp.getRoot(), "two_rooms.txt").isFile());
	}

	@Test
	public void modesReachTheDataAndTheKB() throws Exception
	{
		KB sfpe = load(Tweaks.SFPE_MODE);
		// SFPE mode turns door queues on, so both doors D0 and EXIT queue and the default flowrate
		// comes from density.
		assertTrue(d_data.simParams.useDoorQueues);
		assertEquals(IDoorFlowrate.SFPE_FROM_DENSITY, sfpe.getDefaultFlowrate());
		assertEquals(Set.of("D0", "EXIT"), queuingDoors(sfpe));

		KB steering = load(Tweaks.STEERING_MODE);
		// Steering mode turns door queues off; doors then have unlimited flow and none queue,
		// while inertia and collision handling are on.
		assertEquals(false, d_data.simParams.useDoorQueues);
		assertTrue(steering.getParams().inertia && steering.getParams().handle_collisions);
		assertEquals(IDoorFlowrate.UNLIMITED, steering.getDefaultFlowrate());
		assertEquals(Set.of(), queuingDoors(steering));
	}
}
