/*
 * Tests TestSim's private model loader, reached through reflection, on the two-room example in
 * several forms: a plain text copy, a zip holding one entry, an edited copy and an upper-case .pth
 * converted from it. Each load is checked against the example's rooms, doors and occupants in load
 * order. One test runs the loaded engine and expects it to fail at the licence manager. Another
 * expects a zip of two entries and an unknown extension to be refused with fixed messages.
 */
package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.data2.ANode;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.profiling.TimeAccum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TestSim's start: loading a model the way the program does, then running up to the licence check. */
public class TestSimTest
{
	/**
	 * The path is relative to the working directory; PthToTxtTest reads the example through this
	 * field too.
	 */
	public static final File EXAMPLE = new File("examples/two_rooms.txt");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** TestSim's own loading code (private in TestSim). */
	public static Engine loadEngine(File model) throws Throwable
	{
		// The lookup uses the exact parameter types, so a change to TestSim.loadEngine's signature
		// makes it throw NoSuchMethodException.
		Method load = TestSim.class.getDeclaredMethod("loadEngine", File.class, TimeAccum.class);
		load.setAccessible(true);
		try {
			// The null target works only because the looked-up method is static.
			return (Engine) load.invoke(null, model, new TimeAccum());
		} catch (InvocationTargetException e) {
			// Rethrowing the cause lets callers catch the loader's own exception, such as the
			// IOException that refusesOtherFiles expects.
			throw e.getCause();
		}
	}

	private File zip(String... entries) throws IOException
	{
		File zip = tmp.newFile("model.zip");
		// Every entry holds a full copy of the example; the fixed name model.zip shows up in the
		// refusal message.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : entries) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(Files.readAllBytes(EXAMPLE.toPath()));
				zos.closeEntry();
			}
		}
		return zip;
	}

	private static void assertExampleModel(KB kb)
	{
		List<String> rooms = kb.getNodes().stream().filter(n -> !n.isDoor()).map(n -> n.name).collect(Collectors.toList());
		List<String> doors = kb.getDoorNodes().stream().map(n -> n.name).collect(Collectors.toList());
		assertEquals(List.of("RoomA", "RoomB"), rooms);
		assertEquals(List.of("D0", "EXIT"), doors);
		// Index 3 counts over all nodes, rooms and doors together, in load order.
		assertTrue(kb.getNodes().get(3).isExitDoor());
		assertEquals(List.of("Occ0", "Occ1", "Occ2", "Occ3"), kb.getAgents().stream().map(a -> a.getOcc().name).collect(Collectors.toList()));
	}

	@Test
	public void loadsTheExampleAndEndsAtTheLicenceCheck() throws Throwable
	{
		File model = tmp.newFile("two_rooms.txt");
		Files.copy(EXAMPLE.toPath(), model.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Engine engine = loadEngine(model);
		assertExampleModel(engine.getKB());

		engine.run();
		try {
			// The run must fail; the engine's failure arrives as the cause of an
			// ExecutionException.
			engine.waitUntilFinished(10L);
			fail("the licence manager must refuse");
		} catch (ExecutionException e) {
			assertEquals("Unable to start license manager.", e.getCause().getMessage());
		}
	}

	@Test
	public void loadsAZipHoldingOneModel() throws Throwable
	{
		assertExampleModel(loadEngine(zip("two_rooms.txt")).getKB());
	}

	@Test
	public void loadsOccupantsThatTakeExtraOutputFromTheirProfile() throws Throwable
	{
		File model = tmp.newFile("two_rooms.txt");
		// With this key removed from the model text, the first occupant's outputTimeHistory must
		// still come out as 0.
		Files.write(model.toPath(), Files.readString(EXAMPLE.toPath()).replace(",\"OccProfile.PRINT_EXTRA_OUTPUT\":0", "").getBytes());
		KB kb = loadEngine(model).getKB();
		assertExampleModel(kb);
		assertEquals(0, kb.getAgents().get(0).getOcc().outputTimeHistory);
	}

	@Test
	public void namesTheResultsOfAnUpperCasePthApart() throws Throwable
	{
		File pth = new File(tmp.getRoot(), "TWO_ROOMS.PTH");
		assertTrue(PthToTxtTest.examplePth(tmp.getRoot()).renameTo(pth));
		// The results file keeps the upper-case base name but takes a lower-case .pfr extension.
		assertEquals("TWO_ROOMS.pfr", loadEngine(pth).getKB().getParams().out_results);
	}

	@Test
	public void refusesOtherFiles() throws Throwable
	{
		try {
			loadEngine(zip("a.txt", "b.txt"));
			fail();
		} catch (IOException e) {
			assertEquals("Expected \"model.zip\" to contain exactly one file but contains 2.", e.getMessage());
		}
		File other = tmp.newFile("model.dat");
		Files.copy(EXAMPLE.toPath(), Paths.get(other.getPath()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try {
			loadEngine(other);
			fail();
		} catch (IOException e) {
			assertEquals("Unsupported file type for file: model.dat", e.getMessage());
		}
	}
}
