/*
 * Draws each triangle as one flat-coloured GL triangle and reports its bounding box. When the view
 * is not filtering all of COLOR_BY_FLAGS, the colour flags inverse (red) and near-inverse (orange)
 * triangles. Otherwise the colour comes from the terrain, with open ground shaded by occupant
 * density, then darkened by the speed factor. render wraps the draw in the node's animation
 * transform when the node is animating.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.nio.DoubleBuffer;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

public class RendMeshTri
  implements
  IRenderer<Tri>
{

  /**
   * Marker class used only as a filter key; filtering all of it switches colouring from flags to
   * terrain.
   */
  public static class COLOR_BY_FLAGS
  {}

  private Set<ANode> d_elevatorNodes;

  public RendMeshTri()
  {

  }

  /**
   * Maps occupants per unit area to a level from 0 to 5 by testing upper bounds in order; e.g. 6
   * occupants on area 5 give 1.2, which fails 1.076 but passes 1.538, so level 2.
   */
  private static int getLoS(
    double density)
  {
    if (density <= 0.828) return 0;
    if (density <= 1.076) return 1;
    if (density <= 1.538) return 2;
    if (density <= 3.588) return 3;
    if (density <= 5.382) return 4;
    return 5;
  }

  /**
   * Indexed by getLoS, running from white toward orange-red as density rises; the entries are
   * shared by all triangles.
   */
  private static Point3d[] losColors = { new Point3d(1, 1, 1),
      new Point3d(1, 1, 0.517),
      new Point3d(1, 1, 0.129),
      new Point3d(1, 0.808, 0),
      new Point3d(1, 0.549, 0),
      new Point3d(1, 0.259, 0) };

  private static Point3d convert(
    Color c)
  {
    float[] comps = new float[3];
    c.getColorComponents(comps);
    return new Point3d(comps[0], comps[1], comps[2]);
  }

  @Override
  public void renderOpaque(
    GLView glv,
    KB kb,
    Tri t)
  {
    if (!RenderUtil.isVisible(glv, kb, t.node)) return;

    Point3d c = null;
    if ( !glv.getFilters().isFilteringAllOf(COLOR_BY_FLAGS.class))
    {
      if (t.testAnyFlags(Tri.FLAG_INVERSE_TRI))
        c = new Point3d(1, 0, 0);
      else if (t.testAnyFlags(Tri.FLAG_NEAR_INVERSE_TRI))
        c = convert(Color.ORANGE);
      else
        c = convert(Color.WHITE);
    }
    else
    {
      if ( t.terrain.isOpen() )
      {
        ANode n = t.node;
        double d = n.getNumOccupants() / n.getArea();
        c = losColors[getLoS(d)];
      }
      else if ( t.terrain.isStair() )
      {
        c = new Point3d(0.9,0.7,0.6);
      }
      else if ( t.terrain.isRamp() )
      {
        c = new Point3d(0.6,0.7,0.6);
      }
      
      if ( t.getSpeedModifier().allowsMovement( false ) )
      {
        // Copy first because c may be an entry of the shared losColors table, which scaling in
        // place would change for every later triangle.
        c = new Point3d( c );
        // Speed factors above 1 are capped so the colour is never brighter than its base.
        c.scale( Math.min(1.0, t.getSpeedModifier().getAbsoluteSpeed( 1.0, false )));
      }
    }
    render(glv, kb, t, c);
  }

  @Override
  public void renderTranslucent(
    GLView glv,
    KB kb,
    Tri t)
  {
    // do nothing
  }

  public void render(
    GLView glv,
    KB kb,
    Tri t,
    Point3d c)
  {

    Point3d v0 = t.v[0].p;
    Point3d v1 = t.v[1].p;
    Point3d v2 = t.v[2].p;

    boolean doTrans = RenderUtil.isAnimating(glv, kb, t.node);
    if (doTrans)
    {
      Matrix4d m = t.node.getAnimXform();
      GL11.glPushMatrix();
      GL11.glMultMatrix(RenderUtil.toGLTransform(m, d_matrixBuffer));
    }

    GL11.glColor3d(c.x, c.y, c.z);
    GL11.glBegin(GL11.GL_TRIANGLES);
    {
      GL11.glVertex3d(v0.x, v0.y, v0.z);
      GL11.glVertex3d(v1.x, v1.y, v1.z);
      GL11.glVertex3d(v2.x, v2.y, v2.z);
    }
    GL11.glEnd();
    if (doTrans)
    {
      GL11.glPopMatrix();
    }
  }

  /**
   * Scratch buffer passed to toGLTransform on each animated draw, starting as the identity.
   */
  private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform( GeomConstants.IDENTITY4d );
  
  @Override
  public AABox getBounds(
    Tri t)
  {
    Point3d v0 = t.v[0].p;
    Point3d v1 = t.v[1].p;
    Point3d v2 = t.v[2].p;
    return new AABox(new Point3d[] { v0, v1, v2 });
  }

}
