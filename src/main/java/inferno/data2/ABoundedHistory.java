package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Time-ordered history of values with a bounded number of entries; the oldest entries are dropped
 * when the bound is passed. A value recorded sooner than the sampling interval after the newest
 * entry, or one that subclasses don't want as a new entry, is combined into the newest entry
 * instead, which keeps its time.
 *
 * @param <V> the type of the values
 */
public abstract class ABoundedHistory<V> implements Serializable {
	static final long serialVersionUID = 1L;

	/** A value and the time from which it holds. */
	public static class Entry<V> implements Serializable {
		static final long serialVersionUID = 1L;

		public final double t;
		public final V val;

		public Entry(double t, V val) {
			this.t = t;
			this.val = val;
		}
	}

	private final int d_capacity;
	/** Smallest time between two entries. */
	private final double d_minDt;
	private final List<Entry<V>> d_entries;

	/**
	 * @param length time span the history keeps when sampled at full rate
	 * @param sampleFreq entries per unit of time at most
	 */
	public ABoundedHistory(double length, double sampleFreq) {
		// Rounds up: a length of 2.5 at 3 samples per unit of time gives 7.5, so 8 entries.
		this((int) Math.ceil(length * sampleFreq), sampleFreq);
	}

	/**
	 * @param capacity number of entries kept
	 * @param sampleFreq entries per unit of time at most
	 */
	public ABoundedHistory(int capacity, double sampleFreq) {
		d_capacity = capacity;
		// A sampleFreq of 4 gives a minimum spacing of 0.25 between entries.
		d_minDt = 1.0 / sampleFreq;
		// One slot over capacity, because record adds the new entry before it drops the oldest.
		d_entries = new ArrayList<>(d_capacity + 1);
	}

	/**
	 * @param e the newest entry
	 * @return true if a value recorded at time t may become a new entry after e
	 */
	protected abstract boolean canAddEntry(Entry<V> e, double t, V val);

	/**
	 * @return the value of the newest entry when newVal is combined into it
	 */
	protected abstract V combine(V oldVal, V newVal);

	/**
	 * Records a value from time t on; t must not be before the newest entry.
	 */
	public void record(double t, V val) {
		if (d_entries.isEmpty()) {
			d_entries.add(new Entry<>(t, val));
			return;
		}
		final int last = d_entries.size() - 1;
		final Entry<V> e = d_entries.get(last);
		// With a spacing of 0.25, a value at 1.2 after an entry at 1.0 is combined into that
		// entry. canAddEntry is asked only once the spacing is met. A t before the newest entry
		// always combines.
		if (t - e.t >= d_minDt && canAddEntry(e, t, val)) {
			d_entries.add(new Entry<>(t, val));
			if (d_entries.size() > d_capacity) {
				// Drops the oldest, so the count never stays above capacity.
				d_entries.remove(0);
			}
		} else {
			// Entries are immutable, so a new one replaces the newest and keeps its time.
			d_entries.set(last, new Entry<>(e.t, combine(e.val, val)));
		}
	}

	public boolean isEmpty() {
		return d_entries.isEmpty();
	}

	public int getCount() {
		return d_entries.size();
	}

	/** @param i index, 0 for the oldest entry */
	public Entry<V> getEntry(int i) {
		return d_entries.get(i);
	}

	/** @return time of the oldest entry, NaN if empty */
	public double getTMin() {
		return d_entries.isEmpty() ? Double.NaN : d_entries.get(0).t;
	}

	/** @return time span from the oldest entry up to t, 0 if empty */
	public double getTLength(double t) {
		return d_entries.isEmpty() ? 0 : t - getTMin();
	}

	/**
	 * @param t time
	 * @param atOrBefore true for the newest entry at or before t, false for the oldest entry at or
	 *            after t
	 * @return index of the entry, -1 if there is none
	 */
	public int findEntry(double t, boolean atOrBefore) {
		// Entry times strictly increase whenever d_minDt > 0, since record adds only values at
		// least d_minDt after the newest. The search relies on that order.
		int lo = 0;
		int hi = d_entries.size();
		// first index whose entry is after t (or at/after t when !atOrBefore)
		while (lo < hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			final int mid = (lo + hi) >>> 1;
			final double et = d_entries.get(mid).t;
			if (atOrBefore ? et <= t : et < t) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		if (atOrBefore) {
			// This is -1 when every entry is after t.
			return lo - 1;
		}
		return lo < d_entries.size() ? lo : -1;
	}
}
