package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.util.AgentSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Helps prevent cycle deadlocks, in which stuck agents are steering AT each other.
 * For each detected cycle, one agent is picked as the cycle breaker.
 */
public class CycleBreaker implements Serializable {

	static final long serialVersionUID  = 1L;

    /** current set of cycle breakers, mapping each breaker agent to its position and the cycle it breaks */
    private Map<OccAgent, Breaker> d_cycleBreakers;
    /**
     * Returned for agents that break no cycle, so getCycleToBreak never returns null.
     */
    private static final Breaker s_emptyBreaker = new Breaker(new Point3d(), Collections.emptySet());

    public CycleBreaker() {
        // Replaced as a whole by resolve() and never changed in place. The previous map is read
        // while the next one is built.
        d_cycleBreakers = Collections.emptyMap();
    }

	/**
	 * Find cyclic deadlocks among the given agents and pick one cycle breaker for each of them.
	 * @param simTime
	 * @param simReadyAgents
	 */
	public void resolve(final KB kb, final double simTime, final List<OccAgent> simReadyAgents) {
		// With collision handling off, the breakers from the last resolve stay in place.
		if (!kb.getParams().handle_collisions) { return; }
		final List<List<OccAgent>> cycles = detectNonMovingCycles(kb, simReadyAgents);
		final Map<OccAgent, Breaker> newBreakers = new LinkedIdentityHashMap<>();
		for (final List<OccAgent> cycle : cycles) {
	    	resolveCycle(kb, simTime, cycle, d_cycleBreakers, newBreakers);
	    }
		// Breakers not picked again this round are dropped.
		d_cycleBreakers = newBreakers;
	}

	/**
	 * Find cycles of stuck agents avoiding each other.
	 * @return a list of deadlock cycles
     */
	private static List<List<OccAgent>> detectNonMovingCycles(final KB kb, final List<OccAgent> simReadyAgents) {
		// Shared across all start agents, so each agent is followed at most once per resolve. A
		// chain that runs into an agent followed earlier reports no cycle.
		final Set<OccAgent> visitedAgents = new AgentSet(simReadyAgents.size());
		final List<List<OccAgent>> cycles = new ArrayList<>();
		for (final OccAgent a0 : simReadyAgents) {
			final List<OccAgent> nextCycle = detectCycle(kb, a0, visitedAgents);
			if (!nextCycle.isEmpty()) {
				// Each agent in the cycle is stuck, not locally highest in priority, and avoiding the next one.
				cycles.add(nextCycle);
			}
		}
		return cycles;
	}

	/**
	 * Follow current avoid-occs until either we hit a blockage (no cycle) or revisit an agent in a cycle.
	 * @param a0 starting agent
	 * @param visitedAgents agents already followed (accumulating)
	 * @return the cycle found, or an empty list
	 */
	private static List<OccAgent> detectCycle(final KB kb, final OccAgent a0, final Set<OccAgent> visitedAgents) {
		if (visitedAgents.contains(a0)) { return Collections.emptyList(); }

		OccAgent curAgent = a0;
		// Agents on this walk only; reaching one again closes a loop. The lead-in is left out: a
		// -> b -> c -> b gives [b, c].
		final Set<OccAgent> thisCycle = new AgentSet();
		thisCycle.add(curAgent);
		while (curAgent != null) {
			if (!visitedAgents.add(curAgent)) { break; }
			curAgent = getStopAgent(kb, curAgent);
			if (curAgent != null && !thisCycle.add(curAgent)) { return getCycle(curAgent); }
		}

		return Collections.emptyList();
	}

	/** @return ordered list of agents which are avoiding each other, starting from the given 'agent' and following its avoid-occ */
	private static List<OccAgent> getCycle(final OccAgent agent)
	{
		final List<OccAgent> cycle = new ArrayList<>();
		cycle.add(agent);
		OccAgent a1 = agent.getAvoidOcc();
		// Follows getAvoidOcc, the same links getStopAgent returned during detection, so the loop
		// closes back at 'agent'.
		while (a1 != agent) { cycle.add(a1); a1 = a1.getAvoidOcc(); }
		return cycle;
	}

	private static OccAgent getStopAgent(final KB kb, final OccAgent agent) {
	    // Null ends the walk, because an agent that is not stuck or is locally highest in priority
	    // cannot be part of a deadlock.
	    return (agent.isStuck(kb) && !OccPriority.isLocallyHighest(agent.getPriority(kb)))
	            ? agent.getAvoidOcc() : null;
	}

	private static class Breaker implements Serializable {
	    /**
	     * Position when the agent was picked. If it differs in a later round, the breaker has
	     * moved.
	     */
	    public final Point3d		lastLoc;
	    public final Set<OccAgent>	cycle;
	    public Breaker(final Point3d lastLoc, final Set<OccAgent> cycle) {
	        this.lastLoc = lastLoc;
	        this.cycle = cycle;
	    }
	}

