package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * LocalDoorCosts performs the evaluation of local door costs for 
 * the LocallyQuickest algorithm.
 * */
public class LocalDoorCosts {
	
	/**
	 * Cost for re-rooted paths.
	 * @param goalInCurrentRoom Whether the real goal is in the current room or not
	 */
	public static double getCost(
			KB kb, OccAgent agent, 
			boolean goalInCurrentRoom, 
			double distTravelled, 
			double currentEstimate,
			double bypassCost,
			double queueTime, 
			double travelTime,
			LocallyQuickest.TargetInfo tt) {
		Occupant occ = agent.getOcc();
		// Grows exponentially with distance already walked. For example, a factor of 0.01 and 100
		// travelled gives exp(1), about 2.72.
		double distFactor = Math.exp(occ.distTravelledFactor * distTravelled);
		// get the queue and travel time costs.
		// the queue cost is scaled by currDoorFactor when the goal is in the current room
		double queueTT = (goalInCurrentRoom ? occ.currDoorFactor : 1d) * occ.localQueueTimeFactor * queueTime;
		double localTT = (distFactor * occ.localTravelTimeFactor) * travelTime;
		// take the cost to be the larger of the queue and travel costs
		double result = Math.max(queueTT, localTT);
		// add the tail time cost now
		result += (distFactor * occ.tailTimeFactor) * tt.getTailTime(agent.getOcc());
		return result;
	}	
}
