/*
 * Wraps another steering behavior and runs the stored KB/agent callback through applyPostOp on the
 * Steer that behavior returns; every other call passes through ProxySteeringBehavior unchanged.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

/** Decorator to post-process the Steer produced by a wrapped steering behavior by applying a post-op.
 */
public class PostOpSteeringBehavior extends ProxySteeringBehavior {
    private static final long serialVersionUID = 1L;

    public final BiConsumer<KB, OccAgent> postOp;
    
    public PostOpSteeringBehavior(ISteeringBehavior behaviorToScale, BiConsumer<KB, OccAgent> postOp) {
        super(behaviorToScale);
        this.postOp = postOp;
    }
    
    @Override public Steer steer(KB kb, OccAgent agent, SeekCurve sc, Predicate<OccAgent> avoidPred) {
        // The base Steer is computed first, and only its result goes through applyPostOp.
        return super.steer(kb, agent, sc, avoidPred).applyPostOp(postOp);
    }
}
