/*
 * Provides serializable predicates over mesh triangles and static tests that classify a single
 * triangle. A triangle counts as closed when it has terrain whose speed modifier disallows
 * movement. Stateless filters are shared singletons, while node-based filters wrap a node
 * predicate to test tri.node.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class TriFilters
{
    public static Predicate<Tri> rejectStairs()
    {
        return RejectStairs.INSTANCE;
    }

    public static Predicate<Tri> rejectClosed()
    {
        return RejectClosed.INSTANCE;
    }

    /**
     * Every branch includes the closed-triangle test. Without escape, a node filter reported as
     * always false gives RejectAllDangerous, and any other node filter gives rejectClosed. With
     * escape, an always-false node filter makes the result reject every triangle. Any other
     * non-trivial node filter is ANDed with rejectClosed.
     */
    public static Predicate<Tri> filterDangerous(Predicate<ANode> nodeFilter, boolean allowEscape)
    {
        if (!allowEscape)
        {   // all dangerous triangles are rejected
            if (Predicates.alwaysTrue(nodeFilter))
                return rejectClosed();
            if (Predicates.alwaysFalse(nodeFilter))
                return TriFilters.RejectAllDangerous.INSTANCE;
            return rejectClosed();
        }
        else
        {   // combine the node filter with rejecting closed triangles
            if (Predicates.alwaysTrue(nodeFilter))
                return rejectClosed();
            if (Predicates.alwaysFalse(nodeFilter))
                return Predicates.alwaysFalse();
            return Predicates.and(filterNodes(nodeFilter), rejectClosed());
        }
    }

    public static Predicate<Tri> filterNodes(Predicate<ANode> nodeFilter)
    {
        if (Predicates.alwaysTrue(nodeFilter))
            return Predicates.alwaysTrue();
        if (Predicates.alwaysFalse(nodeFilter))
            return Predicates.alwaysFalse();
        return new TriFilters.NodeToTriFilter(nodeFilter);
    }

    /**
     * isDangerous currently equals isClosed. As a result, RejectAllDangerous and RejectClosed
     * accept the same triangles.
     */
    public static boolean isDangerous(Tri tri)
    {
        return isClosed(tri);
    }

    public static boolean isElevator(Tri tri)
    {
        return tri.node.getElevatorLevel() != null;
    }

    /**
     * A triangle with no terrain is never closed, and getSpeedModifier is not consulted for it.
     */
    public static boolean isClosed(Tri tri)
    {
        return tri.terrain != null && !tri.getSpeedModifier().allowsMovement(false);
    }

    private static class RejectStairs extends APredicate<Tri>
    {
        static final long serialVersionUID = 1L;
        public static RejectStairs INSTANCE = new RejectStairs();
        public boolean test(Tri tri)
        {
            return tri.node.stairData==null;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    private static class RejectClosed extends APredicate<Tri>
    {
        static final long serialVersionUID = 1L;
        public static RejectClosed INSTANCE = new RejectClosed();
        public boolean test(Tri tri)
        {
            // This is the exact negation of isClosed.
            return tri.terrain == null || tri.getSpeedModifier().allowsMovement(false);
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    private static class RejectAllDangerous extends APredicate<Tri>
    {
        static final long serialVersionUID = 1L;
        public static RejectAllDangerous INSTANCE = new RejectAllDangerous();
        public boolean test(Tri tri)
        {
            return !TriFilters.isDangerous(tri);
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    private static class NodeToTriFilter extends APredicate<Tri>
    {
        static final long serialVersionUID = 1L;
        private final Predicate<ANode> nodeFilter;

        public NodeToTriFilter(Predicate<ANode> nodeFilter)
        {
            this.nodeFilter = nodeFilter;
        }

        /**
         * Tests the triangle's own node. The outcome depends only on tri.node.
         */
        public boolean test(Tri tri)
        {
            return nodeFilter.test(tri.node);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof TriFilters.NodeToTriFilter &&
                    ((TriFilters.NodeToTriFilter)o).nodeFilter.equals(this.nodeFilter);
        }

        public int hashCode() {return 0x62ffe34 ^ nodeFilter.hashCode();}
    }

}
