package inferno.sim.steering.inverse;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Steering sub-behavior that scores directions against nearby occupants
 * and the prevailing flow direction of the occupants ahead.
 */
public class CornerBehavior {
    /**
     * Same value as IdleSeparation.FILTERID; both pass it to Senses as their near-occupant filter
     * id.
     */
    public static final int          FILTERID = -1348979970;
    
    /** prediction distance used when sensing occupant hits */    
    private static final double      PREDICT_DISTANCE  = 1.5;    
    
    /** multiplier on the agent's enclosing radius used when sensing occupant hits */
    private static final double      SIZE_MULTIPLIER = 1.5;
    
    /** angle from the heading beyond which a direction is penalized */
    private static final double      WIDE_ANGLE_LIMIT = Math.PI/3;
    /** angle from the flow direction beyond which a direction is penalized */
    private static final double      OVERSHOOT_ANGLE_LIMIT = Math.PI/2;
    
    private final List<Pair<OccAgent,Point3d>>  d_nearOccPredictPositions = new ArrayList<>();
    
    private Senses senses;
    private KB kb;
    private Vector3d flowDirection;
    
    public CornerBehavior(KB kb, OccInfo oa, SeekInfo seekInfo, Senses senses) {
        this.kb = kb;
        this.senses = senses;
        // The flow direction is computed once here and is fixed for the life of this instance.
        findFlowDirection(oa);
    }

    /** Find the prevalent direction of other nearby agents based on their facing. */
    private void findFlowDirection(OccInfo oa) {
        Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oa);
        
        // Sum of facings, not normalized. Stays the zero vector when no nearby occupant is ahead.
        Vector3d v = new Vector3d();
        nearOccs.forEach(occ -> {
            // only count agents that are not behind this agent's facing
            Vector3d a = new Vector3d();
            a.sub(occ.getPos(), oa.oa.getPos());
            double dot = Util.dot2d(oa.oa.getDirFacing(), a);
            // The tolerance keeps occupants at a right angle to the facing (dot near 0) in the
            // sum.
            if (theUtil.ge0(dot, 1e-06)) {
                v.add(occ.getDirFacing());                
            }
        });        
        this.flowDirection = v;
    }

    /**
     * Cost for moving along dir, based on the nearest sensed occupant hit, or, when there
     * is none, on the angles of dir to the heading and to the flow direction.
     */

    public double[] getCost(Vector3d dir, OccInfo oa, SeekInfo seekInfo, boolean headingInTune, 
            double headingAlignment, Vector3d heading) {
        
        // Only the first hit is read below.
        List<Pair<OccAgent,Double>> hits =
                new ArrayList<>(2);
        
        // reduce range of sensors
        senses.senseNearestOccHits(kb, FILTERID, oa, dir, hits, null, oa.shapeAgents.getEnclosingRadius() * SIZE_MULTIPLIER,
                PREDICT_DISTANCE);
        
        double absAngle = Inter.angleAbs(heading, dir);
        double absFlowAngle = Inter.angleAbs(flowDirection, dir);
        
        // NaN hits are dropped before the emptiness test, so a list holding only NaN hits counts
        // as no hit.
        filterNaN(hits);
        if (hits.isEmpty()) {
            // With no hit, cost is 1 only when dir is both more than 60° off the heading and more
            // than 90° off the flow; otherwise 0.
            if (theUtil.gt(absAngle, WIDE_ANGLE_LIMIT, 1e-06)  && theUtil.gt(absFlowAngle, OVERSHOOT_ANGLE_LIMIT, 1e-06)) {
                return new double[] { 1, oa.cache.maxVel };
            }
            return new double[] { 0, oa.cache.maxVel };
            
        }
        
        Pair<OccAgent, Double> nearest = hits.get(0);
        double hitDist = AvoidOccs.getHitDist(kb, oa, dir, nearest.v1, nearest.v2);
        // This max velocity feeds only the cost. The returned limit is oa.cache.maxVel.
        double maxVel = OccAgent.getMaxVel(kb, oa.oa.getOcc(), dir);
        double[] costPair = AvoidOccs.getCost(kb, oa, seekInfo, 
                nearest.v1, hitDist, headingInTune, headingAlignment, maxVel);

        // the velocity limit is always the agent's max velocity
        double[] fc = new double[] { costPair[0], oa.cache.maxVel };

        // A NaN cost from AvoidOccs is reported as 0 rather than passed on.
        if (Double.isNaN(fc[0])) {
            fc[0] = 0;
        }
        return fc;
    }
    
    /**
     * Calculate a cost for deviating from the flow direction.
     */
    private double[] compareToFlowDirection(Vector3d dir, OccInfo oa) {
        if (dir == null) {
            return new double[] { 10, oa.cache.maxVel };
        }
        double absFlowAngle = Inter.angleAbs(flowDirection, dir);

        // Cost grows linearly with deviation, e.g. 90° gives 2·π/2 ≈ 3.14.
        return new double[] { 2 * absFlowAngle, oa.cache.maxVel };
    }
        
    /**
     * Remove any paired items with v2 value NaN
     */
    private void filterNaN(List<Pair<OccAgent, Double>> hits) {
        // Removal goes through the iterator, so the list can shrink while it is being walked.
        Iterator<Pair<OccAgent, Double>> it = hits.iterator();
        
        while (it.hasNext()) {
            Pair<OccAgent, Double> next = it.next();
            if (Double.isNaN(next.v2)) {
                it.remove();
            }
        }        
    }
    
}
