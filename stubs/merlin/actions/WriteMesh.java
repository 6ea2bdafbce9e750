/* Stand-in for Pathfinder's merlin.actions.WriteMesh: writes a model's simulator input file. */
package merlin.actions;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import merlin.data.MerlinData;

public final class WriteMesh {
	private WriteMesh() {
	}

	/** Writes dir/root.txt, the simulator input text of the model. */
	public static void writeInputFile(MerlinData md, File dir, String root, InfernoUtil.KBInfo kb, Param p)
			throws IOException {
		Files.write(new File(dir, root + ".txt").toPath(), InfernoUtil.simText(md).getBytes(StandardCharsets.UTF_8));
	}
}
