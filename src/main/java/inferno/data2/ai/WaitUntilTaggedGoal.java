/*
 * Implements an idle goal that holds agents until the matching occupant sources have finished and
 * every matching agent carries at least one matching tag. begin gives each agent its own Instance.
 * Every preMove recomputes the result at most once per simulation time and stores it in the goal's
 * two cache fields, which isReached reads. Because the cache lives on the goal rather than on the
 * Instance, all Instances of one goal see the same result.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class WaitUntilTaggedGoal implements IIdleGoal, Serializable {

	static final long serialVersionUID = 1L;
	
	public final Predicate<OccSource> occSourceFilter;
	public final Predicate<OccAgent> occFilter;
	public final Predicate<Tag> tagFilter;

	/** Cached data: time of calculation */
	private double d_calcTime = Double.NEGATIVE_INFINITY;
	/** Cached data: is goal finished? */
	private boolean d_finished = false;
	
	public WaitUntilTaggedGoal(final Predicate<OccSource> occSourceFilter, final Predicate<OccAgent> occFilter,
				final Predicate<Tag> tagFilter)
	{
		this.occSourceFilter = occSourceFilter;
		this.occFilter = occFilter;
		this.tagFilter = tagFilter;
	}

	@Override
	public boolean equals(Object o) {
		return o == this ||
				o instanceof WaitUntilTaggedGoal &&
				((WaitUntilTaggedGoal) o).occSourceFilter.equals(this.occSourceFilter) &&
				((WaitUntilTaggedGoal) o).occFilter.equals(this.occFilter) &&
				((WaitUntilTaggedGoal) o).tagFilter.equals(this.tagFilter);
	}
	
	@Override
	public int hashCode() {
		// Since + binds tighter than ^, the constant is XORed with the sum of the three filter
		// hashes.
		return 0x5483fe5 ^
			this.occSourceFilter.hashCode() + this.occFilter.hashCode() + this.tagFilter.hashCode();
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/////////////////////////////////
	//	START-GOAL
	/////////////////////////////////

	@Override
	public IIdleGoalInstance begin(final KB kb, final OccAgent agent) {
		// Each call creates a new Instance, but all of them read and write the cache fields of
		// this same goal.
		return new Instance(this);
	}

	public static class Instance implements IIdleGoalInstance {
		
		private WaitUntilTaggedGoal waitUntilTaggedGoal;
		
		public Instance(final WaitUntilTaggedGoal waitUntilTaggedGoal) {
			this.waitUntilTaggedGoal = waitUntilTaggedGoal;
		}

		@Override
		public WaitUntilTaggedGoal getGoal() {
			return this.waitUntilTaggedGoal;
		}

		@Override
		public void doorCrossed(final OccAgent agent, final DoorQueue doorQueue) {
			// no op
		}
		
		@Override
		public IProgressNote getProgress(final KB kb, final OccAgent agent) {
			return IProgressNote.NOT_PROGRESSING;
		}
		
		@Override
		public synchronized void preMove(final KB kb, final OccAgent agent, final double dt) {
			// d_calcTime starts at negative infinity, so the first call always computes. Any later
			// call at the same simulation time, from any Instance of this goal, reuses d_finished.
			if(this.waitUntilTaggedGoal.d_calcTime == kb.getCurrentSimTime()) {
				return;
			}
			
			this.waitUntilTaggedGoal.d_calcTime = kb.getCurrentSimTime();
			this.waitUntilTaggedGoal.d_finished = this.calcFinished(kb);
		}
		
		@Override
		public boolean isReached(final KB kb, final OccAgent agent) {
			return this.waitUntilTaggedGoal.d_finished;
		}

		@Override
		public double getEndTime(final KB kb) {
			return kb.getCurrentSimTime();
		}
		
		private boolean calcFinished(final KB kb) {
			final double curTime = kb.getCurrentSimTime();
			
			// If Predicates reports the source filter as always false, the source check is
			// skipped. Otherwise any matching source that has not finished at the current time
			// keeps the goal open.
			if(!Predicates.alwaysFalse(this.waitUntilTaggedGoal.occSourceFilter)) {
				for(final OccSource source : theUtil.filter(kb.getOccSources(), this.waitUntilTaggedGoal.occSourceFilter)) {
					if(!source.isFinished(curTime)) {
						return false;
					}
				}
			}
			
			// When every agent qualifies, this collects the distinct agents that carry any
			// matching tag and finishes only if that count equals the count of all agents ever.
			// For example, 10 agents ever with 9 tagged gives false.
			if(Predicates.alwaysTrue(this.waitUntilTaggedGoal.occFilter)) {
				final IdSet<OccAgent> hasTag = new IdSet<>();
				for(final Tag tag : kb.getTags()) {
					if(this.waitUntilTaggedGoal.tagFilter.test(tag)) {
						hasTag.addAll(tag.getTaggedAgents());
					}
				}
				return hasTag.size() == kb.getAllAgentsEver().size();	
			}
			// Otherwise each agent that passes the filter needs at least one matching tag. An
			// always-false agent filter skips this check and falls through to true.
			if(!Predicates.alwaysFalse(this.waitUntilTaggedGoal.occFilter)) {
				final List<Tag> matchingTags = new ArrayList<>(theUtil.filter(kb.getTags(), this.waitUntilTaggedGoal.tagFilter));
				for(final OccAgent occ : theUtil.filter(kb.getAllAgentsEver(), this.waitUntilTaggedGoal.occFilter)) {
					if(matchingTags.stream().noneMatch(t -> t.isTagged(occ))) {
						return false;
					}
				}
			}
			
			return true;
		}
	}
	
}
