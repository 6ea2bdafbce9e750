/*
 * Steers an agent that has no goal. It seeks straight along its current facing, across any edge,
 * and samples candidate directions at fixed angle offsets around that facing. Every direction is
 * allowed and costs nothing, so the sampled directions compete only on what the caller adds.
 * Sensing covers a full circle.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class Wander implements ISeekCalc, Serializable {

    static final long serialVersionUID = 1L;

    @Override
    public void init(final KB kb, final OccInfo info, final IParametric3D endSegment) {
    }

    @Override
    public double[] getCost(final KB kb, final OccInfo info, final Senses senses,
                            final SeekInfo seekInfo, final Vector3d initialDir, final Vector3d currentDir) {
        // Direction cost is always zero; the second entry passes the cached maximum velocity
        // through unchanged.
        return new double[] {0.0, info.cache.maxVel};
    }

    @Override
    public Vector3d[] getSeekDirs(final KB kb, final OccInfo info, final SeekInfo seekInfo,
                                  final IdleSeparation separation, final int option) {
        // Offsets in radians from the facing direction: straight ahead, 45, 90 and 135 degrees to
        // each side, then straight back. The leading NaN entry is passed on as given.
        double[] angles = new double[] {Double.NaN, 0.0, Math.toRadians(-45.0), Math.toRadians(45.0),
                Math.toRadians(-90.0), Math.toRadians(90.0), Math.toRadians(-135.0),
                Math.toRadians(135.0), Math.toRadians(180.0)};

        return InvSteerUtil.generateSampleDirs(kb, info.oa, info.oa.getDirFacing(), angles);
    }

    @Override
    public boolean isDirectionAllowed(final KB kb, final OccAgent oa, final Vector3d initialDir, final Vector3d currentDir) {
        return true; // can move in any direction
    }

    @Override
    public double getTimeLimit(final KB kb, final OccAgent oa) {
        return 0.0;
    }

    @Override
    public void doorCrossed(final double timeAtDoor, final OccAgent oa, final DoorQueue queue) {
    }

    @Override
    public BehaviorWeights getWeights(final KB kb, final OccInfo info) {
        return new BehaviorWeights(info.oa, info.oa.getOcc().bodyShape);
    }

    @Override
    public SeekCurve generateSeekCurve(final KB kb, final OccAgent oa) throws LostException {
        // The segment runs from the agent's position to one facing vector ahead, so its length is
        // that vector's length.
        LineSeg3D seekLine = new LineSeg3D(oa.getPos(), Util3D.add(oa.getPos(), oa.getDirFacing()));
        // The acceptAll filter lets the curve use any edge, unlike filters that drop dangerous
        // ones.
        return Util.generateSeekCurve(kb, oa, seekLine, false, EdgeFilters.acceptAll());
    }

    @Override
    public PathFollow getPathFollow(final OccAgent oa) {
        return null;
    }

    @Override
    public IdleSeparation getSeparation(final KB kb, final OccInfo info) {
        return new IdleSeparation(kb, info, true);
    }

    @Override
    public double getSensingFOV(final KB kb, final OccInfo info) {
        // 2π radians is a full circle, so sensing is not limited to the facing side.
        return 2.0 * Math.PI;
    }

    @Override
    public SeekInfo getSeekInfo(final KB kb, final OccInfo info, final SeekCurve seekCurve) {
        return new SeekInfo(seekCurve, null, false);
    }

}
