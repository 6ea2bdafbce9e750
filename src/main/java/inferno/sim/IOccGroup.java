/*
 * Interface for an occupant group that updates against the KB and takes occupants joining while
 * running.
 */
package inferno.sim;

import java.awt.Color;

public interface IOccGroup {
    void update(KB kb);

    void joinDynamically(OccAgent occ);

    int getID();

    boolean requiresLeader();

    BehaviorSim getBehavior();

    double getMaxDistance();

    double getSlowdownTime();

    Color getColor();
}
