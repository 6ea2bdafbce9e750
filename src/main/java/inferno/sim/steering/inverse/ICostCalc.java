package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * An extra cost term that {@link NavigateMesh} adds to each candidate direction,
 * besides its built-in sub-behaviors.
 */
public interface ICostCalc {
    /** @return how far away other occupants must be sensed for this cost */
    double getOccSensingRadius(KB kb, OccAgent oa);

    /** Prepares the calculation for the directions of one steering step. */
    void init(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses);

    /**
     * @param dir candidate direction, or null to stand still
     * @return the cost (0 none, 1 full) and the highest speed allowed in dir
     */
    double[] getCost(KB kb, OccAgent oa, Senses senses, SeekInfo seekInfo, Vector3d dir);
}
