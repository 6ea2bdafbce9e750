/* Stand-in for the maker's thunderheadeng.delaunay.VoronoiInfo: Voronoi cells as polygons over a point list. */
package thunderheadeng.delaunay;

import javax.vecmath.Point2d;

public class VoronoiInfo {
	/** Corners of the cells. */
	public Point2d[] points;
	/** Per site: indices into points of its cell polygon, counter-clockwise. */
	public int[][] polys;
}
