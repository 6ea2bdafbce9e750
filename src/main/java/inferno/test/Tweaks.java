/*
 * Defines named presets that adjust a loaded model and its simulator knowledge base before a run.
 * Each ITweak has two hooks, one for the MerlinData model and one for the KB. ParsePth.load calls
 * the model hook before building the KB and the KB hook afterwards. SfpeMode, SteeringMode and
 * SteeringPlusMode overwrite a fixed set of KB parameters and the door-queue flag. Unchanged does
 * nothing but supply a label, and each preset's toString returns its VariantId value.
 */
package inferno.test;

import inferno.sim.KB;

import merlin.data.MerlinData;

public class Tweaks {
    public static interface ITweak {
        public void tweak(MerlinData data);
        public void tweak(KB kb);
    }

    public static ITweak SFPE_MODE = new SfpeMode();
    public static ITweak STEERING_MODE = new SteeringMode();
    public static ITweak STEERING_PLUS_MODE = new SteeringPlusMode();

    /**
     * Leave both model and KB untouched, so a run uses loaded values but is still labelled with a
     * variant.
     */
    public static final ITweak NOCHANGE_SFPE = new Unchanged(VariantId.SFPE);
    public static final ITweak NOCHANGE_STEERING = new Unchanged(VariantId.STEERING);
    public static final ITweak NOCHANGE_STEERING_FLOWLIMIT = new Unchanged(VariantId.STEERING_FLOWLIMIT);
    
    /**
     * Speeds and door flow come from density, with no inertia, reactive steering or collision
     * handling. Specific flow is capped at 1.32, and door queues are on.
     */
    private static class SfpeMode implements ITweak {
        @Override public void tweak(KB kb) {
            kb.getParams().inertia = false;
            kb.getParams().vel_from_density = true;
            kb.getParams().reactive_steering = false;
            kb.getParams().handle_collisions = false;
            kb.getParams().door_flow_from_density = true;
            kb.getParams().specific_flowrate_max = 1.32;
            kb.getParams().dt_snapshot = 0.0;
        }
        @Override public void tweak(MerlinData data){
            data.simParams.useDoorQueues = true;
        }
        @Override
        public String toString() {
            return VariantId.SFPE.value;
        }
    }
    
    /**
     * The reverse of SfpeMode for each KB flag it sets, with no cap on specific flow and door
     * queues off.
     */
    private static class SteeringMode implements ITweak {
        @Override public void tweak(KB kb) {
            kb.getParams().inertia = true;
            kb.getParams().vel_from_density = false;
            kb.getParams().reactive_steering = true;
            kb.getParams().handle_collisions = true;
            kb.getParams().door_flow_from_density = false;
            kb.getParams().specific_flowrate_max = Double.POSITIVE_INFINITY;
            kb.getParams().dt_snapshot = 0.0;
        }
        @Override public void tweak(MerlinData data){
            data.simParams.useDoorQueues = false;
        }
        @Override
        public String toString() { return VariantId.STEERING.value; }
    }

    /**
     * super.tweak runs first, so every steering setting is kept and only the flow cap is then
     * overridden to 1.32; the model hook turns door queues back on.
     */
    private static class SteeringPlusMode extends SteeringMode {
        @Override public void tweak(KB kb) {
            super.tweak(kb);
            kb.getParams().specific_flowrate_max = 1.32;
        }
        @Override public void tweak(MerlinData data){
            data.simParams.useDoorQueues = true;
        }
        @Override
        public String toString() { return VariantId.STEERING_FLOWLIMIT.value; }
    }
    
    public static class Unchanged implements ITweak {
        private final VariantId d_variantId;
        public Unchanged(VariantId variantId) {
            d_variantId = variantId;
        }
        @Override public void tweak(KB kb) {}
        @Override public void tweak(MerlinData data){}
        @Override
        public String toString() { return d_variantId.value; }
    }

    /**
     * The label strings returned by the presets' toString; the flow-limited variant's label
     * differs from its constant name.
     */
    public enum VariantId { 
        SFPE("SFPE"),
        STEERING("STEERING"),
        STEERING_FLOWLIMIT("STEERING-FSMAX");
        
        private final String value;
        private VariantId(String value) {
            this.value = value;
        }
    }
}
