package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Seek separation: cost of moving in a direction, based on the density of nearby occupants.
 */

public class SeekSeparation implements Serializable {
    static final long serialVersionUID = 1;

    // filter id used when asking the senses for nearby occupants
    public static final int FILTERID = -1348979970;

    private final double d_maxSpeed;
    private final Vector2d d_preferredDir2d;

    /**
     * Each nearby occupant paired with where it is predicted to be one reaction time from now;
     * built once and reused for every direction tried.
     */
    private final List<Pair<OccAgent, Point3d>> d_nearOccPredictPositions;

    // cost of not moving, cached after first evaluation
    private transient double[] d_cachedStopCost = null;

    /**
     * Uses the seek curve's tangent at its start as the preferred direction, and caps speed for
     * that direction.
     */
    public SeekSeparation(KB kb, OccInfo occInfo, SeekInfo seekInfo, Senses senses) {

        // cache values known now, for use in later cost evaluations

        Vector3d tangent = seekInfo.seekCurve.getTangent(0d);
        tangent.normalize();

        // determine maximum speed, for this combination of direction and circumstance
        d_maxSpeed = OccAgent.getMaxVel(kb, occInfo.oa.getOcc(), tangent);
        d_preferredDir2d = new Vector2d(tangent.x, tangent.y);
        // A tangent too short to normalize stays zero here, and getCost then treats the occupant
        // as having no preferred direction.
        Util2D.safeNormalize(d_preferredDir2d, 1e-09);

        // get nearby occupants

        Collection<OccAgent> occs = senses.getNearOccs(FILTERID, occInfo);
        // calc new pos for nearby occupants, predicting forward by one reaction time
        double predictTime = getPredictTime(occInfo);
        d_nearOccPredictPositions = new ArrayList<>();
        for (OccAgent occ : occs) {
            // Predicted position is pos + vel * reacTime; for example, vel (1.2, 0) and reacTime
            // 0.5 shifts the point 0.6 along x.
            d_nearOccPredictPositions.add(new Pair<>(occ, Util3D.add(occ.getPos(), Util3D.scale(occ.getVel(), predictTime))));
        }
    }

    private static double getPredictTime(OccInfo occInfo) {
        return occInfo.oa.getOcc().reacTime * 1;
    }

    /**
     * Returns {cost, maxVel}. A null dirV means stopping. Cost is 0 when density does not slow the
     * occupant, and 1 when speed drops to zero.
     */
    public double[] getCost(KB kb, OccInfo occInfo, Senses senses, SeekInfo seekInfo, Vector3d dirV, Consumer<OccAgent> trackerFcn) {
        Occupant occ = occInfo.oa.getOcc();

        Point3d posPredict;
        Vector2d dir2d;
        if (dirV == null) {
            // the stop cost is computed once and then reused

            if (d_cachedStopCost != null) {
                // The cached array itself is returned, so callers must not modify it.
                return d_cachedStopCost;
            }

            posPredict = occ.loc;
            dir2d = d_preferredDir2d;

            // if preferred direction is also static, then no idea where we want to go either
            if (dir2d.lengthSquared() == 0) {
                return new double[]{0, occInfo.cache.maxVel};
            }
        } else {
            dir2d = new Vector2d(dirV.x, dirV.y);
            if (Util2D.safeNormalize(dir2d, 1e-09) == 0) {
                return new double[]{0, occInfo.cache.maxVel};
            }

            // if not the same side of preferred direction, don't consider (unless non-circular occupant)
            if (theUtil.le0(dir2d.dot(d_preferredDir2d), -1e-06) && !(occInfo.oa.getOcc().bodyShape instanceof PolygonShape)) {
                // Cost 1.0 matches a direction whose speed is fully lost.
                return new double[]{1.0, occInfo.cache.maxVel};
            }

            // calc position after predicted time
            double predictTime = getPredictTime(occInfo);
            posPredict = Util3D.add(occ.loc, Util3D.scale(dirV, occInfo.cache.maxVel * predictTime));
        }

        InvSteerUtil.DensityResult dr = InvSteerUtil.getDensityFromSpacing(kb, occInfo, posPredict, dir2d, d_nearOccPredictPositions);

        // Calc max migration speed for this direction, given density.

        double speed = dr.density == 0 ? d_maxSpeed : OccAgent.getMaxVel(kb, occ, dr.density, dirV);
        double speedFactor = speed / d_maxSpeed;
        // Cost is quadratic in lost speed; for example, speed 0.6 against a max of 1.2 gives 1 -
        // 0.25 = 0.75.
        double[] res = new double[]{1 - speedFactor * speedFactor, occInfo.cache.maxVel};

        if (trackerFcn != null && dr.occ != null) {
            // For a stop query, this result is the stop cost. Otherwise the cached one is used,
            // computed below if needed.
            double[] stopCost = dirV == null ? res : d_cachedStopCost;
            if (stopCost == null) {
                // make sure we calc stop cost, so we can compare
                stopCost = getCost(kb, occInfo, senses, seekInfo, null, null);
            }

            // if moving in this direction costs more than stopping, report the occupant responsible to the tracker
            if (res[0] > stopCost[0])
                trackerFcn.accept(dr.occ);
        }

        if (dirV == null) {
            // The recursive stop query above also lands here, so the stop cost is computed at most
            // once.
            d_cachedStopCost = res;
        }

        return res;
    }


}
