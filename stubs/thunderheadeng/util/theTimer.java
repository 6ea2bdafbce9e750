/* Stand-in for the maker's thunderheadeng.util.theTimer: a wall-clock stopwatch reading seconds. */
package thunderheadeng.util;

import java.io.Serializable;

public class theTimer implements Serializable {
	static final long serialVersionUID = 1L;

	private long d_start = System.nanoTime();

	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds since construction or the last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
