/*
 * Writes occupant visualization data, frame by frame, to a binary stream. Each writeFrame call
 * compares the current agents and their assisting relations with two trackers that keep state
 * between frames. Additions and removals go into an interleaved agent-data record, written only
 * when something changed. A position and state record for every tracked agent follows, indexed by
 * frame time. An agent with a vehicle body gets two ids, its occupant id and a tracker-issued
 * vehicle id, so every count written comes from getNumOccIds. Tracker beginUpdate must run before
 * writing and endUpdate after it.
 */
package inferno.sim;

import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class OccVisWriter extends AVisWriter implements Serializable {
  static final long serialVersionUID = 1L;
  /**
   * Block size passed to the InterleavedBlockWriter that holds agent add/remove records.
   */
  private static final int DEFAULT_AGENT_BLOCK_SIZE = 134000;
  private static final int VERSION = 14;
  private static final int FLAGS = 0x0;

  /**
   * Tags written as ints before each property value in writeAgentDesc; OCCPROP_DONE, value 0, ends
   * each agent description.
   */
  public static final int
      OCCPROP_DONE = 0x0,
      OCCPROP_RADIUS = 0x1,
      OCCPROP_COLOR = 0x2,
      OCCPROP_SEED = 0x3,
      OCCPROP_MODELID = 0x4,
      OCCPROP_HEIGHT = 0x5,
      OCCPROP_OPTIONS = 0x6,
      OCCPROP_MAXVEL = 0x7,
      OCCPROP_SHAPE = 0x8,
      OCCPROP_VISIBILITY = 0x9,
      OCCPROP_VIRTUALID = 0xa,
      OCCPROP_GROUP_COLOR = 0xb,
      OCCPROP_GROUP_TEMPLATE_COLOR = 0xc,
      OCCPROP_BEHAVIOR_COLOR = 0xd,
      OCCPROP_PROFILE_COLOR = 0xe;

  /**
   * Ordinals are bit positions in the visibility masks below, so reordering or inserting constants
   * changes every mask.
   */
  public enum ViewType {
    VT_MD5_GENERIC, VT_MD5_CASUAL,
    VT_SIMPLE_DISKS, VT_SIMPLE_SPHERES, VT_SIMPLE_CYL,
    VT_MARKER_DIAMOND, VT_MARKER_FLAG
  }
  /**
   * ORs one bit per ordinal, and no arguments gives 0; VT_SIMPLE_CYL (ordinal 4) plus
   * VT_MARKER_DIAMOND (5) gives 0x10 | 0x20 = 0x30.
   */
  private static int getFlags(ViewType ... vts) {
    int i = 0;
    for (ViewType vt : vts)
      i |= (1 << vt.ordinal());
    return i;
  }

  // all view types allowed
  public static final int VIS_HUMANOID_WITH_AVATAR_NO_VEHICLE = -1;
  /**
   * Diamond (bit 5), flag (6), casual (1) and generic (0) give 0x20 | 0x40 | 0x2 | 0x1 = 0x63,
   * leaving out the simple shapes.
   */
  public static final int VIS_HUMANOID_WITH_AVATAR_WITH_VEHICLE = getFlags(ViewType.VT_MARKER_DIAMOND, ViewType.VT_MARKER_FLAG, ViewType.VT_MD5_CASUAL, ViewType.VT_MD5_GENERIC);
  public static final int VIS_HUMANOID_NO_AVATAR_NO_VEHICLE = getFlags(ViewType.VT_MARKER_DIAMOND, ViewType.VT_MARKER_FLAG, ViewType.VT_SIMPLE_CYL, ViewType.VT_SIMPLE_DISKS, ViewType.VT_SIMPLE_SPHERES);
  /**
   * Only the two marker bits, 0x60.
   */
  public static final int VIS_HUMANOID_NO_AVATAR_WITH_VEHICLE = getFlags(ViewType.VT_MARKER_DIAMOND, ViewType.VT_MARKER_FLAG);
  public static final int VIS_VEHICLE_NO_AVATAR = getFlags(ViewType.VT_SIMPLE_CYL, ViewType.VT_SIMPLE_DISKS, ViewType.VT_SIMPLE_SPHERES);
  public static final int VIS_VEHICLE_WITH_AVATAR = getFlags(ViewType.VT_MD5_CASUAL, ViewType.VT_MD5_GENERIC, ViewType.VT_SIMPLE_CYL, ViewType.VT_SIMPLE_DISKS, ViewType.VT_SIMPLE_SPHERES);

  /**
   * Picks one of the four humanoid masks; an avatar without a vehicle yields -1, which sets every
   * bit.
   */
  public static int getHumanoidFlags(boolean hasAvatar, boolean hasVehicle) {
    if (hasAvatar && hasVehicle)
      return VIS_HUMANOID_WITH_AVATAR_WITH_VEHICLE;
    else if (hasAvatar)
      return VIS_HUMANOID_WITH_AVATAR_NO_VEHICLE;
    else if (hasVehicle)
      return VIS_HUMANOID_NO_AVATAR_WITH_VEHICLE;
    else
      return VIS_HUMANOID_NO_AVATAR_NO_VEHICLE;
  }
  public static int getVehicleFlags(boolean hasAvatar) {
    return hasAvatar ? VIS_VEHICLE_WITH_AVATAR : VIS_VEHICLE_NO_AVATAR;
  }

  public final static int OPT_CONTROLLED = 0x1;
  public static final byte
      STATE_NEEDS_ASSISTANCE = 0x1;

  /**
   * OCC_ROT_REF is the heading treated as no rotation for occupants; VEHICLE_TO_OCC turns the
   * vehicle reference (+X) onto it about +Z and is used to orient vehicle offsets in
   * writeAgentFrame.
   */
  public static final Vector3d
      OCC_ROT_REF = GeomConstants.VEC3D_YNEG;
  public static final Vector3d
    VEHICLE_ROT_REF = GeomConstants.VEC3D_XPOS;
  public static final Quat4d
      VEHICLE_TO_OCC = Util3D.shortestArcN(VEHICLE_ROT_REF, OCC_ROT_REF, GeomConstants.VEC3D_ZPOS, 1e-9);

  /**
   * Both trackers keep the previous frame's contents, so additions and removals can be found by
   * comparison; d_occs also issues vehicle and shape ids.
   */
  private final OccTracker d_occs;
  private final RelationTracker d_relations;
  private final InterleavedBlockWriter d_agentDataBlockWriter;

  public OccVisWriter(String fileName, KB kb) throws FileNotFoundException {
    super(fileName, VERSION, FLAGS);
    d_occs = new OccTracker(kb);
    d_relations = new RelationTracker();
    d_agentDataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_AGENT_BLOCK_SIZE);
  }

  /**
   * After the default field restore, asks the block writer to rebuild whatever state it needs to
   * continue writing.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    d_agentDataBlockWriter.deserialize();
  }
  /**
   * The only header work is initializing the agent block writer; nothing is written to dos here.
   */
  @Override
  protected void writeCustomHeaderData(KB kb, DataOutputStream dos) throws IOException {
    d_agentDataBlockWriter.init();
  }
  /**
   * An IOException is caught and printed, so callers never see a failure; in that case neither
   * endUpdate call is reached for this frame.
   */
  public void writeFrame(KB kb, double time, List<OccAgent> allOccs) {
    DataOutputStream dos = getStream();
    try {
      // update tracking state, note consistency is key

      // collect this frame's relations, then update both trackers before writing
      Set<Relation> newRelations = getRelations(allOccs);
      List<OccAgent> addedOccs = new ArrayList<>();
      List<OccAgent> removedOccs = new ArrayList<>();
      List<Relation> addedRelations = new ArrayList<>();
      List<Relation> removedRelations = new ArrayList<>();
      // Each beginUpdate fills the empty lists passed to it with what appeared or disappeared
      // since the last frame.
      d_occs.beginUpdate(allOccs, addedOccs, removedOccs);
      d_relations.beginUpdate(newRelations, addedRelations, removedRelations);

      // Agent data is written first; startpos is taken afterwards so the frame index points at the
      // per-agent update and not at the add/remove record.
      writeAgentData(time, addedOccs, removedOccs, addedRelations, removedRelations);
      final long startpos = getPos();
      writeAgentUpdate(dos, d_occs, d_occs.getObjs());
      writeFrameIx(time, startpos);

      // commit tracker changes (remove old entries so they'll be garbage collected)
      d_occs.endUpdate(removedOccs);
      d_relations.endUpdate(removedRelations);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Record layout: status byte, float time, added agents, removed agents, added relations, removed
   * relations; a frame with no changes writes nothing.
   */
  private void writeAgentData(double time, List<OccAgent> addedOccs, List<OccAgent> removedOccs, List<Relation> addedRelations, List<Relation> removedRelations) throws IOException {
    if (addedOccs.isEmpty() && removedOccs.isEmpty() && addedRelations.isEmpty() && removedRelations.isEmpty())
      return;

    d_agentDataBlockWriter.beginWrite();
    DataOutputStream dos = new DataOutputStream(d_agentDataBlockWriter);
    long startpos = d_agentDataBlockWriter.getPos();
    // Written as 0 and patched to 1 only once the whole body is written, so a record left at 0 is
    // incomplete.
    dos.writeByte(0); // 0 = operation in progress, 1 = finished
    dos.writeFloat((float)time);

    writeAgentsAdded(dos, d_occs, addedOccs);
    writeAgentsRemoved(dos, d_occs, removedOccs);
    writeRelationsAdded(dos, addedRelations);
    writeRelationsRemoved(dos, removedRelations);

    long endpos = d_agentDataBlockWriter.getPos();
    // Seek back to the status byte, overwrite it, then return to the end so the next record
    // follows this one.
    d_agentDataBlockWriter.setPos(startpos);
    dos.writeByte(1);
    d_agentDataBlockWriter.setPos(endpos);
    d_agentDataBlockWriter.endWrite();
  }

  /**
   * Per shape: empty name string, ShapeType ordinal, height float, point count, then x and y of
   * each point; z is not written.
   */
  private static void writeShapes(DataOutputStream dos, OccTracker tracker, Collection<? extends VehicleBody> newShapes) throws IOException {
    dos.writeInt(newShapes.size());
    for (VehicleBody vb : newShapes) {
      writeString(dos, "");

      dos.writeInt(ShapeType.POLY.ordinal());
      dos.writeFloat((float)vb.height);
      dos.writeInt(vb.innerPoints.length);
      for (Point3d pt : vb.innerPoints) {
        // Points are stored relative to the vehicle origin; origin (10,5,0) and point (12,6,0)
        // write (2,1).
        pt = Util3D.sub(pt, vb.origin);
        dos.writeFloat((float)pt.x);
        dos.writeFloat((float)pt.y);
      }
    }
  }

  /**
   * writeChars emits UTF-16 code units, then a zero char marks the end; "ab" takes 6 bytes and ""
   * takes 2.
   */
  private static void writeString(DataOutputStream dos, String s) throws IOException {
    dos.writeChars(s);
    dos.writeChar('\0');
  }

  private static int getNumVehicles(Collection<? extends OccAgent> agents) {
    return theUtil.filter(agents, a -> OccTracker.getVehicleBody(a) != null).size();
  }
  private static VehicleBody getVehicle(OccAgent agent) {
    return OccTracker.getVehicleBody(agent);
  }
  /**
   * Each agent with a vehicle counts twice; three agents, one of them with a vehicle, give 4.
   */
  private static int getNumOccIds(Collection<? extends OccAgent> agents) {
    int nOccs = agents.size();
    int nVehicles = getNumVehicles(agents);
    return nOccs + nVehicles;
  }
  /**
   * Shapes come first so vehicle descriptions can refer to their shape ids, and the vehicle id is
   * created before the vehicle description because writeAgentDesc reads it from the tracker.
   */
  public static void writeAgentsAdded(DataOutputStream dos, OccTracker tracker, Collection<? extends OccAgent> agents) throws IOException {
    writeShapes(dos, tracker, tracker.getNewShapes(agents));

    int nOccIds = getNumOccIds(agents);
    dos.writeInt(nOccIds);

    for (OccAgent agent : agents) {
      writeAgentDesc(dos, agent, tracker, false);
      if (getVehicle(agent) != null) {
        tracker.createVehicleId(agent);
        writeAgentDesc(dos, agent, tracker, true);
      }
    }
  }

  /**
   * Each color overload writes nothing at all, not even the tag, when the color is null, so color
   * properties are optional in the record.
   */
  private static void writeColor(DataOutputStream dos, int property, Point3f color) throws IOException {
    if (color != null) {
      dos.writeInt(property);
      dos.writeFloat(color.x);
      dos.writeFloat(color.y);
      dos.writeFloat(color.z);
    }
  }
  private static void writeColor(DataOutputStream dos, int property, Color3b color) throws IOException {
    if (color != null) {
      dos.writeInt(property);
      dos.writeFloat(theUtil.toCCf(color.x));
      dos.writeFloat(theUtil.toCCf(color.y));
      dos.writeFloat(theUtil.toCCf(color.z));
    }
  }
  private static void writeColor(DataOutputStream dos, int property, Color color) throws IOException {
    if (color != null) {
      dos.writeInt(property);
      // getRed returns 0..255 and the cast makes values above 127 negative bytes (200 becomes -56)
      // before toCCf converts them.
      dos.writeFloat(theUtil.toCCf((byte)color.getRed()));
      dos.writeFloat(theUtil.toCCf((byte)color.getGreen()));
      dos.writeFloat(theUtil.toCCf((byte)color.getBlue()));
    }
  }
  /**
   * Writes the id, a zero-terminated name, then tagged properties up to OCCPROP_DONE. A vehicle
   * record carries the tracker's vehicle id, the vehicle avatar, its shape id, vehicle visibility
   * flags and OCCPROP_VIRTUALID pointing back to the occupant id; an occupant record uses shape id
   * -1.
   */
  protected static void writeAgentDesc(DataOutputStream dos, OccAgent agent, OccTracker tracker, boolean isVehicle) throws IOException {
    Occupant occ = agent.getOcc();

    // write id
    VehicleBody vehicle = getVehicle(agent);
    if (isVehicle) { // this is a vehicle itself
      dos.writeInt(tracker.getVehicleId(agent));
    }
    else { // this is an occupant
      dos.writeInt(occ.id);
    }
    // person name

    writeString(dos, occ.name);

    dos.writeInt(OCCPROP_RADIUS);
    // Radius is written as a double while height and other scalars are floats.
    dos.writeDouble(occ.occupantRadius);

    dos.writeInt(OCCPROP_HEIGHT);
    dos.writeFloat(occ.height);

    writeColor(dos, OCCPROP_COLOR, occ.visColor );

    boolean hasGroup = occ.occupantGroup != null;
    if (hasGroup) {
      writeColor(dos, OCCPROP_GROUP_COLOR , occ.occupantGroup.color);
    }

    if (occ.occupantGroup != null && occ.occupantGroup.templateColor != null) {
        writeColor(dos, OCCPROP_GROUP_TEMPLATE_COLOR , occ.occupantGroup.templateColor);
    }
    // occ.behavior and occ.parentProfile are dereferenced without checks, so both must be
    // non-null.
    writeColor(dos, OCCPROP_BEHAVIOR_COLOR , occ.behavior.color);

    writeColor(dos, OCCPROP_PROFILE_COLOR , occ.parentProfile.getProperty(OccProfileSim.PROP_COLOR));

    // person random seed
    dos.writeInt(OCCPROP_SEED);
    dos.writeLong(occ.rseed);

    // person model id
    String avatar = isVehicle ? vehicle.avatar : occ.avatar;
    if (avatar != null) {
      dos.writeInt(OCCPROP_MODELID);
      writeString(dos, avatar);
    }

    // max vel
    dos.writeInt(OCCPROP_MAXVEL);
    dos.writeFloat(agent.getOcc().maxVel);

    // options
    int options = 0;
    if (isControlled(agent))
      options |= OPT_CONTROLLED;
    // The options property is written only when some option bit is set.
    if (options != 0) {
      dos.writeInt(OCCPROP_OPTIONS);
      dos.writeInt(options);
    }

    // shape
    dos.writeInt(OCCPROP_SHAPE);
    int shapeId = -1;
    if (isVehicle) {
      shapeId = tracker.getShapeId(vehicle);
    }
    dos.writeInt(shapeId);

    dos.writeInt(OCCPROP_VISIBILITY);
    // Occupant visibility depends on whether the occupant has an avatar and a vehicle; vehicle
    // visibility depends only on the vehicle's avatar.
    dos.writeInt(!isVehicle ? getHumanoidFlags(avatar != null, vehicle != null) : getVehicleFlags(vehicle.avatar != null));

    if (isVehicle) {
      dos.writeInt(OCCPROP_VIRTUALID);
      dos.writeInt(occ.id);
    }

    // all done with this object
    dos.writeInt(OCCPROP_DONE);
  }

  /**
   * Writes the id count, then each occupant id, followed by its vehicle id when it has one; the
   * vehicle ids must still be held by the tracker.
   */
  public static void writeAgentsRemoved(DataOutputStream dos, OccTracker tracker, Collection<? extends OccAgent> agents) throws IOException {
    // remove all occupants
    int nOccIds = getNumOccIds(agents);
    dos.writeInt(nOccIds);
    for (OccAgent a : agents) {
      dos.writeInt(a.getOcc().id);
      Integer vehicleId = tracker.getVehicleId(a);
      assert (vehicleId == null) == (getVehicle(a) == null);
      if (vehicleId != null)
        dos.writeInt(vehicleId);
    }
  }

  /**
   * Two relations are equal when the type matches and both agents are the same objects, so the
   * same pair reported from both agents collapses to one set entry; hashCode uses identity hashes
   * to match.
   */
  public static class Relation implements Serializable {
    static final long serialVersionUID = 1L;

    public static final byte OCCRELATION_ASSISTING = 0;
    public byte type;
    public OccAgent occ1;
    public OccAgent occ2;
    public Relation(byte type, OccAgent occ1, OccAgent occ2) {
      this.type = type;
      this.occ1 = occ1;
      this.occ2 = occ2;
    }
    @Override public boolean equals(Object obj) {
      return obj != null &&
          (obj == this || ((obj instanceof Relation) &&
              ((Relation)obj).type == type &&
              ((Relation)obj).occ1 == occ1 &&
              ((Relation)obj).occ2 == occ2));
    }
    @Override public int hashCode() {
      return 153239546 + type + System.identityHashCode(occ1) + System.identityHashCode(occ2);
    }
  }

  public static class RelationTracker extends ObjectTracker<Relation> {
    public RelationTracker() {
      super(false);
    }
  }

  /**
   * Per relation: type byte, helping agent id, helped agent id; writeRelationsRemoved uses the
   * same layout.
   */
  public static void writeRelationsAdded(DataOutputStream dos, Collection<? extends Relation> relations) throws IOException {
    dos.writeInt(relations.size());
    for (Relation r : relations) {
      dos.writeByte(r.type);
      dos.writeInt(r.occ1.getId());
      dos.writeInt(r.occ2.getId());
    }
  }

  public static void writeRelationsRemoved(DataOutputStream dos, Collection<? extends Relation> relations) throws IOException {
    dos.writeInt(relations.size());
    for (Relation r : relations) {
      dos.writeByte(r.type);
      dos.writeInt(r.occ1.getId());
      dos.writeInt(r.occ2.getId());
    }
  }

  /**
   * An agent counts as controlled if any goal in its behavior is a ControlledOccGoal.
   */
  private static boolean isControlled(OccAgent occ) {
    for (IGoal g : occ.getOcc().behavior) {
      if (g instanceof ControlledOccGoal)
        return true;
    }
    return false;
  }

  /**
   * Writes the id count, then one frame record per occupant, with its vehicle record right after
   * it when it has a vehicle.
   */
  public static void writeAgentUpdate(DataOutputStream dos, OccTracker tracker, Collection<? extends OccAgent> occs) throws IOException {
    int nOccIds = getNumOccIds(occs);

    dos.writeInt(nOccIds);
    for (OccAgent a : occs) {
      writeAgentFrame(dos, tracker, a, false);
      VehicleBody vb = getVehicle(a);
      if (vb != null)
        writeAgentFrame(dos, tracker, a, true);
    }
  }

  /**
   * Idle gives 0, MOVEFLAT uses horizontal speed only, other animations use full 3D speed. Terrain
   * speed is subtracted and the result is clamped at 0: vel (3,4,0) with terrainSpeed 1 gives 4.
   */
  private static float calcSpeed(OccAgent a) {
    Occupant occ = a.getOcc();

    if (occ.anim.isIdle())
      return 0;

    float speed;
    if (occ.anim == OccAnim.MOVEFLAT)
      speed = (float)Math.sqrt((occ.vel).x * (occ.vel).x + (occ.vel).y * (occ.vel).y);
    else
      speed = (float)(occ.vel).length();

    if (speed >= occ.terrainSpeed) {
      return speed - occ.terrainSpeed;
    }
    else
      return 0.f;
  }

  private static final Vector3f s_vec3f0 = new Vector3f();
  private static void write(DataOutputStream dos, Tuple3f v) throws IOException {
    dos.writeFloat(v.x);
    dos.writeFloat(v.y);
    dos.writeFloat(v.z);
  }
  private static void write(DataOutputStream dos, float x, float y, float z) throws IOException {
    dos.writeFloat(x);
    dos.writeFloat(y);
    dos.writeFloat(z);
  }
  private static void writef(DataOutputStream dos, Tuple3d v) throws IOException {
    dos.writeFloat((float)v.x);
    dos.writeFloat((float)v.y);
    dos.writeFloat((float)v.z);
  }
  private static void writef(DataOutputStream dos, Quat4d q) throws IOException {
    dos.writeFloat((float)q.x);
    dos.writeFloat((float)q.y);
    dos.writeFloat((float)q.z);
    dos.writeFloat((float)q.w);
  }
  /**
   * A near-zero heading (squared length within 1e-12 of 0) uses fwdRef, giving no turn. Otherwise
   * z is dropped and x,y are normalized: (0,-2,0) against ref (0,-1,0) gives no turn, and (1,0,0)
   * gives a quarter turn about +Z.
   */
  public static Quat4d convertRotation(Vector3d fwdVect, Vector3d fwdRef) {
    Vector3d vn;
    if (theUtil.eq0(fwdVect.lengthSquared(), 1e-12))
      vn = fwdRef; // heading unknown, replace with reference direction so no turn occurs
    else {
      vn = new Vector3d(fwdVect);
      vn.z = 0; // potentially project down
      {
        double scale = 1. / Math.sqrt(vn.x * vn.x + vn.y * vn.y);
        vn.x *= scale;
        vn.y *= scale;
      }
    }
    Quat4d r = Util3D.shortestArcN(fwdRef, vn, GeomConstants.VEC3D_ZPOS, 1e-5);
    return r;
  }
  /**
   * Record: id, position, rotation quaternion, terrain speed, relative speed, animation ordinal
   * byte, offset xyz, state flags byte.
   */
  protected static void writeAgentFrame(DataOutputStream dos, OccTracker tracker, OccAgent occ, boolean vehicle) throws IOException {
    Occupant o = occ.getOcc();
    if (vehicle)
      dos.writeInt(tracker.getVehicleId(occ));
    else
      dos.writeInt(o.id);

    writef(dos, o.getDisplayLoc());
    Vector3d ovel = new Vector3d(o.displayOrient);
    // Only vectors longer than 0.01 are normalized; convertRotation handles shorter ones through
    // its own zero check and normalization.
    if (ovel.length() > 0.01)
      ovel.normalize();
    Quat4d rot = convertRotation(ovel, OCC_ROT_REF);
    writef(dos, rot);
    dos.writeFloat(o.terrainSpeed);
    dos.writeFloat(calcSpeed(occ));
    OccAnim anim = o.anim;
    VehicleBody vb = getVehicle(occ);
    dos.writeByte((byte)anim.ordinal());
    // write occ avatar offset for occs with vehicles
    Point3d td = vehicle ? vb.origin : (vb != null ? vb.occAvatarOffset : GeomConstants.PNT3D_ORIGIN);
    // A nonzero offset is copied before rotating so the vehicle body's stored point stays
    // unchanged; it is turned from the vehicle frame to the occupant frame and then by the agent's
    // heading.
    if (!td.equals(GeomConstants.PNT3D_ORIGIN)) {
      td = new Point3d(td);
      Quat4d comb = Util3D.concatenate(VEHICLE_TO_OCC, rot);
      Util3D.rotateEq(comb, td);
    }
    writef(dos, td);
    int flags = 0x0;
    if (occ.isAwaitingAssistance())
      flags |= STATE_NEEDS_ASSISTANCE;
    dos.writeByte(flags);
  }

  /**
   * An AssistedBy on the helped agent and an Assisting on the helper both produce Relation(helper,
   * helped), so the set keeps one entry; LinkedHashSet keeps first-seen order.
   */
  public static Set<Relation> getRelations(Collection<OccAgent> allOccs) {
    Set<Relation> relations = new LinkedHashSet<>();
    for (OccAgent a : allOccs) {
      for (IRelation r : a.getRelations()) {
        if (r instanceof IRelation.AssistedBy) {
          IRelation.AssistedBy by = (IRelation.AssistedBy)r;
          relations.add(new Relation(Relation.OCCRELATION_ASSISTING, by.agentHelping, a));
        }
        else if (r instanceof IRelation.Assisting) {
          IRelation.Assisting assisting = (IRelation.Assisting)r;
          relations.add(new Relation(Relation.OCCRELATION_ASSISTING, a, assisting.agentBeingHelped));
        }
      }
    }
    return relations;
  }

  /**
   * The ordinal is written as the shape type in writeShapes, so POLY is 0.
   */
  private enum ShapeType { POLY }

}
