/* Stand-in for Pathfinder's merlin.io.MerlinOIS: reads a model from a .pth stream (a serialized MerlinData). */
package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

import merlin.data.MerlinData;

public class MerlinOIS extends ObjectInputStream {
	/** Answers the questions that loading old models raises. */
	public static class DecisionMaker {
		/** For models older than 1.04: whether to use the new defaults. No stand-in .pth is that old. */
		public BooleanSupplier pre104UseNewDefaults;
	}

	private final DoubleConsumer d_progress;

	/** @param progress told the fraction read */
	public MerlinOIS(InputStream in, DoubleConsumer progress) throws IOException {
		super(in);
		d_progress = progress;
	}

	public MerlinData readModel(DecisionMaker dm) throws IOException, ClassNotFoundException {
		MerlinData md = (MerlinData) readObject();
		d_progress.accept(1.0);
		return md;
	}
}
