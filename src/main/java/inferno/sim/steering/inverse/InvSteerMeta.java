/*
 * Bundles the per-step metadata that inverse steering attaches to a Steer, which
 * InvSteerUtil.getSteerMeta reads back from an agent's last steer. The constructor sets every
 * field once, and all of them are final. Memento carries the separating flag between steps and
 * compares by value, so a memento can be tested against DEFAULT with equals. isValidMeta reports
 * whether any of this state still has an effect at the current sim time.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

public class InvSteerMeta implements Serializable {
	//
	// static members
	//
	
	static final long serialVersionUID = 1L;

	//************************************************************************
	//** Memento
	//**
	public static class Memento implements Serializable {
		//
		// static members
		//
		
		static final long serialVersionUID = 1L;
		
		/**
		 * Baseline memento: isValidMeta treats any meta whose memento equals this one as carrying
		 * no memento state.
		 */
		public static final Memento DEFAULT = new Memento(false);
		
		//
		// data members
		//
		
		public final boolean separating;
		
		//
		// member functions
		//
		
		public Memento(boolean separating) {
			this.separating = separating;
		}
		
		// equality is structural
		@Override
		public boolean equals(Object o) {
			return (o == this 
					|| (o instanceof Memento && ((Memento)o).separating == separating));
		}
	}
	
	//************************************************************************
	//** InvSteerMeta
	//**
	public final double tRaisedPriorityEnd;
	public final double tRaisedPriorityBegin;
	public final Predicate<OccAgent> raisedPriorityFilter;
	public final Senses.Memory senseMemory;
	public final Memento memento;
	public final boolean tightGeometry;
	/**
	 * NaN means no stuck-on-walls time has begun, which isValidMeta checks with Double.isNaN.
	 */
	public final double tStuckOnWallsBegin;
	public final boolean isLaneLeader;
	
	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin,
			Predicate<OccAgent> raisedPriorityFilter, 
			Senses.Memory senseMemory, Memento memento, boolean tightGeometry, 
			double tStuckOnWallsBegin, boolean isLaneLeader) 
	{
		this.senseMemory = senseMemory;
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.memento = memento;
		this.tightGeometry = tightGeometry;
		this.tStuckOnWallsBegin = tStuckOnWallsBegin;
		this.isLaneLeader = isLaneLeader;
	}
	
	/**
	 * True as soon as one condition holds: a raised-priority end or begin time after now, a filter
	 * that is not always false, non-empty sense memory, a non-default memento, tight geometry, or
	 * a stuck time that is set. isLaneLeader plays no part in the result.
	 */
	public boolean isValidMeta(KB kb) {
		return ( 
				this.tRaisedPriorityEnd > kb.getCurrentSimTime() 
				|| this.tRaisedPriorityBegin > kb.getCurrentSimTime() 
				|| !Filters.alwaysFalse(this.raisedPriorityFilter) 
				|| !this.senseMemory.isEmpty() 
				|| !this.memento.equals(Memento.DEFAULT) 
				|| this.tightGeometry 
				|| !Double.isNaN(this.tStuckOnWallsBegin) 
				);
	}
}
