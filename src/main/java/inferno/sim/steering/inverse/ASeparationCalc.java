package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Abstract separation that provides default implementations for
 * {@link #getCost(KB, OccInfo, Senses, SeekInfo, Vector3d, Consumer)}
 * and {@link #init(KB, WallSlider, OccInfo, SeekInfo, Senses)}.
 */
public abstract class ASeparationCalc implements Serializable {
	
	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	static final long serialVersionUID = 1;
	
	/** @return true if this node is separating */
	public boolean isSeparating() {
		// calcMove may return a null vector, which means no separation is needed.
		return d_idealMoveVec != null;
	}
	
	/** @return Get a single vector to indicate the way out.  */
	public Vector3d getMoveVec() { return d_idealMoveVec; }
	
	/** Initialize this separation
	 * @param kb KB
	 * @param ws wall slider to use for moving
	 * @param info info on moving agent
	 * @param seekInfo seek info
	 * @param senses senses computed
	 */
	public void init(final KB kb, final WallSlider ws, final OccInfo info,
		final SeekInfo seekInfo, final Senses senses) {
		
		// Must run before getCost; until then the move vector is null and every direction costs 0
		// at max speed.
		final Pair<Vector3d, Double> pair = calcMove(kb, ws, info, seekInfo, senses);
		d_idealMoveVec = pair.v1;
		d_idealMoveDist = pair.v2;
	}
	
	/**
	 * @param coll consume all occupants that are considered to have a high cost.
	 */
	protected abstract void getHighCostOccs(Consumer<OccAgent> coll);
	
	/** The default implementation is just a dot product with
	 * {@link #getMoveVec()}, unless one or both are null
	 */
	public double[] getCost(final KB kb, final OccInfo info, final Senses senses,
		final SeekInfo seekInfo, final Vector3d moveDir,
		final Consumer<OccAgent> highCostConsumer) {
		if (d_idealMoveVec == null) {
			//then free to move in this direction
			return new double[] {0, info.cache.maxVel};
		}
		if (moveDir == null) {
			// Nothing to move away from, so standing still is free.
			if (d_idealMoveDist == 0) {
				//then free to move in this direction
				return new double[] {0, info.cache.maxVel};
			} else {
				//then force it to move
				if (highCostConsumer != null) {
					getHighCostOccs(highCostConsumer);
				}
				// Standing still while separation is needed gets cost 1 and speed 0.
				return new double[] {1,0};
			}
		}
		if (highCostConsumer != null) {
			getHighCostOccs(highCostConsumer);
		}
		double dp = moveDir.dot(d_idealMoveVec);
		// If clampCost yields 0.5 for a move distance of 2, cost is 0.5 and the agent aims to stop
		// after 1.
		double mu = InvSteerUtil.clampCost(dp);
		double cost = 1 - mu;
		double dist = (mu == 0) ? 0 : d_idealMoveDist*mu;
		double vel = InvSteerUtil.getMaxVelToStop(kb, info, dist);
		return new double[] {cost, vel};
	}
	
	
	/**
	 * @param kb KB
	 * @param ws the wall slider to use
	 * @param info info on the agent moving
	 * @param seekInfo seek information
	 * @param senses the computed senses
	 * @return the ideal direction to move (can be null), and the distance to move.
	 */
	protected abstract Pair<Vector3d,Double> calcMove(final KB kb,
		final WallSlider ws, final OccInfo info, final SeekInfo seekInfo,
		final Senses senses);
	
	
	/**
	 * Ideal move dir, or null
	 */
	private Vector3d d_idealMoveVec;
	private double d_idealMoveDist;
	

}
