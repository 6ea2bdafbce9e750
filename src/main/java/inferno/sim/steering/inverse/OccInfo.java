/*
 * Bundles one agent's inputs for a steering step: the agent, the body shapes used against agents
 * and against geometry, its priority and squeeze factor, two agent filters, and cached speed data.
 * All fields are final and set only by the constructor, so code that reads an instance sees the
 * values it was built with.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

public class OccInfo {
	public final OccAgent					oa;
	public final IAgentBodyShape			shapeAgents;
	public final IAgentBodyShape			shapeGeom;
	public final IAgentBodyShape			shapeGeomDefault;
	public final double						priority;
	public final double						squeezeFactor;
	public final Predicate<OccAgent>		collisionFilter;
	public final Predicate<OccAgent>		raisedPriorityFilter;
	public final boolean					tightGeometry;
	public final CachedData					cache;

	public OccInfo(OccAgent oa, IAgentBodyShape shapeAgents, double squeezeFactor,
			IAgentBodyShape shapeGeom, IAgentBodyShape shapeGeomDefault,
			double priority, Predicate<OccAgent> collisionFilter, Predicate<OccAgent> raisedPriorityFilter,
			CachedData data, boolean tightGeometry) {

		this.oa = oa;
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		this.squeezeFactor = squeezeFactor;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = data;

		this.shapeAgents = shapeAgents;
		this.shapeGeom = shapeGeom;
		this.shapeGeomDefault = shapeGeomDefault;
		this.tightGeometry = tightGeometry;
	}

	@Override
	public String toString() { return oa.toString(); }

	public static class CachedData {
		public final double		maxVel;
		public final double		currVel;

		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}

		/**
		 * maxVel comes from OccAgent.getMaxVel for the agent's facing direction, and currVel is
		 * the length of the velocity vector. Both therefore describe the agent as it was when this
		 * cache was built.
		 */
		public CachedData(KB kb, OccAgent oa) {
			this(OccAgent.getMaxVel(kb, oa.getOcc(), oa.getDirFacing()), oa.getVel().length());
		}
	}
}
