/*
 * Writes a tiny FDS Plot3D grid and data file plus an .smv index naming five quantities, then
 * appends a [json] section to the example model that points at the .smv and asks for one sensor
 * quantity. Loading the model and updating the occupant environment at t = 10 must give each
 * occupant the quantity's value at its position. A quantity missing from the .smv must make
 * parsing fail with a named error.
 */
package inferno.io.fdsout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import inferno.TestSimTest;
import inferno.data2.Occupant;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccEnvData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FDS Plot3D output named by a model's [json] section, read through VTK and handed to the occupants' sensors. */
public class SmvPlot3dTest
{
	/**
	 * A quantity's index n in this array sets its values to 100n + x + 10y, so V-VELOCITY (n = 2)
	 * has values 200 + x + 10y.
	 */
	private static final String[] QUANTITIES = {"TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes Fortran unformatted records (length, data, length) in native byte order, as FDS does. */
	private static void fortran(File f, List<?>... records) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (List<?> rec : records) {
				ByteBuffer bb = ByteBuffer.allocate(8 + 4 * rec.size()).order(ByteOrder.nativeOrder());
				bb.putInt(4 * rec.size());
				for (Object n : rec) {
					if (n instanceof Integer) bb.putInt((Integer) n); else bb.putFloat((Float) n);
				}
				out.write(bb.putInt(4 * rec.size()).array());
			}
		}
	}

	/**
	 * One mesh over the two rooms (grid points x 0,5,10; y 0,4; z 0,3) at t=10 s; quantity n holds
	 * 100n + x + 10y, so any point's value is known. Returns the model naming it and a sensor.
	 */
	private File model(String quantity) throws IOException
	{
		List<Float> xs = new ArrayList<>(), ys = new ArrayList<>(), zs = new ArrayList<>();
		List<Integer> blanks = new ArrayList<>();
		// x varies fastest, then y, then z, giving 3 × 2 × 2 = 12 grid points.
		for (float z : new float[] {0, 3})
			for (float y : new float[] {0, 4})
				for (float x : new float[] {0, 5, 10}) {
					xs.add(x); ys.add(y); zs.add(z); blanks.add(1);
				}
		// The grid record holds all x values, then all y, then all z, then one blank flag of 1 per
		// point.
		List<Object> grid = new ArrayList<>(xs), q = new ArrayList<>();
		grid.addAll(ys); grid.addAll(zs); grid.addAll(blanks);
		for (int n = 0; n < 5; n++)
			for (int i = 0; i < xs.size(); i++)
				q.add(100f * n + xs.get(i) + 10 * ys.get(i));
		List<Integer> dims = List.of(3, 2, 2);
		fortran(tmp.newFile("fire_1.xyz"), dims, grid);
		// The Q file repeats the dimensions, then a four-float header record, then every
		// quantity's values in array order.
		fortran(tmp.newFile("fire_1_10_00.q"), dims, List.of(0f, 0f, 0f, 10f), q);

		// The index lists the grid file, then one Plot3D entry at 10.00 s followed by one name,
		// short name and unit line for each quantity.
		StringBuilder smv = new StringBuilder("XYZ\n fire_1.xyz\nPL3D     10.00     1\n fire_1_10_00.q\n");
		for (String name : QUANTITIES)
			smv.append(' ').append(name).append("\n ").append(name.toLowerCase()).append("\n unit\n");
		File smvFile = tmp.newFile("fire.smv");
		Files.writeString(smvFile.toPath(), smv);

		File model = tmp.newFile("fire_model.txt");
		Files.writeString(model.toPath(), Files.readString(TestSimTest.EXAMPLE.toPath()) + "\n[json]\n{\"smv_pl3d\":\""
				+ smvFile.getAbsolutePath() + "\",\"sensors\":[{\"pl3d_quantity\":\"" + quantity + "\",\"label\":\"V\"}]}\n");
		return model;
	}

	@Test
	public void occupantsSenseTheValueAtTheirPoint() throws Throwable
	{
		KB kb = TestSimTest.loadEngine(model("V-VELOCITY")).getKB();
		// The update time matches the Plot3D entry's 10 s.
		kb.getOccEnvData().update(kb, 10.0);

		OccEnvData.QInfo v = kb.getOccEnvData().getSupportedQuantities().get("V-VELOCITY");
		assertEquals("V", v.outputLabel);
		Occupant occ0 = kb.getAgents().get(0).getOcc(), occ3 = kb.getAgents().get(3).getOcc(); // at (1,1) and (7,1)
		// Occ0 at (1, 1) gets 200 + 1 + 10 = 211, and Occ3 at (7, 1) gets 200 + 7 + 10 = 217.
		assertEquals(211.0, kb.getOccEnvData().getValues(occ0).get(v), 1e-4);
		assertEquals(217.0, kb.getOccEnvData().getValues(occ3).get(v), 1e-4);
	}

	@Test
	public void aQuantityTheFileLacksIsRefused() throws Exception
	{
		// SOOT VISIBILITY is not among the quantities written to the index.
		File model = model("SOOT VISIBILITY");
		try (InputStream in = new FileInputStream(model)) {
			new SimpleParser(in, model, model.getName()).run();
			fail();
		} catch (IllegalArgumentException e) {
			// The parser rejects it with an IllegalArgumentException that names the quantity.
			assertEquals("Unknown Quantity: SOOT VISIBILITY", e.getMessage());
		}
	}
}
