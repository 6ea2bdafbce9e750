package inferno.sim;

import common.geom.Intersect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Holds an agent's body, for a given vehicle (wheelchair or bed).
 */
public class VehicleBody implements Serializable {
   private static final long serialVersionUID = 1L;

   /** How far attached agent positions are pushed away from the center of the vehicle when computing
    * the outer points. */
   private static final double PROTECT_ATTACHED_AGENTS_MARGIN = 0.2;

   /** Points that define the inner bounds of the vehicle body. */
   public final Point3d[] innerPoints;

   /** Points that define the outer bounds of the vehicle body, including attached agents. Convex. */
   public final Point3d[] outerPoints;

   /** Dimensions of the inner box bounds. */
   public final double width, length;

   /** Dimensions of the outer box bounds. */
   public final double outerWidth, outerLength;

   /** Distance from origin to the furthest inner point. */
   public final double enclosingRadius;

   /** Distance from origin to the furthest outer point. */
   public final double enclosingOuterRadius;

   /** Maximum X of the inner bounds, with the origin included. */
   public final double distToFrontInner;

   /** Maximum X of the outer bounds, with the origin included. */
   public final double distToFrontOuter;

   /** Largest Y offset from origin of the inner (unattached) and outer (attached) points. */
   public final double radiusUnattached, radiusAttached;

   /** List of 3D coordinates, one per attached agent, describing positions where attached agents *should* be
    * relative to the vehicle (the values are in the vehicle's coordinate frame). */
   public final List<Point3d> staticAttachedAgentsPositions;

   /** The Y dimension of the body, from bottom (0) to top. */
   public final double height;

   /** The position of the origin of the vehicle, in the coordinate frame of the vehicle. */
   public final Point3d origin;

   /** Offset of the occupant's avatar, in the coordinate frame of the vehicle. */
   public final Point3d occAvatarOffset;

   /** Index of the inner point furthest from the origin. */
   public final int maxDistPoint;

   /** The area of the body. */
   public final double area;

   /** Descriptor of the vehicle's avatar. */
   public final String avatar;

   /** Whether this body is allowed to move laterally. */
   public final boolean allowLateral;

   /** Animation type of the vehicle. */
   public final AnimType animType;

   public enum AnimType {

      /** A simple animation. */
      NORMAL,

      /** Wheelchair animation. */
      WHEELCHAIR,

      /** Bed animation. */
      BED
   }

   /**
    * Derived fields are computed in dependency order: outer points need the inner points and
    * attached positions, and the radii and bounds need both point sets. Radii and front distances
    * are measured from GeomConstants.PNT3D_ORIGIN, not from the origin argument.
    */
   public VehicleBody(Point3d origin, Point3d[] innerPoints, double height,
         boolean allowLateral, List<Point3d> staticAttachedAgentsPositions,
         AnimType animType, Point3d occAvatarOffset, String avatar) {
      Point3d originPnt = GeomConstants.PNT3D_ORIGIN;

      this.animType = animType;
      this.avatar = avatar;
      this.allowLateral = allowLateral;
      Point3d originPntClone = new Point3d(0, 0, 0);
      // When the argument equals (0,0,0), a new point is stored instead of the caller's object;
      // otherwise the caller's object itself is kept.
      this.origin = origin.equals(originPntClone) ? originPntClone : origin;
      this.occAvatarOffset = occAvatarOffset;
      this.staticAttachedAgentsPositions = staticAttachedAgentsPositions;
      this.height = height;

      this.innerPoints = innerPoints;

      // This is a Y extent, not a distance: inner points with Y from -0.4 to 0.3 give 0.4.
      this.radiusUnattached = computeRadius(originPnt, this.innerPoints);

      // Euclidean distance. maxDistPoint stays -1 when the array is empty or every point sits on
      // the origin. On ties, the first index is kept.
      Pair<Double, Integer> distanceAndIx = calcEnclosingRadius(originPnt, innerPoints);
      this.enclosingRadius = distanceAndIx.v1;
      this.maxDistPoint = distanceAndIx.v2;

      // convex hull of the inner points and the attached agents' positions
      this.outerPoints = calcOuterPoints(this.innerPoints, this.staticAttachedAgentsPositions);
      this.radiusAttached = computeRadius(originPnt, this.outerPoints);
      this.enclosingOuterRadius = calcEnclosingRadius(originPnt, this.outerPoints).v1;

      AABox innerBounds = calcBounds(this.innerPoints);
      // Length comes from the box's width and width from its depth. The outer bounds below use the
      // same pairing.
      this.length = innerBounds.getWidth();
      this.width = innerBounds.getDepth();

      AABox bounds = calcBounds(this.outerPoints);
      this.outerLength = bounds.getWidth();
      this.outerWidth = bounds.getDepth();

      AABox distanceBounds = new AABox(innerBounds);
      // Adding the origin point means a body lying wholly behind it gets the origin's X as its
      // front distance, not a value behind the origin.
      distanceBounds.add(originPnt);
      this.distToFrontInner = distanceBounds.getMaxX();

      distanceBounds = new AABox(bounds);
      distanceBounds.add(originPnt);
      this.distToFrontOuter = distanceBounds.getMaxX();

      // Only the inner points, in array order as a polygon outline, count toward the area.
      // Attached agents add nothing.
      this.area = Util3D.simplePolygonArea(Arrays.asList(innerPoints));
   }

