/*
 * Builds serializable predicates over PathChange steps that decide whether a step of a path is
 * allowed. Triangle and edge predicates are wrapped so that each one is tested only on the step
 * kinds it applies to. When Predicates reports the wrapped filter as always true, the shared
 * always-true predicate is returned instead of a wrapper. Door and one-way tests apply only to
 * TRI_ENTER steps, reading pc.edge as the edge crossed and pc.tri as the triangle named by the
 * step. Each wrapper derives equals and hashCode from its fields, so filters built from equal
 * parts compare equal.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class PathFilters
{
    public static Predicate<PathChange> rejectInvalidOnewayCrossings()
    {
        return RejectOnewayDoors.INSTANCE;
    }

    /**
     * With escape true, the result is an EscapeFilter, which judges a crossing by both triangles
     * on the edge. Otherwise it is a TriToPathFilter, which judges only pc.tri.
     */
    public static Predicate<PathChange> filterTriangles(boolean escape, Predicate<Tri> triFilter)
    {
        if (Predicates.alwaysTrue(triFilter))
            return Predicates.alwaysTrue();
        return escape ? new PathFilters.EscapeFilter(triFilter) : new PathFilters.TriToPathFilter(triFilter);
    }

    public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter)
    {
        return Predicates.alwaysTrue(edgeFilter) ? Predicates.alwaysTrue() : new PathFilters.EdgeToPathFilter(edgeFilter);
    }

    public static Predicate<PathChange> acceptDoorDir(WingedEdge doorEdge, DoorDir doorDir)
    {
        return new PathFilters.AcceptDoorDir(doorEdge, doorDir);
    }

    public static Predicate<PathChange> acceptNodeCorrections(ANode node)
    {
        return new PathFilters.NodeCorrectionFilter(node);
    }
    public static Predicate<PathChange> acceptTriCorrections(Tri tri)
    {
        return new PathFilters.TriCorrectionFilter(tri);
    }

    /**
     * The assert documents a precondition: getExitDir is only asked of TRI_ENTER steps.
     * AcceptDoorDir.test checks the type before calling this, and && stops evaluation if the type
     * does not match.
     */
    private static DoorDir getDoorDir(PathChange pc)
    {
        assert pc.getType()==PathChange.Type.TRI_ENTER;
        return pc.edge.getExitDir(pc.tri);
    }

    private static class AcceptDoorDir extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        public final WingedEdge doorEdge;
        public final DoorDir acceptDir;

        public AcceptDoorDir(WingedEdge doorEdge, DoorDir acceptDir)
        {
            this.doorEdge = doorEdge;
            this.acceptDir = acceptDir;
        }

        @Override
        public boolean equals(Object o)
        {
            return o==this ||
                    o instanceof PathFilters.AcceptDoorDir &&
                            ((PathFilters.AcceptDoorDir)o).doorEdge==doorEdge &&
                            ((PathFilters.AcceptDoorDir)o).acceptDir==acceptDir;
        }

        /**
         * The + binds tighter than ^, so the constant is XORed with the sum of the two hashes.
         * This stays consistent with equals, which compares both fields by identity.
         */
        public int hashCode() {return 0x92349fe ^ doorEdge.hashCode()+acceptDir.hashCode();}

        /**
         * A match needs all three: a TRI_ENTER step, the same door edge object, and an exit
         * direction equal to acceptDir. Every other step, including EDGE_ENTER, is rejected.
         */
        public boolean test(PathChange pc)
        {
            return pc.getType()==PathChange.Type.TRI_ENTER &&
                    doorEdge==pc.edge && PathFilters.getDoorDir(pc)==acceptDir;
        }
    }

    private static class RejectOnewayDoors extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        public static final RejectOnewayDoors INSTANCE = new RejectOnewayDoors();

        /**
         * The only step rejected is a TRI_ENTER through a door whose node has a one-way direction,
         * when pc.tri is the triangle getSrcTri returns for that direction. Any other step type,
         * non-door edge, or door with no one-way direction passes.
         */
        public boolean test(PathChange pc)
        {
            return pc.getType()!=PathChange.Type.TRI_ENTER || !pc.edge.isDoor() ||
                    pc.edge.data.node.getOnewayDir()==null ||
                    pc.tri!=pc.edge.getSrcTri(pc.edge.data.node.getOnewayDir());
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }

    private static class EdgeToPathFilter extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        private final Predicate<WingedEdge> edgeFilter;

        public EdgeToPathFilter(Predicate<WingedEdge> edgeFilter)
        {
            this.edgeFilter = edgeFilter;
        }

        /**
         * A PATH_BEGIN step is accepted without consulting the edge filter. Every other step type
         * hands pc.edge to the filter.
         */
        public boolean test(PathChange pc)
        {
            return pc.getType()==PathChange.Type.PATH_BEGIN ? true : edgeFilter.test(pc.edge);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PathFilters.EdgeToPathFilter &&
                    ((PathFilters.EdgeToPathFilter)o).edgeFilter.equals(this.edgeFilter);
        }

        public int hashCode() {return 0x234f32fe ^ edgeFilter.hashCode();}
    }

    private static class TriToPathFilter extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        private final Predicate<Tri> triFilter;

        public TriToPathFilter(Predicate<Tri> triFilter)
        {
            this.triFilter = triFilter;
        }

        /**
         * EDGE_ENTER steps always pass. Every other step type is judged by the triangle filter on
         * pc.tri.
         */
        public boolean test(PathChange pc)
        {
            return pc.getType()==PathChange.Type.EDGE_ENTER ? true : triFilter.test(pc.tri);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PathFilters.TriToPathFilter &&
                    ((PathFilters.TriToPathFilter)o).triFilter.equals(this.triFilter);
        }

        public int hashCode() {return 0x269238fe ^ triFilter.hashCode();}
    }

    private static class EscapeFilter extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        private final Predicate<Tri> triFilter;

        public EscapeFilter(Predicate<Tri> triFilter)
        {
            this.triFilter = triFilter;
        }

        /**
         * For example, if the triangle across the edge fails the filter and pc.tri also fails, the
         * step is allowed. It is rejected only when the triangle across the edge passes and pc.tri
         * fails. When there is no triangle across the edge, the step always passes.
         */
        public boolean test(PathChange pc)
        {
            if (pc.getType()!=PathChange.Type.TRI_ENTER)
                return true;
            // allow either entering a non-dangerous triangle or escaping a dangerous triangle
            Tri adjTri = pc.edge.getAdjTri(pc.tri);
            return adjTri==null || !triFilter.test(adjTri) || triFilter.test(pc.tri);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PathFilters.EscapeFilter &&
                    ((PathFilters.EscapeFilter)o).triFilter.equals(this.triFilter);
        }

        public int hashCode() {return 0x12fe234a ^ triFilter.hashCode();}
    }

    private static class TriCorrectionFilter extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        public final Tri tri;

        public TriCorrectionFilter(Tri tri)
        {
            this.tri = tri;
        }

        /**
         * Matches by identity against the stored triangle, on any step type. The null check means
         * a filter built with null matches no step.
         */
        public boolean test(PathChange pc)
        {
            return pc.tri!=null && pc.tri==tri;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PathFilters.TriCorrectionFilter &&
                    ((PathFilters.TriCorrectionFilter)o).tri.equals(this.tri);
        }

        public int hashCode() {return 0x1fd83f3e ^ tri.hashCode();}
    }

    private static class NodeCorrectionFilter extends APredicate<PathChange>
    {
        static final long serialVersionUID = 1L;
        public final ANode node;

        public NodeCorrectionFilter(ANode node)
        {
            this.node = node;
        }

        /**
         * Requires a triangle and an edge, with the edge joining two different nodes. The filter
         * then matches when the triangle belongs to the stored node, compared by identity.
         */
        public boolean test(PathChange pc)
        {
            return pc.tri!=null && pc.edge!=null && pc.edge.getNode1()!=pc.edge.getNode2() &&
                pc.tri.node==node;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof PathFilters.NodeCorrectionFilter &&
                    ((PathFilters.NodeCorrectionFilter)o).node.equals(this.node);
        }

        public int hashCode() {return 0x34987fad ^ node.hashCode();}
    }

}
