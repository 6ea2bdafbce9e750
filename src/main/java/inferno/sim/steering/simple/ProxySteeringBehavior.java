package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

/** Wrapper to use as a base class or helper for modifying the behavior of an existing ISteeringBehavior, or for reusing
 * the path planning component to run an alternate steering algorithm.
 */
public class ProxySteeringBehavior implements ISteeringBehavior, Serializable  {
    private static final long serialVersionUID = 1L;
    /**
     * Every method forwards to base, so base must be non-null. Serializing this proxy fails unless
     * the runtime object in base is Serializable too.
     */
    public final ISteeringBehavior base;

    public ProxySteeringBehavior(ISteeringBehavior base) {
        this.base = base;        
    }
    
    /**
     * Plain delegation; subclasses override only the calls they change.
     */
    @Override public double getTimeLimit(KB kb, OccAgent agent) { return base.getTimeLimit(kb, agent); }
    @Override public void doorCrossed(double t, OccAgent agent, DoorQueue queue) { base.doorCrossed(t, agent, queue); }
    @Override public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException { return base.generateSeekCurve(kb, agent); }
    @Override public PathFollow getPathFollow(OccAgent agent) { return base.getPathFollow(agent); }
    @Override public Steer steer(KB kb, OccAgent agent, SeekCurve sc, Predicate<OccAgent> avoidPred) {
        return base.steer(kb, agent, sc, avoidPred);
    }
}
