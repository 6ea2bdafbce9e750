package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import inferno.sim.KB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import merlin.data.MerlinData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PthToTxt: a .pth converted back to simulator input. */
public class PthToTxtTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The example model wrapped into dir/two_rooms.pth as a user does it (merlin.data.MerlinData in out). */
	public static File examplePth(File dir) throws Exception
	{
		File pth = new File(dir, "two_rooms.pth");
		// MerlinData takes the input model, then the output .pth.
		MerlinData.main(new String[] { TestSimTest.EXAMPLE.getPath(), pth.getPath() });
		return pth;
	}

	/** The rooms, doors and occupants (with their places) of a KB. */
	public static List<String> contents(KB kb)
	{
		List<String> list = new ArrayList<>();
		kb.getNodes().forEach(n -> list.add((n.isDoor() ? "door " : "room ") + n.name));
		kb.getAgents().forEach(a -> list.add(a.getOcc().name + " at " + a.getPos()));
		return list;
	}

	@Test
	public void convertsToTheSameModel() throws Throwable
	{
		File out = new File(tmp.getRoot(), "out/converted.txt");
		PthToTxt.main(new String[] { examplePth(tmp.getRoot()).getPath(), out.getPath() });
		// Compares names and places in the order the KB lists them.
		assertEquals(contents(TestSimTest.loadEngine(TestSimTest.EXAMPLE).getKB()),
				contents(TestSimTest.loadEngine(out).getKB()));
	}

	@Test
	public void stopsWithItsUsage() throws Throwable
	{
		// One case has only one argument, the other an input file that doesn't exist. Both must
		// throw a usage error.
		String[][] bad = { { examplePth(tmp.getRoot()).getPath() }, { "missing.pth", "out.txt" } };
		for (String[] args : bad) {
			try {
				PthToTxt.main(args);
				fail();
			} catch (IllegalArgumentException e) {
				// Throws if the message is shorter than 5 characters.
				assertEquals("USAGE", e.getMessage().substring(0, 5));
			}
		}
	}
}
