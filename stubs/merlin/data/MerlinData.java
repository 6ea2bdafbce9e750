/*
 * Stand-in for Pathfinder's merlin.data.MerlinData (the editor's model): here a model is its simulator input text
 * plus the simulation settings the tools change. A .pth file is one serialized MerlinData; wrap a .txt into one with
 *   java merlin.data.MerlinData model.txt model.pth
 */
package merlin.data;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MerlinData implements Serializable {
	static final long serialVersionUID = 1L;

	/** Simulation settings kept with the model. */
	public static class SimParams implements Serializable {
		static final long serialVersionUID = 1L;

		/** Whether doors queue (limit their flow); without, door flow is unlimited. */
		public boolean useDoorQueues = true;
	}

	public final SimParams simParams = new SimParams();
	private String d_text = "";

	/** @param withDefaults whether the editor fills in a default model; a stand-in model is only its text */
	public MerlinData(boolean withDefaults) {
	}

	/** Makes this model a copy of other. */
	public void loadFrom(MerlinData other) {
		d_text = other.d_text;
		simParams.useDoorQueues = other.simParams.useDoorQueues;
	}

	/** The model as simulator input text. */
	public String getText() {
		return d_text;
	}

	/** Wraps a simulator input file (args[0]) into a .pth file (args[1]). */
	public static void main(String[] args) throws IOException {
		if (args.length != 2)
			throw new IllegalArgumentException("USAGE: MerlinData <TXT file in> <PTH file out>");
		MerlinData md = new MerlinData(false);
		md.d_text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(args[1]))) {
			oos.writeObject(md);
		}
	}
}
