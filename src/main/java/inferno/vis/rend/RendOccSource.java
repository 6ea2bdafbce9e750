/*
 * Renders an occupant source as its bounding box outlined in black, in the translucent pass only;
 * the opaque pass draws nothing and the view bounds are the source's own box.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.sim.KB;
import inferno.sim.OccSource;
import inferno.vis.GLView;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class RendOccSource implements IRenderer<OccSource>
{

  @Override
  public void renderOpaque(GLView context, KB kb, OccSource occSource) throws Exception {
    
  }

  @Override
  public void renderTranslucent(GLView context, KB kb, OccSource occSource) throws Exception 
  {
    //display bounds of occ source as outlined faces
    Point3d[][] b = occSource.getBounds().getFaces();
      
    glColor3d(0, 0, 0
        );
    // Each face is drawn as a closed loop: for a quad, edges 0-1, 1-2 and 2-3, then 3-0. The
    // vertex count of the first face is used for every face.
    for(int i = 0 ; i < b.length ; ++ i)
    {
    for(int j = 0 ; j < b[0].length - 1 ; ++ j)
    {
      lineTo(b[i][j], b[i][j+1]);
    }
    lineTo(b[i][b[0].length-1], b[i][0]);
    }

  }
  
  @Override
  public AABox getBounds(OccSource data) {

        return data.getBounds();

  }

  private void lineTo(Point3d p1, Point3d p2)
  {
    glBegin(GL_LINES);
    glVertex3d(p1.x, p1.y, p1.z);
    glVertex3d(p2.x, p2.y, p2.z);
    glEnd();
  }
}
