package inferno.sim.steering.geodesics;

import javax.vecmath.Point3d;

public class GeodesicsJNI {
    
    private static boolean meshCreated;
    
    /**
     * Libraries load in this order at class initialisation. If one is missing, the first use of
     * the class throws UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("FreeImage");
        System.loadLibrary("Pathfinder_jni");
    }

    // points is a list of all vertices, each point a set of 3 doubles (so all numbers are really points*3)
    // faces is a list of 3 indicies, 1 for each vertex of a tri
    // forcedBoundary is a list of 2 indicies, 1 for each point of an edge, denoting which edges are boundaries
    public static void createMesh(double[] points, int[] faces, int[] forcedBoundary)
    {
        // The flag is set only after setMesh returns without throwing.
        new GeodesicsJNI().setMesh(points, faces, forcedBoundary);
        meshCreated = true;
    }
    
    private native void setMesh(double[] vertexes, int[] faces, int[] forcedBoundary);
    private native Point3d[] findPath(double x1, double y1, double z1, int parTri1, double x2, double y2, double z2, int parTri2);
    private native double[] findPathDouble(double x1, double y1, double z1, int parTri1, double x2, double y2, double z2, int parTri2);
    
    public static Point3d[] findPath(Point3d startPos, int startTri, Point3d endPos, int endTri)
    {
        return new GeodesicsJNI().findPath(startPos.x, startPos.y, startPos.z, startTri, endPos.x, endPos.y, endPos.z, endTri);
    }    

    /**
     * Unpacks flat xyz triples, e.g. 6 doubles give 2 points. The length check runs only with
     * assertions enabled.
     */
    private static Point3d[] convert(double[] d) {
        assert(d.length % 3 == 0);
        Point3d[] points = new Point3d[d.length / 3];
        for (int i = 0; i < points.length; ++i) {
            points[i] = new Point3d(d[3*i], d[3*i + 1], d[3*i + 2]);
        }
        return points;
    }

    public static boolean isMeshCreated() {
        return meshCreated;
    }
}
