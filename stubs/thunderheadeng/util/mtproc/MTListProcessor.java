/* Stand-in for the maker's thunderheadeng.util.mtproc.MTListProcessor: an MTProcessor bound to a list set beforehand. */
package thunderheadeng.util.mtproc;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MTListProcessor<T> extends MTProcessor {
	private List<? extends T> d_list = Collections.emptyList();

	public MTListProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		super(numThreads, schedule, pool);
	}

	/** The list processed by process(IProc); it is read when processing starts. */
	public void setList(List<? extends T> list) {
		d_list = list;
	}

	public void process(IProc<? super T> proc) throws ExecutionException {
		process(d_list, proc);
	}
}
