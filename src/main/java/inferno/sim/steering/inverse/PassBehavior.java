/*
 * Decides whether an agent should try to pass others, and scores candidate movement directions by
 * how much the agents sensed ahead would slow it. isNeeded acts as the gate. getCost then senses
 * hits along a direction and returns {cost, speed}, where a lower cost means a better direction to
 * pass in. It can also report blocking agents through a callback.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public class PassBehavior implements Serializable {
	static final long serialVersionUID = 1L;

	public static boolean isNeeded(KB kb, OccInfo oi, SeekInfo si, Senses senses,
			boolean considerStaticAvoidance) {

		if( considerStaticAvoidance ||
				!si.seeking || (oi.oa instanceof VehicleAgent) ) return false;

		Vector3d desiredDir = si.seekDir;

		// The 0.95 factor means passing starts only when the cached max speed is more than 5%
		// below the max for the seek direction. For example, a desired speed of 1.0 needs a cached
		// speed under 0.95.
		double desiredMaxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), desiredDir) * .95;
		//if less than the desired max vel, then use passive avoidance
		if( oi.cache.maxVel < desiredMaxVel ) {
			return true;
		}

		return false;
	}

	//lower cost is better to pass
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d potentialDir,
			Consumer<OccAgent> allVetoCallback) {

		if( potentialDir == null ) {
			// With no direction to test, the result is the full cost and zero speed.
			return new double[] { 1d, 0d };
		}

		List hits = new ArrayList<>(2);
		senses.senseNearestOccHits(kb, AvoidOccs.FILTERID, oi, potentialDir, null, hits);
		if( hits.isEmpty() ) {
			return new double[] { 0d, oi.cache.maxVel };
		}
		double potentialMaxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), potentialDir);

		Pair firstHit = (Pair) hits.get(0);
		double[] toFirstOa = getCost(kb, oi, si, (OccAgent) firstHit.v1, potentialMaxVel);

		// moving opposite the desired direction always gets the full cost
		if( si.seekDir.dot(potentialDir) < 0 ) return new double[] { 1d, toFirstOa[1] };
		//no slowdown caused by the first agent
		if( toFirstOa[0] == 0 ) return toFirstOa;

		if( allVetoCallback != null ) {
			allVetoCallback.accept((OccAgent) firstHit.v1);
			// Later hits are checked in order only when the first hit gives a full veto (cost of
			// at least 1). The loop stops at the first separable hit that does not veto.
			if( toFirstOa[0] >= 1 ) {
				for( int i = 1; i < hits.size(); i++ ) {
					Pair hit = (Pair) hits.get(i);
					if( AvoidOccs.getSeparateEnabled(kb, oi, (OccAgent) hit.v1) ) {
						double[] costs = getCost(kb, oi, si, (OccAgent) hit.v1, potentialMaxVel);
						if( costs[0] >= 1 ) {
							allVetoCallback.accept((OccAgent) hit.v1);
							continue;
						}
						break;
					}
				}
			}
		}
		return toFirstOa;
	}

	private static double[] getCost(KB kb, OccInfo oi, SeekInfo si, OccAgent passive,
			double potentialMaxVel) {

		double passiveMaxVel = passive.getOcc().vel.length();
		// The cost is the fraction by which the other agent is slower than this one could go along
		// the direction. For example, another agent at 0.6 against a potential 1.2 gives 1 - 0.5 =
		// 0.5. A faster agent gives a negative value before clamping.
		double decay = 1d - (passiveMaxVel / potentialMaxVel);
		decay = InvSteerUtil.clampCost(decay);
		return new double[] { decay, oi.cache.maxVel };
	}
}
