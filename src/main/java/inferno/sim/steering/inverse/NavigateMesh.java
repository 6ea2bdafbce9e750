/*
 * Picks each step's movement for a simulated agent. It samples candidate directions, scores each
 * one with a weighted sum of behavior costs, and turns the winner into a Steer holding a velocity
 * and a facing. steer() reuses the cached Steer until the scheduled update time. Otherwise it
 * calls the top-level getLowestCostDir, which builds the agent's OccInfo, seek info, separation
 * and Senses, then runs the inner scoring loop. That baseline result may be replaced by a
 * tight-geometry retry, a vehicle ghost attempt, a squeeze retry or a raised-priority loop that
 * can exclude blocking agents from collision. Seek curves, path following, door crossings and time
 * limits are delegated to the ISeekCalc.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.NavigateMeshData;
import inferno.data2.NavigateMeshData.Behavior;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable
{
    static final long serialVersionUID = 1L;
    
    /**
     * The inner loop stops sampling further directions once a recorded direction's total cost is
     * at or below this value, so an almost cost-free early candidate wins without the rest being
     * scored.
     */
    private static final double LOWCOST_THRESHHOLD = 0.01;    
    private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;
    
    /**
     * Supplies seek curves, behavior weights, sample directions, separation and the seek cost; it
     * can be replaced through setSeekCostCalc.
     */
    private ISeekCalc d_seek;    
    /**
     * Each extra calculator adds an ADDITIONAL cost with weight 1 to every candidate, can widen
     * the agent sensing radius, and is re-initialised before every scoring pass; an empty varargs
     * call leaves this array empty.
     */
    private ICostCalc[] d_additionalCalcs;

    /**
     * Cached result and the sim time it stays valid until; together they limit recomputation to
     * once per reaction-time interval.
     */
    private Steer d_lastSteer = null;
    private double d_nextSteerTime = 0.0;

    public NavigateMesh(ISeekCalc seek, ICostCalc ... costCalcs)
    {
        d_seek = seek;
        d_additionalCalcs = costCalcs;
    }

    @Override
    public void doorCrossed(double tCrossed, OccAgent oa, DoorQueue doorQueue)
	{
	    d_seek.doorCrossed(tCrossed, oa, doorQueue);
	}

	@Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
    {
        return d_seek.generateSeekCurve(kb, oa);
    }
	
	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
	    return d_seek.getPathFollow(oa);
	}

    public String getName()
    {
        return "Inverse-steering Mesh Navigation";
    }
    
    /**
     * Only the strategy is swapped; a cached Steer is still returned until its update time, so the
     * new calculator takes effect at the next scheduled recompute.
     */
    public void setSeekCostCalc(ISeekCalc seekCost)
    {
        d_seek = seekCost;
    }
    
    @Override
    public double getTimeLimit(KB kb, OccAgent oa)
    {
        return d_seek.getTimeLimit(kb, oa);
    }
    
    // Steering is recomputed once the scheduled update time is reached
    private boolean isSteeringDirty(KB kb)
    {
        // A null cached steer forces a recompute; the 1e-6 tolerance lets a current time equal to
        // the scheduled time within rounding count as reached.
        return d_lastSteer == null || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1e-6);
    }
    
    /**
     * Between updates the same Steer object is returned. Otherwise the lowest-cost Dir is turned
     * into a velocity and a facing, stored, and the next update is scheduled from the occupant's
     * reaction time.
     */
    @Override
    public Steer steer(KB kb, OccAgent oa, SeekCurve curve, Predicate<OccAgent> idleFilter)
    {
        if (!isSteeringDirty(kb))
            return d_lastSteer;
        
        Dir dir = getLowestCostDir(kb, oa, curve, idleFilter);

        double speed = dir.speed;
        // Heading is the unit direction scaled by speed, e.g. dir (1,0,0) at 1.2 m/s gives
        // (1.2,0,0); zero speed yields a zero vector, which the facing branches test.
        Vector3d heading = Util3D.scale(dir.dir, speed);

        assert Util.isValid(heading);

        Vector3d dirFacing;
        // Waiting agents face along their own motion, or keep their current facing when not
        // moving, and ignore the curve direction.
        if (oa.isWaiting(kb))
        {
            dirFacing = heading.lengthSquared() == 0 ? oa.getDirFacing() : Util3D.normalize(heading);
        }
        else
        {
            // Tangent at the start of the seek curve; stationary agents without an orientation
            // face it, and when the heading opposes it (negative dot) the facing is the reversed
            // heading, so an agent backing up keeps facing along the flow.
            Vector3d flowDir = curve.curve.getTangent(0.0);
            
            if (dir.orient != null && dir.orient.lengthSquared() != 0) // use the orientation chosen with the direction when there is one
                dirFacing = new Vector3d(dir.orient);
            else if ((false) && oa.getOcc().bodyShape instanceof PolygonShape
                    && heading.lengthSquared() == 0)
                dirFacing = oa.getDirFacing();
            else if (heading.lengthSquared() == 0)
                dirFacing = flowDir;
            else if (heading.dot(flowDir) < 0)
                dirFacing = Util3D.negate(heading);
            else
                dirFacing = new Vector3d(heading);
            // The branches that build a new Vector3d make this in-place normalize leave heading
            // and dir.orient untouched.
            dirFacing.normalize();
        }

        InvSteerMeta prevMeta = null;
        boolean tightGeometry = false;
        // The direction's meta is passed on only when it is valid for this KB; otherwise the Steer
        // gets a null meta and tight geometry off.
        if (dir.meta.isValidMeta(kb))
        {
            prevMeta = dir.meta;
            tightGeometry = dir.meta.tightGeometry;
        }
        // Only the first avoided agent is passed on, and an empty array becomes a single null
        // entry, so the Steer always receives a one-element array.
        OccAgent avoidOa = dir.avoidOccs.length == 0 ? null : dir.avoidOccs[0];
        d_lastSteer = new Steer(prevMeta, heading, dirFacing, dir.priority, dir.squeezeFactor, dir.collisionFilter, tightGeometry, new OccAgent[] { avoidOa });
        d_nextSteerTime = oa.calcNextUpdate(kb, oa.getOcc().reacTime);
        return d_lastSteer;
    }

    /**
     * Builds the baseline OccInfo (squeeze 1.0, lowered priority, no collision exclusions, tight
     * geometry off), runs the seek init before separation and seek info are queried, and scores
     * the seek directions. The remainder decides whether that baseline stands or escalates to
     * tight geometry, free pass, squeezing or raised priority.
     */
    private Dir getLowestCostDir(KB kb, OccAgent oa, SeekCurve curve, Predicate<OccAgent> idleFilter)
    {
        if (KB.DEBUG_STEERING && oa.isSelected())
            System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
        
        // Returns (shape used with free pass, default shape); for non-vehicles, or vehicles
        // without a free pass, both members are the same object.
        BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> shapeFn = (a, tightGeometry) ->
        {
            boolean freePass = a instanceof VehicleAgent && ((VehicleAgent)a).getFreePass();
            IAgentBodyShape shapeCollision = a.getGeomCollisionShape(kb, false, tightGeometry);
            IAgentBodyShape shapeCollisionFreePass = freePass ? a.getGeomCollisionShape(kb, true, tightGeometry) : shapeCollision;
            return new Pair<>(shapeCollisionFreePass, shapeCollision);
        };
        Pair<IAgentBodyShape, IAgentBodyShape> shapes = shapeFn.apply(oa, false);
        OccInfo oi = new OccInfo(oa, oa.getShape(), 1.0, shapes.v1, shapes.v2, OccPriority.lower(oa.getOcc().priority), Filters.acceptAll(),
                InvSteerUtil.getSteerMeta(oa).raisedPriorityFilter,
                new OccInfo.CachedData(kb, oa), false);
        d_seek.init(kb, oi, curve.curve);
        
        IdleSeparation sep = d_seek.getSeparation(kb, oi);
        SeekInfo seekInfo = d_seek.getSeekInfo(kb, oi, curve);
        double sensingRadius = sep.getSensingRadius(kb, oi);
        // Polygon bodies sense out to 2.2 times their enclosing radius, e.g. radius 2 m gives 4.4
        // m, before the maxima below can enlarge it.
        if (oi.oa.getOcc().bodyShape instanceof PolygonShape)
        	sensingRadius = 2 * oi.oa.getOcc().bodyShape.getEnclosingRadius() * 1.1;  // Diameter, with 10% extra
        // The final radius is the largest of the separation or polygon radius, the AvoidOccs
        // radius and every additional calculator's radius.
        sensingRadius = Math.max(sensingRadius, AvoidOccs.getSensingRadius(kb, oi, sep.getSepDist()));
        for (ICostCalc calc : d_additionalCalcs)
        {
	        double radius = calc.getOccSensingRadius(kb, oa); 
	        if (radius > sensingRadius)
	        	sensingRadius = radius;
        }
        
        double fov = d_seek.getSensingFOV(kb, oi);
        double wallSensingRadius = SeekWallSeparation.getWallSensingRadius(kb, oi, fov);
        List<Senses.AgentFilter> agentSenseFilters = new ArrayList<>();
        // This filter is registered under IdleSeparation.FILTERID; getSpeedFromDensity later
        // queries nearby agents by the same id.
        agentSenseFilters.add(new Senses.AgentFilter(IdleSeparation.FILTERID, idleFilter, sensingRadius, fov));
        
        Senses.AgentFilter laneSenseFilter = LaneBehavior.getAgentFilter(oi, seekInfo);
        if (laneSenseFilter != null)
            agentSenseFilters.add(laneSenseFilter);
        
        InvSteerMeta senseMeta = InvSteerUtil.getSteerMeta(oa);
        // Sense memory from the stored meta is reused when present; every returned InvSteerMeta
        // stores senses.getMemory() so it can carry into the next step.
        Senses senses = new Senses(kb, senseMeta.senseMemory != null ? senseMeta.senseMemory : new Senses.Memory(), oa, curve.curve, curve.wallSlider, wallSensingRadius, agentSenseFilters);
        // Separation is initialised only after Senses exists because it reads from it.
        sep.init(kb, curve.wallSlider, oi, seekInfo, senses);
        
        // Default sampling; the raised-priority loop instead requests NO360 | KEEPMOVING samples.
        int option = 0;
        Vector3d[] seekDirs = d_seek.getSeekDirs(kb, oi, seekInfo, sep, option);
        Dir dir = getLowestCostDir(kb, oi, seekInfo, seekDirs, senses, sep);

        InvSteerMeta meta = InvSteerUtil.getSteerMeta(oa);
        // True only for a vehicle stuck for at least 0.25 s while the stored raised-priority
        // window has not ended; an end time of 0 counts as no end set.
        boolean stuckByNonYieder = (oi.oa instanceof VehicleAgent) && ((VehicleAgent)(oi.oa)).isStuckForAtLeast(kb, 0.25) && (meta.tRaisedPriorityEnd == 0 || kb.getCurrentSimTime() <= meta.tRaisedPriorityEnd);

        // The free pass is cleared before the decision below and set again from the getFreePass
        // result, so it never carries over unchecked.
        if (oa instanceof VehicleAgent)
            ((VehicleAgent)oa).setFreePass(false);
        // Escalation needs the agent to be seeking and past tRaisedPriorityBegin, blocked by
        // agents or stuck, and then either stuck, stopped, not heading forward, a lane leader, or
        // turning away from its current velocity.
        BiPredicate<Dir, OccInfo> raisedAllowedWithOccs = (d, i) ->
            seekInfo.seeking && (stuckByNonYieder || d.avoidOccs.length > 0) 
            && kb.getCurrentSimTime() >= meta.tRaisedPriorityBegin
            && (stuckByNonYieder
                    || theUtil.eq0(d.speed * d.speed, 1e-6) // not moving
                    || theUtil.le0(d.dir.dot(seekInfo.seekDir), 1e-9) // not going forward
                    || d.meta.isLaneLeader
                    || checkAngleToCurVel(d, i.oa.getVel(), meta.tRaisedPriorityEnd, kb.getCurrentSimTime())
                    );
        // Same test without requiring blocking agents and without the lane-leader case; it judges
        // whether a tight-geometry result still needs help.
        BiPredicate<Dir, OccInfo> raisedAllowed = (d, i) ->             
            seekInfo.seeking 
            && kb.getCurrentSimTime() >= meta.tRaisedPriorityBegin
            && (stuckByNonYieder
                    || theUtil.eq0(d.speed * d.speed, 1e-6) // not moving
                    || theUtil.le0(d.dir.dot(seekInfo.seekDir), 1e-9) // not going forward
                    || checkAngleToCurVel(d, i.oa.getVel(), meta.tRaisedPriorityEnd, kb.getCurrentSimTime())
                    );
        // Tight geometry is tried only when walls, not agents, block the direction and the agent
        // has a tight representation.
        BiPredicate<Dir, OccInfo> tightAllowed = (d, i) ->            
                d.avoidOccs.length == 0 && i.oa.hasTightGeomRepresentation()
                && raisedAllowed.test(d, i);
        boolean allowed = raisedAllowedWithOccs.test(dir, oi);
        boolean allowedTight = tightAllowed.test(dir, oi);
        
        // Rescores the old sample directions with the agent's tight shapes; it returns the result
        // only when that direction no longer qualifies for raising, i.e. it makes progress, and
        // null otherwise or when no tight representation exists.
        QuadFunction<OccInfo, Dir, Vector3d [], IdleSeparation, Pair<Dir, OccInfo>> searchTightGeometry = (origOi, origDir, oldSeekDirs, seps) ->
        {
            if (!origOi.oa.hasTightGeomRepresentation())
                return null;
            Pair<IAgentBodyShape, IAgentBodyShape> tightShapes = shapeFn.apply(oa, true);
            OccInfo oiTight = new OccInfo(origOi.oa, origOi.shapeAgents, origOi.squeezeFactor, tightShapes.v1, tightShapes.v2, origOi.priority, origOi.collisionFilter, origOi.raisedPriorityFilter, origOi.cache, true);
            Dir tightDir = getLowestCostDir(kb, oiTight, seekInfo, oldSeekDirs, senses, seps);
            return !raisedAllowed.test(tightDir, oiTight) ? new Pair<Dir, OccInfo>(tightDir, oiTight) : null;            
        };

        // Tight search runs while still within persistTime of an earlier stuck-on-walls start, or
        // when the current result qualifies for tight geometry.
        boolean outer = (!Double.isNaN(meta.tStuckOnWallsBegin) && kb.getCurrentSimTime() <= meta.tStuckOnWallsBegin + oi.oa.getOcc().persistTime) || allowedTight;
        Pair<Dir, OccInfo> searchedTightSeek = outer ? searchTightGeometry.apply(oi, dir, seekDirs, sep) : null;
        if (searchedTightSeek != null) 
        {
            dir = searchedTightSeek.v1; 
            // A usable tight-geometry direction replaces the baseline and suppresses priority
            // escalation for this step.
            allowed = false;
        }
        
        // An existing stuck-on-walls start is kept, e.g. start 10.0 s at time 10.4 s stays 10.0,
        // otherwise the current time is used; NaN when no tight result was taken, which clears the
        // timer.
        double curTStuckWalls = (searchedTightSeek != null ? (Double.isNaN(meta.tStuckOnWallsBegin) ? kb.getCurrentSimTime() : meta.tStuckOnWallsBegin) : Double.NaN);
        
        if (!allowed)
        {
            // No escalation: the result keeps the stored tRaisedPriorityBegin, sets the first time
            // slot to 0, uses a reject-all raised filter, and marks tight geometry whenever a
            // stuck-on-walls time is set.
            return new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor, dir.avoidOccs, dir.collisionFilter, new InvSteerMeta(0, meta.tRaisedPriorityBegin, Filters.rejectAll(), senses.getMemory(), dir.meta.memento, !Double.isNaN(curTStuckWalls), curTStuckWalls, dir.meta.isLaneLeader), dir.orient);
        }

        AvoidOccs.FreePassResult basicFreePassResult;
        // When this agent is the designated cycle breaker and any blocker belongs to the cycle it
        // should break, a pass is granted without asking AvoidOccs.
        if (kb.getCycleBreaker().isCycleBreaker(oa) && containsAny(kb.getCycleBreaker().getCycleToBreak(oa), Arrays.asList(dir.avoidOccs)))
            basicFreePassResult = AvoidOccs.FreePassResult.pass();
        else
            basicFreePassResult = AvoidOccs.getFreePass(kb, oa, senses, dir.avoidOccs, seekInfo, dir.meta.isLaneLeader);
        // The vehicle's flag follows the result, which changes the shapes shapeFn builds and
        // whether wall cost can reject candidates in later scoring.
        if (oa instanceof VehicleAgent)
            ((VehicleAgent)oa).setFreePass(basicFreePassResult.freePass);
        
        // Forward means a positive dot with the seek direction; forwardMoving also requires speed
        // squared above 1e-6, i.e. speed above about 0.001.
        Predicate<Vector3d> forward = v -> theUtil.gt0(v.dot(seekInfo.seekDir), 1e-9);
        Predicate<Dir> forwardMoving = d -> forward.test(d.dir) && theUtil.gt0(d.speed * d.speed, 1e-6);
    	
        // Without a free pass the agent stays at lowered priority; a stuck vehicle clipping the
        // boundary may first try ghosting, and non-vehicles may retry squeezed.
        if (!basicFreePassResult.freePass)
        {
        	if (stuckByNonYieder && oa instanceof VehicleAgent
	    			&& kb.clipsBoundary(oa.getOcc(), oi.shapeGeom, 0.1 * oi.shapeGeom.getEnclosingRadius()))
	    	{
	    		// give one last chance for complete ghosting
	    		VehicleAgent va = (VehicleAgent)oa;
	    		// The free pass is set before shapeFn so the rebuilt shapes use free-pass
	    		// geometry; it is turned off again if the ghost direction does not move forward.
	    		va.setFreePass(true);
	    		Pair<IAgentBodyShape, IAgentBodyShape> shapes2 = shapeFn.apply(oa, oi.tightGeometry);
	            oi = new OccInfo(oi.oa, oi.shapeAgents, oi.squeezeFactor, shapes2.v1, shapes2.v2, oi.priority, oi.collisionFilter, oi.raisedPriorityFilter, oi.cache, oi.tightGeometry);
	    		Dir ghostDir = getLowestCostDir(kb, oi, seekInfo, d_seek.getSeekDirs(kb, oi, seekInfo, sep, option), senses, sep);
	    		if (forwardMoving.test(ghostDir))
	    			return new Dir(ghostDir.dir, ghostDir.speed, ghostDir.priority, ghostDir.squeezeFactor, ghostDir.avoidOccs, ghostDir.collisionFilter, new InvSteerMeta(0, 0, oi.raisedPriorityFilter, senses.getMemory(), ghostDir.meta.memento, oi.tightGeometry, curTStuckWalls, ghostDir.meta.isLaneLeader), ghostDir.orient);
	    		else
	    			va.setFreePass(false);
	    	}
        	
    		// Squeezing rebuilds the agent shape from the collision factor for the squeeze the
    		// baseline chose, then redoes separation, sample directions and scoring with that
    		// shape.
    		if (!(oa instanceof VehicleAgent) && dir.squeezeFactor != 1) // shrink not allowed for vehicles
	        {
                double odrMult = oi.oa.getOcc().getCollisionFactor(dir.squeezeFactor);
	            oi = new OccInfo(oi.oa, oi.oa.getCollisionShape(odrMult), dir.squeezeFactor, oi.shapeGeom, oi.shapeGeomDefault, oi.priority, oi.collisionFilter, oi.raisedPriorityFilter, oi.cache, oi.tightGeometry);
	            sep = d_seek.getSeparation(kb, oi);
	            sep.init(kb, curve.wallSlider, oi, seekInfo, senses);
	            seekDirs = d_seek.getSeekDirs(kb, oi, seekInfo, sep, option);
	            dir = getLowestCostDir(kb, oi, seekInfo, seekDirs, senses, sep);
	    	}
	        // The blocker list becomes the single agent named by the free-pass result, and
	        // priority stays at the lowered value in oi.
	        return new Dir(dir.dir, dir.speed, oi.priority, dir.squeezeFactor, new OccAgent[]{ basicFreePassResult.avoidOcc }, dir.collisionFilter, new InvSteerMeta(0, 0, Filters.rejectAll(), senses.getMemory(), dir.meta.memento, oi.tightGeometry, curTStuckWalls, dir.meta.isLaneLeader), dir.orient);
        }

        // Reached only when a free pass was granted; the agent is rescored at raised priority with
        // minimum squeeze.
        double raisedPriority = OccPriority.raise(oi.priority);
        // Starts from the previous step's collision filter so exclusions already made persist, or
        // accepts all agents when there is no previous steer.
        Predicate<OccAgent> raisedCollisionFilter = oa.getLastSteer() != null ? oa.getLastSteer().collisionFilter : Filters.acceptAll();
        Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(meta, dir.avoidOccs);
        // Wraps a raised result with a first time slot of now plus persistTime, e.g. 30 s plus 1.5
        // s gives 31.5 s, and a raised filter built from the given blockers.
        TriFunction<Dir, OccInfo, OccAgent[], Dir> raisedResult = (raisedDir, newOi, freePassOcc) ->
                new Dir(raisedDir.dir, raisedDir.speed, raisedDir.priority, raisedDir.squeezeFactor, raisedDir.avoidOccs, raisedDir.collisionFilter, new InvSteerMeta(kb.getCurrentSimTime() + oa.getOcc().persistTime, 0, getRaisedPriorityFilter(meta, freePassOcc), senses.getMemory(), raisedDir.meta.memento, newOi.tightGeometry, curTStuckWalls, raisedDir.meta.isLaneLeader), raisedDir.orient);
        OccAgent[] freePassOcc;
        Vector3d [] seekDirs2;
        Dir dir2;

        // Each pass rebuilds OccInfo at minimum squeeze, raised priority and the current collision
        // filter, then rescores. It exits on a changed priority or forward motion. Otherwise the
        // first pass either returns or switches the filter to reject the blockers, and the second
        // pass then always returns at the alwaysTrue test, so there are at most two passes.
        while (true)
        {
            double persodrMult = oi.oa.getOcc().getCollisionFactor(oi.oa.getOcc().minSqueezeFactor);
            Pair<IAgentBodyShape, IAgentBodyShape> shapes2 = shapeFn.apply(oa, oi.tightGeometry);  
            oi = new OccInfo(oi.oa, oi.oa.getCollisionShape(persodrMult), oi.oa.getOcc().minSqueezeFactor, shapes2.v1, shapes2.v2, raisedPriority, raisedCollisionFilter, raisedPriorityFilter, oi.cache, oi.tightGeometry);
            
            sep = d_seek.getSeparation(kb, oi);
            sep.init(kb, curve.wallSlider, oi, seekInfo, senses);
            seekDirs2 = d_seek.getSeekDirs(kb, oi, seekInfo, sep, ISeekCalc.SAMPLEOPT_NO360 | ISeekCalc.SAMPLEOPT_KEEPMOVING);
            dir2 = getLowestCostDir(kb, oi, seekInfo, seekDirs2, senses, sep);
            freePassOcc = dir.avoidOccs;

            // A raise that gives a priority different from the occupant's own is accepted at once.
            if (oa.getOcc().priority != oi.priority)
                break;
            else if (forwardMoving.test(dir2))
                break;

            // Still inside the earlier raised window: try tight geometry, otherwise stand still;
            // polygon bodies keep the baseline direction with zero speed, others get a zero
            // vector.
            if (oa.getLastSteer() != null && kb.getCurrentSimTime() < meta.tRaisedPriorityEnd)
            {
                Pair<Dir, OccInfo> altSeek = searchTightGeometry.apply(oi, dir2, seekDirs2, sep);
                if (altSeek != null)
                    return raisedResult.apply(altSeek.v1, altSeek.v2, freePassOcc);
                Vector3d freePassPoint = oi.oa.getOcc().bodyShape instanceof PolygonShape ? dir.dir : new Vector3d(0, 0, 0);
                // The existing window end is kept rather than extended, so the agent waits out the
                // same window.
                return new Dir(freePassPoint, 0, dir2.priority, dir2.squeezeFactor, dir2.avoidOccs, dir2.collisionFilter, new InvSteerMeta(meta.tRaisedPriorityEnd, 0, getRaisedPriorityFilter(meta, freePassOcc), senses.getMemory(), dir2.meta.memento, oi.tightGeometry, curTStuckWalls, dir2.meta.isLaneLeader), dir2.orient);
            }

            // With blockers already excluded, or none to exclude, the lowered baseline is returned
            // and the second time slot is set to now plus persistTime.
            if (!Filters.alwaysTrue(raisedCollisionFilter) || dir.avoidOccs.length <= 0)
                return new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor, dir.avoidOccs, dir.collisionFilter, new InvSteerMeta(0, kb.getCurrentSimTime() + oa.getOcc().persistTime, Filters.rejectAll(), senses.getMemory(), dir.meta.memento, oi.tightGeometry, curTStuckWalls, dir.meta.isLaneLeader), dir.orient);

            if (KB.DEBUG_STEERING)
                System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n", kb.getCurrentSimTime(), oa.getOcc().name);
            // Blocking agents are removed from collision for the next pass, making this agent pass
            // through them.
            raisedCollisionFilter = Filters.reject(dir.avoidOccs);
        }

        // After a break that is not forward motion, a tight-geometry result is preferred when one
        // makes progress.
        if (oi.oa.hasTightGeomRepresentation() && !forwardMoving.test(dir2))
        {
            searchedTightSeek = searchTightGeometry.apply(oi, dir2, seekDirs2, sep);
            if (searchedTightSeek != null)
                return raisedResult.apply(searchedTightSeek.v1, searchedTightSeek.v2, freePassOcc);
        }
        return raisedResult.apply(dir2, oi, freePassOcc);
    }
    
    /**
     * True only inside the raised window when the chosen direction differs from the current
     * velocity by at least 22.5 degrees (cos π/8 ≈ 0.924); e.g. a perpendicular direction has dot
     * 0 and passes. Zero velocity returns false.
     */
    private boolean checkAngleToCurVel(Dir dir, Vector3d vel, double tRaisedPriorityEnd, double t)
    {
        if (tRaisedPriorityEnd < t)
            return false;
        if (theUtil.eq(vel.length(), 0, 1e-6))
            return false;
        Vector3d dirNorm = new Vector3d(dir.dir);
        Vector3d velNorm = new Vector3d(vel);
        dirNorm.normalize();
        velNorm.normalize();
        return theUtil.le(dirNorm.dot(velNorm), Math.cos(Math.PI / 8), 1e-6);
    }

    /**
     * True as soon as any element of the second collection is in the first; an empty second
     * collection gives false.
     */
    private static boolean containsAny(Collection<?> list1, Collection<?> list2)
    {
        for (Object obj : list2)
            if (list1.contains(obj))
                return true;
        return false;
    }
    
    private Vector3d rotate(Vector3d v, double theta)
    {
        double xnew = v.x * Math.cos(theta) - v.y * Math.sin(theta);
        double ynew = v.x * Math.sin(theta) + v.y * Math.cos(theta);
        return new Vector3d(xnew, ynew, v.z);
    }
    
    /**
     * Merges the arrays in order without duplicates, then ORs an accept filter over them with the
     * filter already stored in the meta.
     */
    private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta meta, OccAgent[] ... avoidOccs)
    {
        List<OccAgent> list = new ArrayList<>();
        if (avoidOccs.length > 0)
        {
            list.addAll(Arrays.asList(avoidOccs[0]));
            for (int i = 1; i < avoidOccs.length; i++)
                for (OccAgent a : avoidOccs[i])
                    if (!list.contains(a))
                        list.add(a);
        }
        return Filters.or(Filters.accept(list), meta.raisedPriorityFilter);
    }
    
    private static double dist2d(Point3d p1, Point3d p2)
    {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Caps speed by local crowd density. The cached max is used when there is no seek direction,
     * when the preferred velocity has no horizontal part (e.g. purely vertical), or when the
     * measured density is 0. A null preference falls back to the seek curve tangent.
     */
    private double getSpeedFromDensity(KB kb, OccInfo oi, Vector3d velPreferred, Senses senses, SeekInfo seekInfo)
    {
    	if (seekInfo.seekDir == null)
            return oi.cache.maxVel;
    	
        if (velPreferred == null)
        	velPreferred = seekInfo.seekCurve.getTangent(0);
        Vector2d vel2d = new Vector2d(velPreferred.x, velPreferred.y);
        if (Util2D.safeNormalize(vel2d, 1e-9) == 0.0)
        	return oi.cache.maxVel;
        Collection<OccAgent> inRange = senses.getNearOccs(IdleSeparation.FILTERID, oi);
        List<Pair<OccAgent, Point3d>> idleSenses = new ArrayList<>();
        for (OccAgent a : inRange)
        	idleSenses.add(new Pair<>(a, a.getPos()));
        double density = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), vel2d, idleSenses).density;
        if (density == 0)
        	return oi.cache.maxVel;
        return OccAgent.getMaxVel(kb, oi.oa.getOcc(), density, velPreferred);
    }

    /**
     * Scores each candidate direction in order and keeps the cheapest, with a higher travel speed
     * breaking cost ties. It returns the best direction with its speed, blockers, squeeze factor
     * and orientation; every call needs a non-empty dirs array.
     */
    private Dir getLowestCostDir(KB kb, OccInfo oi, SeekInfo seekInfo, Vector3d[] dirs, Senses senses, IdleSeparation sep)
    {
        // The density speed cap replaces the cached max speed, so CostAccum starts each candidate
        // from the capped value.
        if (!sep.isSeparating())
        {
        	// Adjust max speed in crowded areas.
            double maxSpd = getSpeedFromDensity(kb, oi, oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0), senses, seekInfo);
            oi = new OccInfo(oi.oa, oi.shapeAgents, oi.squeezeFactor, oi.shapeGeom, oi.shapeGeomDefault, oi.priority, oi.collisionFilter, oi.raisedPriorityFilter, new OccInfo.CachedData(maxSpd, oi.cache.currVel), oi.tightGeometry);
        }

        // Calculators are initialised on every pass because oi, and with it shapes and priority,
        // can differ between calls.
        for (ICostCalc calc : d_additionalCalcs)
            calc.init(kb, oi, seekInfo, senses);

        boolean highPriority = OccPriority.isLocallyHighest(oi.priority);
        
        // Separating agents get default weights and no seek cost.
        ISeekCalc seek = null;
        if (!sep.isSeparating())
            seek = d_seek;

        BehaviorWeights weights = seek != null ? seek.getWeights(kb, oi) : new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape);
        LaneBehavior laneBehavior = weights.laneBehavior != 0 && seekInfo.seekDir != null ?
                new LaneBehavior(kb, oi, senses, seekInfo, !sep.isSeparating()) :
                null;
        boolean laneLeader = false;
        // Corner behavior is left out while in counterflow.
        CornerBehavior corner = weights.cornerBehavior != 0 && !(laneBehavior != null && laneBehavior.isInCounterFlow()) ?
                new CornerBehavior(kb, oi, seekInfo, senses) :
                null;
        AvoidOccs avoidOccs = weights.avoidOccs != 0 ? new AvoidOccs(kb, oi, senses, seekInfo, sep.getSepDist(), true) : null;
        // Seek and wall separation apply only while seeking, moving and not separating; wall
        // separation is also dropped at locally highest priority.
        SeekSeparation seekSeparation = seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && weights.seekSep != 0 ? new SeekSeparation(kb, oi, seekInfo, senses) : null;
        SeekWallSeparation wallSeparation = seekInfo.seekDir != null && !sep.isSeparating() && oi.cache.currVel > 0 && !highPriority && weights.seekWallSep != 0 ? new SeekWallSeparation(kb, oi, seekInfo, senses) : null;
        AvoidWalls wallAvoider = weights.avoidWalls != 0 ? new AvoidWalls(kb, oi, senses, seekInfo) : null;
        PassBehavior passBehavior = weights.pass != 0 && PassBehavior.isNeeded(kb, oi, seekInfo, senses, laneBehavior != null && laneBehavior.isInCounterFlow()) ? new PassBehavior() : null;
        // Passed to AvoidOccs: vehicles reject the agents separation is reacting to; other agents
        // get constant false when separating and constant true otherwise.
        Predicate<OccAgent> excludeIdlers;
        if (oi.oa instanceof VehicleAgent)
            excludeIdlers = Filters.reject(sep.getInfluencingOccs());
        else
            excludeIdlers = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();

        // The separation move vector is inserted right after the preferred direction, e.g. [p,a,b]
        // becomes [p,m,a,b], so it is scored second.
        if (dirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0)
        {
            Vector3d[] dir2 = new Vector3d[dirs.length + 1];
            dir2[0] = dirs[0];
            dir2[1] = sep.getMoveVec();
            Util3D.safeNormalize(dir2[1], 1e-9);
            for (int i = 1; i < dirs.length; i++)
                dir2[i + 1] = dirs[i];
            dirs = dir2;
        }

        
        dirs = addVehicleDirs(kb, oi, dirs, laneBehavior != null && laneBehavior.isInCounterFlow());
        // The first entry is the preferred direction and may be null; CostAccum and several
        // behaviors compare against it.
        Vector3d preferredDir = dirs[0];

        boolean freePass = false;
        if (oi.oa instanceof VehicleAgent)
            freePass = ((VehicleAgent)oi.oa).getFreePass();
        
        Vector3d bestDir = null;
        CostAccum accum = new CostAccum(oi, preferredDir);
        // Each candidate collects costs in a fixed behavior order; any add returning false
        // abandons it as unable to beat the best so far, and continue outer does the same from the
        // inner calculator loop.
        outer: for (int i = 0; i < dirs.length; i++)
        {
            Vector3d dir = dirs[i];
            if (dir != null)
            {
                Vector3d dir2 = AvoidWalls.adjustDir(kb, oi.oa, senses, dir);
                // skip directions that the walls reduce to nothing or turn into a disallowed direction
                if (!dir2.epsilonEquals(dir, 1e-6) && (dir2.lengthSquared() == 0 || seek != null && !seek.isDirectionAllowed(kb, oi.oa, preferredDir, dir2)))
                    continue;
                dir = dir2;
            }

            // Alias of oi for this candidate; scoring uses this name throughout.
            OccInfo oiIter = oi;

            accum.newDir(oiIter, dir);

            if (seek != null)
            {
                double[] d = seek.getCost(kb, oiIter, senses, seekInfo, preferredDir, dir);
                if (!accum.add(Behavior.SEEK, weights.seek, d))
                    continue;
            }
            // Null for candidates pointing away from the preferred direction, so those candidates
            // add no high-cost agents.
            Consumer<OccAgent> highCostConsumer = accum.getHighCostOccConsumer();
            if (seekSeparation != null)
            {
                double[] d = seekSeparation.getCost(kb, oiIter, senses, seekInfo, dir, highCostConsumer);
                if (!accum.add(Behavior.SEEKSEP, weights.seekSep, d))
                    continue;
            }
            if (wallSeparation != null)
            {
                double[] d = wallSeparation.getCost(kb, oiIter, senses, seekInfo, dir);
                if (!accum.add(Behavior.SEEKWALLSEP, weights.seekWallSep, d))
                    continue;
            }
            if (passBehavior != null)
            {
                double[] d = passBehavior.getCost(kb, oiIter, senses, seekInfo, dir, highCostConsumer);
                if (!accum.add(Behavior.PASS, weights.pass, d))
                    continue;
            }
            IdleSeparation idleSep = sep;
            if (idleSep.isSeparating())
            {
                double[] d = idleSep.getCost(kb, oiIter, senses, seekInfo, dir, highCostConsumer);
                // Separation cost always has weight 1, independent of BehaviorWeights.
                if (!accum.add(Behavior.SEP, 1, d))
                    continue;
            }
            if (wallAvoider != null)
            {
                // Wall cost is skipped for the preferred direction of circular agents without
                // tight geometry; it is always scored for other candidates, null directions,
                // polygon bodies and tight agents.
                if (i != 0 || dir == null || oi.oa.getOcc().bodyShape instanceof PolygonShape || oi.oa.hasTightGeomRepresentation())
                {
                    double[] d = wallAvoider.getCost(kb, oiIter, senses, seekInfo, idleSep.isSeparating(), dir);
                    // vehicles keep evaluating directions that run into walls
                    if ((!accum.add(Behavior.AVOIDWALLS, weights.avoidWalls, d) || (d[0] >= 1.0 && !freePass))
                            && !(oi.oa instanceof VehicleAgent))
                        continue;
                }
            }
            if (avoidOccs != null)
            {
                double[] d = avoidOccs.getCost(kb, oiIter, senses, seekInfo, dir, excludeIdlers, sep.getSepDist(), highCostConsumer);
                // A null cost means the behavior abstains for this direction and the candidate
                // continues.
                if (d != null && !accum.add(Behavior.AVOIDOCCS, weights.avoidOccs, d))
                    continue;
            }
            
            if (laneBehavior != null)
            {
                double[] d =  laneBehavior.getCost(kb, oiIter, senses, seekInfo, dir);
                if (d != null)
                {
                    // Updated by every candidate that reaches lane behavior with a cost, so it
                    // reflects the last such candidate, not necessarily the best one.
                    laneLeader = laneBehavior.isLaneLeader();
                    
                    // Debug data is published only for the selected agent, the only case where
                    // navMeshData exists.
                    if (accum.navMeshData != null)
                        kb.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", laneBehavior);
                    if (!accum.add(Behavior.LANEBEHAVIOR, weights.laneBehavior, d)) 
                        continue;
                }
            }
            if (corner != null)
            {
                double[] d = corner.getCost(dir, oiIter, seekInfo, !sep.isSeparating(), sep.getSepDist(), preferredDir);
                if (d != null && !accum.add(Behavior.CORNERBEHAVIOR, weights.cornerBehavior, d))
                    continue;
            }

            for (ICostCalc calc : d_additionalCalcs)
            {
                double[] d = calc.getCost(kb, oiIter.oa, senses, seekInfo, dir);
                if (!accum.add(Behavior.ADDITIONAL, 1, d))
                    continue outer;
            }

            // A candidate that survives every add beat or tied-faster the previous best, so it
            // becomes the new best.
            accum.record(i);
            bestDir = dir;
            if (accum.dirCost <= LOWCOST_THRESHHOLD)
                break;
        }
        accum.finalizeData(kb);
        
        kb.getProps().setDbgFunc(oi.oa.getOcc(), "COUNTERFLOWING", () -> laneBehavior != null && laneBehavior.isInCounterFlow() ? (laneBehavior.isLaneLeader() ? 2 : 1) : 0);
        
        // When no candidate survived, the direction is zero and the speed is the initial best
        // speed; steer() scales the direction, so the heading is zero.
        if (bestDir == null)
            bestDir = new Vector3d(0,0,0);  
        Collection<OccAgent> bestHCOccs = accum.bestHCOccs;
        // Minimum squeeze is chosen when shouldSqueeze finds a reason, otherwise no squeeze (1).
        double squeezeFactor = shouldSqueeze(kb, oi, senses, seekInfo, preferredDir, sep, bestHCOccs) ? oi.oa.getOcc().minSqueezeFactor : 1;
        // A separating agent that opposes its preferred direction or cannot move also reports the
        // agents separation reacts to as blockers, so the escalation above takes them into
        // account.
        if (sep.isSeparating() && preferredDir != null && (theUtil.lt0(bestDir.dot(preferredDir), 1e-9) || accum.bestTravelSpeed == 0))
        {
            bestHCOccs = new ListSet<>(bestHCOccs);
            bestHCOccs.addAll(sep.getInfluencingOccs()); 
        }

        // The memento records whether separation was active; time slots and filters are left for
        // the caller to fill.
        InvSteerMeta meta = new InvSteerMeta(0, 0, null, null, new InvSteerMeta.Memento(sep.isSeparating()), oi.tightGeometry, Double.NaN, laneLeader);
        // Orientation comes from the wall avoider's goal orientation when wall avoidance is
        // active, else it equals the chosen direction.
        return new Dir(bestDir, accum.bestTravelSpeed, oi.priority, squeezeFactor, (OccAgent[]) theUtil.toArray(bestHCOccs, OccAgent.class), oi.collisionFilter, meta, wallAvoider != null ? wallAvoider.getGoalOrient(bestDir) : bestDir);
    }
    
    /**
     * For polygon bodies in counterflow and not stuck for 2.5 s, the reverse of the current facing
     * is appended as the last candidate; a polygon-bodied agent must be a VehicleAgent or the cast
     * throws.
     */
    private Vector3d[] addVehicleDirs(KB kb, OccInfo oi, Vector3d[] dirs, boolean inCounterFlow)
    {
        Vector3d[] vehicleDirs = dirs;
        if (oi.oa.getOcc().bodyShape instanceof PolygonShape)
        {
            // add the reverse of the facing direction while counterflowing and not stuck for long
            boolean add = false;
            if (inCounterFlow && !((VehicleAgent)oi.oa).isStuckForAtLeast(kb, 2.5))
                add = true;
            int n = vehicleDirs.length;
            List<Vector3d> list = new ArrayList<>();
            if (add)
            {
                for (int i = 0; i < n; i++)
                    list.add(vehicleDirs[i]);
                Vector3d lastDir = new Vector3d(oi.oa.getDirFacing());
                lastDir.negate();
                list.add(lastDir);
                vehicleDirs = list.toArray(new Vector3d[list.size()]);
            }
        }

        return vehicleDirs;
    }

    private static Vector3d[] addDirs(OccInfo oi, SeekInfo seekInfo, int n, Vector3d[] dirs, Collection<Vector3d> newDirs)
    {
        if (newDirs.isEmpty())
            return dirs;
        
        List<Vector3d> dirList = new ArrayList<>(dirs.length + newDirs.size());
        dirList.addAll(Arrays.asList(dirs).subList(n, dirs.length));
        dirList.addAll(newDirs);
        if (seekInfo.seeking)
            Collections.sort(dirList, (v1, v2) ->
            {
                if (v1 == null && v2 == null)
                    return 0;
                else if (v1 == null)
                    return -1;
                else if (v2 == null)
                    return 1;
                return Double.compare(Util.dot2d(v1, seekInfo.seekDir), Util.dot2d(v2, seekInfo.seekDir));
            });
        dirList.addAll(0, Arrays.asList(dirs).subList(0, n));
        return (Vector3d[]) theUtil.toArray(dirList, Vector3d.class);
    }

    /**
     * Returns true at locally highest priority or when any influencing or previous high-cost agent
     * compares above this one. For a moving, seeking agent, any equal-ranked active agent that is
     * not merging forces a squeeze, and otherwise a squeeze happens only when no merge was found
     * and both lists together are non-empty. For a waiting agent, any agent that is not waiting
     * and does not yield forces a squeeze.
     */
    private static boolean shouldSqueeze(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d preferredDir, IdleSeparation sep, Collection<OccAgent> oldHCOccs)
    {
        if (OccPriority.isLocallyHighest(oi.priority))
            return true;
        
        Collection<OccAgent>[] influencingOccsCollections = new Collection[] { sep.getInfluencingOccs(), oldHCOccs };

        int highCostOldHCOccs = 0;
        for (Collection<OccAgent> list : influencingOccsCollections)
        {
            for (OccAgent iOa : list)
            {
                if (InvSteerUtil.compare(kb, oi, iOa) > 0)
                    return true;
            }
        }
        
        if (!oi.oa.isWaiting(kb) && seekInfo.seekDir != null && preferredDir != null)
        {
            boolean foundMerge = false;
            for (Collection<OccAgent> list : influencingOccsCollections)
            {
                // Counts every agent in both lists, e.g. 2 influencing plus 1 previous gives 3;
                // only emptiness matters in the result.
                highCostOldHCOccs += list.size();
                for (OccAgent oa : list)
                {   
                    if ((!oa.isWaiting(kb) || InvSteerUtil.getYieldToIdler(kb, oi.oa, oa)) && InvSteerUtil.compare(kb, oi, oa) == 0)
                    {
                        if (getFlow(kb, oi, senses, seekInfo, oa) != Senses.Flow.MERGE)
                            return true;
                        foundMerge = true;
                    }
                }
            }
            return !foundMerge && highCostOldHCOccs != 0;
        }
        else
        {
            for (Collection<OccAgent> list : influencingOccsCollections)
                for (OccAgent oa : list)
                {   
                    if (oa.isWaiting(kb) || InvSteerUtil.getYieldToIdler(kb, oa, oi.oa))
                        continue;
                    return true;
                }
        }

        return false;
    }
    
    private static Senses.Flow getFlow(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, OccAgent oa)
    {
        // Waiting agents always count as obstructions, whatever their direction.
        if (oa.isWaiting(kb))
            return Senses.Flow.OBSTRUCT;

        Vector3d seekDir = Senses.getSeekDir(oa);
        return senses.getFlow(kb, oi.oa, seekInfo, oa, seekDir);
    }

    
    private static boolean arePenetrating(OccAgent a1, OccAgent a2)
    {
        double sumR = a1.getOccupantRadius() + a2.getOccupantRadius();
        return theUtil.lt(a1.getPos().distanceSquared(a2.getPos()), sumR * sumR, 1e-6);
    }

    private static String toString(double[] angles)
    {
        String ret = "";
        for (double theta : angles)
            ret += Math.round(theta * 180 / Math.PI) + " ";
        return ret;
    }


    /**
     * Candidate result passed between the scoring stages; orient is the only mutable field and can
     * be null, which steer() then treats as no orientation.
     */
    private static class Dir
    {
        public final Vector3d dir;
        public final double speed;
        public final double priority;
        public final OccAgent[] avoidOccs;
        public final double squeezeFactor;
        public final InvSteerMeta meta;
        public final Predicate<OccAgent> collisionFilter;
        public Vector3d orient;

        public Dir(Vector3d dir, double speed, double priority, double squeezeFactor, OccAgent[] avoidOccs, Predicate<OccAgent> collisionFilter, InvSteerMeta meta, Vector3d orient)
        {
            this.dir = dir;
            this.speed =  speed;
            this.priority = priority;
            this.avoidOccs = avoidOccs;
            this.squeezeFactor = squeezeFactor;
            this.collisionFilter = collisionFilter;
            this.meta = meta;
            this.orient = orient;
        }
        
        @Override
        public String toString() { return dir != null ? String.format("%s @ %g m/s", dir.toString(), speed) : "stopped"; }
    }
    
    /**
     * Holds the running cost and speed cap of the current candidate next to the best recorded one;
     * add returns whether the partial result can still win.
     */
    private static class CostAccum
    {
        public final OccInfo oi;
        public double bestCost;
        public double bestTravelSpeed;
        public Collection<OccAgent> bestHCOccs = Collections.emptySet(); 
        /**
         * Never cleared between candidates, so it collects high-cost agents from every
         * forward-facing candidate scored so far.
         */
        public Set<OccAgent> allHCOccs = new ListSet<>(2);
        public Vector3d dir;
        public double dirCost;
        public double dirTravelSpeed;
        public NavigateMeshData navMeshData;
        private final Vector3d d_preferredDir;
        private boolean recordHC = true;
        
        public CostAccum(OccInfo oi, Vector3d preferredDir)
        {
            this.oi = oi;
            this.d_preferredDir = preferredDir;
            bestCost = Double.MAX_VALUE;
            this.bestTravelSpeed = oi.cache.maxVel;
            // Starts at maximum cost so the first surviving candidate is recorded, with the speed
            // taken from the cached max.
            navMeshData = oi.oa.isSelected() ? new NavigateMeshData() : null;
        }
        
        public void newDir(OccInfo oi, Vector3d dir)
        {
            this.dir = dir;
            dirCost = 0;
            dirTravelSpeed = oi.cache.maxVel;
            // Agents are recorded only for non-null candidates within 90 degrees of the preferred
            // direction (non-negative dot).
            recordHC = d_preferredDir != null && dir != null && dir.dot(d_preferredDir) >= 0;
            if (navMeshData != null)
                navMeshData.addDir(dir);
        }
        
        public Consumer<OccAgent> getHighCostOccConsumer()
        {
            return recordHC ? allHCOccs::add : null;
        }
        
        /**
         * Costs add up and the speed is the minimum cap so far. Two zero speeds reject non-null
         * directions. Otherwise, e.g. with best cost 0.5 at 1.0 m/s, cost 0.5 at 1.2 m/s passes,
         * while cost 0.6 fails.
         */
        public boolean add(Behavior beh, double weight, double travelSpeed)
        {
            if (navMeshData != null)
                navMeshData.addData(beh, weight, travelSpeed);
            
            dirCost += weight;
            if (travelSpeed < dirTravelSpeed)
                dirTravelSpeed = travelSpeed;
            if (dirTravelSpeed == 0 && bestTravelSpeed == 0)
                if (dir != null)
                    return false;

            if (theUtil.eq(dirCost, bestCost, 1e-6))
                return dirTravelSpeed > bestTravelSpeed;
            else
                return dirCost < bestCost;
        }
        
        public boolean add(Behavior beh, double weight, double[] data)
        {
            // Entry 0 is the behavior's cost, which the weight scales, and entry 1 is its travel
            // speed cap.
            return add(beh, weight * data[0], data[1]);
        }
        
        /**
         * Vehicles take a snapshot copy of the collected agents; other agents keep the shared set
         * itself, so agents added later by further candidates also appear in the best set.
         */
        public void record(int i)
        {
            bestCost = dirCost;
            bestTravelSpeed = dirTravelSpeed;
            if (d_preferredDir != null)
            {
                if (recordHC && oi.oa instanceof VehicleAgent)
                    bestHCOccs = new ArrayList<>(allHCOccs);
                else
                    bestHCOccs = allHCOccs;
            }
            if (navMeshData != null)
                navMeshData.setBestDirIndex(i);
        }
        
        /**
         * Publishes the best candidate's high-cost agents and the per-direction data for the
         * selected agent.
         */
        public void finalizeData(KB kb)
        {
            if (navMeshData != null)
            {
                navMeshData.setHighCostOccs(bestHCOccs);
                kb.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
            }
        }
    }
}
