/*
 * Builds edge predicates over WingedEdge objects, where a result of true keeps the edge. Static
 * factories return shared singleton rejectors for boundaries, doors, one-way doors, elevator
 * doors, closed doors and exits, or fresh instances tied to a KB, room, leader agent or node
 * filter. The filterX factories join a rejector, which returns true for every edge outside its
 * category, with a second predicate through Predicates.or. Parameterized predicates define equals
 * and hashCode over their captured argument, and singletons use readResolve to stay unique after
 * deserialization.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;

import java.io.ObjectStreamException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class EdgeFilters extends Filters {
    public static Predicate<WingedEdge> rejectAllBoundaries() {
        return RejectAllBoundaries.INSTANCE;
    }

    /**
     * The node filter is lifted to edges by testing each edge's data.node; RejectAllDoors returns
     * true for every non-door edge.
     */
    public static Predicate<WingedEdge> filterDoors(Predicate<ANode> nodeFilter) {
        return Predicates.or(rejectAllDoors(), toEdgeFilter(nodeFilter));
    }

    public static Predicate<WingedEdge> rejectAllDoors() {
        return RejectAllDoors.INSTANCE;
    }

    /**
     * Pairs the one-way rejector, which returns true for any edge that is not a one-way door, with
     * the caller's edge filter.
     */
    public static Predicate<WingedEdge> filterOnewayDoors(Predicate<WingedEdge> edgeFilter) {
        return Predicates.or(rejectAllOnewayDoors(), edgeFilter);
    }

    public static Predicate<WingedEdge> rejectAllOnewayDoors() {
        return RejectAllOnewayDoors.INSTANCE;
    }

    /**
     * Pairs the elevator rejector, which returns true for any non-elevator edge, with the caller's
     * edge filter.
     */
    public static Predicate<WingedEdge> filterElevatorDoors(Predicate<WingedEdge> edgeFilter) {
        return Predicates.or(rejectAllElevatorDoors(), edgeFilter);
    }

    public static Predicate<WingedEdge> rejectAllElevatorDoors() {
        return RejectAllElevatorDoors.INSTANCE;
    }

    /**
     * A new instance is built per call; two calls with the same KB object compare equal through
     * equals and hashCode.
     */
    public static Predicate<WingedEdge> rejectAllFlowrateDoors(KB kb) {
        return new RejectAllFlowrateDoors(kb);
    }

    /**
     * With dangerous=false this does not wrap edgeFilter as given: it returns
     * filterElevatorDoors(edgeFilter), so elevator doors are still singled out. With true, both
     * one-way and elevator doors are singled out through RejectAllDangerous.
     */
    public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> edgeFilter, boolean dangerous) {
        return dangerous
                ? Predicates.or(EdgeFilters.rejectAllDangerous(dangerous),
                                edgeFilter)
                : EdgeFilters.filterElevatorDoors(edgeFilter);
    }

    public static Predicate<WingedEdge> acceptRoomEdges(ANode room) {
        return new AcceptRoomEdges(room);
    }

    /**
     * The false branch still returns the elevator rejector rather than an accept-all predicate,
     * matching filterDangerous.
     */
    public static Predicate<WingedEdge> rejectAllDangerous(boolean dangerous) {
        return dangerous
                ? RejectAllDangerous.INSTANCE
                : rejectAllElevatorDoors();
    }

    /**
     * An edge counts as dangerous when it is a one-way door or an elevator door;
     * RejectAllDangerous uses this test.
     */
    public static boolean isDangerous(WingedEdge edge) {
        return edge.isOnewayDoor()
                || edge.isElevatorDoor();
    }

    public static Predicate<WingedEdge> rejectPermanentlyClosedDoors() {
        return RejectPermanentlyClosedDoors.INSTANCE;
    }

    /**
     * Like filterClosedDoors, but only doors whose next-open estimate is FOREVER are singled out,
     * not doors that are merely closed right now.
     */
    public static Predicate<WingedEdge> filterPermanentlyClosedDoors(Predicate<ANode> nodeFilter) {
        return Predicates.or(rejectPermanentlyClosedDoors(),
                             EdgeFilters.toEdgeFilter(nodeFilter));
    }

    public static Predicate<WingedEdge> filterClosedDoors(Predicate<ANode> nodeFilter) {
        return Predicates.or(rejectAllClosedDoors(),
                             EdgeFilters.toEdgeFilter(nodeFilter));
    }

    public static Predicate<WingedEdge> rejectAllClosedDoors() {
        return RejectAllClosedDoors.INSTANCE;
    }

    /**
     * Same shape as filterDoors, but exit edges are the ones handed to the node filter.
     */
    public static Predicate<WingedEdge> filterExits(Predicate<ANode> nodeFilter) {
        return Predicates.or(rejectAllExits(),
                             EdgeFilters.toEdgeFilter(nodeFilter));

    }

    public static Predicate<WingedEdge> rejectAllExits() {
        return RejectAllExits.INSTANCE;
    }

    /**
     * Collapses constant node filters into the edge-level constants so callers get shared
     * constants, not a NodeToEdgeFilter that would test every edge.
     */
    private static final Predicate<WingedEdge> toEdgeFilter(Predicate<ANode> nodeFilter) {
        if (Predicates.alwaysTrue(nodeFilter)) {
            return Predicates.alwaysTrue();
        } else if (Predicates.alwaysFalse(nodeFilter)) {
            return Predicates.alwaysFalse();
        } else {
            return new NodeToEdgeFilter(nodeFilter);
        }
    }

    /**
     * The map is captured by reference, so later changes to it affect this predicate. Example:
     * with map {E -> {d1}}, door d1 of E passes, door d2 of E at a non-discharge level fails, and
     * any door of another elevator F passes because F has no key.
     */
    public static Predicate<WingedEdge> restrictElevatorUseToFloor(Map<Elevator, Set<WingedEdge>> tempElevatorRestrictions) {
        return new APredicate<WingedEdge>() {
            @Override
            public boolean test(WingedEdge elevDoor) {
                // An empty map lifts every restriction, so all edges pass without touching
                // elevator data.
                if (tempElevatorRestrictions.isEmpty()) {
                    return true;
                } else if (!elevDoor.isElevatorDoor()) {
                    return true;
                } else {
                    // Elevator doors are expected to carry an elevator level here; get() on an
                    // absent level would throw.
                    ElevatorLevel elevLevel = elevDoor.getElevatorLevel().get();
                    Elevator elev = elevLevel.getElevator();

                    // Doors at the discharge level, or at the upper discharge level of a
                    // double-deck elevator, are always allowed regardless of the map.
                    if (elev.getDischargeLevel() == elevLevel
                            || (elev.isDoubleDeck() && elev.getUpperDischargeLevel() == elevLevel)) {
                        return true;
                    } else {
                        // An elevator with no entry is unrestricted; an elevator with an entry
                        // allows only the doors listed in its set.
                        return (!tempElevatorRestrictions.containsKey(elev)
                                || tempElevatorRestrictions.get(elev).contains(elevDoor));
                    }
                }
            }
        };
    }

    /**
     * Returns false for any non-door edge and lets the leader agent decide, through each door's
     * queue, whether a door passes.
     */
    public static class AcceptPartiallyTraversedDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1l;

        private IFormationLeaderAgent leaderAgent;

        public AcceptPartiallyTraversedDoors(IFormationLeaderAgent leaderAgent) {
            this.leaderAgent = leaderAgent;
        }

        /**
         * leaderAgent must be non-null, or hashCode throws; equals compares the agent by identity.
         */
        @Override
        public int hashCode() {
            return 0x008F33FE ^ leaderAgent.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || o instanceof AcceptPartiallyTraversedDoors
                    && ((AcceptPartiallyTraversedDoors)o).leaderAgent == leaderAgent;
        }

        @Override
        public boolean test(WingedEdge edge) {
            if (!edge.isDoor()) {
                return false;
            } else {
                DoorQueue doorQueue = edge.getDoorQueue();
                return leaderAgent.isFreePassDoor(doorQueue);
            }
        }
    }

    /**
     * Returns true for non-doors and for doors whose final flowrate is not finite under the KB, so
     * only doors with a finite flowrate are rejected.
     */
    private static class RejectAllFlowrateDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1l;

        private final KB kb;

        public RejectAllFlowrateDoors(KB kb) {
            this.kb = kb;
        }

        @Override
        public boolean test(WingedEdge edge) {
            return !edge.isDoor() || !edge.getDoorQueue()
                                          .getFinalFlowrate(kb)
                                          .isFinite(kb);
        }

        /**
         * Uses the KB's identity hash to match equals, which compares the KB by reference.
         */
        @Override
        public int hashCode() {
            return 0x007F33FE ^ System.identityHashCode(kb);
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || o instanceof RejectAllFlowrateDoors
                    && ((RejectAllFlowrateDoors)o).kb == kb;
        }
    }

    /**
     * Stateless singleton; no equals override, so instances compare by identity.
     */
    private static class RejectAllElevatorDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1l;
        private static final RejectAllElevatorDoors INSTANCE = new RejectAllElevatorDoors();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isElevatorDoor();
        }

        /**
         * On deserialization this swaps the new copy for INSTANCE, keeping identity comparison
         * valid.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllDangerous extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1l;
        private static final RejectAllDangerous INSTANCE = new RejectAllDangerous();

        @Override
        public boolean test(WingedEdge t) {
            return !isDangerous(t);
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Returns true for non-doors and for doors whose next open time estimate is not the FOREVER
     * constant.
     */
    private static class RejectPermanentlyClosedDoors extends APredicate<WingedEdge> {
        public static final RejectPermanentlyClosedDoors INSTANCE = new RejectPermanentlyClosedDoors();
        static final long serialVersionUID = 1l;

        @Override
        public boolean test(WingedEdge edge) {
            // The estimate is compared by reference to ITimeEstimate.FOREVER, not with equals.
            return !edge.isDoor()
                    || edge.data.node.getNextOpenTimeEst() != ITimeEstimate.FOREVER;
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Accepts only edges that touch the given room on either side; the room is compared by
     * reference.
     */
    private static class AcceptRoomEdges extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private final ANode d_room;

        public AcceptRoomEdges(ANode room) {
            d_room = room;
        }

        @Override
        public boolean test(WingedEdge t) {
            return t.getNode1() == d_room
                    || t.getNode2() == d_room;
        }

        /**
         * Objects.hashCode makes a null room hash to the constant alone instead of throwing.
         */
        @Override
        public int hashCode() {
            return 0x1623F3FE ^ Objects.hashCode(d_room);
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || o instanceof AcceptRoomEdges
                    && ((AcceptRoomEdges)o).d_room == d_room;
        }
    }

    /**
     * Returns true for any edge that is not a boundary; same singleton and readResolve pattern as
     * the other rejectors.
     */
    private static class RejectAllBoundaries extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllBoundaries INSTANCE = new RejectAllBoundaries();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isBoundary();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Returns true for any non-door edge, so filterDoors hands only doors to its node filter.
     */
    private static class RejectAllDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllDoors INSTANCE = new RejectAllDoors();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isDoor();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class RejectAllOnewayDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllOnewayDoors INSTANCE = new RejectAllOnewayDoors();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isOnewayDoor();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Returns true for any edge that is not an exit.
     */
    private static class RejectAllExits extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllExits INSTANCE = new RejectAllExits();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isExit();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Returns true for non-doors and for doors whose node is not physically closed at the time of
     * the test.
     */
    private static class RejectAllClosedDoors extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1L;
        private static RejectAllClosedDoors INSTANCE = new RejectAllClosedDoors();

        @Override
        public boolean test(WingedEdge t) {
            return !t.isDoor()
                    || !t.data.node.isPhysicallyClosed();
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    /**
     * Lifts a node predicate to edges by testing the node in each edge's data.
     */
    private static class NodeToEdgeFilter extends APredicate<WingedEdge> {
        static final long serialVersionUID = 1l;

        private final Predicate<ANode> nodeFilter;

        public NodeToEdgeFilter(Predicate<ANode> nodeFilter) {
            this.nodeFilter = nodeFilter;
        }

        @Override
        public boolean test(WingedEdge edge) {
            return nodeFilter.test(edge.data.node);
        }

        @Override
        public int hashCode() {
            // Hash follows the wrapped filter's hashCode, matching equals, which delegates to the
            // filter's own equals.
            return 0x32948FDE ^ nodeFilter.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || o instanceof NodeToEdgeFilter
                    && ((NodeToEdgeFilter)o).nodeFilter.equals(nodeFilter);
        }
    }
}
