/*
 * Holds the weights that balance the steering sub-behaviors. It starts from fixed defaults, and
 * the constructor lowers some of them based on the agent's body shape and its occupant group.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.sim.OccAgent;

/**
 * Internal constants for steering, used to balance sub-behaviors.
 */
public class BehaviorWeights {
    public double  seek            = 0.5;
    public double  avoidOccs       = 1.0;
    public double  avoidWalls      = 1.0;
    public double  seekSep         = 2.0;
    public double  seekWallSep     = 1.0;
    public double  laneBehavior    = 1.0;
    public double  cornerBehavior  = 0.2;
    public double  pass            = 0.5;

    /**
     * Construct internal constants, possibly adjusting weights based on the occupant
     * and shape.
     */
    public BehaviorWeights (OccAgent occ, IAgentBodyShape shape) {
        // Polygon bodies get a weaker separation pull (2.0 to 1.5) and no corner behavior at all.
        if (shape instanceof PolygonShape) {
            seekSep = 1.5;
            cornerBehavior = 0;
        }
        // Any group with more than one current member lowers the pass weight from 0.5 to 0.1.
        if (occ.getOcc().occupantGroup != null && occ.getOcc().occupantGroup.getCurrentSize() > 1) {
            pass = 0.1;
        }
        if (occ.getOcc().occupantGroup != null && 
                occ.getOcc().occupantGroup.getCurrentSize() > 1 &&
                occ.getOcc().occupantGroup.maxDistance <= 1) {
            
            // This runs after the polygon check, so a tight group's 0.1 replaces the polygon's 1.5
            // for seekSep.
            seekSep = 0.1;
            avoidOccs  = 0.1;
        }
    }
}
