/*
 * Supplies shared, serializable node predicates that sort nodes by whether getElevatorLevel() is
 * null. Each predicate is a single instance handed out by a static factory method.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class NodeFilters extends Predicates
{
    public static Predicate<ANode> rejectElevators()
    {
        return RejectElevators.INSTANCE;
    }
    public static Predicate<ANode> acceptElevators()
    {
        return AcceptElevators.INSTANCE;
    }

    private static class RejectElevators extends APredicate<ANode>
    {
        static final long serialVersionUID = 1L;
        public static RejectElevators INSTANCE = new RejectElevators();
        public boolean test(ANode node)
        {
            return node.getElevatorLevel() == null;
        }

        /**
         * These predicates do not override equals, so they compare by identity. readResolve swaps
         * a deserialized copy for INSTANCE, which keeps that identity after serialization.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    private static class AcceptElevators extends APredicate<ANode>
    {
        static final long serialVersionUID = 1L;
        public static AcceptElevators INSTANCE = new AcceptElevators();
        public boolean test(ANode node)
        {
            return node.getElevatorLevel() != null;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

}
