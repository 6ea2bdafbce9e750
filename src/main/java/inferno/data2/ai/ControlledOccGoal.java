/*
 * Lets outside code drive an occupant's movement. The goal's instance steers through a Controls
 * object that returns whatever velocity and facing were last set on it, ignoring the seek curve it
 * is given. The shared INSTANCE begins a fresh instance per occupant, and that instance keeps
 * seeking until the occupant crosses an exit door. generateSteeringBehavior builds a new Controls
 * on each call, so control values must be set on the Controls currently in use.
 */
package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/**
 * A goal for an occupant whose movement is set externally rather than by its own seeking.
 * It is reached once the occupant crosses an exit door.
 */
public class ControlledOccGoal implements IGoal, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The sole goal object, returned by every instance's getGoal. The protected constructor leaves
     * further construction only to subclasses.
     */
    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

    protected ControlledOccGoal() {
    }

    @Override
    public IGoalInstance begin(KB kb, OccAgent agent) {
        return new ControlledOccGoalInstance();
    }
    
    @Override public boolean isImmediate() { return false; }
    
    /** Steering behavior that moves the occ by the most recently set velocity and facing. */
    public static class Controls implements ISteeringBehavior, Serializable {
        private Steer d_steer;
        
        public Controls(OccAgent agent) {
            // Starts at rest, with zero velocity, the agent's current facing, an accept-all
            // collision filter and no other agents.
            d_steer = new Steer(null, 
                    new Vector3d(), 
                    agent.getDirFacing(), 
                    OccPriority.init(1, 0.0), 
                    1.0,
                    Filters.acceptAll(),
                    false,
                    new OccAgent[] {});
        }

        @Override
        public double getTimeLimit(KB kb, OccAgent agent) {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public void doorCrossed(double time, OccAgent occ, DoorQueue dq) {}

        @Override
        public PathFollow getPathFollow(OccAgent occ) {
            return null;
        }

        @Override
        public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
            // The curve follows the segment from the agent's position to that position plus its
            // orient vector, with every exit edge rejected.
            return Util.generateSeekCurve(kb, agent, 
                    new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent.getOcc().orient)),
                    true, 
                    EdgeFilters.rejectAllExits());
        }

        /**
         * steer and set lock the same object, so a Steer stored by set on another thread is
         * visible to the next steer call.
         */
        @Override
        public synchronized Steer steer(KB kb, OccAgent agent, SeekCurve curve,
                Predicate<OccAgent> collisionFilter) {
            return d_steer;
        }
        
        /**
         * Replaces the whole Steer and carries over the priority and collision filter from the
         * previous one.
         */
        public synchronized void set(Vector3d vel, double facing) {
            d_steer = new Steer(
                    null, 
                    vel, 
                    facing, 
                    d_steer.priority, 
                    1.0, 
                    d_steer.collisionFilter,
                    false,
                    new OccAgent[] {});
        }
    }

    /**
     * Instance of the controlled goal; it steers through {@link Controls} and idles in place.
     */
    protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable {
        static final long serialVersionUID = 1L;

        private boolean d_crossedExit = false;

        @Override
        public IGoal getGoal() {
            return INSTANCE;
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
            // Idle seeking heads for the agent's own current location, so an idle controlled
            // occupant holds its place.
            PathGen.PointGoal idleGoal = new PathGen.PointGoal(agent.getLoc());
            Shortest idleBeh = new Shortest(Arrays.asList(idleGoal));
            ISeekCalc idleSeek = new Seek(kb, agent, idleBeh, 0.5);
            return idleSeek;
        }

        @Override
        public void end(KB kb, OccAgent agent) {
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            return d_crossedExit;
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public void doorCrossed(OccAgent occ, DoorQueue dq) {
            // Overwritten on every crossing. An exit door sets it, and a later non-exit door or a
            // null queue clears it again.
            d_crossedExit = dq != null && dq.isExitDoor();
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            return IProgressNote.PROGRESSING;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Each new Controls starts again at zero velocity, dropping any values set on an
            // earlier one.
            return new Controls(agent);
        }

    }
}
