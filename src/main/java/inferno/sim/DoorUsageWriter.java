/*
 * Writes a comma-separated door usage table: one header row, then one row per writeFrame call.
 * Each row holds the time, the remaining and exited agent totals, one usage column per door
 * snapshot, width columns for each door node and an occupancy column for each queueing door. The
 * constructor builds the snapshots from the KB's door nodes and sorts them by name. writeHeader
 * and writeFrame walk that same list with the same once-per-node rule, which keeps data aligned
 * under the headers. Call writeHeader before the first writeFrame so the header comes first.
 */
package inferno.sim;

import static inferno.sim.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.WriterIntl.ColHeader;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class DoorUsageWriter implements Serializable {
  static final long serialVersionUID = 1L;
  /**
   * Floor for numeric field widths; each field is widened to its header text length plus two so
   * values line up under their headers.
   */
  private static final int MIN_FLD_LEN = 6;

  /**
   * Column labels; toString gives the ColHeader's text, while the direction and queue labels use
   * its fileStr.
   */
  public enum Header implements Supplier<ColHeader> {
    TIME(intl("time(s)")), 
    REMAINING_TOTAL(intl("Remaining (Total)")), 
    EXITED_TOTAL(intl("Exited (Total)")), 
    WIDTH(intl("width(m)")), 
    TOTAL_BOUNDARY(intl("total boundary(m)")), 
    Q(intl("(Q)")), 
    XN(intl("[-X]")), 
    XP(intl("[+X]")), 
    YN(intl("[-Y]")), 
    YP(intl("[+Y]"));
    
    public final ColHeader val;
    
    private Header(ColHeader forFile) {
      val = forFile;
    }
    
    @Override
    public String toString() {
      return val.toString();
    }
    @Override
    public ColHeader get() {
      return val;
    }
  }
  
  /**
   * Both header and frame rows iterate this list, so its order fixes the column order.
   */
  private final List<DoorUsageSnapshot> d_sortedSnapshots;
  /**
   * Used for the exited total and, in the same sorted order, for the queue columns.
   */
  private final List<ANode> d_sortedNodes;
  private int d_initialOccupants;
  private double d_tPrevFrame;
  private KB d_kb;
  
  public DoorUsageWriter(KB kb) {
    d_kb = kb;
    List<ANode> tmpSortedNodes = new ArrayList<>(kb.getDoorNodes());
    Collections.sort(tmpSortedNodes, new Comparator<ANode>() {
      @Override
      public int compare(ANode o1, ANode o2) {
        return o1.name.compareToIgnoreCase(o2.name);
      }
    });
    d_sortedNodes = tmpSortedNodes;
    
    // The capacity is only a first guess: a non-exit door adds three snapshots and an exit door
    // one, and trimToSize drops the spare room afterwards.
    ArrayList<DoorUsageSnapshot> tmpSortedSnapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
    for (ANode doorNode: kb.getDoorNodes()) {
      getSnapshots(doorNode, tmpSortedSnapshots);
    }
    tmpSortedSnapshots.trimToSize();
    // Sorting by name keeps a door's snapshots together, e.g. "Door1", "Door1 [+X]", "Door1 [-X]",
    // since a shorter prefix sorts first and '+' sorts before '-'.
    Collections.sort(tmpSortedSnapshots, new Comparator<DoorUsageSnapshot>() {
      @Override
      public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
        return o1.name.compareToIgnoreCase(o2.name);
      }
    });
    d_sortedSnapshots = tmpSortedSnapshots;
    
    d_initialOccupants = kb.getAgents().size();
    // NaN marks that no frame has been written yet.
    d_tPrevFrame = Double.NaN;
  }
  
  public void writeHeader(final PrintStream stream) {
    Consumer<Object> writer = new Consumer<Object>() {
      @Override
      public void accept(Object head) {
        // Every field is quoted and followed by a comma, including the last one on the line.
        stream.printf(Locale.ENGLISH, "\"%s\",", head);
      }
    };
    writer.accept(Header.TIME);
    writer.accept(Header.REMAINING_TOTAL);
    writer.accept(Header.EXITED_TOTAL);
    
    // Width and boundary columns come once per door node, right after that node's first snapshot
    // in sorted order. For example: "Door1","Door1 width(m)","Door1 total boundary(m)","Door1
    // [+X]","Door1 [-X]".
    Set<ANode> usedNodes = new HashSet<>();
    for (DoorUsageSnapshot u: d_sortedSnapshots) {
      String name = u.name;
      writer.accept(name);
      if (!usedNodes.contains(u.node)) {
        writer.accept(String.format("%s %s", name, Header.WIDTH));
        writer.accept(String.format("%s %s", name, Header.TOTAL_BOUNDARY));
        usedNodes.add(u.node);
      }
    }
    
    // One occupancy column per queueing door, in sorted node order, matching the loop in
    // writeFrame.
    if (d_kb.hasQueueingDoors()) {
      for (ANode room: d_sortedNodes) {
        if (d_kb.isQueueingDoor(room)) {
          writer.accept(room.name.concat(" " + Header.Q.val.fileStr));
        }
      }
    }
    stream.println();
    stream.flush();
  }
  
  /**
   * tPrevFrame goes into the first column and is kept as d_tPrevFrame once the row is written.
   */
  public void writeFrame(final PrintStream stream, double tPrevFrame) {
    int exitedTotal = 0;
    for (ANode room: d_sortedNodes) {
      exitedTotal += room.getExitedVia();
    }
    
    stream.printf(Locale.ENGLISH, "%9.4f, ", tPrevFrame);
    // Remaining counts every agent ever created minus those that left through any door node; e.g.
    // 120 agents and 45 exited print 75.
    stream.printf(Locale.ENGLISH, "%19d, ", d_kb.getAllAgentsEver().size() - exitedTotal);
    stream.printf(Locale.ENGLISH, "%16d, ", exitedTotal);
    
    Set<ANode> usedNodes = new HashSet<>();
    for (DoorUsageSnapshot u: d_sortedSnapshots) {
      String name = u.name;
      // updateUsage runs once per snapshot on every frame, and its result is printed as the usage
      // since the previous frame.
      int usageSinceLast = u.updateUsage();
      final int usageDigits = Math.max(MIN_FLD_LEN, name.length() + 2); // length of header plus two
      stream.printf(Locale.ENGLISH, "%"+usageDigits+"d, ", usageSinceLast);
      if (!usedNodes.contains(u.node)) {
        double width = 0.0;
        // Width is the summed length of all of the node's door edges, each measured between its
        // two endpoints.
        for (WingedEdge we: u.node.getDoorEdges()) {
          width += we.base.n1.p.distance(we.base.n2.p);
        }
        // doorQueue is never null here, because getSnapshots creates no snapshot for a node
        // without one. Example: edges totalling 2.0 with an effective width of 0.5 give 1.5.
        double totalWidth = width - u.node.doorQueue.getEffWidth();
        
        final int widthDigits = Math.max(MIN_FLD_LEN, name.length() + 2 + 9); // length of " WIDTH" plus two
        stream.printf(Locale.ENGLISH, "%"+widthDigits+".3f, ", width);
        final int totalWidthDigits = Math.max(MIN_FLD_LEN, name.length() + 2 + 18); // length of " TOTAL_BOUNDARY" plus two
        stream.printf(Locale.ENGLISH, "%"+totalWidthDigits+".3f, ", totalWidth);
        usedNodes.add(u.node);
      }
    }
    
    if (d_kb.hasQueueingDoors()) {
      for (ANode room: d_sortedNodes) {
        if (d_kb.isQueueingDoor(room)) {
          String name = room.name.concat(" " + Header.Q.val.fileStr);
          final int queueDigits = Math.max(MIN_FLD_LEN, name.length() + 2);
          stream.printf(Locale.ENGLISH, "%"+queueDigits+"d, ", room.getNumOccupants());
        }
      }
    }
    stream.println();
    stream.flush();
    
    d_tPrevFrame = tPrevFrame;
  }
  
  /**
   * Adds nothing for a node with no queue or no door edges. A non-exit door gets three snapshots:
   * positive and negative directions, each labelled with a compass side, plus one under the bare
   * name with no direction. An exit door gets a single snapshot in its exit direction. Only the
   * first door edge decides the labels.
   */
  private static void getSnapshots(ANode node, List<DoorUsageSnapshot> tmpSortedSnapshots) {
    DoorQueue dq = node.doorQueue;
    List<WingedEdge> doorEdges = node.getDoorEdges();
    if (dq == null || doorEdges.isEmpty()) { return; }
    WingedEdge first = doorEdges.get(0);
    String nameXN; // negative direction
    String nameXP; // positive direction
    if (!first.isExit()) {
      assert dq.getR1() != null && dq.getR2() != null;
      // vector from N1 to N2
      Vector3d edgeDirVec = Util3D.vector(first.base.n1.p, first.base.n2.p); 
      // normal of the edge in the XY plane
      Vector3d doorRoomDirVec = Util3D.cross(GeomConstants.VEC3D_ZPOS, edgeDirVec); 
      // Example: an edge running from N1 along +Y gives cross(+Z, +Y) = -X, so the label is "[-X]"
      // and the negated vector gets "[+X]".
      String name = getLabel(doorRoomDirVec);
      // reversed normal
      doorRoomDirVec.negate(); 
      String nameSwap = getLabel(doorRoomDirVec);
      
      // Swap the labels when the positive direction leads into t2
      if (first.getDestTri(DoorDir.POSITIVE) == first.t2) {
        String tmp = name; name = nameSwap; nameSwap = tmp;
      }
      
      nameXN = String.format("%s %s", node.name, nameSwap);
      nameXP = String.format("%s %s", node.name, name);
      
      tmpSortedSnapshots.add(new DoorUsageSnapshot(node, nameXP, DoorDir.POSITIVE));
      tmpSortedSnapshots.add(new DoorUsageSnapshot(node, nameXN, DoorDir.NEGATIVE));
      tmpSortedSnapshots.add(new DoorUsageSnapshot(node, node.name, null));
    } else {
      // First edge is an exit, so assume direction of given exit side
      DoorDir side = first.getExitDir();
      
      tmpSortedSnapshots.add(new DoorUsageSnapshot(node, node.name, side));
    }
  }
  
  /**
   * The x component is tested first, so a diagonal (0.707, 0.707) is labelled "[+X]". Any unit
   * vector with |x| < 0.5 has |y| above 0.86, so the y test only decides between +Y and -Y.
   */
  private static String getLabel(Vector3d doorRoomDirVec) {
    // project onto the XY plane and pick the dominant axis direction
    Vector2d projOnPlane = new Vector2d(doorRoomDirVec.x, doorRoomDirVec.y);
    projOnPlane.normalize();    
    if (projOnPlane.x >= .5) {
      return Header.XP.val.fileStr;
    } else if (projOnPlane.x < -.5) {
      return Header.XN.val.fileStr;
    } else if (projOnPlane.y >= .5) {
      return Header.YP.val.fileStr;
    } else {
      return Header.YN.val.fileStr;
    }
  }
}
