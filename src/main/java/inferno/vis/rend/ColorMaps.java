package inferno.vis.rend;

import inferno.geom.Util;

public class ColorMaps
{

  public static final DefaultColorMap DEFAULT = new DefaultColorMap();

  /**
   * Six ascending knots in x, each paired with the red, green and blue value at the same index;
   * all four arrays must have equal length.
   */
  public static final InterpolatedColorMap RAINBOW2 = new InterpolatedColorMap(new float[] {
    0.000f, 0.125f, 0.375f, 0.625f, 0.875f, 1.000f
  }, new float[] {
    0x00 / 255f, 0x00 / 255f, 0x00 / 255f, 0xff / 255f, 0xff / 255f, 0x86 / 255f
  }, new float[] {
    0x00 / 255f, 0x00 / 255f, 0xff / 255f, 0xff / 255f, 0x00 / 255f, 0x00 / 255f
  }, new float[] {
    0x90 / 255f, 0xff / 255f, 0xff / 255f, 0x00 / 255f, 0x00 / 255f, 0x00 / 255f
  });

  public static void getColorBW(
    double t,
    byte[] c)
  {
    if (t < 0)
      t = 0;
    else if (t > 1) t = 1;
    // t is clamped to [0, 1] and the product is truncated, so 0.5 gives 127. The byte cast keeps
    // the low 8 bits, so 200 is stored as -56 with the same unsigned bit pattern.
    int color = (int)(t * 0xff);
    c[0] = (byte)color;
    c[1] = (byte)color;
    c[2] = (byte)color;
  }

  public static void getColor(
    IColorMap map,
    double t,
    byte[] c)
  {
    float[] f = new float[3];
    map.getColor((float)t, f);
    c[0] = (byte)(f[0] * 255);
    c[1] = (byte)(f[1] * 255);
    c[2] = (byte)(f[2] * 255);
  }

  private static class InterpolatedColorMap
    implements
    IColorMap
  {

    public final float[] x;

    public final float[] r;

    public final float[] g;

    public final float[] b;

    public InterpolatedColorMap(
      float[] x,
      float[] r,
      float[] g,
      float[] b)
    {
      this.x = x;
      this.r = r;
      this.g = g;
      this.b = b;
    }

    @Override
    public void getColor(
      float val,
      float[] c)
    {
      c[0] = getVal(val, this.r);
      c[1] = getVal(val, this.g);
      c[2] = getVal(val, this.b);
    }

    private float getVal(
      float val,
      float[] c)
    {
      // Values below the first knot or above the last take the first or last color.
      if (val < this.x[0]) return c[0];
      for (int i = 1; i < c.length; i++)
      {
        if (this.x[i - 1] <= val && val <= this.x[i])
        {
          // Fraction of the way from knot i-1 to knot i; val 0.25 between 0.125 and 0.375 gives
          // 0.5.
          float r = (val - this.x[i - 1]) / (this.x[i] - this.x[i - 1]);
          return (float)Util.lerp(c[i - 1], c[i], r);
        }
      }
      if (this.x[c.length - 1] < val) return c[c.length - 1];
      // With ascending knots, this is reached only when val is NaN, since every comparison above
      // is false; NaN then maps to 0.
      return 0;
    }
  };

  /**
   * Piecewise-linear map whose adjacent pieces agree at shared breakpoints, so the color is
   * continuous. Inputs outside [0, 1] fail the assertions, or yield NaN when assertions are off.
   */
  public static class DefaultColorMap
    implements
    IColorMap
  {

    @Override
    public void getColor(
      float t,
      float[] c)
    {
      c[0] = (float)red(t);
      c[1] = (float)green(t);
      c[2] = (float)blue(t);
    }

    private static double red(
      double t)
    {
      assert 0.0 <= t;
      assert t <= 1.0;

      // red is 0 from 0.0 up to c1=0.347826
      if (0.0 <= t && t <= 0.347826) return 0;
      // 0 to 1 from c1=0.347826 up to c2=0.608696
      if (0.347826 <= t && t <= 0.608696) return lerp(t, 0.347826, 0, 0.608696, 1);
      // 1 from c2=0.608696 to c3=0.913043
      if (0.608696 <= t && t <= 0.913043) return 1;
      // 1 to 0.65 from c3=0.913043 to the end
      if (0.913043 <= t && t <= 1) return lerp(t, 0.913043, 1, 1, 0.65);

      return Double.NaN;
    }

    private static double green(
      double t)
    {
      assert 0.0 <= t;
      assert t <= 1.0;

      // green is 0 from 0.0 up to c1=0.086957
      if (0.0 <= t && t <= 0.086957) return 0;
      // 0 to 1 from c1=0.086957 up to c2=0.347826
      if (0.086957 <= t && t <= 0.347826) return lerp(t, 0.086957, 0, 0.347826, 1);
      // 1 from c2=0.347826 up to c3=0.652174
      if (0.347826 <= t && t <= 0.652174) return 1;
      // 1 to 0 from c3=0.652174 up to c4=0.913043
      if (0.652174 <= t && t <= 0.913043) return lerp(t, 0.652174, 1, 0.913043, 0);
      // 0 from c4=0.913043 to the end
      if (0.913043 <= t && t <= 1) return 0;

      return Double.NaN;
    }

    private static double blue(
      double t)
    {
      assert 0.0 <= t;
      assert t <= 1.0;

      // blue goes 0.65 to 1 from 0.0 up to c1=0.086957
      if (0.0 <= t && t <= 0.086957) return lerp(t, 0, 0.65, 0.086957, 1);
      // 1 from c1=0.086957 up to c2=0.391304
      if (0.086957 <= t && t <= 0.391304) return 1;
      // 1 to 0 from c2=0.391304 up to c3=0.652174
      if (0.391304 <= t && t <= 0.652174) return lerp(t, 0.391304, 1, 0.652174, 0);
      // 0 from c3=0.652174 to the end
      if (0.652174 <= t && t <= 1) return 0;
      return Double.NaN;
    }

    private static double lerp(
      double t,
      double x0,
      double y0,
      double x1,
      double y1)
    {
      assert (x0 <= t && t <= x1);
      double p = (t - x0) / (x1 - x0);
      return y0 + p * (y1 - y0);
    }
  };

  public interface IColorMap
  {

    /**
     * fills the given array with the RGB color for t
     */
    public void getColor(
      float t,
      float[] color);
  };

}
