/*
 * Computes summary statistics over the agents returned by kb.getAllAgentsEver(). Per-agent getters
 * read finish, start, exit, travel-distance and slow-time values, and each of them goes through
 * QuantityStats.getStats. That method drops NaN and infinite values, then returns the count, min,
 * max, mean, population standard deviation and the agents holding the extremes. PerAgentData holds
 * the per-agent time totals that the slow-time and active-time getters read.
 */
package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.ToDoubleFunction;

import thunderheadeng.util.Pair;

public class OccStats implements Serializable
{
	private static final long serialVersionUID = 1;
	
	public Collection<OccAgent> getAllAgentsEver(KB kb)
	{
		// The values are copied into a new list, so the sort below does not reorder the knowledge
		// base's own collection.
		List<OccAgent> allAgents = new ArrayList<>(kb.getAllAgentsEver());

		// Sort by occupant id
		Collections.sort(allAgents, new Comparator<OccAgent>() {
			@Override
			public int compare(OccAgent o1, OccAgent o2) {
				// Integer.compare orders by ascending id without the overflow risk that
				// subtracting two ids would carry.
				return Integer.compare(o1.getOcc().id, o2.getOcc().id);
			}
		});

		return allAgents;
	}
	
	public QuantityStats<OccAgent> getTagStats(KB kb, Tag predefTag, ToDoubleFunction<Tag.Info> tagStat)
	{
		// For each agent, the tag's Info record is fetched and tagStat picks the number to use,
		// such as tLastTagged in getExitTimeStats.
		return QuantityStats.getStats(kb.getAllAgentsEver(), 
				(ValueFunction<OccAgent>)occ -> tagStat.applyAsDouble(predefTag.getInfo(occ)));
	}
	
	public double getFinishTime(OccAgent occ)
	{
		return occ.getOcc().tFinished;
	}
	
	public QuantityStats<?> getFinishTimeStats(KB kb)
	{
		return QuantityStats.getStats(kb.getAllAgentsEver(), (ValueFunction<OccAgent>)
				(occ -> getFinishTime(occ)));
	}
	
	public double getStartTime(OccAgent occ)
	{
		return occ.getOcc().tStarted;
	}
	
	public QuantityStats<?> getStartTimeStats(KB kb)
	{
		return QuantityStats.getStats(kb.getAllAgentsEver(), (ValueFunction<OccAgent>)
				(occ -> getStartTime(occ)));
	}
	
	public QuantityStats<OccAgent> getExitTimeStats(KB kb)
	{
		// Exit time here is when the EXITED tag was last applied to the agent; NaN or infinite
		// values are left out by getStats.
		return getTagStats(kb, kb.getPredefTag(PredefTag.EXITED), 
			tagInfo -> tagInfo.tLastTagged);
	}
	
	public double getTravelDistance(OccAgent occ)
	{
		return occ.getOcc().totalDistanceMeters;
	}
	
	public QuantityStats<OccAgent> getTravelDistanceStats(KB kb)
	{
		return QuantityStats.getStats(kb.getAllAgentsEver(), (ValueFunction<OccAgent>)
				(occ -> getTravelDistance(occ)));
	}
	
	public double getSlowTimeTotal(OccAgent occ)
	{
		return occ.getStats().tSlowTotal;
	}
	
	public double getOpenSlowTimeTotal(OccAgent occ)
	{
		return occ.getStats().tOpenSlowTotal;
	}
	
	public double getStairsSlowTimeTotal(OccAgent occ)
	{
		return occ.getStats().tStairsSlowTotal;
	}
	
	public double getRampsSlowTimeTotal(OccAgent occ)
	{
		return occ.getStats().tRampsSlowTotal;
	}
	
	public QuantityStats<?> getSlowTimeTotalStats(KB kb)
	{
		return QuantityStats.getStats(kb.getAllAgentsEver(), 
				(ValueFunction<OccAgent>)occ -> getSlowTimeTotal(occ));
	}
	
	/** max continuous */
	public double getSlowTimeMc(OccAgent occ)
	{
		return occ.getStats().tSlowMaxContinuous;
	}
	
	public QuantityStats<?> getSlowTimeMcStats(KB kb)
	{
		return QuantityStats.getStats(kb.getAllAgentsEver(), 
				(ValueFunction<OccAgent>)occ -> getSlowTimeMc(occ));
	}
	
	public double getActiveTime(OccAgent occ)
	{
		return occ.getStats().tActive;
	}
	
	// TODO: float per agent
	public static class PerAgentData implements Serializable
	{
		private static final long serialVersionUID = 1;
		// active time - time between initial enter and exit, excluding waiting due to task assignment
		public double tActive = 0;
		
		// TODO: shared slow time (e.g. slow time close to elevator)
		// slow time total (t*), in seconds
		public double tSlowTotal             = 0;
		
		public double tOpenSlowTotal         = 0;
		public double tStairsSlowTotal       = 0;
		public double tRampsSlowTotal        = 0;
		// maximum continuous slow time
		public double tSlowMaxContinuous        = 0;
		public double tSlowMaxContinuousCurrent = 0;
		public boolean prevStepWasSlow          = false;
	}
	
	public static class QuantityStats<T>
	{
		public final int n;
		public final double min, max, avg, stddev;
		public final T minElement, maxElement;
		
		public QuantityStats(int n, double min, double max, double avg, double stddev, T minElement, T maxElement)
		{
			this.n = n;
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
			this.minElement = minElement;
			this.maxElement = maxElement;
		}
		
		public static <T> QuantityStats<T> getStats(Collection<T> coll, ValueFunction<T> p)
		{
			Deque<Pair<Double, T>> pairList = new ArrayDeque<>();
			
			for (T c : coll)
			{
				double v = p.getValue(c);
				// Non-finite values are skipped entirely, so they count neither toward n nor
				// toward min, max, mean or deviation.
				if (!Double.isNaN(v) && !Double.isInfinite(v)) pairList.add(new Pair<>(v, c));
			}
			
			if (pairList.isEmpty())
			{
				// An all-zero result with null elements means nothing usable was found; n == 0 is
				// what tells it apart from real zero values.
				return new QuantityStats<T>(0, 0, 0, 0, 0, null, null);
			}
			
			int n = pairList.size();
			// min starts high and max starts at the most negative finite double, so ordinary
			// finite values replace them on the first pass.
			double min = Double.MAX_VALUE;
			T maxElement = null, minElement = null;
			double max = -Double.MAX_VALUE;
			double sum = 0;
			for (Pair<Double, T> pair : pairList)
			{
				double val = pair.v1;
				// Strict comparisons keep the earliest agent in iteration order when several share
				// the extreme value.
				if (val < min)
				{
					min = val;
					minElement = pair.v2;
				}
				if (val > max)
				{
					max = val;
					maxElement = pair.v2;
				}
				sum += val;
			}
			double avg = sum / n;
			double sumSq = 0;	// TODO: precision issues
			for (Pair<Double, T> pair : pairList)
			{
				double val = pair.v1;
				// Each squared deviation is divided by n, which gives the population variance. For
				// values 2 and 4, avg is 3 and sumSq = 0.5 + 0.5 = 1, so stddev is 1.
				sumSq += (val - avg) * (val - avg) / n;
			}
			double stddev = Math.sqrt(sumSq);
			
			return new QuantityStats<T>(n, min, max, avg, stddev, minElement, maxElement);
		}
	}
	
	public static interface ValueFunction<T>
	{
		public double getValue(T t);
	}
}
