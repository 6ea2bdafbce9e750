package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A simple value class used to represent a steering result.
 *
 */
public class Steer implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Post-steering operation that does nothing
     */
    public static final BiConsumer<KB, OccAgent> NOOP = new NoOp();

    /**
     * Represents the intended velocity vector the agent should achieve on the
     * next time step
     */
    public final Vector3d vel;

    /**
     * Represents the intended goal orientation ... this is a normalized vector
     * representing the goal of where the agent is going to be facing after it
     * is done turning.
     */
    public final Vector3d goalOrient;

    /** Representation of how fast the cinderella wants to turn NaN if not set */
    public final double turnVel;

    /**
     * Represents the priority of the steering result.
     *
     * <p>The greater the value, the more influential the result.</p>
     */
    public final double priority;

    /**
     * Represents the amount that surrounding cinderellas should try to get out
     * of the way of this cinderella.
     */
    public final double squeezeFactor;

    /** The objects this desire avoids */
    public final OccAgent[] avoidOccs;

    /** Filters used for determining which agents to avoid */
    public final Predicate<OccAgent> collisionFilter;

    /** Operation to run after the probe has moved */
    public final BiConsumer<KB, OccAgent> postOp;

    /**
     * Instance data used to record why the steer was chosen ... left null in
     * many cases
     */
    public final Object meta;

    /**
     * Flag used to indicate tight geometry for this steer.
     */
    public final boolean tightGeometry;

    /**
     * Create a new steering result
     *
     * @param vel see {@link #vel}
     * @param goalOrient see {@link #goalOrient}
     * @param priority see {@link #priority}
     * @param squeezeFactor see {@link #squeezeFactor}
     * @param avoidDynObs non-null objects to avoid
     */
    public Steer(
        Object meta,
        Vector3d vel, Vector3d goalOrient,
        double priority, double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        OccAgent ... avoidDynObs)
    {
        // Orientation-driven steer: turn rate left as NaN and no post-operation.
        this(
                meta,
            vel, goalOrient, Double.NaN, priority,
            squeezeFactor,
            collisionFilter,
            tightGeometry,
            NOOP, avoidDynObs);
    }

    /**
     * Create a new steering result
     *
     * @param vel see {@link #vel}
     * @param turnVel see {@link #turnVel}
     * @param priority see {@link #priority}
     * @param squeezeFactor see {@link #squeezeFactor}
     * @param avoidDynObs non-null objects to avoid
     */
    public Steer(
        Object meta,
        Vector3d vel, double turnVel,
        double priority,
        double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        OccAgent ... avoidDynObs)
    {
        // Turn-rate-driven steer: no goal orientation and no post-operation.
        this(
                meta, vel, null, turnVel, priority,
            squeezeFactor,
            collisionFilter,
            tightGeometry,
            NOOP, avoidDynObs);
    }

    /**
     * Create a new steering result
     *
     * @param vel see {@link #vel}
     * @param goalOrient see {@link #goalOrient}
     * @param turnVel see {@link #turnVel}
     * @param priority see {@link #priority}
     * @param squeezeFactor see {@link #squeezeFactor}
     * @param avoidDynObs non-null objects to avoid
     */
    private Steer(
            Object meta,
        Vector3d vel,
        Vector3d goalOrient,
        double turnVel,
        double priority,
        double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        BiConsumer<KB, OccAgent> postOp,
        OccAgent ... avoidDynObs)
    {
        this.vel = vel;
        this.goalOrient = goalOrient;
        this.turnVel = turnVel;
        this.priority = priority;
        this.squeezeFactor = squeezeFactor;
        // The varargs array is stored as passed, not copied, so changing it later changes this
        // steer.
        this.avoidOccs = avoidDynObs;
        this.collisionFilter = collisionFilter;
        this.postOp = postOp;

        this.meta = meta;

        this.tightGeometry = tightGeometry;
    }

    /** @return a new steer with the given post operation */
    public Steer applyPostOp(BiConsumer<KB, OccAgent> postOp)
    {
        // Every other field, including the velocity and orientation vectors, is shared by
        // reference with this steer.
        return new Steer(
                this.meta,
            this.vel,
            this.goalOrient,
            this.turnVel,
            this.priority,
            this.squeezeFactor,
            this.collisionFilter,
            this.tightGeometry,
            postOp,
            this.avoidOccs);
    }

    /** @return a new steer with the given objects to avoid */
    public Steer applyAvoidOccs(OccAgent ... o)
    {
        // Replaces only the avoid list; the new array is held as passed.
        return new Steer(
                this.meta,
            this.vel,
            this.goalOrient,
            this.turnVel,
            this.priority,
            this.squeezeFactor,
            this.collisionFilter,
            this.tightGeometry,
            this.postOp,
            o);
    }

    /**
     * No-Op operation
     */
    private static final class NoOp
        implements BiConsumer<KB, OccAgent>, Serializable
    {
        static final long serialVersionUID = 1;

        @Override
        public void accept(KB kb, OccAgent t)
        {
        }
    }
}
