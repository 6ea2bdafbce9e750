package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * A wander that switches to a seek with a backup planner while the agent is outside a set of rooms.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable {

    static final long serialVersionUID = 1L;

    /** The seek used while inside the rooms. */
    private final ISeekCalc d_wanderSeek;

    /** The planner used while outside the rooms. */
    private final IPathPlanner d_backupPathPlanner;

    /** The allowed room set. */
    private final Collection<ANode> d_rooms;

    /** The seek in use while outside the rooms, or null. */
    private ISeekCalc d_backupSeek;

    /**
     * Constructs a safe room wander.
     * @param wanderSeek The seek to use inside the rooms.
     * @param rooms The rooms to wander in.
     * @param backupPlanner The planner to use while the agent is outside the rooms.
     */
    public WanderRoomSafe(final ISeekCalc wanderSeek, final Collection<ANode> rooms, final IPathPlanner backupPlanner) {
        d_wanderSeek = wanderSeek;
        d_backupPathPlanner = backupPlanner;
        d_rooms = rooms;
    }

    @Override
    public double getTimeLimit(final KB kb, final OccAgent oa) {
        // Delegates to the active seek, so the limit can change when the agent leaves or re-enters
        // its rooms.
        return getSeek().getTimeLimit(kb, oa);
    }

    @Override
    public PathFollow getPathFollow(final OccAgent oa) {
        return getSeek().getPathFollow(oa);
    }

    @Override
    public SeekCurve generateSeekCurve(final KB kb, final OccAgent oa) throws LostException {
        final ANode curNode = oa.getOcc().curNode;
        // Room membership is checked only here. Every other method delegates to whichever seek the
        // last call to this method selected.
        final boolean inRightRoom = d_rooms.contains(curNode);

        // The backup seek is created once on leaving and kept while outside, so its plan is not
        // rebuilt each call. On return it is dropped, and a new one is built next time.
        if (!inRightRoom && d_backupSeek == null) {
            // outside the rooms: seek back using the backup planner
            d_backupSeek = new Seek(kb, oa, d_backupPathPlanner, Double.NaN);
        } else if (inRightRoom && d_backupSeek != null) {
            // back inside: resume wandering
            d_backupSeek = null;
        }

        return getSeek().generateSeekCurve(kb, oa);
    }

    @Override
    public void init(final KB kb, final OccInfo info, final IParametric3D endSegment) {
        // Only the seek active at call time is initialised.
        getSeek().init(kb, info, endSegment);
    }

    @Override
    public BehaviorWeights getWeights(final KB kb, final OccInfo info) {
        return getSeek().getWeights(kb, info);
    }

    @Override
    public SeekInfo getSeekInfo(final KB kb, final OccInfo info, final SeekCurve seekCurve) {
        return getSeek().getSeekInfo(kb, info, seekCurve);
    }

    @Override
    public void doorCrossed(final double timeAtDoor, final OccAgent oa, final DoorQueue queue) {
        getSeek().doorCrossed(timeAtDoor, oa, queue);
    }

    @Override
    public IdleSeparation getSeparation(final KB kb, final OccInfo info) {
        return getSeek().getSeparation(kb, info);
    }

    @Override
    public double getSensingFOV(final KB kb, final OccInfo info) {
        return getSeek().getSensingFOV(kb, info);
    }

    @Override
    public Vector3d[] getSeekDirs(final KB kb, final OccInfo info, final SeekInfo seekInfo,
                                  final IdleSeparation separation, final int option) {
        return getSeek().getSeekDirs(kb, info, seekInfo, separation, option);
    }

    @Override
    public boolean isDirectionAllowed(final KB kb, final OccAgent oa, final Vector3d initialDir, final Vector3d nextDir) {
        return getSeek().isDirectionAllowed(kb, oa, initialDir, nextDir);
    }

    @Override
    public double[] getCost(final KB kb, final OccInfo info, final Senses senses, final SeekInfo seekInfo, final Vector3d initialDir, final Vector3d currentDir) {
        return getSeek().getCost(kb, info, senses, seekInfo, initialDir, currentDir);
    }

    private ISeekCalc getSeek() {
        // The wander seek is used whenever no backup seek exists, including before the first seek
        // curve.
        return (d_backupSeek != null) ? d_backupSeek : d_wanderSeek;
    }

}
