package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;

/** Used by door queues to calculate the maximum flowrate through a door.
 */
public interface IDoorFlowrate    {

    /**
     * Returns the maximum flow through the door for one direction. A result of 0 stops all passage
     * that way.
     */
    public double getMaxFlowrate(KB p_kb, DoorQueue p_queue, DoorDir p_dir);
    /**
     * Reports whether getMaxFlowrate can give a finite limit under the KB's parameters.
     */
    public boolean isFinite(KB p_kb);

    /** Indicates that no limit should be placed on door flowrate. */
    public static final Fixed UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);
    public static final SpecificFlow SPECIFIC_FLOW = new SpecificFlow();
    public static final SFPEFromDensity SFPE_FROM_DENSITY = new SFPEFromDensity();

    /** Forces simulation to use the SFPE specific flowrate at a fixed maximum density.
     */
    public static final SFPESpecificFlow SFPE_SPECIFIC_FLOW = new SFPESpecificFlow();

    /** Specifies a constant flowrate. */
    public static class Fixed implements IDoorFlowrate, Serializable {

        static final long serialVersionUID = 1L;

        public Fixed(final double p_flowrate) {

            flowrate = p_flowrate;
        }

        @Override
        public boolean equals(final Object p_obj) {

            return (p_obj == this) || ((p_obj instanceof Fixed) && (((Fixed) p_obj).flowrate == flowrate));
        }

        @Override
        public double getMaxFlowrate(final KB p_Kb, final DoorQueue p_queue, final DoorDir p_dir) {

            return flowrate;
        }

        /** Fixed flowrate is finite unless it is infinite. */
        @Override
        public boolean isFinite(final KB p_kb) {
            // A NaN flowrate counts as finite here, because only infinities fail.
            return (!Double.isInfinite(flowrate));
        }

        public final double flowrate;
    }

    public static class SpecificFlow implements IDoorFlowrate, Serializable {

        static final long serialVersionUID = 1L;

        public SpecificFlow() {

        }

        @Override
        public boolean equals(final Object p_obj) {

            return (p_obj == this) || (p_obj instanceof SpecificFlow);
        }

        @Override
        public double getMaxFlowrate(final KB p_kb, final DoorQueue p_queue, final DoorDir p_dir) {

            // The parameter limit is scaled by the effective width. For example, 1.3 × 0.9 gives
            // 1.17.
            return p_kb.getParams().specific_flowrate_max //
                    * p_queue.getEffWidth();
        }

        @Override
        public boolean isFinite(final KB p_kb) {

            // The door width plays no part, so a zero-width door still counts as finite.
            return (!Double.isInfinite(p_kb.getParams().specific_flowrate_max));
        }
    }

    public static class SFPEFromDensity implements IDoorFlowrate, Serializable {

        static final long serialVersionUID = 1L;
        /**
         * The end value is 0.0, so flow falls to zero at high density. The shared
         * SFPE_FUNDAMENTAL_DIAGRAM stops at 0.15 instead.
         */
        private static final IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0.0);

        public SFPEFromDensity() {

        }

        @Override
        public boolean equals(final Object p_obj) {

            return (p_obj == this) || (p_obj instanceof SFPEFromDensity);
        }

        /** SFPE door flow rate calculated depends on density, not cut-off defined by parameters entered in KB */
        @Override
        public boolean isFinite(final KB p_kb) {

            return true;
        }

        @Override
        public double getMaxFlowrate(final KB p_kb, final DoorQueue p_queue, final DoorDir p_dir) {

            // Exit doors only pass in the exit direction
            if ((p_queue.isExitDoor()) && (p_dir != DoorDir.getExitDir(p_queue.getNode()))) {
                // A wrong-way crossing at an exit door gets no capacity at all.
                return 0;
            }

            // Don't let us go through a completely blocked door
            final double width = p_queue.getEffWidth();
            // This is an exact-zero test, and it skips the density lookup. A tiny positive width
            // still yields a small flow.
            if (width == 0.0) {
                return 0.0;
            }

            // Calculate maximum agent density in direction this door flows
            final ANode srcN = p_queue.src(p_dir);
            // Density is taken from the source side only, as corresponding occupants per area of
            // that node.
            final double maxNodeOccDensity = srcN.getCorrespondingNumOccupants() / srcN.getArea();

            // Determine specific flow rate at constrained density
            final double origParametrizedDensity =
                    Math.min(Math.max(maxNodeOccDensity, p_kb.getParams().door_flow_density_min),
                            p_kb.getParams().door_flow_density_max);
            final double density = origParametrizedDensity;
            // A stair source node lowers k, and with it the specific flow.
            final double k = KnownFuncs.kForNode(srcN);
            final double specificFlow = KnownFuncs.getSpecificFlow(density, k, SFPE);

            // Flowrate through the effective width
            return (specificFlow * width);
        }
    }

    public static class SFPESpecificFlow implements IDoorFlowrate, Serializable {

        static final long serialVersionUID = 1L;
        private static final IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0.0);
        /**
         * This density is used whatever the actual occupancy.
         */
        private static final double MAX_DENSITY = 1.8796992481203008;

        public SFPESpecificFlow() {

        }

        @Override
        public boolean equals(final Object p_obj) {

            return (p_obj == this) || (p_obj instanceof SFPESpecificFlow);
        }

        /** SFPE door flow rate calculated depends on maximum density, not cut-off defined by parameters entered in KB */
        @Override
        public boolean isFinite(final KB p_kb) {

            return true;
        }

        @Override
        public double getMaxFlowrate(final KB p_kb, final DoorQueue p_queue, final DoorDir p_dir) {

            // Exit doors only pass in the exit direction
            if ((p_queue.isExitDoor()) && (p_dir != DoorDir.getExitDir(p_queue.getNode()))) {
                return 0;
            }

            // Don't let us go through a completely blocked door
            final double width = p_queue.getEffWidth();
            if (width == 0.0) {
                return 0.0;
            }

            // Maximum agent density
            final double density = MAX_DENSITY;

            // Determine specific flow rate at constrained density
            final double k = KnownFuncs.kForNode(p_queue.src(p_dir));
            // The density is fixed, so only the effective width and the source node's stair slope
            // change the result.
            final double specificFlow = KnownFuncs.getSpecificFlow(density, k, SFPE);

            // Flowrate through the effective width
            return (specificFlow * width);
        }
    }
}
