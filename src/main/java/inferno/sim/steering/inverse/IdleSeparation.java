/*
 * Computes a wall-aware separation move that pushes an agent out of the comfort space of nearby
 * occupants. calcMove filters the sensed occupants through getSepDist and shouldSeparate, builds a
 * push for each one with getMoveVec, and combines the pushes into one direction slid along walls
 * plus a velocity limit. Every occupant that contributed is stored in d_influencingOccs, which
 * init clears and getHighCostOccs hands out. InvSteerUtil priority comparisons decide who gives
 * way. A lower-ranked agent moves for a higher one. Equal ranks move only when forced, when a
 * non-vehicle is touching, or when a waiting agent sits beside a non-waiting one that does not
 * yield to idlers.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Provides slide vector and velocity limit to assist in separating.
 */
public class IdleSeparation extends ASeparationCalc {
    static final long serialVersionUID = 1L;
    public static final int          FILTERID = -1348979970;
    
    /**
     * Filled during calcMove and cleared by init, so it only holds occupants from the current
     * pass.
     */
    private final List<OccAgent> d_influencingOccs = new ArrayList<>();
    
    /**
     * When true, shouldSeparate always agrees to move, apart from the checks for higher rank and
     * assisted vehicles.
     */
    private final boolean            d_forceSep;
    private final double             d_sepDist;
    
    /**
     * Uses the agent's comfort distance at its current squeeze factor as the separation distance.
     */
    public IdleSeparation(KB kb, OccInfo oa, boolean forceSep) {
        this(forceSep, oa.oa.getComfortDist(kb, oa.squeezeFactor));
    }    
    
    public IdleSeparation(boolean forceSep, double sepDist) {
        super();       
        d_forceSep = forceSep;        
        d_sepDist = sepDist;        
    }

    public double getSepDist() {
        return d_sepDist;
    }
    
    /**
     * Return influencing agents.
     */
    public List<OccAgent> getInfluencingOccs() {
        return d_influencingOccs;
    }
    
    @Override
    public void init(KB kb, WallSlider ws, OccInfo oa, SeekInfo seekInfo, Senses senses) {
        d_influencingOccs.clear();
        super.init(kb, ws, oa, seekInfo, senses);
    }
    
    /**
     * Covers the larger of the two distances plus the body's enclosing radius. For example, a
     * sepDist of 0.3, a comfort distance of 0.5 and a radius of 0.25 give 0.75.
     */
    public double getSensingRadius(KB kb, OccInfo oa) {
        return Math.max(d_sepDist, oa.oa.getComfortDist(kb, oa.squeezeFactor)) + oa.shapeAgents.getEnclosingRadius();
    }
    
