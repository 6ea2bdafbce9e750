package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * SAMPLEOPT_ values are distinct bits, so options combine with |; 0 sets none.
 */
public interface ISeekCalc {
    /** sampling option: no full 360 degree scan */
    public static final int SAMPLEOPT_NO360 = 0x01;
    
    /** sampling option: a sample direction must be found in all situations */
    public static final int SAMPLEOPT_KEEPMOVING = 0x02;

    /**
     * Agent has crossed a door.
     * @param t simulation time
     */
    void doorCrossed(double t, OccAgent oa, DoorQueue doorQ);

    /**
     * For the specified agent, creates a seek curve.
     */
    SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

    /**
     * @param oa
     * @return the current path follow assigned to agent.
     */
    PathFollow getPathFollow(OccAgent oa);
    
    double[] getCost(KB kb, OccInfo occInfo, final Senses senses, SeekInfo seekInfo, Vector3d dir, Vector3d seekDir);

    boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d dir, Vector3d headingOfConflict);

    /**
     * Initialize calculation for this invocation.
     */
    void init(KB kb, OccInfo oa, IParametric3D seekCurve);

    BehaviorWeights getWeights(KB kb, OccInfo oa);
    
    /** @return separation calculator, non-null */
    IdleSeparation getSeparation(KB kb, OccInfo oa);

    /** @return sensing range used for sensing near occupants. */
    double getSensingFOV(KB kb, OccInfo oa);
    
    /**
     * Creates the seek info for the agent and seek curve.
     */
    SeekInfo getSeekInfo(KB kb, OccInfo occs, SeekCurve nsc);
            
    /**
     * option is a bit set of SAMPLEOPT_ flags.
     */
    Vector3d[] getSeekDirs(KB kb, OccInfo oldOccInfo, SeekInfo seekInfo, IdleSeparation separation, int option);

    public double getTimeLimit(KB kb, OccAgent oa);
}
