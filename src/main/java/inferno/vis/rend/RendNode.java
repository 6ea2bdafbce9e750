/*
 * Renders a node's submesh in two passes inside the node's animation transform. The fill pass
 * colours each vertex by a door-distance field, normalised by that field's largest value and
 * mapped through RAINBOW2. The single-door map is used unless filtered, and the all-doors map
 * otherwise. The edge pass redraws the same triangles as black outlines unless FILTER_SUBMESH is
 * filtered. Both passes save and restore GL attributes, and the animation matrix is popped at the
 * end.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.geom.ConnectedMesh;
import inferno.geom.ValueFld;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.vecmath.Matrix4d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

public class RendNode
  implements
  IRenderer<ANode>
{
  /**
   * Marker classes passed to isFilteringAllOf to switch off the single-door field, the all-doors
   * field and the edge pass respectively.
   */
  public static class FILTER_DOOR_DISTS
  {}

  public static class FILTER_ALL_DOOR_DISTS
  {}

  public static class FILTER_SUBMESH
  {}

  private ColorMaps.IColorMap d_colors = ColorMaps.RAINBOW2;

  /**
   * Per-node maximum field value, held under weak keys; the first field drawn for a node fixes its
   * maximum.
   */
  private final WeakHashMap<ANode, Float> d_maxDists = new WeakHashMap<>( );

  @Override
  public void renderOpaque(
    GLView glv,
    KB kb,
    ANode n)
    throws Exception
  {
    if (!RenderUtil.isVisible(glv, kb, n)) return;
    ANode.SubMesh sm = n.hasSubMesh() ? n.getSubMesh(kb) : null;

    boolean doTrans = RenderUtil.isAnimating(glv, kb, n);
    if (doTrans)
    {
      Matrix4d m = n.getAnimXform();
      GL11.glPushMatrix();
      GL11.glMultMatrix(RenderUtil.toGLTransform(m, d_matrixBuffer));
    }

    boolean hasDD = !glv.getFilters().isFilteringAllOf(FILTER_DOOR_DISTS.class) && n.hasDoorDistMap();
    boolean hasAllDD = !glv.getFilters().isFilteringAllOf(FILTER_ALL_DOOR_DISTS.class) && n.hasAllDoorDistMap( kb );
    
    // draw filled mesh
    if (sm != null)
    {
      Consumer<ValueFld> c = (df) -> {
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POLYGON_BIT );
        // largest vertex value of this node, cached to normalize the colors
        float max = d_maxDists.computeIfAbsent(n, ( nn ) -> (float)IntStream
          .range(0, df.mesh.verts.length)
          .mapToDouble(df.vertVals)
          .parallel()
          .max()
          .orElse(0))
          .floatValue();
        // A zero maximum maps every vertex to 0 instead of dividing by zero; e.g. max 40 and value
        // 10 give 0.25, halfway between RAINBOW2's 0.125 and 0.375 stops, so (0, 0.5, 1).
        float s = max == 0 ? 0 : 1 / max;

        GL11.glEnable( GL11.GL_POLYGON_OFFSET_FILL );
        // A negative offset pulls the fill toward the viewer so it wins depth tests against
        // coplanar surfaces.
        GL11.glPolygonOffset( -1f, -1f);
        GL11.glPolygonMode( GL11.GL_FRONT_AND_BACK,  GL11.GL_FILL );
        GL11.glBegin(GL11.GL_TRIANGLES);
        // The fourth slot is alpha; getColor fills only the first three, so it stays 1.
        final float[] cc = new float[] { 0, 0, 0, 1 };
        for (ConnectedMesh.Tri t : sm.mesh.tris)
        {
          for (ConnectedMesh.Vertex v : t.verts)
          {
            float d = (float)df.vertVals.applyAsDouble(v.id ) * s;
            d_colors.getColor( d , cc );
            
            GL11.glColor4f( cc[0], cc[1], cc[2], cc[3] );
            GL11.glVertex3d(v.p.x, v.p.y, v.p.z);
          }
        }
        GL11.glEnd();

        GL11.glPopAttrib();
      };
      
      // The single-door field takes priority; with neither available nothing is filled.
      if ( hasDD )
        c.accept( n.getDoorDistMap( kb ).dists );
      else if ( hasAllDD )
        c.accept( n.getAllDoorsDistMap( kb ).dists );
    }

    // draw edges
    if (!glv.getFilters().isFilteringAllOf(FILTER_SUBMESH.class) && sm != null )
    {

      GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POINT_BIT | GL11.GL_POLYGON_BIT );
      GL11.glColor4f( 0, 0, 0,1 );
      GL11.glEnable( GL11.GL_POLYGON_OFFSET_LINE );
      // A larger offset than the fill's keeps the outlines in front of the filled triangles.
      GL11.glPolygonOffset( -2f, -2f);
      GL11.glPolygonMode( GL11.GL_FRONT_AND_BACK,  GL11.GL_LINE );
      GL11.glBegin(GL11.GL_TRIANGLES);
      for (ConnectedMesh.Tri t : sm.mesh.tris)
      {
        for (ConnectedMesh.Vertex v : t.verts)
        {
          GL11.glVertex3d(v.p.x, v.p.y, v.p.z);
        }
      }
      GL11.glEnd();
      GL11.glPopAttrib();
    }

    if (doTrans)
    {
      GL11.glPopMatrix();
    }

  }

  private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform( GeomConstants.IDENTITY4d );
  
  @Override
  public void renderTranslucent(
    GLView glv,
    KB kb,
    ANode n)
    throws Exception
  {
    // do nothing

  }

  @Override
  public AABox getBounds(
    ANode n)
  {
    return n.getGeometryBounds();
  }

}