   private static AABox calcBounds(Point3d[] points) {
      return new AABox(points);
   }

   /**
    * Compute the radius of a set of points relative to a point defined by the caller, as the largest
    * absolute Y difference between the point and any point in the list.
    * @param origin coordinates (at origin of vehicle)
    * @param points to calculate with
    * @return maximum Y offset between the point and a point in the list
    */
   public static double computeRadius(Point3d origin, Point3d[] points) {
      // Holds a plain absolute Y difference, not a square. An empty array returns 0.
      double radiusSq = 0;

      for(int i = 0; i < points.length; ++i) {
         double pntDist = Math.abs(points[i].y - origin.y);
         if(pntDist > radiusSq) {
            radiusSq = pntDist;
         }
      }

      return radiusSq;
   }

   /**
    * How many attached agents we must have before we can move.
    *
    * @return our required attached agents count
    */
   public int getRequiredAttachedAgentsCount() {
      return this.staticAttachedAgentsPositions.size();
   }

   /**
    * @param hasAttachedAgents whether attached agents are included
    * @return the radius that we should use depending on the passed in flag
    */
   public double getRadius(boolean hasAttachedAgents) {
      return hasAttachedAgents ? this.radiusAttached : this.radiusUnattached;
   }

   /**
    * @return static outer points, including the attached agents' positions
    */
   public Point3d[] getStaticOuterPoints() {
      return this.outerPoints;
   }

   /**
    * @return static inner points before any attached agents have been considered
    */
   public Point3d[] getStaticInnerPoints() {
      return this.innerPoints;
   }

   /**
    * @return static attached agents positions locations
    */
   public List<Point3d> getStaticAttachedAgentsPositions() {
      return this.staticAttachedAgentsPositions;
   }

   /**
    * @return a simple center of mass
    */
   public static Point3d getCenter(Point3d[] innerPoints) {
      // This is the mean of the vertices, not the polygon's area centroid. An empty array scales
      // by 1/0 and leaves NaN coordinates.
      Point3d center = new Point3d(0, 0, 0);
      for (Point3d point : innerPoints) {
         center.add(point);
      }

      center.scale(1D / innerPoints.length);
      return center;
   }

   /**
    * Add external attached agents to the inner bounds.
    *
    * @param innerPoints are the points that we're expanding
    * @param staticAttachedAgentsPositions are extra points that are incorporated with innerPoints to figure out how
    * large a vehicle is after attached agents have been added to it.
    *
    * @return a convex bound with attached agents
    */
   public static Point3d[] calcOuterPoints(Point3d[] innerPoints,
      List<Point3d> staticAttachedAgentsPositions) {
      // Checked only when assertions are enabled.
      assert innerPoints != null && staticAttachedAgentsPositions != null;
      Point3d averageCenter = getCenter(innerPoints);

      // Inner points fill the first slots and pushed attached positions fill the rest, one per
      // attached agent.
      Point3d[] innerAndOuterPoints = new Point3d[innerPoints.length + staticAttachedAgentsPositions.size()];
      for (int i = 0; i < innerAndOuterPoints.length; ++i) {
         if (i < innerPoints.length) {
            innerAndOuterPoints[i] = innerPoints[i];
         } else {
            Point3d cargoStaticLoc = staticAttachedAgentsPositions.get(i - innerPoints.length);
            // Pushes each attached position 0.2 outward, away from the vertex mean. Example: a
            // position at (1,0,0) with the mean at (0,0,0) becomes (1.2,0,0). A position equal to
            // the mean has no direction, and normalizing the zero vector gives NaN coordinates.
            Vector3d vecToAvg = new Vector3d(cargoStaticLoc);
            vecToAvg.sub(averageCenter);
            vecToAvg.normalize();
            vecToAvg.scale(PROTECT_ATTACHED_AGENTS_MARGIN);

            // push the cargo a little bit away from the center
            Point3d pushed = new Point3d(cargoStaticLoc);
            pushed.add(vecToAvg);
            innerAndOuterPoints[i] = pushed;
         }
      }

      // Points inside the hull are dropped, so the result can have fewer points than the inner and
      // attached points combined.
      return Intersect.findConvexHull(innerAndOuterPoints);
   }

   /**
    * Returns the largest distance from origin to any point, with that point's index. The index is
    * -1 when the array is empty or all points coincide with origin.
    */
   public static Pair<Double, Integer> calcEnclosingRadius(Point3d origin, Point3d[] innerPoints) {
      double dist = 0;
      int ix = -1;

      for (int i = 0; i < innerPoints.length; ++i) {
         Point3d pnt = innerPoints[i];
         double thisDist = origin.distance(pnt);
         if (thisDist > dist) {
            dist = thisDist;
            ix = i;
         }
      }

      return new Pair<>(dist, ix);
   }

   @Override
   public boolean equals(Object obj) {
      // Only height, inner points and attached positions are compared. Avatar, animation type,
      // lateral flag, origin and avatar offset are ignored.
      if (!(obj instanceof VehicleBody))
         return false;

      VehicleBody body = (VehicleBody) obj;
      return height == body.height
         && Arrays.equals(innerPoints, body.innerPoints)
         && staticAttachedAgentsPositions.equals(body.staticAttachedAgentsPositions);
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals. Rounding the height keeps nearly equal heights in
      // the same hash.
      return 42 * (int) Math.round(height) + Arrays.hashCode(innerPoints) + staticAttachedAgentsPositions.hashCode();
   }
}
