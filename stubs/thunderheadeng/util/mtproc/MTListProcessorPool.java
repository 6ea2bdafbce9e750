/* Stand-in for the maker's thunderheadeng.util.mtproc.MTListProcessorPool: the worker threads shared by the processors. */
package thunderheadeng.util.mtproc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MTListProcessorPool {
	private ExecutorService d_exec;

	/** The executor, started on first use; idle threads are reused and are daemons. */
	synchronized ExecutorService executor() {
		if (d_exec == null)
			d_exec = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MTProc worker");
				t.setDaemon(true);
				return t;
			});
		return d_exec;
	}

	/** Stops the worker threads; a later use starts new ones. */
	public synchronized void stopAndClearThreads() {
		if (d_exec != null) {
			d_exec.shutdown();
			d_exec = null;
		}
	}
}
