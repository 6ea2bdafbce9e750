/*
 * Switches an occupant to a profile drawn from a weighted urn when the goal's instance ends. init
 * must supply the urn first. The instance counts as reached at once and reports no end time, so
 * end does the work. It seeds a generator from the occupant and the sim time, draws a profile, and
 * applies it unless the profile is marked no-change or is already the occupant's parent profile.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.stat.IUrn;

/**
 * An idle goal that simply changes the occupant's profile so it takes effect next.
 */
public class ChangeProfileGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;

    private IUrn<OccProfileSim> d_profiles;

    @Override public boolean isImmediate() { return true; }

    /**
     * Initialize the goal.
     * @param profiles a urn of OccProfileSims
     */
    public void init(IUrn<OccProfileSim> profiles) {
        d_profiles = profiles;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new ChangeProfileGoalInstance(this);
    }

    public OccProfileSim getSampledProfile(Random random) {
        return d_profiles.getValue(random);
    }

    public IUrn<OccProfileSim> getProfileUrn() {
        return d_profiles;
    }

    public Set<OccProfileSim> getAllTargetProfiles() {
        return Collections.unmodifiableSet(d_profiles.getWeights().keySet());
    }

    public static class ChangeProfileGoalInstance implements IIdleGoalInstance {
        static final long serialVersionUID = 1L;

        private ChangeProfileGoal d_goal;

        public ChangeProfileGoalInstance(ChangeProfileGoal goal) {
            d_goal = goal;
        }

        @Override public boolean isReached(KB kb, OccAgent agent) { return true; }

        @Override public void doorCrossed(OccAgent agent, DoorQueue queue) { }

        @Override public IIdleGoal getGoal() { return d_goal; }

        @Override
        public double getEndTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }

        @Override public void end(KB kb, OccAgent agent) {
            Occupant occ = agent.getOcc();
            IIdleGoalInstance.super.end(kb, agent);
            
            // The seed is the occupant seed XOR the sim time times 1000, truncated, so a repeat at
            // the same time gives the same draw. The same generator then feeds applyToOcc.
            Random prng = new Random(occ.rseed ^ ((long) (1000.0 * kb.getCurrentSimTime())));

            OccProfileSim newProfile = d_goal.getSampledProfile(prng);

            // A profile flagged no-change acts as a keep-current outcome in the urn and leaves the
            // occupant untouched.
            if (newProfile.getProperty(OccProfileSim.PROP_NO_CHANGE)) {
                return;
            }
            
            if (newProfile != occ.parentProfile) {
                // The predicate rejects only PROP_INIT_ORIENT, so initial orientation is left out
                // when the new profile is applied. parentProfile is updated only after the profile
                // has been applied.
                newProfile.applyToOcc(occ, prng, occ.rseed, prop -> !prop.equals(OccProfileSim.PROP_INIT_ORIENT), kb);
                occ.parentProfile = newProfile;
            }
        }
    }
}
