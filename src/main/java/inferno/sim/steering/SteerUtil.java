/*
 * Builds steering behaviours for an occupant agent and computes look-ahead values from its
 * velocity and path. The factory methods choose between direct goal movement and mesh navigation
 * by the reactive_steering parameter, and send grouped occupants through a regroup planner built
 * on the same path. The prediction helpers turn the agent's velocity into a distance, a point or a
 * unit direction ahead of it. getPredictDir prefers a direction the current seek already holds,
 * and otherwise derives one from seek points.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class SteerUtil {

    private static final Vector3d ZDIR = new Vector3d(0,0,1);
    
    public static ISteeringBehavior newSeekSteer(KB kb, OccAgent oagent, IPathPlanner path) {
        boolean reactive_steering = kb.getParams().reactive_steering;

        // A null occupantGroup means the occupant moves on its own; a grouped occupant gets the
        // same two choices, each wrapped around a regroup planner.
        if (oagent.getOcc().occupantGroup == null) {
            if (!reactive_steering) {
                return new MoveToGoal(kb, oagent, path);
            } else {
                Seek seek = new Seek(kb, oagent, path, Double.NaN);
                return new NavigateMesh(seek);
            }
        } else {
            return newGroupingSeekSteer(reactive_steering, kb, oagent, path);
        }
    }

    private static ISteeringBehavior newGroupingSeekSteer(boolean reactive_steering, KB kb, OccAgent oagent, IPathPlanner path) {
        RegroupPlanner regroupPlanner = RegroupPlanner.createRegroupPlanner(oagent, kb, path);
        if (!reactive_steering) {
            return new RegroupPlanner.RegroupPlannerMoveToGoal(kb, oagent, regroupPlanner);
        } else {
            return new NavigateMesh(new RegroupPlanner.RegroupPlannerSeek(kb, oagent, regroupPlanner));
        }
    }

    /**
     * Suppliers let only the branch that reactive_steering selects create its seek calculator or
     * target source.
     */
    public static ISteeringBehavior newIdleSteer(KB kb, OccAgent oagent, Supplier<ISeekCalc> seekSteer, Supplier<ITpSource> tpSrc) {
        if (kb.getParams().reactive_steering) {
            return new NavigateMesh(seekSteer.get());
        } else {
            return new Arrive(tpSrc.get());
        }
    }
    
    public static double getPredDistance(Occupant occupant, double predTime) {
        // Distance travelled in predTime at the current speed, e.g. speed 1.2 and predTime 2 give
        // 2.4.
        return occupant.vel.length() * predTime;
    }

    public static Point3d getPredPoint(OccAgent oagent, double predDist) {
        // The velocity is copied before normalizing so the agent's own velocity vector is left
        // unchanged.
        Vector3d pred = new Vector3d(oagent.getVel());
        pred.normalize();
        pred.scale(predDist);
        return Inter.add(oagent.getPos(), pred);
    }

    public static Vector3d getPredVec(OccAgent oagent) {
        Vector3d veloVec = new Vector3d(oagent.getVel());
        veloVec.normalize();
        return veloVec;
    }

    public static Vector3d getPredictDir(KB kb, OccAgent oagent, PathFollow seek) {
        return getPredictDir(kb, oagent, seek, 0);
    }

    public static Vector3d getPredictDir(KB kb, OccAgent oagent, PathFollow seek, double dist) {
        IPathSeek sf1 = seek.getSeek();
        Vector3d predictDir = sf1.getPredictDir();
        // With dist nonzero the direction spans the seek points found within dist; with dist zero
        // it runs from the current seek point to the next one, or from the agent when the next
        // seek is the current one.
        if (predictDir == null) {
            if (dist != 0) {
                List<Point3d> pts = new ArrayList<>();
                seek.getSeekPoints(kb, oagent.getPos(), dist, false, false, pts);
                Point3d pos1 = pts.get(0);
                Point3d pos2 = pts.get(pts.size()-1);
                // When the sampled points collapse to one, the end moves to the next seek point,
                // and if that still matches, the start moves to the agent, so the vector gains
                // length where it can.
                if (pos1.equals(pos2)) pos2 = seek.getNextSeekPt().p;
                if (pos1.equals(pos2)) pos1 = oagent.getPos();
                predictDir = Util3D.vector(pos1, pos2);
                Util.safeNormalize(predictDir, 1e-9);
            } else {
                IPathSeek sf2 = seek.getNextSeek();
                predictDir = Util3D.vector(sf1 != sf2 ? sf1.getSeekPt().p : oagent.getPos(), sf2.getSeekPt().p);
                Util.safeNormalize(predictDir, 1e-9);
            }
        }
        return predictDir;
    }

}