	/**
	 * Add the cycle-breaker of the given cycle to nextBreakers.
	 * @param simTime
	 * @param cycle non-empty list of interlocked agents
	 * @param prevBreakers
	 * @param nextBreakers
	 */
    private static void resolveCycle(final KB kb, final double simTime, final List<OccAgent> cycle, final Map<OccAgent, Breaker> prevBreakers, final Map<OccAgent, Breaker> nextBreakers) {
        // The cycle must be closed: the last agent avoids the first.
        assert (!cycle.isEmpty() && cycle.get(cycle.size()-1).getAvoidOcc() == cycle.get(0)); // validate
        final OccAgent winner = getCycleWinner(kb, cycle, prevBreakers);
        assert (winner != null);
        nextBreakers.put(winner, new Breaker(winner.getPos(), new LinkedIdentityHashSet<>(cycle)));
    }

	/**
	 * For the given cycle, pick winner.
	 * <br> First, a previous breaker that has moved since; otherwise an agent avoided by one that is leaving
	 * or seeking goal space.
	 * <br> Then the agent closest to the intersection of its seek curve with the next agent's, or else the one
	 * whose path direction points least toward the next agent. Remaining ties go to the lowest priority, then lowest id.
	 * @param cycle
	 * @return taken from the cycle, based on winning criteria listed above
	 */
	private static OccAgent getCycleWinner(final KB kb, List<OccAgent> cycle, Map<OccAgent, Breaker> prevBreakers) {
		
	    assert(!cycle.isEmpty()); // already checked
	    // Only agents whose raised priority began before the current time are considered
	    final Predicate<OccAgent> isOldUpdate = (final OccAgent agent) -> InvSteerUtil.getSteerMeta(agent).tRaisedPriorityBegin < kb.getCurrentSimTime();
	    
	    // Stays the immutable empty list until the first candidate is added.
	    List<OccAgent> cycleCandidates = Collections.emptyList();

        final List<OccAgent> closest = new ArrayList<>();
        double closestDistSq = Double.MAX_VALUE;
        final List<OccAgent> minDot = new ArrayList<>();
        double dotProd = Double.MAX_VALUE;
        
        // First pass: previous breakers that have moved since
        for (final OccAgent agent : cycle) {
            if (!isOldUpdate.test(agent)) { continue; }
            final Breaker previousCycle = prevBreakers.get(agent);
            // epsilonEquals compares each coordinate, so a move of more than 1e-6 along any axis
            // counts as moved.
            if (previousCycle != null && !agent.getPos().epsilonEquals(previousCycle.lastLoc, 1e-6)) {
                if (cycleCandidates.isEmpty()) { cycleCandidates = new ArrayList<>(); }
                cycleCandidates.add(agent);
            }
        }
	    
	    if (cycleCandidates.size() == 1) {
	        return cycleCandidates.get(0);
	    }
	    
	    // If more than one previous breaker moved, narrow the cycle to them
	    // Otherwise, look for special cases among all agents in the cycle
	    if (!cycleCandidates.isEmpty()) {
	        cycle = cycleCandidates;
	    } else {
	        
	        // Handle special cases involving leaving or seeking goal space
	        for (OccAgent agent : cycle) {
	            
	            // The candidate is the avoided agent, not the avoider.
	            final OccAgent next = agent.getAvoidOcc();
	            if (isOldUpdate.test(next)
                && (InvSteerUtil.isLeavingGoalSpace(kb, agent, next) || InvSteerUtil.isSeekingGoalSpace(kb, agent, next))
	            // make sure that we don't just trade between leaving and seeking goal space
	            && !(InvSteerUtil.isLeavingGoalSpace(kb, next, next.getAvoidOcc()) || InvSteerUtil.isSeekingGoalSpace(kb, next, next.getAvoidOcc()))
	            ) {
	                if (cycleCandidates.isEmpty()) { cycleCandidates = new ArrayList<>(); }
	                cycleCandidates.add(next);
	            }
	        }
	        
	        if (cycleCandidates.size() == 1) { return cycleCandidates.get(0); }
	        if (!cycleCandidates.isEmpty()) { cycle = cycleCandidates; }
	    }
        
        // Agents failing isOldUpdate are skipped here but remain in the default candidate list.
        for (int i = 0; i != cycle.size(); ++i) {
            OccAgent ai = cycle.get(i);
            if (!isOldUpdate.test(ai)) { continue; }
            
            // After narrowing, this pairs each candidate with the next candidate in the list,
            // which need not be its avoid-occ.
            OccAgent aj = cycle.get((i+1) % cycle.size());
            final Point3d[] isectSeek = isectSeekCurves(ai, aj);
            if (isectSeek != null) {
                // Distance from ai to its own closest point. Every agent tied at the smallest
                // distance is kept.
                final double nextDistSq = ai.getPos().distanceSquared(isectSeek[0]);
                if (nextDistSq <= closestDistSq) {
                    if (nextDistSq < closestDistSq) { closest.clear(); }
                    closest.add(ai);
                    closestDistSq = nextDistSq;
                }
            } else if (closest.isEmpty()) {
                // Direction is only compared until some pair yields an intersection. Once closest
                // is non-empty, it also overrides minDot.
                final Vector3d ti = getNormalizedPathTan(ai);
                if (ti != null) {
                    final Vector3d tij = Util3D.vectorN(ai.getPos(), aj.getPos());
                    // Cosine between ai's path direction and the direction to aj: 1 heads straight
                    // at aj, -1 straight away. A tangent of (1,0,0) with aj along +y gives 0.
                    final double nextDotProd = ti.dot(tij);
                    if (nextDotProd <= dotProd) {
                        if (nextDotProd != dotProd) { minDot.clear(); }
                        minDot.add(ai);
                        dotProd = nextDotProd;
                    }
                }
            }
        }

        // default to all agents as candidates
        List<OccAgent> winnerCandidates = cycle;

        // first order tie-breaker
        if (!minDot.isEmpty()) {
            winnerCandidates = minDot;
        }
        
        // second order tie-breaker 'beats' first-order winner
        if (!closest.isEmpty()) {
            winnerCandidates = closest;
        }
        
        assert (!winnerCandidates.isEmpty());
        
        // return early if we don't need to apply priority winner selection
        if (winnerCandidates.size() == 1) { return winnerCandidates.get(0); }
        
        // pick the agent with the lowest priority
        double lowestPrio = Integer.MAX_VALUE;
        OccAgent cWinner = null;
        // Ties on priority go to the lower occupant id.
        for (final OccAgent agent : winnerCandidates) {
            final Occupant occ = agent.getOcc();
            // retain the winner with the least priority, or with the lowest ID out of the agents with equal priority
            if (occ.priority < lowestPrio || (cWinner != null && occ.priority == lowestPrio && occ.id < cWinner.getOcc().id)) {
                lowestPrio = occ.priority;
                cWinner = agent;
            }
        }
        
        assert (cWinner != null);
		return cWinner;
	}

