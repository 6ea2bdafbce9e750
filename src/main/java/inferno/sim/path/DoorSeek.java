package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

/**
 * Seek a point on the passable segment of an internal door, on the way into the
 * room beyond it.
 */
public class DoorSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	/** The door to pass through */
	public final WingedEdge door;

	/** End points of the door segment the agent fits through */
	private final Point3d[] d_access;
	/** Point on the door, in the tri beyond it; used when the nearest access point isn't visible */
	private final TriPoint d_backupPt;
	private final Predicate<WingedEdge> d_edgeFilter;
	/** Whether the door leads out of a virtual room */
	private final boolean d_isVirtual;

	private TriPoint d_seekPt;
	private double d_obstDist;
	private Vector3d d_predictDir;

	/**
	 * @param door the door
	 * @param access end points of the segment of the door the agent can pass through
	 * @param backupPt a point on the door whose tri is the one entered beyond it
	 * @param edgeFilter edges that don't obstruct the view of the seek point
	 * @param isVirtual whether the door is a virtual target (see {@link #isVirtual(ANode)})
	 */
	public DoorSeek(WingedEdge door, Point3d[] access, TriPoint backupPt, Predicate<WingedEdge> edgeFilter,
			boolean isVirtual) {
		this.door = door;
		d_access = access;
		d_backupPt = backupPt;
		d_edgeFilter = edgeFilter;
		d_isVirtual = isVirtual;

		// Until updateSeekPt() runs, the backup point serves as seek point, so getSeekPt() never
		// returns null.
		d_seekPt = backupPt;
		d_obstDist = Double.POSITIVE_INFINITY;
	}

	@Override
	public DoorSeek clone() {
		try {
			// Object.clone() is shallow: the clone shares the access array, the backup point and
			// any already computed d_predictDir vector.
			return (DoorSeek) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/** The seek point is the point of the access segment nearest to the agent. */
	@Override
	public TriPoint updateSeekPt(TriPoint objPos, double radius, Mesh mesh) {
		Point3d p = Inter3D.nearestPointOnLineSeg(d_access[0], d_access[1], objPos.p);
		// The point on the access segment is given the tri beyond the door, so the seek lies in
		// the room being entered.
		d_seekPt = new TriPoint(d_backupPt.tri, p);
		return d_seekPt;
	}

	@Override
	public TriPoint getSeekPt() {
		return d_seekPt;
	}

	@Override
	public boolean updateVisibility(TriPoint objPos, double radius, Mesh mesh) {
		d_obstDist = mesh.getPathObstructionDist(objPos, d_seekPt, radius, d_edgeFilter);
		if (!isVisible()) {
			d_seekPt = d_backupPt;
			// Recomputed so that the obstruction distance always belongs to the seek point
			// currently returned.
			d_obstDist = mesh.getPathObstructionDist(objPos, d_seekPt, radius, d_edgeFilter);
		}
		return isVisible();
	}

	@Override
	public double getObstructionDist() {
		return d_obstDist;
	}

	/** @return the direction across the door, into the tri beyond it */
	@Override
	public Vector3d getPredictDir() {
		// Computed once and cached; door and d_backupPt are final, so the result cannot change.
		if (d_predictDir == null) {
			Tri destTri = d_backupPt.tri;
			Tri srcTri = door.getAdjTri(destTri);
			// an edge use crossed with its tri's normal points out of that tri
			Tri tri = srcTri != null ? srcTri : destTri;
			for (WingedEdgeUse use : tri.eu) {
				if (use.wedge == door) {
					d_predictDir = Util3D.cross(use.edgeDir(), tri.normal);
					d_predictDir.normalize();
					// The cross product from the destination tri points out of it, back toward the
					// source, so it is reversed.
					if (tri == destTri) d_predictDir.negate();
					break;
				}
			}
		}
		return d_predictDir;
	}

	/** A virtual door needs further path finding unless it belongs to destNode. */
	@Override
	public boolean isVirtual(ANode destNode) {
		// A virtual door that is one of destNode's own doors is the goal itself and needs no
		// further search.
		return d_isVirtual && !destNode.getDoorEdges().contains(door);
	}

	@Override
	public String toString() {
		return "[DoorSeek: door=" + door + ", pt=" + (d_seekPt != null ? d_seekPt.p : null) + "]";
	}
}
