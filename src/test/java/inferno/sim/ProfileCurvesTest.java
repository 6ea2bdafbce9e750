/*
 * Builds a model from the example's geometry, up to its [profiles] section, with two profiles
 * whose max speed comes from a uniform and a truncated normal distribution, then loads it twice.
 * Each occupant's drawn speed must lie within its profile's bounds and must vary between
 * occupants, and the second load must repeat the first load's speeds exactly.
 */
package inferno.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.TestSimTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Occupant speeds drawn from a profile's distributed max speed, as the model loads. */
public class ProfileCurvesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private float[] loadSpeeds(String model) throws Throwable
	{
		// Each call writes to a new folder, so the two loads never share a file.
		File f = new File(tmp.newFolder(), "model.txt");
		Files.write(f.toPath(), model.getBytes(StandardCharsets.UTF_8));
		List<OccAgent> agents = TestSimTest.loadEngine(f).getKB().getAgents();
		float[] speeds = new float[agents.size()];
		for (int i = 0; i < speeds.length; ++i)
			speeds[i] = agents.get(i).getOcc().maxVel;
		return speeds;
	}

	@Test
	public void maxSpeedsComeFromTheProfileCurveWithinItsBoundsAndRepeatBySeed() throws Throwable
	{
		// profile 0: uniform 0.8..1.6 m/s; profile 1: normal truncated to 100..130 cm/s, most of its spread outside
		StringBuilder occs = new StringBuilder("[distributions]\n"
				+ "0: {\"type\":\"unif\",\"min\":\"0.8 m/s\",\"max\":\"1.6 m/s\"}\n"
				+ "1: {\"type\":\"stdNorm\",\"mean\":\"120 cm/s\",\"stDev\":\"40 cm/s\",\"min\":\"100 cm/s\",\"max\":\"130 cm/s\"}\n\n"
				+ "[profiles]\n"
				+ "0: {\"OccProfile.NAME\":\"Unif\",\"OccProfile.GEOM_DIAMETER\":0.4572,\"OccProfile.MAXVEL\":0}\n"
				+ "1: {\"OccProfile.NAME\":\"Norm\",\"OccProfile.GEOM_DIAMETER\":0.4572,\"OccProfile.MAXVEL\":1}\n\n"
				+ "[behaviors]\n0: {\"name\":\"Goto Any Exit\",\"script\":\"GOTO EXIT any\"}\n\n[occupants]\n");
		// seeds spread over 64 bits, as the program makes them (theUtil.randomSeed)
		Random seeds = new Random(7);
		// Occupant i uses profile i % 2 and stands at x = 0.5 + i / 2 (integer division), with y =
		// 1 for even i and y = 3 for odd: Occ0 and Occ1 at x 0.5, up to Occ18 and Occ19 at x 9.5,
		// so both rooms are used.
		for (int i = 0; i < 20; ++i)
			occs.append(i).append(": {\"profile\":").append(i % 2).append(",\"behavior\":0,\"name\":\"Occ").append(i)
					.append("\",\"loc\":\"").append(0.5 + i / 2).append(' ').append(i % 2 == 0 ? 1 : 3)
					.append(" 0\",\"rseed\":").append(seeds.nextLong()).append(",\"OccProfile.REAC_TIME\":0.1,"
							+ "\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":0.0198,\"OccProfile.PRINT_EXTRA_OUTPUT\":0}\n");
		String example = SimRun.example();
		// Everything from the example's [profiles] section onward is replaced, so only these
		// distributions, profiles, behaviour and occupants apply.
		String model = example.substring(0, example.indexOf("[profiles]")) + occs;

		float[] speeds = loadSpeeds(model);
		assertEquals(20, speeds.length);
		// The bounds are the distributions' min and max in m/s; 100 to 130 cm/s gives 1.0 to 1.3.
		float[] lo = { 0.8f, 1.0f }, hi = { 1.6f, 1.3f };
		for (int i = 0; i < 20; ++i)
			assertTrue("Occ" + i + ": " + speeds[i], speeds[i] >= lo[i % 2] - 1e-6 && speeds[i] <= hi[i % 2] + 1e-6);
		for (int p = 0; p < 2; ++p) {
			float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
			for (int i = p; i < 20; i += 2) {
				min = Math.min(min, speeds[i]);
				max = Math.max(max, speeds[i]);
			}
			// A spread above 0.01 m/s shows that each occupant draws its own speed rather than
			// sharing one value.
			assertTrue("profile " + p + " speeds all equal", max - min > 0.01);
		}
		// Seeds are written into the model text, so loading it again must give identical speeds.
		assertArrayEquals(speeds, loadSpeeds(model), 0f);
	}
}
