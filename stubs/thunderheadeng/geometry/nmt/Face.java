/* Stand-in for the maker's thunderheadeng.geometry.nmt.Face: a planar polygon face (outer loop and holes) of a
 * non-manifold Model, with the groups of the input faces it lies in. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

import thunderheadeng.geometry.AABox;

public class Face implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int[] groups;
	/** The outer loop first, then the holes. */
	public final List<FaceLoop> edgeLoops;
	final NmtUtil.Frame frame;
	final AABox bounds = new AABox();

	Face(int[] groups, List<FaceLoop> edgeLoops, NmtUtil.Frame frame) {
		this.groups = groups;
		this.edgeLoops = edgeLoops;
		this.frame = frame;
		for (FaceLoop fl : edgeLoops) {
			for (EdgeUse eu : fl.edges) {
				bounds.add(eu.v1().loc);
			}
		}
	}

	public boolean partOfGroup(int group) {
		return NmtUtil.testGroups(groups, g -> g == group);
	}

	public double getArea() {
		return toPolygon().getArea();
	}

	public AABox getBounds() {
		return new AABox(bounds);
	}

	/**
	 * Splits the face into triangles (counter-clockwise about its normal) and appends them to polys as three
	 * indices each into verts, whose index of a new point is its insertion number.
	 * @param options unused (callers pass 0)
	 * @return whether any triangle resulted
	 */
	public boolean triangulate(int options, Map<Point3d, Integer> verts, List<Integer> polys) {
		Map<Coordinate, Point3d> locs = new HashMap<>();
		for (FaceLoop fl : edgeLoops) {
			for (EdgeUse eu : fl.edges) {
				locs.put(frame.to2d(eu.v1().loc), eu.v1().loc);
			}
		}
		Geometry tris = ConstrainedDelaunayTriangulator.triangulate(toPolygon());
		for (int i = 0; i < tris.getNumGeometries(); i++) {
			Coordinate[] c = tris.getGeometryN(i).getCoordinates();
			boolean ccw = Orientation.isCCW(c);
			for (int k = 0; k < 3; k++) {
				Coordinate ck = c[ccw ? k : 2 - k];
				Point3d p = locs.containsKey(ck) ? locs.get(ck) : frame.to3d(ck);
				polys.add(verts.computeIfAbsent(p, key -> verts.size()));
			}
		}
		return tris.getNumGeometries() > 0;
	}

	/** The face as a polygon in its plane's 2D coordinates. */
	Polygon toPolygon() {
		GeometryFactory gf = new GeometryFactory();
		LinearRing[] rings = new LinearRing[edgeLoops.size()];
		for (int i = 0; i < rings.length; i++) {
			List<EdgeUse> eus = edgeLoops.get(i).edges;
			Coordinate[] c = new Coordinate[eus.size() + 1];
			for (int k = 0; k < eus.size(); k++) {
				c[k] = frame.to2d(eus.get(k).v1().loc);
			}
			c[eus.size()] = c[0];
			rings[i] = gf.createLinearRing(c);
		}
		LinearRing[] holes = new LinearRing[rings.length - 1];
		System.arraycopy(rings, 1, holes, 0, holes.length);
		return gf.createPolygon(rings[0], holes);
	}
}
