package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Determine axial slide vector to pass through intersected wall without
 * intersecting the wall.
 */
public class WallSlider implements Serializable {
   static final long serialVersionUID = 1L;
   private final Point3d d_point;
   private final Predicate<PathChange> d_filter;
   private final Collection<WingedEdge> d_slideWalls;
   private final Pair<Vector2d, Vector2d>[] d_vecs;

   public WallSlider(Point3d pt, Predicate<PathChange> filter, WingedEdge... intersectedWalls) {
      this(pt, filter, Arrays.asList(intersectedWalls));
   }

   public WallSlider(Point3d pt, Predicate<PathChange> filter, Collection<WingedEdge> intersectedWalls) {
      d_point = pt;
      d_filter = filter;
      d_slideWalls = intersectedWalls;

      // Points that match within 1e-06 on each axis share one entry, so walls that meet at the
      // same point are merged into a single pair of tracks.
      Map<Point3d, Pair<Vector2d, Vector2d>> vecMap = new TreeMap<>(Point3dComp.INSTANCE);
      Vector2d v1 = new Vector2d();
      Vector2d v2 = new Vector2d();
      Vector2d w = new Vector2d();
      for (WingedEdge we : intersectedWalls) {
         Pair<Vector3d, Point3d> wn = Util.getWallNorm(we, filter, pt);
         final Vector3d wallNorm = wn.v1;

         w.set(wallNorm.x, wallNorm.y);
         // The wall normal turned a quarter turn clockwise in XY gives a direction along the wall,
         // and v2 is its opposite. For example, normal (0,1) gives v1 (1,0) and v2 (-1,0).
         v1.set(w.y, -w.x);
         v1.normalize();
         v2.set(-v1.x, -v1.y);
         Pair<Vector2d, Vector2d> vecAtPt = vecMap.get(wn.v2);
         if (vecAtPt == null) {
            // there can only be one of:
            // +wallNorm, -wallNorm, +aceNorm, or -aceNorm at any point
            vecAtPt = new Pair<>(new Vector2d(v1), new Vector2d(v2));
            vecMap.put(wn.v2, vecAtPt);
         } else {
            // A later wall at the same point replaces a stored track only where that track points
            // against the new wall's normal, with a tolerance of 1e-06.
            int ok = 0;
            if (theUtil.lt0(vecAtPt.v1.dot(w), 1e-06)) {
               // vector rotated track aligns with moving vector - this is our slide vector
               vecAtPt.v1.set(v1);
               ok++;
            }
            if (theUtil.lt0(vecAtPt.v2.dot(w), 1e-06)) {
               // extrapolated track aligns with moving vector - this is our slide vector
               vecAtPt.v2.set(v2);
               ok++;
            }
         }
      }
      // There is one pair per distinct point. The array is empty when no walls were given.
      d_vecs = theUtil.toArray(vecMap.values(), Pair.class);
   }

   public Predicate<PathChange> getEdgeFilter() {
      return d_filter;
   }

   /**
    * Rebuilds the slider from only the walls that pass the filter, keeping the same point and edge
    * filter.
    */
   public WallSlider tweak(Predicate<WingedEdge> filter) {
      Collection<WingedEdge> walls = d_slideWalls.stream().filter(filter).collect(Collectors.toList());
      return new WallSlider(d_point, d_filter, walls);
   }

   /**
    * @param in      The input vector defines what component of the vector
    *                should be parallel and what orientation should be used.
    *                The resulting vector will follow in the same direction and
    *                will not be longer than this one. The Z component will be
    *                ignored.
    * @param noScale If true, do not return a scaled solution
    * @return The slide vector in the XY plane
    */
   public Vector3d slide(Vector3d in, boolean noScale) {
      return slide(in, noScale, new Vector3d());
   }

   private static double dot2d(Tuple3d v1, Tuple3d v2) {
      return v1.x * v2.x + v1.y * v2.y;
   }

   /**
    * Slide along walls. This calls should return zero length vector and false
    * for the ContainsOp, but sliding the entire length in free space may cause
    * a parallel non-inclusive path to be matched from the wall parts list.
    *
    * @param in      The input vector defines what component of the vector
    *                should be parallel and what orientation should be used.
    *                The resulting vector will follow in the same direction and
    *                will not be longer than this one. The Z component will be
    *                ignored.
    * @param noScale If true, do not return a scaled solution
    * @param out     The output vector (can be in)
    * @return The slide vector in the XY plane
    */
   public Vector3d slide(Vector3d in, boolean noScale, Vector3d out) {
      // With no walls, the input is copied to out unchanged.
      if (d_vecs.length == 0) {
         out.set(in);
      } else {
         final Vector3d vecIn = in;
         // reused instance
         Vector2d v0 = new Vector2d(in.x, in.y);

         // This will reduce vec along a wall until it is perpendicular to the wall
         for (Pair<Vector2d, Vector2d> wv : d_vecs) {
            final Vector2d v1 = wv.v1;
            final Vector2d v2 = wv.v2;
            double a1 = Util2D.cross(v1, v0);
            double a2 = Util2D.cross(v0, v2);
            // If both cross products are non-negative (within 1e-06), the input lies between the
            // two tracks and passes unchanged.
            if (theUtil.ge0(a1, 1e-06) && theUtil.ge0(a2, 1e-06)) {
               out.set(in);
            } else {
               // Otherwise the input is projected onto the track it runs along most. For example,
               // in (3,4) with v1 (1,0) and v2 (-1,0) gives r1 3 and r2 -3, so out is (3,0,0).
               // With noScale it is (1,0,0).
               double r1 = v0.dot(v1); // how much the vector moves along the track 1
               double r2 = v0.dot(v2); // how much the vector moves along the track 2
               // use longest vector to slide along
               if(theUtil.eq(r1, r2, 1e-06)) {
                  // non-zero vector is a special condition
                  // TODO investigate this
                  out.set(GeomConstants.VEC3D_ZERO);
               } else if (r1 >= r2) {
                  out.set(v1.x, v1.y, 0);
                  if (!noScale) {
                     out.scale(r1);
                  }
               } else {
                  out.set(v2.x, v2.y, 0);
                  if (!noScale) {
                     out.scale(r2);
                  }
               }
            }
            in = out;
            // setup next vector
            v0.set(in.x, in.y);
         }

         // A result that points against the original input in XY becomes a new zero vector, and
         // out is not updated.
         if (dot2d(vecIn, out) < 0) {
            // slide path opposing the original
            return new Vector3d(0, 0, 0);
         }
      }
      return out;
   }

   /**
    * Orders points by x, then y, then z, treating differences within 1e-06 as equal.
    */
   private static class Point3dComp implements Comparator<Point3d> {
      public static final Point3dComp INSTANCE = new Point3dComp();

      @Override
      public int compare(Point3d p1, Point3d p2) {
         int result = theUtil.compare(p1.x, p2.x, 1e-06);
         if (result == 0) {
            result = theUtil.compare(p1.y, p2.y, 1e-06);
            if (result == 0) {
               result = theUtil.compare(p1.z, p2.z, 1e-06);
            }
         }
         return result;
      }
   }
}