	private static Point3d[] isectSeekCurves(final OccAgent ai, final OccAgent aj) {
		final Vector3d ti = getNormalizedPathTan(ai);
		if (ti == null) { return null; }
		final Vector3d tj = getNormalizedPathTan(aj);
		if (tj == null) { return null; }

		final double[] tForDistIJ = Inter3D.lineLineProximityT(ai.getPos(), ti, aj.getPos(), tj, 1e-6);
		// Both line parameters must be above zero, meaning the closest points lie ahead of both
		// agents. Element 0 lies on ai's line.
		return (tForDistIJ != null && !(tForDistIJ[0] <= 0) && !(tForDistIJ[1] <= 0))
				? new Point3d[] { Util3D.linePoint(ai.getPos(), ti, tForDistIJ[0]), Util3D.linePoint(aj.getPos(), tj, tForDistIJ[1]) } : null;
	}

    private static Vector3d getNormalizedPathTan(final OccAgent ai) {
        final IParametric3D seekCurveI = ai.getSeekCurve();
        if (seekCurveI == null) { return null; }
        // Tangent at parameter 0 of the seek curve.
        final Vector3d ti = seekCurveI.getTangent(0);
        final double tn = ti.lengthSquared();
		// A zero tangent has no direction, and returning null avoids dividing by zero. Example:
		// (3,4,0) has length squared 25 and becomes (0.6,0.8,0).
		if (tn == 0) { return null; }
		ti.scale(1/Math.sqrt(tn));
		return ti;
	}

	/**
	 * @return an update interval that is half the smallest persist time of a list of agents, at most 0.5
	 */
	public static double getUpdateInterval(final List<OccAgent> agents)
	{
		double minPersist = Double.MAX_VALUE;
        for (final OccAgent agent : agents)
        {
        	minPersist = Math.min(agent.getOcc().persistTime, minPersist);
        }
        // Example: persist times 0.6 and 2 give 0.3. An empty list leaves Double.MAX_VALUE, which
        // is capped to 0.5.
        return Math.min(.5, minPersist / 2);
	}
	
    public boolean isCycleBreaker(final OccAgent agent) {
        // Reflects only the last resolve().
        return d_cycleBreakers.containsKey(agent);
    }

    public Set<OccAgent> getCycleToBreak(final OccAgent agent) {
        return d_cycleBreakers.getOrDefault(agent, s_emptyBreaker).cycle;
    }

}
