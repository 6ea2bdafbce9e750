package inferno.data2.ai;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.util.stat.ICurve;

/** Used to wait for a certain amount of time before continuing with the goal specified in the Scenario or the next
 * defined goal in a CompositeBehavior.
 */
public interface IWaitUntilSrc {
	
	/** A constant value representing the type of a SimpleWaitUntilSrc. */
	public static final String SIMPLETYPE = "IWaitUntilSrc.SIMPLE";
	
	/** A constant value representing the type of a CycledWaitUntilSrc. */
	public static final String CYCLESRCTYPE = "IWaitUntilSrc.CYCLE";
	
	/** A constant value representing the type of a ListedWaitUntilSrc. */
	public static final String LISTSRCTYPE = "IWaitUntilSrc.LIST";
	
	/** Get the type of the IWaitUntilSrc. This is SIMPLETYPE, CYCLESRCTYPE or LISTSRCTYPE.
	 * 
	 * @return The type of the IWaitUntilSrc.
	 */
	public String getType();
	
	/** Gets the wait time for the IWaitUntilSrc using a random number generator seeded with the given seed.
	 * 
	 * @param time The current time from which to compute the wait time.
	 * @param seed the seed to set the random number generator to.
	 * @return The wait time in seconds.
	 */
	public double getWaitTime(double time, long seed);
	
	/** The representation of a wait up to a specified time.
	 */
	public static class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {
		
		static final long serialVersionUID = 1059401209432914162L;
		
		/** The amount of time to wait. */
		public final ICurve d_waitTime;
		
		/** Constructor.
		 * 
		 * @param waitTime The amount of time to wait.
		 */
		public SimpleWaitUntilSrc(ICurve waitTime) {
			d_waitTime = waitTime;
		}
		
		@Override
		public double getWaitTime(double time, long seed) {
			// A fresh generator from the seed makes the same seed always give the same wait time.
			Random ran = new Random(seed);
			return d_waitTime.getValue(ran).get(SI.SECOND);
		}
		
		@Override
		public String getType() {
			return IWaitUntilSrc.SIMPLETYPE;
		}
	}
	
	/** The representation of a cyclical wait up to a specified time.
	 */
	public static class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {
		
		static final long serialVersionUID = 1L;
		
		/** The initial amount of time to wait before the first event signal. */
		public final ICurve d_initialTime;
		
		/** The amount of time to wait between event signals. */
		public final ICurve d_intervalTime;
		
		/** Constructor.
		 * 
		 * @param initialTime The amount of time to wait for the initial event signal.
		 * @param timeInterval The amount of time between event signals.
		 */
		public CycledWaitUntilSrc(ICurve initialTime, ICurve timeInterval) {
			d_initialTime = initialTime;
			d_intervalTime = timeInterval;
		}
		
		@Override
		public double getWaitTime(double time, long seed) {
			Random ran = new Random(seed);
			// The initial time is drawn first and the interval second, from the same generator.
			// Swapping the draws changes the result for a given seed.
			double initial = d_initialTime.getValue(ran).get(SI.SECOND);
			// Before the first signal, the result is the initial time itself.
			if (time < initial) {
				return initial;
			}
			double interval = d_intervalTime.getValue(ran).get(SI.SECOND);
			
			double timeOver = time - initial;
			// The result is the first signal time at or after the given time. For example, initial
			// 10, interval 5 and time 17 give ceil(7 / 5) = 2, so 10 + 2 * 5 = 20. A time of
			// exactly 20 also gives 20.
			double multiples = Math.ceil(timeOver / interval);
			
			return initial + (multiples * interval);
		}
		
		@Override
		public String getType() {
			return IWaitUntilSrc.CYCLESRCTYPE;
		}
	}
	
	/** The representation of a wait chosen from a list of times, picked by the current time.
	 */
	public static class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {

		static final long serialVersionUID = 1L;

		/** The wait times, ordered by their maximum values. */
		public final List<ICurve> d_goTimes;
		
		/**
		 * Transient, so after deserialization it starts null and is rebuilt on first use.
		 */
		private transient double[] d_maxTimes;
		
		/** Constructor.
		 * 
		 * @param inGoTimes The list of wait times.
		 */
		public ListedWaitUntilSrc(final List<ICurve> inGoTimes) {
			// The wrapper is a read-only view of the caller's list. The list must not change
			// afterwards, because the cached maxima would no longer match it.
			d_goTimes = Collections.unmodifiableList(inGoTimes);
		}

		/**
		 * Synchronized so that concurrent first calls build the cache only once. Every later call
		 * returns the same array.
		 */
		private synchronized double[] getMaxTimes() {
			if (d_maxTimes != null) {
				return d_maxTimes;
			}
			
			double[] retMaxTimes = new double[d_goTimes.size()];
			for (int i = 0; i < d_goTimes.size(); i++) {
				ICurve crv = d_goTimes.get(i);
				retMaxTimes[i] = crv.getMax().get(SI.SECOND);
			}
			
			d_maxTimes = retMaxTimes;
			return d_maxTimes;
		}
		
		@Override
		public double getWaitTime(double time, final long seed) {
			// The binary search requires the curves' maxima to be in ascending order. For maxima
			// [5, 10, 20]: a time of 12 picks index 2, a time of 10 picks index 1, and a time of
			// 25 is clamped to index 2.
			int minTsInd = Arrays.binarySearch(getMaxTimes(), time);
			
			// Index of the search key, if it is contained in the array; otherwise, (-(insertion point) - 1). The insertion point is defined as the point at which the key would be inserted into the array: the index of the first element greater than the key, or a.length if all elements in the array are less than the specified key. Note that this guarantees that the return value will be ≥ 0 if and only if the key is found.
			if (minTsInd < 0) {
				minTsInd = -minTsInd - 1;
			}
			// With an empty list this clamps to -1 and the lookup below throws. The list must
			// therefore hold at least one curve.
			if (minTsInd >= d_goTimes.size()) {
				minTsInd = d_goTimes.size() - 1;
			}
			
			Random ran = new Random(seed);
			return d_goTimes.get(minTsInd).getValue(ran).getValue(SI.SECOND);
			
		}
		
		@Override
		public String getType() {
			return IWaitUntilSrc.LISTSRCTYPE;
		}
	}
}
