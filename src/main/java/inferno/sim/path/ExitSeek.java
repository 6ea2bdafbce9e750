/*
 * Steers an agent toward an exit edge. updateSeekPt projects the agent's position onto the edge
 * and asks the mesh for an unobstructed point there. updateVisibility measures obstruction to that
 * point and falls back to the backup point when it is hidden. getPredictDir gives the edge's
 * normal within its triangle, computed once and cached.
 */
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

/** Seek an exit door/edge */
public class ExitSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;
	
	public final WingedEdge edge;
	private final TriPoint backupPt; // Backup point used when the edge point isn't visible
	private final double radius;
	private final Predicate<WingedEdge> edgeFilter;
	
	/** Current seek point, ie a point on the edge or the backup point */
	private TriPoint currEdgeSeek;
	/**
	 * Infinite until updateVisibility first measures it.
	 */
	private double obstDist;
	
	private Vector3d seekDir;
	
	public ExitSeek(Mesh mesh, WingedEdge edge, TriPoint backupPt, double radius, Predicate<WingedEdge> edgeFilter) {
		this.edge = edge;
		this.backupPt = backupPt;
		this.radius = radius;
		this.edgeFilter = edgeFilter;
		
		obstDist = Double.POSITIVE_INFINITY;
		currEdgeSeek = backupPt;
	}
	
	@Override
	public ExitSeek clone() {
		try {
			// Object.clone is shallow, so the clone shares the edge, backup point, filter and
			// cached direction vector.
			return (ExitSeek) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public TriPoint updateSeekPt(TriPoint trip, double rad, Mesh mesh) {
		currEdgeSeek = null;
		// Nearest point on the edge segment to the agent's position.
		Point3d p = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, trip.p);
		Tri tri = edge.t1 != null ? edge.t1 : edge.t2; // Fall back to t2 if t1 is null
		currEdgeSeek = mesh.getUnobstructedPointOnEdge(radius, new TriPoint(tri, p), edge);
		assert currEdgeSeek != null;
		return currEdgeSeek;
	}
	
	@Override
	public TriPoint getSeekPt() {
		return currEdgeSeek;
	}
	
	@Override
	public boolean updateVisibility(TriPoint trip, double rad, Mesh mesh) {
		obstDist = mesh.getPathObstructionDist(trip, currEdgeSeek, rad, edgeFilter);
		if (!isVisible()) {
			// When the edge point is hidden, the backup point becomes current and is measured
			// again; the return value reflects whichever point is current.
			currEdgeSeek = backupPt;
			obstDist = mesh.getPathObstructionDist(trip, currEdgeSeek, rad, edgeFilter);
		}
		
		return isVisible();
	}
	
	@Override
	public double getObstructionDist() {
		return obstDist;
	}
	
	@Override
	public Vector3d getPredictDir() {
		if (seekDir == null) {
			Tri tri = edge.t1 != null ? edge.t1 : edge.t2; // Fall back to t2 if t1 is null
			for (WingedEdgeUse use : tri.eu) {
				if (use.wedge == edge) {
					Vector3d norm = tri.normal;
					// Cross product of the edge-use direction and the triangle normal, normalized,
					// so it lies in the triangle's plane at right angles to the edge.
					seekDir = Util3D.cross(use.edgeDir(), norm);
					seekDir.normalize();
					break;
				}
			}
		}
		
		return seekDir;
	}
	
	@Override
	public boolean isVirtual(ANode door) {
		return false;
	}
}
