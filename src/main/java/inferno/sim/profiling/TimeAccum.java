package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Accumulates named wall-clock timings. Each {@link #begin(String)} is closed by an {@link #end(String)} of
 * the same name on the same thread; the time between them is added to that name's total.
 */
public class TimeAccum implements Serializable {
	static final long serialVersionUID = 1L;

	/** accumulated nanoseconds per name, in the order the names were first begun */
	private final Map<String, Long> d_totals = new LinkedHashMap<>();
	/** start times of the open timings, by thread and name */
	private final Map<String, Long> d_open = new HashMap<>();

	private static String key(String name) {
		// The thread id in the key keeps two threads timing the same name from overwriting each
		// other's start time.
		return Thread.currentThread().getId() + ":" + name;
	}

	/** Starts timing {@code name} on this thread. */
	public synchronized void begin(String name) {
		// putIfAbsent keeps the name's first position in the print order when it is begun again.
		d_totals.putIfAbsent(name, 0L);
		// A second begin without an end replaces the earlier start time.
		d_open.put(key(name), System.nanoTime());
	}

	/** Ends timing {@code name} on this thread and adds the time to its total. */
	public synchronized void end(String name) {
		Long start = d_open.remove(key(name));
		// An end without a matching begin on this thread adds nothing.
		if (start != null) {
			d_totals.merge(name, System.nanoTime() - start, Long::sum);
		}
	}

	/** @return the accumulated time of {@code name}, in seconds */
	public synchronized double getTime(String name) {
		// For example, 1,500,000,000 ns gives 1.5 s.
		return d_totals.getOrDefault(name, 0L) * 1e-9;
	}

	/** Prints each name's time and its share of the time of {@code totalName}. */
	public synchronized void printSummary(PrintStream out, String totalName) {
		double total = getTime(totalName);
		for (String name : d_totals.keySet()) {
			double t = getTime(name);
			// An unknown or zero total prints 0%. Locale.ENGLISH fixes the decimal point.
			out.printf(Locale.ENGLISH, "%-40s %10.3fs %6.1f%%%n", name, t, total > 0 ? 100 * t / total : 0);
		}
	}
}
