package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.IAnimSrc;
import inferno.data2.Obscuration;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.Sphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Writes geometry animation: a header listing the fixed animated objects, then for each frame an
 * optional creation/removal block followed by the state of every animated object.
 */
public class GeomVisWriter extends AVisWriter implements Serializable {

	static final long serialVersionUID = 1L;
	/**
	 * The version of the geometry file format.
	 */
	private enum Version {
		V0,
		V1,
		V2,
		V3,
		;
		/**
		 * The last constant is the current format version, so new versions must be appended at the
		 * end.
		 */
		public static Version curr() {return values()[values().length - 1];}
	}

	/**
	 * Controls aspects of the file format.
	 */
	private static final int FLAGS = 0;
	private static final int DEFAULT_DATA_BLOCK_SIZE = 2000;

	/**
	 * Ordinals are written to the stream as type tags, so constants may only be appended, never
	 * reordered or removed.
	 */
	private enum AnimType {
		XFORM, DOOR, BLOCKAGE, OBSCURATION, CAMERA, APPEARANCE_OP;
	}

	// Track additions and removals to the list of objects.
	private final ObjectTracker<IAnimSrc> d_geomTracker = new ObjectTracker<>();
	private final InterleavedBlockWriter d_dataBlockWriter;

	public GeomVisWriter(String filename) throws FileNotFoundException {
		super(filename, Version.curr().ordinal(), FLAGS);
		d_dataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_DATA_BLOCK_SIZE);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The block writer comes back through default serialization and is then readied for
		// further writing by deserialize().
		in.defaultReadObject();

