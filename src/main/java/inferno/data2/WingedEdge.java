/*
 * Models a mesh edge shared by up to two triangles and answers which side of the edge a point,
 * vector or travel direction falls on, which triangle or node lies on each side, and what kind of
 * crossing the edge is: boundary, exit, door or elevator door. The side tests take the 2D cross
 * product of the base edge direction with the point or vector, and getTri and triForPt turn a
 * non-negative result into t1 and a negative one into t2. Door direction queries go through the
 * door node held in data, whose door queue names the destination for doors between distinct nodes.
 * Elevator doors also yield transport connections to the door edges of the elevator's discharge
 * node for path search.
 */
package inferno.data2;

import inferno.geom.PreciseGeom;
import inferno.sim.DoorQueue;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class WingedEdge implements Serializable, IIdentifiable {
  static final long serialVersionUID = 1;

  public final int id;

  public final EdgeData data;
  public final Edge base;

  // 't1' is on the positive side of the 'base' edge
  public final Tri t1, t2;

  public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2) {
    this.id = id;
    this.data = data;
    this.base = base;
    this.t1 = t1;
    this.t2 = t2;
  }

  public Point3d p1() {
    return base.n1.p;
  }

  public Vertex v1(){
    return base.n1;
  }

  public Point3d p2() {
    return base.n2.p;
  }

  public Vertex v2(){
    return base.n2;
  }

  @Override
  public int getId() {
    return id;
  }

  public Tri triForPt(Point3d pt) {
    // Zero tolerance uses the exact predicate, so a point lying exactly on the edge line gives 0
    // and is assigned to t1.
    return whichSide(pt, 0) >= 0 ? t1 : t2;
  }

  public double whichSide(Point3d pt, double tolerance) {
    // With tolerance 0 the robust orient2d gives the exact sign. Otherwise a plain cross product
    // is snapped to 0 when within tolerance, so near-collinear points count as on the edge.
    // Example: for edge (0,0)->(1,0) and point (0.5,1), the cross product is 1*1 - 0*0.5 = 1, so
    // the point is on the positive side.
    if (tolerance == 0) {
      return PreciseGeom.orient2d(base.n1.p.x, base.n1.p.y, base.n2.p.x, base.n2.p.y,
          pt.x, pt.y);
    }
    double sep = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y -
        base.n1.p.y, pt.x - base.n1.p.x, pt.y - base.n1.p.y);
    return theUtil.eq0(sep, tolerance) ? 0 : sep;
  }

  public double whichSide(Vector3d vec, double tolerance) {
    // The vector is already relative to n1, so only its x and y enter the cross product.
    double sep = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y -
        base.n1.p.y, vec.x, vec.y);
    return theUtil.eq0(sep, tolerance) ? 0 : sep;
  }

  public Tri getTri(double sep) {
    return sep >= 0 ? t1 : t2;
  }

  public Tri getTri(ANode node) {
    // Only node 1 is compared, so any other value, including null, yields t2. The assert excludes
    // edges whose two sides share one node, where a node cannot pick a side.
    assert(!isInternal());
    return node == getNode1() ? t1 : t2;
  }

  public Point3d get(double t) {
    return base.get(t);
  }

  public boolean isBoundary() {
    return data.type == EdgeData.TYPE_BOUNDARY;
  }

  public boolean isExit() {
    return data.type == EdgeData.TYPE_EXIT;
  }

  public boolean isDoor() {
     // TYPE_DOOR is tested as a bit flag, so any type carrying that bit is a door. Boundary and
     // exit require an exact type match.
     return (data.type & EdgeData.TYPE_DOOR) > 0;
  }

  public boolean isOnewayDoor() {
     return isDoor() && data.node.getOnewayDir() != null;
  }

  public boolean isInternal(){
    // Also true when both triangles are null, since both nodes are then null.
    return (getNode1() == getNode2());
  }

  public boolean isElevatorDoor(){
    if(!isDoor()){
      return false;
    }
    // Exclusive or: an elevator door has an elevator level on exactly one side. A door between two
    // elevator-level nodes does not count, and neither does a door between two plain nodes.
    return  ((getNode1() != null && getNode1().getElevatorLevel() != null) !=
        (getNode2() != null && getNode2().getElevatorLevel() != null));
  }

  public Optional<ElevatorLevel> getElevatorLevel(){
    // Node 1 is checked first, so when both sides have a level, node 1's level is returned.
    if(getNode1() != null && getNode1().getElevatorLevel() != null){
      return Optional.of(getNode1().getElevatorLevel());
    }
    if(getNode2() != null && getNode2().getElevatorLevel() != null){
      return Optional.of(getNode2().getElevatorLevel());
    }
    return Optional.empty();
  }

  public ANode getNode1() {
    return t1 == null ? null : t1.node;
  }

  public ANode getNode2() {
    return t2 == null ? null : t2.node;
  }

  // Get the triangle an agent goes to when going in the specified direction
  // across the edge.
  public Tri getDestTri(DoorDir dir) {
    // For a door between distinct nodes, the queue names the destination node and the triangle is
    // picked by matching it to node 1. Other edges map POSITIVE to t1 and NEGATIVE to t2.
    if (isDoor() && !data.node.isInternalDoor()) {
      return data.node.doorQueue.dest(dir) == getNode1() ? t1 : t2;
    }
    return dir == DoorDir.POSITIVE ? t1 : t2;
  }

  public Tri getSrcTri(DoorDir dir) {
    return getAdjTri(getDestTri(dir));
  }

  // Get the node an agent goes to when going in the specified direction
  // across the edge.
  public ANode getDestNode(DoorDir dir) {
    Tri tri = getDestTri(dir);
    return tri != null ? tri.node : null;
  }

  public ANode getAdjNode(ANode curNode) {
    ANode destNode = getNode1();
    // Node 1 maps to node 2; any other value, including a node on neither side, maps to node 1.
    return destNode == curNode ? getNode2() : destNode;
  }

  // Get the node that should be the 'from' node when going in the specified
  // direction across the edge.
  public ANode getSrcNode(DoorDir dir) {
    Tri tri = getSrcTri(dir);
    return tri != null ? tri.node : null;
  }

  public DoorDir getDir(Tri tri) {
    if (isDoor()) {
      return DoorDir.get(data.node, tri);
    } else {
      return tri == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }
  }
  public DoorDir getExitDir(Tri tri){
    if (isExit()) {
      return DoorDir.getExitDir(data.node);
    } else {
      return getDir(tri);
    }
  }

  public DoorDir getExitDir(){
    assert(isExit());
    return DoorDir.getExitDir(data.node);
  }

  public DoorDir getDir(ANode node) {
    assert(getNode1() != getNode2());
    return node == getNode1() ?
        getDir(t1) :
        getDir(t2);
  }

  public DoorDir getDir(Vector3d dir) {
    // Crosses the normalized edge with dir; a non-negative z means dir points to the t1 side.
    // Example: an edge along +x and a dir along +y give (0,0,1), so z = 1 and t1 is chosen.
    Vector3d e = Util3D.vectorN(base.n1.p, base.n2.p);
    e.cross(e, dir);
    return getDir(e.z >= 0 ? t1 : t2);
  }

  public DoorQueue getDoorQueue() {
    assert(isDoor());
    return data.node.doorQueue;
  }

  public Tri getAdjTri(Tri curTri) {
    return curTri == t1 ? t2 : t1;
  }

  public Tri[] getAdjTris() {
    // Each distinct non-null triangle appears once, so an edge with the same triangle on both
    // sides yields one entry.
    if (t1 != null && t2 != null && t1 != t2) {
      return new Tri[] { t1, t2 };
    } else if (t1 != null) {
      return new Tri[] { t1 };
    } else if (t2 != null) {
      return new Tri[] { t2 };
    } else {
      return new Tri[] { };
    }
  }

  public boolean isValid() {
    if (t1 != null) {
      // Each triangle's center must lie on the side assigned to it, measured from the edge
      // midpoint with tolerance 1e-9. A t2 center within tolerance of the line gives 0, which maps
      // to t1, so that edge fails.
      double sep = whichSide(Util3D.vector(base.midpoint(), t1.center), 1e-9);
      if (getTri(sep) != t1) {
        return false;
      }
    }
    if (t2 != null) {
      double sep = whichSide(Util3D.vector(base.midpoint(), t2.center), 1e-9);
      if (getTri(sep) != t2) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)",
        (data.node != null ? data.node.name : null),
        base.n1.p.toString(), base.n2.p.toString(), data.type, (t1 != null ? t1.id : -1), (t2 != null ? t2.id : -1));
  }

  public Set<PathGen.SearchConnection> getTransportEdges(ANode node){
    // Only a door edge asked about from an elevator-level node produces connections. Every other
    // edge returns an empty set.
    if(this.isDoor()){
      ElevatorLevel el = node.getElevatorLevel();
      if(el != null){
        Set<PathGen.SearchConnection> transportEdges = new LinkedIdentityHashSet<>();
        ANode dischargeNode = el.getElevator().getDischargeNodeFor(el);
        for(WingedEdge w : dischargeNode.getDoorEdges()){
          // The triangle of this door edge that lies in the discharge node.
          Tri outStart = w.getTri(dischargeNode);
          for(int i = 0; i < 3; ++i){
            // Scans the triangle's three edge slots for the one on this door and links it to the
            // triangle across. A door with no matching slot adds nothing.
            if(outStart.eu[i].wedge.equals(w)){
              transportEdges.add(new PathGen.SearchConnection(outStart.eu[i], w.getAdjTri(outStart), true));
              break;
            }
          }
        }
        return transportEdges;
      }
    }
    return Collections.emptySet();
  }

  public boolean isTransportDoor(){
    if(this.isElevatorDoor()){
      return true;
    }
    return false;
  }
}
