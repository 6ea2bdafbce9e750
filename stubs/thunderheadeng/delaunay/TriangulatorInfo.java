/* Stand-in for the maker's thunderheadeng.delaunay.TriangulatorInfo: the output of a Mesh triangulation. */
package thunderheadeng.delaunay;

import javax.vecmath.Point2d;

public class TriangulatorInfo {
	/** The input points in the order added, then any points the triangulation inserted. */
	public Point2d[] points;
	/** Three indices into points per triangle, counter-clockwise. */
	public int[] triangles;
	/** Per triangle corner j: the triangle across edge (j, j+1), or -1 at the boundary. */
	public int[] adjTris;
	/** Two indices into points per edge of the triangulation. */
	public int[] edges;
	/** Per edge: the id of the constraint edge it lies on, or -1 for an unconstrained edge. */
	public int[] edgeIds;
}
