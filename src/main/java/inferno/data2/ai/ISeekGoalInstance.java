package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

public interface ISeekGoalInstance extends IGoalInstance, Serializable {

	static final long serialVersionUID = 1L;

	@Override
	ISeekGoal getGoal();

	/** Whether the given point lies within the goal. */
	public boolean contains(KB kb, OccAgent occ, TriPoint seekPoint);
	
	/** The point the agent seeks towards. */
	public TriPoint getSeekPoint(KB kb, OccAgent occ);
	
	public boolean isUrgent(KB kb, OccAgent occ);
	
	@Override
	public default boolean isSeeking(KB kb, OccAgent occ) {
		return true;
	}
	
	Collection<ANode> getDestinationRooms();
}
