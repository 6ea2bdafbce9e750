/*
 * Picks slope-dependent speed limits for an occupant, holding one speed/fundamental function pair
 * for travel up a slope and one for travel down. getMaxSpeed chooses a pair from the travel
 * direction and the occupant's triangle normal. Every variant then hands the chosen pair to
 * KnownFuncs.getSlopedSpeed along with the occupant's max velocity, moving-terrain flag and
 * triangle.
 */
package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class SlopeSpeed implements Serializable {
    static final long serialVersionUID = 1L;

    // Separate speed and fundamental functions for upward and downward travel
    public final IFunction1d upSpeed;
    public final IFunction1d upFundamental;
    public final IFunction1d downSpeed;
    public final IFunction1d downFundamental;

    public SlopeSpeed(IFunction1d upSpeed, IFunction1d upFundamental, IFunction1d downSpeed, IFunction1d downFundamental) {
        this.upFundamental = upFundamental;
        this.upSpeed = upSpeed;
        this.downFundamental = downFundamental;
        this.downSpeed = downSpeed;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal instances hash alike.
        return 0xf1238fa ^ Objects.hash(upSpeed, upFundamental, downSpeed, downFundamental);
    }

    @Override
    public boolean equals(Object other) {
        return other == this ||
               other instanceof SlopeSpeed &&
               ((SlopeSpeed) other).upSpeed.equals(upSpeed) &&
               ((SlopeSpeed) other).downSpeed.equals(downSpeed) &&
               ((SlopeSpeed) other).upFundamental.equals(upFundamental) &&
               ((SlopeSpeed) other).downFundamental.equals(downFundamental);
    }

    /**
     * Uses reference identity, so two distinct but equal functions count as non-uniform and both
     * directions get evaluated.
     */
    public boolean isUniform() {
        return upSpeed == downSpeed && upFundamental == downFundamental;
    }

    /**
     * The up pair is used when uniform, or when the xy dot product of the travel direction and the
     * tri normal is at most zero within 1e-6; e.g. normal (0.1, 0, 0.99) with travel (-1, 0, 0)
     * gives -0.1 and selects up, while travel (1, 0, 0) gives 0.1 and selects down.
     */
    public double getMaxSpeed(Occupant occ, double normalizedSlope, Vector3d travelDir) {
        return getMaxSpeed(occ,
                           normalizedSlope,
                           isUniform() || theUtil.le0(getTravelDir(occ, travelDir).x * occ.tri.normal.x + getTravelDir(occ, travelDir).y * occ.tri.normal.y, 1e-6) ?
                           upSpeed :
                           downSpeed,
                           isUniform() || theUtil.le0(getTravelDir(occ, travelDir).x * occ.tri.normal.x + getTravelDir(occ, travelDir).y * occ.tri.normal.y, 1e-6) ?
                           upFundamental :
                           downFundamental);
    }

    /**
     * Falls back from the given direction to the velocity when that is nonzero, then to the facing
     * orientation.
     */
    private static Vector3d getTravelDir(Occupant occ, Vector3d travelDir) {
        if (travelDir != null)
            return travelDir;
        if (occ.vel.lengthSquared() > 0)
            return occ.vel;
        return occ.orient;
    }

    /**
     * Gives an upper bound over both directions; a uniform instance skips the second, identical
     * evaluation.
     */
    public double getAbsoluteMaxSpeed(Occupant occ, double normalizedSlope) {
        double max = getMaxSpeed(occ, normalizedSlope, upSpeed, upFundamental);
        if (isUniform())
            return max;
        return Math.max(max, getMaxSpeed(occ, normalizedSlope, downSpeed, downFundamental));
    }

    private static double getMaxSpeed(Occupant occ, double normalizedSlope, IFunction1d horiz, IFunction1d fundamental) {
        return KnownFuncs.getSlopedSpeed(occ.maxVel,
                                         occ.walkOnMovingTerrain,
                                         horiz,
                                         fundamental,
                                         occ.tri,
                                         normalizedSlope);
    }
}