		d_dataBlockWriter.deserialize();
	}

	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException {
		// Dynamic objects are announced through creation blocks, so they are left out of the
		// header. Obscurations are both animated and dynamic and so end up excluded. Rejection
		// compares by reference identity.
		final IdentityHashSet<IAnimSrc> rejects = new IdentityHashSet<>(GeomVisWriter.getDynamicGeom(kb));
		final Collection<? extends IAnimSrc> animatedObjs = theUtil.filter(getAnimatedObjs(kb), Filters.reject(rejects, IAnimSrc.class));

		// Header layout: an int count, then a type tag and id for each object.
		stream.writeInt(animatedObjs.size());
		for (IAnimSrc source : animatedObjs)
			writeGeomId(stream, source);

		// The block writer is initialised only after the header is complete.
		d_dataBlockWriter.init();
	}

	/**
	 * True only when all bits of mask are set. With f = 3 and mask = 1 it is true; with f = 1 and
	 * mask = 3 it is false.
	 */
	private static boolean hasFlag(int f, int mask) {
		return (f & mask) == mask;
	}

	public static Collection<? extends IAnimSrc> getAllObjs(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_ALL);
	}

	public static Collection<? extends IAnimSrc> getAnimatedObjs(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_ANIMATED);
	}

	public static Collection<? extends IAnimSrc> getDynamicGeom(KB kb) {
		return getGeom(kb, FILTER_ACCEPT_DYNAMIC);
	}

	public static final int FILTER_ACCEPT_ANIMATED = 1;
	public static final int FILTER_ACCEPT_DYNAMIC = 1<<1;
	public static final int FILTER_ACCEPT_ALL = FILTER_ACCEPT_ANIMATED | FILTER_ACCEPT_DYNAMIC;

	/**
	 * Groups come in the order nodes, blockages, cameras, obscurations, appearance mods, which
	 * fixes the order of objects in each frame. A mask of 0 yields an empty collection.
	 */
	public static Collection<? extends IAnimSrc> getGeom(KB kb, int filterMask) {
		final boolean acceptAnimated = hasFlag(filterMask, FILTER_ACCEPT_ANIMATED);
		final boolean acceptDynamic = hasFlag(filterMask, FILTER_ACCEPT_DYNAMIC);
		List<Collection<? extends IAnimSrc>> objs = new ArrayList<>();
		if (acceptAnimated) {
			//Only nodes that have position in animation params get animated
			objs.add(theUtil.filter(kb.getNodes(), new Predicate<ANode>() {
				@Override public boolean test(ANode node) {
					return node.getAnimationId() >= 0;
				}
			}));
			objs.add(kb.getBlockages());
			objs.add(theUtil.filter(kb.getCameras(), new Predicate<Camera>() {
				@Override public boolean test(Camera c) {
					// Only cameras with the security property set are animated.
					return c.get(Camera.PROP_SECURITY);
				}
			}));
		}
		// Obscurations are added once even when both flags are set, so FILTER_ACCEPT_ALL lists
		// them only once.
		if (acceptAnimated || acceptDynamic) {
			objs.add(kb.getObscurations());
		}
		if (acceptDynamic) {
			objs.add(kb.getAppearanceMods());
		}
		return CompositeCollections.group(theUtil.toArray(objs, Collection.class));
	}

	public void writeFrame(KB kb, double time) {
		final DataOutputStream stream = getStream();
		try {
			final ArrayList<IAnimSrc> toAdd = new ArrayList<>();
			final ArrayList<IAnimSrc> toRemove = new ArrayList<>();
			// The tracker compares the current dynamic objects with the previous frame and fills
			// toAdd and toRemove.
			d_geomTracker.beginUpdate(GeomVisWriter.getDynamicGeom(kb), toAdd, toRemove);
			// Write out all of the objects that have been created and/or destroyed since last update.
			writeCreationData(time, toAdd, toRemove);

			// write the frame itself.
			final long updateStart = getPos();
			// Creation data is written before the frame, so a reader learns of new objects before
			// they appear in an update. updateStart is taken first so the frame index points at
			// the start of this update.
			writeGeomUpdate(stream, GeomVisWriter.getAnimatedObjs(kb));
			writeFrameIx(time, updateStart);

			// endUpdate runs only after both writes succeed. On an IOException it is skipped and
			// the error is only printed.
			d_geomTracker.endUpdate(toRemove);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write data indicating a change in the object lists.
	 * @param frameTime
	 * @param added new objects.
	 * @param removed removed objects.
	 * @throws IOException
	 */
	protected void writeCreationData(double frameTime, final Collection<? extends IAnimSrc> added, final Collection<? extends IAnimSrc> removed) throws IOException {
		// Frames with no changes write no creation block at all.
		if (added.isEmpty() && removed.isEmpty())
			return; // nothing to write.

		d_dataBlockWriter.beginWrite();

		final DataOutputStream stream = new DataOutputStream(d_dataBlockWriter);
		// Block layout: completion byte, float time, then an int count with descriptions of added
		// objects, then an int count with ids of removed objects.
		final long blockStart = d_dataBlockWriter.getPos();

		// so we can write the byte, then update it later on.
		stream.writeByte(0);

		// write time.
		stream.writeFloat((float)frameTime);

		// write out the newly added and removed objects.
		writeGeomsAdded(stream, added);
		writeGeomsRemoved(stream, removed);

		// come back and mark the block as written when we're totally done.
		final long blockEnd = d_dataBlockWriter.getPos();
		// The completion byte is patched from 0 to 1 only after the whole block is written, so a
		// block still at 0 was not finished.
		d_dataBlockWriter.setPos(blockStart);
		stream.writeByte(1);

		// Seeking back to the end leaves the writer positioned after the block for endWrite and
		// later blocks.
		d_dataBlockWriter.setPos(blockEnd);

		d_dataBlockWriter.endWrite();
	}

	/**
	 * Each id is an int type tag followed by an int id. Doors and other nodes both use the node
	 * animation id and differ only by tag.
	 */
	public static void writeGeomId(DataOutputStream stream, IAnimSrc source) throws IOException {
		if (source instanceof ANode) {
			ANode node = (ANode)source;
			stream.writeInt((node.isDoor() ? AnimType.DOOR : AnimType.XFORM).ordinal());
			stream.writeInt(node.getAnimationId());
		} else if (source instanceof Blockage) {
			Blockage b = (Blockage)source;
			stream.writeInt(AnimType.BLOCKAGE.ordinal());
			stream.writeInt(b.getId());
		} else if (source instanceof Obscuration) {
			Obscuration o = (Obscuration)source;
			stream.writeInt(AnimType.OBSCURATION.ordinal());
			stream.writeInt(o.id);
		} else if (source instanceof Camera) {
			Camera o = (Camera)source;
			stream.writeInt(AnimType.CAMERA.ordinal());
			stream.writeInt(o.getId());
		} else if (source instanceof AppearanceMod) {
			AppearanceMod o = (AppearanceMod)source;
			stream.writeInt(AnimType.APPEARANCE_OP.ordinal());
			stream.writeInt(o.getId());
		} else {
			assert false : "Unknown animation source: "+ source.getClass().getSimpleName();
		}
	}
	/**
	 * Write an individual frame, markng positions and directions of all of the different animators.
	 * @param stream
	 * @param animObjs
	 * @throws IOException
	 */
	public static void writeGeomUpdate(DataOutputStream stream, Collection<? extends IAnimSrc> animObjs) throws IOException {
		// Frame layout: an int count, then for each object its id and its state.
		stream.writeInt(animObjs.size());
		for (IAnimSrc animObj : animObjs) {
			writeGeomFrame(stream, animObj);
		}
	}
	/**
	 * Write out location / direction information for the given animation source.
	 * @param stream
	 * @param source
	 * @throws IOException 
	 */
	protected static void writeGeomFrame(DataOutputStream stream, IAnimSrc source) throws IOException {
		// Appearance mods write only their id here; their description goes out in creation blocks.
		writeGeomId(stream, source);
		if (source instanceof ANode) {
			// Geometry node.
			ANode node = (ANode)source;
			if (node.isDoor()) {
				// Door state is one byte: 1 for open, 0 for physically closed.
				stream.writeByte(node.isPhysicallyClosed() ? 0 : 1);
			} else {
				final Vector3d loc = node.getAnimOffset();
				final Quat4d rot = node.getAnimRot();
				// Non-door nodes write the offset as three floats and the rotation as four floats
				// x, y, z, w.
				write(stream, loc);
				write(stream, rot);
			}
		} else if (source instanceof Blockage) {
			stream.writeByte(((Blockage) source).isActive() ? 1 : 0);
		} else if (source instanceof Obscuration) {
			Obscuration o = (Obscuration)source;
			stream.writeByte(o.active ? 1 : 0);
			final Color color = o.color;
			// writeByte keeps the low 8 bits, so components 0 to 255 fit, but a reader must treat
			// them as unsigned: 255 is stored as byte -1.
			stream.writeByte(color.getRed());
			stream.writeByte(color.getGreen());
			stream.writeByte(color.getBlue());
			stream.writeFloat((float)o.density);
		} else if (source instanceof Camera) {
			Camera o = (Camera)source;
			write(stream, o.get(Camera.PROP_LOC));
			write(stream, o.get(Camera.PROP_REF));
			write(stream, o.get(Camera.PROP_UP));
			stream.writeFloat((float)(double)o.get(Camera.PROP_ZOOM));
			write(stream, o.get(Camera.PROP_ZOOM_LOC));
		}
	}

	private static void write(DataOutputStream stream, Tuple3d vec) throws IOException {
		stream.writeFloat((float)vec.x);
		stream.writeFloat((float)vec.y);
		stream.writeFloat((float)vec.z);
	}
	private static void write(DataOutputStream stream, Tuple2d v) throws IOException {
		stream.writeFloat((float)v.x);
		stream.writeFloat((float)v.y);
	}
	private static void write(DataOutputStream stream, Quat4d quat) throws IOException {
		stream.writeFloat((float)quat.x);
		stream.writeFloat((float)quat.y);
		stream.writeFloat((float)quat.z);
		stream.writeFloat((float)quat.w);
	}
	/**
	 * Write objects that will be animated for the first time (were added this frame).
	 * @param stream
	 * @param added
	 */
	public static void writeGeomsAdded(DataOutputStream stream, Collection<? extends IAnimSrc> added) throws IOException {
		//nodes and blockages currently do not change, so none are written any additional information.
		//they may need to add data the first time their presence is written to the stream.
		stream.writeInt(added.size());
		for (IAnimSrc animSource : added) {
			writeGeomDesc(stream, animSource);
		}
	}

	/**
	 * Write the information that we will need to construct the geometry of the given animation source.
	 * @param animSource the source of animation data that we will be writing out.
	 */
	public static void writeGeomDesc(DataOutputStream stream, IAnimSrc animSource) throws IOException {
		writeGeomId(stream, animSource);
		// Only obscurations and appearance mods carry a description after their id; other types
		// send the id alone.
		if (animSource instanceof Obscuration) {
			writeGeomDesc(stream, (Obscuration)animSource);
		} else if (animSource instanceof AppearanceMod) {
			writeGeomDesc(stream, (AppearanceMod)animSource);
		}
	}

	/**
	 * Write information describing the geometry of the given obscuration.
	 * @param stream
	 * @param o
	 * @throws IOException
	 */
	private static void writeGeomDesc(DataOutputStream stream, Obscuration o) throws IOException {
		// writeChars emits two bytes per UTF-16 char, and the name ends at a zero char, so a floor
		// name containing one is cut short when read.
		stream.writeChars(o.floorName);
		stream.writeChar(0); //null-terminate

		float comps[] = new float[3];
		Color color = o.color;
		// Here colour components are floats in 0..1, unlike the bytes in frame updates: red 255 is
		// written as 1.0f.
		color.getColorComponents(comps);
		stream.writeFloat(comps[0]); //red
		stream.writeFloat(comps[1]); //green
		stream.writeFloat(comps[2]); //blue

		stream.writeFloat((float)o.density);
	}

	/**
	 * Write information describing a new appearance modification, so that the visualization can know to create/delete the appearance
	 * @param stream
	 * @param mod
	 * @throws IOException
	 */
	private static void writeGeomDesc(DataOutputStream stream, AppearanceMod mod) throws IOException {
		// Layout: int type ordinal, then an int region tag. Tag 0 is a sphere, followed by its
		// center and a float radius; tag -1 is any other region, with nothing after it.
		stream.writeInt(mod.type.ordinal());
		final Object region = mod.region;
		if (region instanceof Sphere) {
			Sphere s = (Sphere)region;
			stream.writeInt(0); //indicate region type is sphere
			write(stream, s.center);
			stream.writeFloat((float)s.radius);
		} else {
			stream.writeInt(-1); //indicate unknown region
		}

	}

	/**
	 * Removed objects send only their type tag and id.
	 */
	public static void writeGeomsRemoved(DataOutputStream stream, Collection<? extends IAnimSrc> removed) throws IOException {
		//Objects go away from the geometry model, so need to write out their animation IDs so that the
		//visualizer can remove them.
		stream.writeInt(removed.size());
		for (IAnimSrc animSource : removed) {
			writeGeomId(stream, animSource);
		}
	}
}
