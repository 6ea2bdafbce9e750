/*
 * Stand-in for the maker's thunderheadeng.util.mtproc.MTProcessor: processes the items of a collection on
 * several threads (the calling thread takes part) and returns when all are done. Items are handed out one
 * at a time as threads become free (DYNAMIC schedule). A failure in any item is thrown as an
 * ExecutionException once the items in progress have finished.
 */
package thunderheadeng.util.mtproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MTProcessor {
	public enum Schedule {
		DYNAMIC
	}

	/** The work done on each item. */
	@FunctionalInterface
	public interface IProc<T> {
		void process(T item, int index, int total);
	}

	private final int d_numThreads;
	private final Schedule d_schedule;
	private final MTListProcessorPool d_pool;

	public MTProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		d_numThreads = Math.max(1, numThreads);
		d_schedule = schedule;
		d_pool = pool;
	}

	public <E> void process(Collection<? extends E> items, IProc<? super E> proc) throws ExecutionException {
		final List<? extends E> list = items instanceof List ? (List<? extends E>) items : new ArrayList<>(items);
		final int total = list.size();
		if (total == 0)
			return;
		final AtomicInteger next = new AtomicInteger();
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		final Object lock = new Object();
		final int[] done = { 0 };

		Runnable worker = () -> {
			int i;
			while (failure.get() == null && (i = next.getAndIncrement()) < total) {
				try {
					proc.process(list.get(i), i, total);
				} catch (Throwable t) {
					failure.compareAndSet(null, t);
				}
				synchronized (lock) {
					if (++done[0] == total || failure.get() != null)
						lock.notifyAll();
				}
			}
		};

		int helpers = Math.min(d_numThreads, total) - 1;
		for (int h = 0; h < helpers; h++)
			d_pool.executor().execute(worker);
		worker.run();

		// wait for the items taken by the other threads (threads not yet started will find nothing left)
		synchronized (lock) {
			while (done[0] < Math.min(next.get(), total)) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new ExecutionException(e);
				}
			}
		}
		if (failure.get() != null)
			throw new ExecutionException(failure.get());
	}
}
