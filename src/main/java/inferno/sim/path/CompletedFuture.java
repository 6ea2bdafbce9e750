package inferno.sim.path;

import java.io.Serializable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Future} whose value is already known, used where a result is either
 * computed on a worker or available at once.
 */
public class CompletedFuture<T> implements Future<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final T d_value;

	public CompletedFuture(T value) {
		d_value = value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The value already exists, so cancel always fails and isCancelled stays false.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() {
		return d_value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) {
		// This returns at once and ignores the timeout, so it never waits, times out or is
		// interrupted.
		return d_value;
	}
}
