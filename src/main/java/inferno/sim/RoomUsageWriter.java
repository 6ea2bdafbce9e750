package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import thunderheadeng.util.IdentityHashSet;

/**
 * Writes the room usage CSV: time, remaining and exited totals, then one occupant-count column per
 * node or elevator lobby, in a fixed name order.
 */
public class RoomUsageWriter implements Serializable {
    static final long serialVersionUID = 1L; //serialization

    private static final int MIN_FLD_LEN = 6;

    /**
     * Nodes are sorted by name only
     */
    private final List<IUsageElement> d_sortedNodes;

    /**
     * Number of occupants existing at time of constructing the object
     */
    private int d_initialOccupants;

    private KB d_kb;

    public RoomUsageWriter(KB kb) {
        d_kb = kb;
        List<IUsageElement> sortedNodes = new ArrayList<IUsageElement>(kb.getNodes().size());
        // This set compares by identity, so nodes are skipped by reference. Door nodes get no
        // column. Elevator rooms are left out here because each elevator is reported once as a
        // composite below.
        Set<ANode> skipDoorNodes= new IdentityHashSet<ANode>( kb.getDoorNodes());
        skipDoorNodes.addAll(kb.getElevatorControl().getAllElevatorRooms()); //for elevator nodes
        for (ANode n : kb.getNodes()) {
            if (skipDoorNodes.contains(n)) continue;
            sortedNodes.add(new NodeUsage(n));
        }


        // Add the elevator 'lobbies' to the output (combining the discharge and level nodes)
        for (Elevator elevator: kb.getElevatorControl().getElevators()) {
            // The discharge node supplies the exit count and the level pickup nodes supply the
            // occupant count. The composite is named after the first level, so an elevator needs
            // at least one level.
            ANode dischargeNode = elevator.getDischargeNode();
            List<ANode> levelNodes = new ArrayList<ANode>(elevator.getLevels().size());

            for (ElevatorLevel eLevel : elevator.getLevels()) {
                levelNodes.add(eLevel.pickupNode);
            }

            sortedNodes.add(new CompositeNodeUsage(dischargeNode, levelNodes));
        }

        // Sorted by name, ignoring case. Header and frames both iterate this list, so columns stay
        // matched. Collections.sort is stable, so equal names keep insertion order.
        Collections.sort(sortedNodes, new Comparator<IUsageElement>() {
            @Override
            public int compare (IUsageElement a, IUsageElement b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        d_sortedNodes = sortedNodes;
        d_initialOccupants = kb.getAgents().size();
    }

    /**
     * Writes the header for the data to the given stream.
     * @param stream The stream to write to.
     */
    public void writeHeader(final PrintStream stream) {
        // Every header field is quoted and followed by a comma, including the last one. Frames
        // likewise end each field with ", ".
        Consumer<Object> writeField = obj -> {
            final String field = '"' + obj.toString() + '"';
            stream.printf(Locale.ENGLISH, "%s,", field);
        };

        writeField.accept(Header.TIME);
        writeField.accept(Header.REMAINING_TOTAL);
        writeField.accept(Header.EXITED_TOTAL);
        for (IUsageElement node : d_sortedNodes) {
            writeField.accept(node.getName());
        }
        stream.println();
        // flush so the header is written even if the run exits early
        stream.flush();
    }

    /**
     * Writes a single frame of data to the given stream.
     * @param stream The stream to write to.
     * @param time The simulation time to write.
     */
    public void writeFrame(final PrintStream stream, double time) {
        // This code expects exited_via is stored on the node

        int exitedVia = 0;
        // Exits are summed over all columns. Remaining is all agents ever created minus that sum.
        for (IUsageElement node : d_sortedNodes) {
            exitedVia += node.getExitedVia();
        }

        // Locale.ENGLISH keeps '.' as the decimal mark, so a locale comma cannot split a value
        // into two CSV fields.
        stream.printf(Locale.ENGLISH, "%9.2f, ", time);
        stream.printf(Locale.ENGLISH, "%8d, ", d_kb.getAllAgentsEver().size() - exitedVia);
        stream.printf(Locale.ENGLISH, "%8d, ", exitedVia);
        for (IUsageElement node : d_sortedNodes) {
            // The width matches the quoted header field, with a floor of 6. Name "Lobby" gives a
            // 7-character header field and %7d; name "A" gives %6d.
            final int len = Math.max(MIN_FLD_LEN, 2+node.getName().length());
            stream.printf(Locale.ENGLISH, "%"+len+"d, ", node.getNumOccupants());
        }
        stream.println();
        // flush() to ensure the frame is written to the stream
        stream.flush();
    }

    /**
     * An element of the node usage report.
     */
    private interface IUsageElement {
        /**
         * @return Name for this usage element.
         */
        public String getName();
        /**
         * @return Number of occupants in this usage element.
         */
        public int getNumOccupants();
        /**
         * @return Total number of occupants that exited via this usage element.
         */
        public int getExitedVia();
    }

    /**
     * A node in the usage report.
     */
    private static class NodeUsage implements IUsageElement, Serializable {
        static final long serialVersionUID = 1L; //serialization

        /**
         * The ANode for this usage report element.
         */
        public final ANode node;

        /**
         * @param node ANode for this usage report element
         */
        public NodeUsage(final ANode node) {
            this.node = node;
        }

        @Override
        public String getName() {
            return node.name;
        }

        @Override
        public int getNumOccupants() {
            return node.getNumOccupants();
        }

        @Override
        public int getExitedVia() {
            return node.getExitedVia();
        }
    }

    /**
     * A composite node (currently for elevator) in the usage report.
     */
    private static class CompositeNodeUsage implements IUsageElement, Serializable {
        static final long serialVersionUID = 1L; //serialization

        /**
         * The 'primary' ANode for this usage report element. It returns the exited via
         */
        public ANode primary;

        /**
         * List of ANodes for this usage report element. It returns the occupants count.
         */
        public List<ANode> nodes;

        /**
         * @param primaryNode ANode for the primary node in this composite element
         * @param nodes ANodes for this usage report element
         */
        public CompositeNodeUsage(final ANode primaryNode, final Collection<ANode> nodes) {
            this.primary = primaryNode;
            this.nodes = new ArrayList<ANode>(nodes);
        }

        @Override
        public String getName() {
            // Named after the first level's pickup node.
            return nodes.get(0).name;
        }

        @Override
        public int getNumOccupants() {
            int res = 0;
            for (ANode node : nodes) {
                res += node.getNumOccupants();
            }
            return res;
        }

        @Override
        public int getExitedVia() {
            // Exits count only at the discharge node; pickup nodes contribute occupants only.
            return primary.getExitedVia();
        }
    }
    /**
     * Fields in the node usage header
     */
    public static enum Header implements Supplier<WriterIntl.ColHeader> {
        /**Time column header*/        TIME(WriterIntl.intl("time(s)")),
        /**Remaining total column head*/REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
        /**Exited total column head*/   EXITED_TOTAL(WriterIntl.intl("Exited (Total)"));

        /**The value that this 'enum' contains*/
        public final WriterIntl.ColHeader val;

        /**
         * Constructor
         * @param val the value of this enum.
         */
        Header(WriterIntl.ColHeader val) {
            this.val = val;
        }

        @Override
        public String toString() {
            // This is the column header text that writeHeader prints.
            return val.toString();
        }

        @Override
        public WriterIntl.ColHeader get() {
            return val;
        }
    }
}