    /**
     * Calculate a move and any influencing agents
     *  
     * @return a pair.  If no move needed, v1 is null, otherwise slide move.  If can not move,
     *  v1 is not null but has length zero.  v2 has the velocity limit.
     */
    @Override
    protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider ws, OccInfo oa, SeekInfo seekInfo, 
            Senses senses) {
        Vector3d slide = null;
        final Vector3d destDir = seekInfo.seekDir;
        double minGap = Double.MAX_VALUE;
        double gap;
        int influenceCount = 0;
        Vector3d moveVec;
        Vector3d sumMoveVecs = new Vector3d(0,0,0);
        double nearestSepDist = Double.MAX_VALUE;
        final Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oa);
        for (OccAgent ao : nearOccs) {
            // A zero separation distance for an occupant means it is ignored entirely.
            double sepDist = getSepDist(kb, oa, seekInfo, ao, d_sepDist);
            if (sepDist == 0) {
                continue;
            }
            gap = Inter.getOccGap(oa.shapeAgents, ao.getCollisionShape());
            // Thanks to short-circuiting, getMoveVec only runs for occupants already inside
            // sepDist that warrant separation. A null result means the agent is already clear of
            // that occupant. A zero vector means the agent is blocked; it is still counted but
            // adds nothing to the sum.
            if (gap < sepDist && shouldSeparate(kb, oa, seekInfo, ao, gap, sepDist) && 
                    (moveVec = getMoveVec(kb, oa, ws, ao, gap, sepDist)) != null) {
                sumMoveVecs.add(moveVec);                
                influenceCount++;
                d_influencingOccs.add(ao);
                if (gap < minGap) {
                    minGap = gap;
                }
                if (sepDist < nearestSepDist) {
                    nearestSepDist = sepDist;
                }
            }
        }
                
        double useMax = Double.POSITIVE_INFINITY;
        if (influenceCount > 0) {
            // average length of the move vecs
            useMax = sumMoveVecs.length() / influenceCount;
            sumMoveVecs = Util.projectAlongZ(oa.oa.getOcc().tri.plane, sumMoveVecs);
            // When the pushes cancel, len is 0 and the method falls through to the zero move with
            // a zero limit.
            double len = Util3D.safeNormalize(sumMoveVecs, 0);
                                    
            if (len > 0) {                
                slide = ws.slide(sumMoveVecs, true);
                if (slide.lengthSquared() == 0) {
                    // can't separate
                    return new Pair<>(new Vector3d(), 0.0);
                }
                
                
                // A slide that helps toward the destination, with no close occupant hit along it,
                // is left without a speed limit.
                if (seekInfo.seekDir != null && slide.dot(destDir) > 0) {                                    
                    if (!testNearHit(kb, oa, seekInfo, destDir, senses, slide)) {
                        // no near hit along the slide, so no velocity limit
                        useMax = Double.POSITIVE_INFINITY;
                    }
                }
                
                double gapTol = getGapTol(nearestSepDist);
                // The move is kept only if the agent is nearly touching or the push is sizeable.
                // With nearestSepDist 0.4, gapTol is 0.01, so the move needs minGap under 0.02 or
                // useMax over 0.02.
                if (minGap < 2*gapTol || useMax > 2*gapTol) {
                    // separation dist
                    useMax = oa.oa.getOcc().tri.project2dLength(useMax); 
                    return new Pair<>(slide, useMax);
                }
            }
            // can't separate
            return new Pair<>(new Vector3d(0,0,0), 0.0);
        }

        // Reached only when nothing influenced the agent: slide is still null and the limit is
        // infinite.
        return new Pair<>(slide, useMax);
    }
    
    @Override
    protected void getHighCostOccs(Consumer<OccAgent> addCandidate) {
        // Hands out the occupants found by the latest calcMove.
        for (OccAgent occ : d_influencingOccs) {
            addCandidate.accept(occ);
        }
    }

    /**
     * Return true if warrant movement for separation.
     */
    private boolean shouldSeparate(KB kb, OccInfo oa, SeekInfo seekInfo, OccAgent ao, 
            double gap, double sepDist) {
                
        int compare = InvSteerUtil.compare(kb, oa, ao);
        // A negative compare means this agent ranks higher than ao.
        if (compare < 0) {
            // higher priority agent doesn't separate for lower
            return false;
        }        
        
        // no separation when seeking away from the other agent
        if (compare == 0 && !d_forceSep && seekInfo.seekDir != null) {
            // dv points from this agent to ao, so a negative dot means the agent is already
            // seeking away from ao.
            Vector3d dv = Util3D.vector(oa.oa.getPos(), ao.getPos());
            double d = Util.dot2d(dv, seekInfo.seekDir);
            if (d < 0) {
                return false;
            }
        }
        
        if (compare > 0) {
            if (ao instanceof VehicleAgent) {
                // we're assisting ao, don't separate
                IGoalInstance gi =oa.oa.getCurrentGoalInstance(kb); 
                if (gi instanceof AssistOccupantsGoal.Instance) {
                    OccAgent currentClient = ((AssistOccupantsGoal.Instance)gi).getCurrentClient();
                    if (Objects.equals(currentClient, ao)) {
                        return false;
                    }
                }                    
            }
        }
        
        // separate if required by force or if other agent is higher priority and we are in collision
        // or if we are idle and needs to move for a non-idle, non-blocking agent
        return d_forceSep || compare > 0 ||
                // a vehicle does not separate when in collision
                (!(oa.oa instanceof VehicleAgent) && theUtil.le0(gap, getGapTol(sepDist))) ||
                (oa.oa.isWaiting(kb) && !ao.isWaiting(kb)
                    && !InvSteerUtil.getYieldToIdler(kb, ao, oa.oa));
    }

    /** gap that is good enough so we don't need to separate */
    private static double getGapTol(double sepDist) {
        // Capped at 0.01. For example, a sepDist of 0.05 gives 0.00625, while any sepDist of 0.08
        // or more gives 0.01.
        return Math.min(0.01, 0.125*sepDist);
    }

    /**
     * Separation distance to keep from ao: sepDist unless ao compares higher,
     * then the agent's comfort distance.
     */
    public static double getSepDist(KB kb, OccInfo oa, SeekInfo seekInfo, OccAgent ao, double sepDist) {
        // The same rule is used by calcMove and testNearHit, so each occupant gets one consistent
        // distance.
        if (InvSteerUtil.compare(kb, oa, ao) <= 0) {
            return sepDist;
        }
                
        return oa.oa.getComfortDist(kb, oa.squeezeFactor);
    }
    
    private static Vector3d getMoveVec(KB kb, OccInfo oa, WallSlider ws, OccAgent o, 
            double gap, double sepDist) {
        Vector3d moveVec;
        final Point3d oaPos = oa.oa.getPos();
        final Point3d oPos = o.getPos();

        // A unit 2D vector pointing from o toward this agent, which is the direction directly away
        // from o.
        Vector3d dv = Util.vector2d(o.getPos(), oa.oa.getPos());
        Util3D.safeNormalize(dv, 0.0);
        if (!o.isWaiting(kb)) {
            // A zero avoid direction (a stopped occupant the agent does not outrank) gives a dot
            // of 0 here, so that case uses the direct push below.
            Vector3d avoidDir = getAvoidDir(kb, o, oa.priority);
            // The agent lies ahead along o's avoid direction, so it steps sideways off that path
            // rather than straight away.
            if (Util.dot2d(avoidDir, dv) > 0) {
                // move sideways off the other agent's avoid direction
                double side = Util2D.cross(dv.x, dv.y, avoidDir.x, avoidDir.y);
                if (side == 0) {
                    side = 1;
                }
                Vector3d perp = new Vector3d(side * avoidDir.y, side * -avoidDir.x, 0);
                perp.normalize();
                Vector3d slidPerp = ws.slide(perp, true);
                // The wall-slid perpendicular is used only if it still moves away from o;
                // otherwise dv itself is slid, and a zero result means the agent is blocked.
                if (theUtil.gt0(Util.dot2d(slidPerp, dv), 1e-06)) {
                    set2d(dv, slidPerp);
                } else {
                    Vector3d slid = ws.slide(dv, true);
                    if (slid.lengthSquared() == 0) {
                        // blocked
                        return GeomConstants.VEC3D_ZERO;
                    }
                    set2d(dv, slid);
                }
                // Because dv is a unit vector, this is the sine of the angle between dv and the
                // avoid direction.
                double crossDist = Math.abs(Util2D.cross(avoidDir.x, avoidDir.y, dv.x, dv.y)) 
                        / Util.length2d(avoidDir);
                double rlen;
                // When dv runs along o's path, stepping sideways gains no clearance, so the agent
                // moves the plain shortfall sepDist - gap.
                if (theUtil.eq0(crossDist, 1e-06)) {
                    rlen = sepDist - gap;
                } else {
                    double pathDist = Math.sqrt(Inter2D.distSqToNearestPtOnLine(oPos.x, oPos.y, 
                            avoidDir.x, avoidDir.y, oaPos.x, oaPos.y));
                    double a = Inter.getDistToMoveFromPath(oa.shapeAgents, o.getCollisionShape()) + sepDist;
                    if (pathDist >= a) {
                        return null;
                    }
                    // The shortfall is divided by the sine and capped at a. For example, a=0.8,
                    // pathDist=0.2 and crossDist=0.5 give 1.2, which is capped to 0.8.
                    rlen = Math.min(a / crossDist - pathDist / crossDist, a);
                }
                dv.scale(rlen);
                return dv;
            }
        }
        moveVec = ws.slide(dv, true);
        // An unblocked push moves directly away by the shortfall, for example 0.5 - 0.2 = 0.3.
        if (moveVec.equals(dv)) {
            // not blocked
            // move directly away a distance of sepDist - gap
            moveVec.scale(sepDist - gap);
        } else {
            moveVec.z = 0;
            if (Util3D.safeNormalize(moveVec, 0) == 0) {
                // blocked
                return GeomConstants.VEC3D_ZERO;
            }
            // dsq is the squared distance from o to the line along the slid direction through this
            // agent, and slen is how far along that line o's foot point lies.
            double dsq = Inter2D.distSqToNearestPtOnLine(oaPos.x, oaPos.y, moveVec.x, moveVec.y, 
                    oPos.x, oPos.y);
            double slen = Math.sqrt(Math.max(0, Util.distSquared2d(oaPos, oPos) - dsq));
            // length to move to achieve desired separation
            double mlen = Inter.getDistToMoveFromPath(oa.shapeAgents, o.getCollisionShape()) + sepDist;
            double len = Math.sqrt(Math.max(0, mlen * mlen - dsq));                                                             
            // For example, a distance of 0.5 with a perpendicular of 0.3 gives slen 0.4. With mlen
            // 0.6, len is sqrt(0.27), about 0.52, so the move is about 0.12.
            double rlen = len - slen;

            if (rlen <= 0) {
                return null;
            }
            
            // dv is reused to hold the result instead of returning the slid vector itself.
            dv.set(moveVec);
            moveVec = dv;
            moveVec.scale(rlen);
        }
        return moveVec;
    }
    /**
     * Sets r to v; a v with a z component is flattened to the xy plane and renormalized.
     */   
    private static void set2d(Vector3d r, Vector3d v) {
        
        if (v.z == 0) {
            r.set(v);
            return;
        }
        r.set(v.x, v.y, 0);
        Util3D.safeNormalize(r, 0.0);
    }
    
    private static Vector3d getAvoidDir(KB kb, OccAgent o, double priority) {
        // cmp is at least zero when this agent's priority level is at least o's. A stopped o,
        // moving under 10% of its max velocity, then yields a zero avoid direction, and a moving o
        // falls through to its seek curve tangent.
        int cmp = OccPriority.compareLevels(priority, o.getPriority(kb));
        if (cmp >= 0) {
            if (o.getVel().length() < 0.1 * OccAgent.getMaxVel(kb, o.getOcc(), o.getVel())) {
                // other agent is stopped
                return GeomConstants.VEC3D_ZERO;
            }
        } else if (theUtil.gt0(o.getVel().length(), 0.1)) {
            // A higher-ranked o that is moving faster than 0.1 is avoided along its actual
            // velocity.
            return o.getVel();
        }
        return o.getSeekCurve().getTangent(0.0);
    }
    
    private static Point3d calcStopPos(KB kb, OccAgent other) {
        // The stop point lies along o's velocity at its stopping distance; with zero velocity, the
        // move stays zero and the stop point is o's own position.
        double stopDist = OccAgent.calcStopDist(other.getVel().length(), other.getMaxStopAccel(kb));
        Vector3d move = other.getVel();
        if (move.lengthSquared() > 0) {
            move.normalize();
        }
        
        move.scale(stopDist);
        // calc stopping pos
        Point3d stopPos = Util3D.add(other.getPos(), move);
        return stopPos;
    }
    
    private static Vector2d toDir2d(Vector3d v) {
        Vector2d r = new Vector2d(v.x, v.y);
        
        // A zero vector is left as zero instead of being divided by zero.
        double dsq = r.lengthSquared();
        if (dsq > 0) {
            r.scale(1/ Math.sqrt(dsq));
        }

        return r;
    }
    
    private static Point2d getPos2d(OccAgent o2) {        
        return toP2d(o2.getPos());
    }
    private static Point2d toP2d(Point3d pos) {        
        return new Point2d(pos.x, pos.y);
    }
    

    
    /**
     * Tests whether the nearest occupant hit along move comes within separation distance.
     */
    private boolean testNearHit(KB kb, OccInfo oa, SeekInfo seekInfo, Vector3d destDir, Senses senses, 
            Vector3d move) {
        List<Pair<OccAgent,Double>> hits =
                new ArrayList<>();
        
        senses.senseNearestOccHits(kb, FILTERID, oa, move, hits, null);
        
        if (hits.isEmpty()) {
            return false;
        }
        Pair<OccAgent, Double> nearest = hits.get(0);
                
        // The hit value is scaled by the agent's maximum velocity and compared with that
        // occupant's separation distance. For example, 0.4 times 1.2 gives 0.48, which is within
        // 0.5.
        return hits.get(0).v2 * oa.cache.maxVel <= getSepDist(kb, oa, seekInfo, 
                nearest.v1, d_sepDist);
    }

}
