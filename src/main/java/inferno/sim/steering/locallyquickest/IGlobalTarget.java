package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * IGlobalTarget defines the methods required of a global destination
 * goal.  It is 'global' in the sense that it is global across all
 * possible local routes.  As such, IGlobalTarget provides ways that
 * local solutions can intersect with the global goal.  An IGlobalTarget
 * then is decoupled from the node that the target is in.  The requirements
 * are:
 * <ol><li>For local targets that are in disjoint rooms, decide a 
 * heuristic distance to the global goal.</li>
 * <li>If the room containing the target is the room the agent is
 * starting in, gauge the distance to the target (this will tend to
 * be a more informed or even perfect heuristic).</li></ol>
 * */
public interface IGlobalTarget {
	
	/**
	 * Get the collection of local targets associated with this global
	 * target.
	 * */
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode node);
	
	/** Return if some ILocalTarget is a local target*/
	public boolean isLocalTarget(ILocalTarget localTarget);
	
	/**
	 * Get an estimate of the distance from a local destination to the global first,
	 * and if the agent had entered the room from another node, what direction it
	 * would take then.
	 * */
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(
			KB kb, OccAgent agent, LocalDoorTarget localTarget, ANode followNode);
	
	/**
	 * Convenience method used to determine if this global target is
	 * associated with global targets in the agent's current room.
	 * @return True iff there is a possible target location in the
	 * current room.
	 * */
	public boolean getHasChangedRooms(KB kb, OccAgent agent);
	
	/**
	 * Clears any cached state. Implementations with nothing cached may leave this empty, as
	 * GlobalDoorTarget does.
	 */
	public void invalidate();
}
