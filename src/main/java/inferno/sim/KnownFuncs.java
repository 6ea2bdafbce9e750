/*
 * Holds the shared speed and flow formulas for the simulation: the SFPE density-to-speed factor,
 * stair reduction factors, door specific flow, interpersonal-spacing speed, and stride and lateral
 * spacing curves. Most curves are piecewise linear, clamp to their end values outside their
 * breakpoints, and are built on linInterp. The Fruin section models personal space as nested
 * ellipses in a heading-aligned frame: toFruinSpace maps a world point into that frame,
 * getFruinVal reads the module or another contour value for a point from the contours that bracket
 * it, and getSpacingFromModule goes the other way, from a module to the ellipse point along a
 * heading.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.util.theUtil;

public class KnownFuncs {

  /**
   * This diagram falls from 1.0 at density 0.55 to 0.15 rather than 0; the door flow classes build
   * their own copy that ends at 0.0.
   */
  public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram(0.15);

  /** Stair speed reduction factor from SFPE. */
  public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.0, 1.0, //
    0.5, 0.8785714285714287, //
    0.541, 0.8285714285714285, //
    0.638, 0.7714285714285716, //
    0.748, 0.7142857142857143, //
    1.8, 0.02428571428571429);

  /** SFPE ramp reduction factor (actually horizontal-only factor). */
  public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d(1.0);

  public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

  /**
   * The constant 1.0 factor means slope never reduces ramp speed here; only the density diagram
   * does.
   */
  public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);

  public static double kForOpen() {

    // With k equal to 1.4, velFactor reduces to the plain diagram value, so open ground adds no
    // extra reduction.
    return (1.40);
  }

  public static double kForStairs(final double p_slope) {

    // Uses the absolute slope, so climbing and descending the same slope give the same k.
    return 1.4 * SFPE_STAIR_FUNCTION.get(Math.abs(p_slope));
  }

  public static double getSpecificFlow(final double p_density, final double p_k, final IFunction1d p_sffd) {

    // Example: k 1.4 at density 0.55, where the diagram gives 1.0, yields 1.0 × 1.19 × 0.55 =
    // 0.6545.
    return velFactor(p_density, p_k, p_sffd) * 1.19 * p_density;
  }

  /** Maximum number of people in this space */
  public static int maxPersons(final double p_width, final double p_ppsf) {
    // Rounds the product down, except when floating error leaves it within 1e-6 of the next
    // integer: 2.9999999 gives 3, while 2.5 gives 2.
    final double prod = p_ppsf * p_width;
    final double floor = Math.floor(prod);
    final double floor1 = floor + 1.0;

    if (theUtil.eq(prod, floor1, 1e-6)) {
      return ((int) floor1); // round up to guard non-exact math
    }

    /* otherwise truncate */
    return ((int) floor);
  }

  public static double velFactor(final double p_density, final double p_k, final IFunction1d p_sffd) {

    // Dividing k by 1.4 makes the open-ground k give exactly the diagram value at this density.
    return p_k / 1.4 * p_sffd.get(p_density);
  }

  /** Velocity from interpersonal spacing d:<br>
   * if d < 0.2, v = 0<br>
   * else if d < 1.2, v rises linearly from 0 to 1.4<br>
   * else v = 1.4<br> */
  public static double velInterPerson(final double spacing) {

    // Example: spacing 0.7 lies halfway between 0.2 and 1.2, so the speed is 0.7.
    if (spacing < 0.2) {
      return (0.0);
    }
    if ((0.2 <= spacing) && (spacing < 1.2)) {
      return (linInterp(0.2, 0.0, 1.2, 1.4, spacing));
    }
    if (1.2 <= spacing) {
      return (1.4);
    }
    // Reached only when spacing is NaN, because every comparison with NaN is false.
    assert false;
    return (-1.0);
  }

  /** Linearly interpolate to find y when given an x between two points. */
  public static double linInterp(final double x0, final double y0, final double x1, final double y1, final double x) {

    // Example: points (0, 10) and (4, 30) at x = 1 give frac 0.25 and result 15; an x outside
    // x0..x1 extrapolates along the same line.
    final double frac = (x - x0) / (x1 - x0);
    final double dy = y1 - y0;
    return (y0 + (frac * dy));
  }

  public static double yAt(final double slope, final double x, final double y0) {

    return (slope * x + y0);
  }

  public static double getOpenSpeed(final double p_maxSpeed, final boolean p_weak, final IFunction1d p_sffd, final Tri p_tri, final double p_density) {

    // Without a triangle the maximum speed is returned untouched; otherwise density scales it
    // before the triangle's speed modifier is applied with the weak flag.
    double speed = p_maxSpeed;
    if (p_tri != null) {
      speed *= p_sffd.get(p_density);
      speed = p_tri.getSpeedModifier().getAbsoluteSpeed(speed, p_weak);
    }
    return speed;
  }

  public static double getSlopedSpeed(final double p_maxSpeed, final boolean p_weak, final IFunction1d slopeFactor, final IFunction1d p_sffd, final Tri p_tri, final double p_density) {

    double speed = p_maxSpeed;
    if (p_tri != null) {
      // The slope factor takes the absolute slope, so the same reduction applies in both
      // directions of travel.
      speed = speed * slopeFactor.get(Math.abs(getTerrainSlope(p_tri))) * p_sffd.get(p_density);
      speed = p_tri.getSpeedModifier().getAbsoluteSpeed(speed, p_weak);
    }
    return speed;
  }

  public static double getTerrainSlope(final Tri p_tri) {
    // Stairs take the slope from their node's stair data, ramps the triangle's own slope, and all
    // other terrain counts as flat.
    switch (p_tri.terrain) {
      case STAIR:
        return p_tri.node.stairData.getSlope();
      case RAMP:
        return p_tri.actualSlope;
      default:
        return 0.0;
    }
  }

  /**
   * Nodes without stair data, ramps included, get the open-ground k.
   */
  public static double kForNode(final ANode p_node) {
    // TODO expand 'k' paper to use stairData, rampData
    return (p_node.stairData != null) //
        ? kForStairs(p_node.stairData.getSlope())
        : kForOpen();
  }

  // --------------------- FRUIN SPACE ---------------------------- //

  public static class FruinSpaceContour {

    /**
     * Inputs are in feet and square feet; every stored field is in metres or square metres, with
     * the squares and b²/a² precomputed for the ellipse intersection in getFruinVal.
     */
    public FruinSpaceContour(final double p_aFt, final double p_bFt, final double p_permsFt2) {

      a = NonSI.FOOT.getConverterTo(SI.METER).convert(p_aFt);
      a2 = a * a;
      b = NonSI.FOOT.getConverterTo(SI.METER).convert(p_bFt);
      b2 = b * b;
      b2da2 = b2 / a2;
      module = NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(p_permsFt2);
    }

    /**
     * a is the semi-axis along the heading (Fruin x) and b the one across it, matching the ellipse
     * x²/a² + y²/b² = 1 used by the lookups.
     */
    public final double a;
    public final double b;
    public final double a2;
    public final double b2;
    public final double b2da2;
    /**
     * Area per person of this contour, in square metres.
     */
    public final double module;
  }

  /**
   * Ordered by increasing size and module, which both lookups rely on; the zero entry anchors
   * interpolation at the origin.
   */
  private static final FruinSpaceContour[] s_fruinContours = new FruinSpaceContour[]{//
  new FruinSpaceContour(0.0, 0.0, 0.00), //
  new FruinSpaceContour(1.63, 1.63, 3.00), //
  new FruinSpaceContour(2.11, 2.03, 5.00), //
  new FruinSpaceContour(3.55, 3.05, 10.0), //
  new FruinSpaceContour(5.00, 3.54, 20.0)};

  public static void toFruinSpace(final Point3d p_origin, final Vector2d p_dirUse, final Point3d p_pt, final Point2d p_resultFruin) {

    // u is the heading and v its left-hand perpendicular, so Fruin x is distance ahead and Fruin y
    // distance to the left; z is ignored, and lengths scale with the length of p_dirUse.
    final double ux = p_dirUse.x;
    final double uy = p_dirUse.y;

    final double vx = -p_dirUse.y;
    final double vy = p_dirUse.x;

    final double dx = p_pt.x - p_origin.x;
    final double dy = p_pt.y - p_origin.y;

    p_resultFruin.x = ux * dx + uy * dy;
    p_resultFruin.y = vx * dx + vy * dy;
  }

  public static double getFruinModule(final double x_fruinMeters, final double y_fruinMeters) {

    return (getFruinVal(x_fruinMeters, y_fruinMeters, (p_contour) -> p_contour.module));
  }

  /** Fruin density, the inverse of the Fruin module. */
  public static double getFruinDensity(final double x_fruinMeters, final double y_fruinMeters) {

    // At the origin the module is 0, so the density there is positive infinity.
    return (1.0 / getFruinModule(x_fruinMeters, y_fruinMeters));
  }

  public static double getFruinVal(final double x_fruinMeters, final double y_fruinMeters, final ToDoubleFunction<FruinSpaceContour> p_valueFor) {

    // The origin maps straight to the degenerate first contour, which also keeps rAbsDiv2 from
    // dividing by zero.
    if ((x_fruinMeters == 0) && (y_fruinMeters == 0)) {
      return (p_valueFor.applyAsDouble((s_fruinContours[0])));
    }

    // Only the absolute ratio is used, so all four quadrants map onto the same ellipse points; x =
    // 0 is handled as a ray straight sideways.
    final double yBOverXAbs = (x_fruinMeters == 0) ? Double.POSITIVE_INFINITY : Math.abs(y_fruinMeters / x_fruinMeters);
    final double yBOverXAbs2 = (x_fruinMeters == 0) ? Double.POSITIVE_INFINITY : (yBOverXAbs * yBOverXAbs);
    // Reciprocal of the point's squared distance, used to express each contour's radius along this
    // ray relative to the point.
    final double rAbsDiv2 = 1.0 / (x_fruinMeters * x_fruinMeters + y_fruinMeters * y_fruinMeters);

    double lastRelR2 = 0.0;
    for (int ii = 1; ii < s_fruinContours.length; ++ii) { // can start at index +1

      final FruinSpaceContour c = s_fruinContours[ii];
      final double xMMetersDiv2, yMMetersDiv2;

      if (x_fruinMeters == 0) {
        xMMetersDiv2 = 0;
        yMMetersDiv2 = c.b2;
      } else {
        // Squared x of where the ray y = |y/x|·x meets this ellipse, solved from x²/a² + y²/b² =
        // 1.
        xMMetersDiv2 = c.b2 / (yBOverXAbs2 + c.b2da2);
        if (xMMetersDiv2 > c.a2) {
          continue;
        }

        yMMetersDiv2 = c.b2da2 * (c.a2 - xMMetersDiv2);
      }

      // Ratio of the contour's squared radius to the point's squared radius along the same ray.
      final double thisRelR2 = (xMMetersDiv2 + yMMetersDiv2) * rAbsDiv2;
      if ((thisRelR2 < 1) && (ii != s_fruinContours.length - 1)) { // point lies outside this contour
        lastRelR2 = thisRelR2;
        continue;
      }

      // Interpolates between the previous and this contour by radius ratio and reads the value at
      // ratio 1, the contour through the point; past the last contour this extrapolates. Example:
      // x = 0.6, y = 0 gives ratios 0.828 and 1.072 for the 3 and 5 ft² contours, so the module is
      // about 0.41 m².
      return (linInterp(Math.sqrt(lastRelR2), p_valueFor.applyAsDouble(s_fruinContours[ii - 1]), Math.sqrt(thisRelR2), p_valueFor.applyAsDouble(c), 1.0));
    }

    // Reached only when the x² > a² check skips the last contour.
    assert false;
    return (Double.NaN);
  }

  public static void getSpacingFromDensity(final double p_densityPerMeter2, final double x_fruinHeadingNormalized, final double y_fruinHeadingNormalized, final Point2d w_result) {

    // Density 0 gives an infinite module, which selects the largest contour's axes.
    getSpacingFromModule(1.0 / p_densityPerMeter2, x_fruinHeadingNormalized, y_fruinHeadingNormalized, w_result);
  }

  public static void getSpacingFromModule(final double p_module, final double x_fruinHeadingNormalized, final double y_fruinHeadingNormalized, final Point2d w_result) {

    // A zero module collapses the spacing to the origin.
    if (p_module == 0.0) {
      w_result.set(0, 0);
      return;
    }

    final double yBOverXAbs = (x_fruinHeadingNormalized == 0) ? Double.POSITIVE_INFINITY : Math.abs(y_fruinHeadingNormalized / x_fruinHeadingNormalized);
    final double yBOverXAbs2 = (x_fruinHeadingNormalized == 0) ? Double.POSITIVE_INFINITY : (yBOverXAbs * yBOverXAbs);

    // Modules larger than every contour keep the largest contour's axes.
    double a = s_fruinContours[s_fruinContours.length - 1].a;
    double b = s_fruinContours[s_fruinContours.length - 1].b;
    for (int i = 1; i < s_fruinContours.length; ++i) {
      final FruinSpaceContour uMax = s_fruinContours[i];
      // Example: 4 ft² in square metres lies halfway between the 3 and 5 ft² contours, so t is 0.5
      // and both axes are the midpoints of those two contours' axes.
      if (p_module <= uMax.module) {
        final FruinSpaceContour uMin = s_fruinContours[i - 1];
        final double t = (p_module - uMin.module) / (uMax.module - uMin.module);
        a = theUtil.lerp(uMin.a, uMax.a, t);
        b = theUtil.lerp(uMin.b, uMax.b, t);
        break;
      }
    }

    if (x_fruinHeadingNormalized == 0) {
      // Max value if sideways.
      w_result.set(0, b);
      return;
    }

    final double a2 = a * a;
    final double b2 = b * b;

    // s is the squared x where the heading ray meets the interpolated ellipse, the same
    // intersection as in getFruinVal; the result is that ellipse point, always in the first
    // quadrant.
    final double s = b2 / (yBOverXAbs2 + b2 / a2);
    if (s > a2) {
      // blocked
      w_result.set(0, 0);
      return;
    }

    w_result.set(Math.sqrt(s), Math.sqrt((b2 / a2) * (a2 - s)));
  }

  /**
   * Piecewise linear stride length for an average spacing.
   */
  public static double getFruinStrideLength(double p_avgSpacingM) {
    // Non-positive spacing gives the minimum stride, and above 1.2 it stays at 1.524. Example: 0.8
    // lies about halfway between 0.598 and 0.999, giving roughly 0.863.
    if (p_avgSpacingM <= 0.0) {
      return (0.528);
    }
    if (p_avgSpacingM <= 0.598) {
      return (linInterp(0.0, 0.528, 0.598, 0.643, p_avgSpacingM));
    }
    if (p_avgSpacingM <= 0.999) {
      return (linInterp(0.598, 0.643, 0.999, 1.08, p_avgSpacingM));
    }
    if (p_avgSpacingM <= 1.2) {
      return (linInterp(0.999, 1.08, 1.2, 1.524, p_avgSpacingM));
    }
    return (1.524);
  }

  public static double getFruinSpeedFactorFromStrideSpacing(double p_avgSpacing) {
    // Breakpoints are exactly the stride lengths getFruinStrideLength returns at its own
    // breakpoints, so chaining the two stays piecewise linear in spacing; the factor clamps to the
    // first and last values.
    final double[] strideSpac = new double[]{0.643, 1.080, 1.524};
    final double[] favg = new double[]{0.49833333333333335, 0.8333333333333334, 1.0};

    if (p_avgSpacing <= strideSpac[0]) {
      return (favg[0]);
    }

    for (int ii = 1; ii < strideSpac.length; ++ii) {
      if (p_avgSpacing <= strideSpac[ii]) {
        return (linInterp(strideSpac[ii - 1], favg[ii - 1], strideSpac[ii], favg[ii], p_avgSpacing));
      }
    }

    return (favg[favg.length - 1]);
  }

  public static double getFruinLateralSpacing(double p_avgSpacingM) {
    // Non-positive spacing gives 0.61; each band interpolates between its end values.
    if (p_avgSpacingM <= 0) {
      return (0.61);
    }
    if (p_avgSpacingM <= 0.6) {
      return (linInterp(0, 0.61, 0.6, 0.62, p_avgSpacingM));
    }
    if (p_avgSpacingM <= 1.0) {
      return (linInterp(0.6, 0.62, 1.0, 0.93, p_avgSpacingM));
    }
    if (p_avgSpacingM <= 1.2) {
      return (linInterp(1.0, 0.93, 1.2, 1.08, p_avgSpacingM));
    }

    return (1.2);
  }

  public static double getFruinSpeedFactorFromLateralSpacing(double p_lat) {
    // Breakpoints match the outputs of getFruinLateralSpacing at 0.6, 1.0 and 1.2; results clamp
    // to 0.5 below the first and 1.0 above the last.
    final double[] latSpac = new double[]{0.62, 0.93, 1.080};
    final double[] favg = new double[]{0.5, 0.8333333333333334, 1.0};

    if (p_lat <= latSpac[0]) {
      return (favg[0]);
    }

    for (int ii = 1; ii < latSpac.length; ++ii) {
      if (p_lat <= latSpac[ii]) {
        return (linInterp(latSpac[ii - 1], favg[ii - 1], latSpac[ii], favg[ii], p_lat));
      }
    }

    return (favg[favg.length - 1]);
  }

  public static double getSpeedFactorFromLateralWallSpacing(double p_lat) {
    // A single linear ramp from 0.5 at 0.62 to 1.0 at 0.85, clamped at both ends; for example,
    // 0.735 gives 0.75.
    final double[] latSpac = new double[]{0.62, 0.85};
    final double[] favg = new double[]{0.5, 1.0};

    if (p_lat <= latSpac[0]) {
      return (favg[0]);
    }

    for (int ii = 1; ii < latSpac.length; ++ii) {
      if (p_lat <= latSpac[ii]) {
        return (linInterp(latSpac[ii - 1], favg[ii - 1], latSpac[ii], favg[ii], p_lat));
      }
    }

    return (favg[favg.length - 1]);
  }

  // -------------------------------------------------------- //

  public static IFunction1d getSFPEFundamentalDiagram(double endval) {
    final double endslope = -0.31158486587794304;

    // The points are (0.55, 1.0) and the place where a line of slope endslope through that point
    // reaches endval, that is 0.55 + (endval − 1) / endslope; endval 0 puts it near 3.76.
    final double[] xs = new double[]{0.55, (endval - (1.0 - endslope * 0.55)) / endslope};
    final double[] ys = new double[]{1.0, endval};

    return (new PiecewiseFunction1d(xs, ys, false));
  }
}
