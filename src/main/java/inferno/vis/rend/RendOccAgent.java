/*
 * Draws an occupant agent with immediate-mode OpenGL, in an opaque pass and a translucent pass.
 * The opaque pass is mostly debug overlays: the remaining path, the seek curve and target,
 * nav-mesh directions, and lines to group members. The translucent pass draws the body: a unit
 * outline and a disk from lazily compiled display lists, scaled to the agent's radii and tinted by
 * whichever colour mode the view's filters leave on. Each pass returns early when the knowledge
 * base's properties are null or every agent is filtered out. Reads of the occupant's path, group
 * and debug values happen while holding that occupant's monitor.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.RegroupPlanner;
import inferno.vis.GLView;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendOccAgent implements IRenderer<OccAgent>
{
  /**
   * Display-list ids start at -1 to mean "not compiled yet"; each renderer instance compiles its
   * own lists on first use, which needs a current GL context.
   */
  private int d_outlineId;
  private int d_diskId = -1;
  /**
   * Shared by all instances, unlike the two per-instance list ids above.
   */
  private static int s_bangList = -1;

  /**
   * Marker classes used only as keys for the view's filters; each turns one part of the drawing on
   * or off.
   */
  public static class OCC_FILTER {}
  
  //show a full path, when off shows only remaining unvisted points
  public static class FULL_PATH_FILTER {}

  public static class OCC_GROUPS_FILTER {}
  public static class COLOR_PRIORITY_FILTER {}
  public static class COUNTERFLOW_FILTER {}
  
  
  public RendOccAgent()
  {
    d_outlineId = -1;
  }
  
  /**
   * Compiles a unit-radius circle plus a line along +x into one list, so the later scale and
   * rotation set both its size and its facing direction.
   */
  private int getOutline()
  {
    if(d_outlineId == -1)
    {
      d_outlineId = glGenLists(1);
      glNewList(d_outlineId, GL_COMPILE);
      renderCircle(1.0, 36);
      
      //direction line
      glBegin(GL_LINES);
      glVertex3d(0, 0, 0);
      glVertex3d(1, 0, 0);
      glEnd();
      
      glEndList();
    }
    
    return d_outlineId;
  }
  
  private int getDisk()
  {
    if(d_diskId == -1)
    {
      d_diskId = glGenLists(1);
      glNewList(d_diskId, GL_COMPILE);
      renderDisk(1.0);
      glEndList();
    }
    
    return d_diskId;
  }
  
  /**
   * Before reusing the cached id, it checks it with glIsList; an id that is no longer a list gets
   * a fresh list compiled under a new id.
   */
  private static int getBangList()
  {
    if(s_bangList != -1)
    {
      //may have been thrown away
      if (glIsList(s_bangList))
        return s_bangList;
    }
    {
      s_bangList = glGenLists(1);
      glNewList(s_bangList, GL_COMPILE);
      Color3f c = new Color3f(1f, 0.8f, 0.8f);
      glColor3f(c.x, c.y, c.z);
      // The colour is compiled into the list, so calling it overrides the current colour.
      renderDisc2(0.5, 1.0, 36);
      glEndList();
    }
    
    return s_bangList;
  }
  
  
  @Override
  public void renderOpaque(GLView context, KB props, OccAgent obj) throws Exception 
  {
    if(props.getProps().isNull())
      return;

    if(context.getFilters().isFilteringAllOf(OCC_FILTER .class))
      return;
    
    double height = 0.05;
    double actual = obj.getOccupantRadius();
    
    // Holds the occupant's monitor so code that synchronizes on the same occupant cannot change
    // its path or debug values mid-draw.
    synchronized (obj.getOcc()) {

      if (obj.isSelected()) 
      {
        Point3d ptSeek = props.getProps().getDbgP3D(obj.getOcc(), "pt_seek");
        
        {
          //debug - draw all pts in path
          glColor3d(0.9, 0.2, 0.2);
          PathFollow pf = obj.getPathFollow();
          if (pf != null && pf.getPath() != null) {
            IPathSeek ip[];
            // numPoints counts points without the true flag; the array below may be longer, and
            // the extra points are drawn in a different colour.
            int numPoints = pf.getPath().getNumPoints(false);
            if (!context.getFilters().isFilteringAllOf(FULL_PATH_FILTER.class)) {
              ip = new IPathSeek[pf.getPath().getNumPoints(true)];
              for (int i = 0; i < ip.length; ++i)
                ip[i] = pf.getPath().pointAt(i);

            } else {
              ip = new IPathSeek[numPoints];

              for (int i = 0; i < ip.length; ++i)
                ip[i] = pf.getPath().pointAt(i);
            }
            int endI = ip.length;
            
            //find index of the point we're headed to
            int startIndex = -1;
            // Points are matched by exact equality with the debug seek point; if none matches and
            // ptSeek is non-null, startIndex stays -1 and no path is drawn.
            for(int i = 0 ; i < ip.length ; ++ i)
              if(ip[i].getSeekPt().p.equals(ptSeek))
              {
                startIndex = i;
                break;
              }
              
            // A null seek point never equals anything, so without this override the path would
            // never be drawn; it is drawn from its first point instead.
            if(ptSeek == null)
              startIndex = 0;
            
            //we have the point headed towards, draw path points from it on
            if (startIndex != -1 && ip.length > 0) {
              glColor3d(0.9, 0.2, 0.2);
              point(ip[startIndex].getSeekPt().p);
              for (int i = startIndex; i < endI - 1; ++i) {
                lineTo(ip[i].getSeekPt().p, ip[i + 1].getSeekPt().p);
                // Past numPoints the colour switches to magenta and stays so. With numPoints 5 and
                // 8 points in the array, points 5 to 7 and their connecting lines are magenta.
                if (i + 1 == numPoints)
                  glColor3d(0.9, 0.2, 0.9);
                point(ip[i + 1].getSeekPt().p);
              }
            }
          }
        }
        
        
        
        if(ptSeek != null)
        {
          glColor3d(0.2, 0.8, 0.2);
          // The line-width change is undone by the glPopAttrib at the end of this block.
          glPushAttrib(GL_LINE_BIT);
          glLineWidth(3);
          
          {
            IParametric3D x = obj.getSeekCurve();
            
            if (x instanceof LineSeg3D) {
              LineSeg3D seek = (LineSeg3D)x;
              lineTo(seek.p1, seek.p2);
            }
            else {
              // A non-segment curve is drawn as 15 chords over parameters 0 to 1, e.g. the first
              // spans x.get(0) to x.get(1/15).
              int samples = 15;
              for(int i = 0 ; i < samples ; ++ i) {
                Point3d p = x.get((double)i / samples);
                Vector3d v = Util3D.vector(p, x.get((double)(i+1) / samples));
                lineSeg(p, v);
              }
            }
          }
          
          glPushMatrix();
          {
            glTranslated(ptSeek.x, ptSeek.y, ptSeek.z + height);
            // The target marker's radius is a fifth of the occupant radius: 0.05 for a radius of
            // 0.25.
            double scale = actual * 0.2;
            renderCircle(scale, 16);
          }
          glPopMatrix();
          glPopAttrib();
          
        }      
        
        //nav mesh testing
        Serializable oDir = props.getProps().getDbgObj(obj.getOcc(), "NAVMESH_DIR");
        if(oDir != null)
        {
          // This width is not in a pushed attribute, so it is reset by hand to 1 below.
          glLineWidth(3);
          
          NavigateMeshData nmd = (NavigateMeshData)oDir;
          
          int iBest = nmd.getBestDirIndex();
          // Only draws the best direction when its index is in range and that direction is
          // non-null.
          if(nmd.getData().size() > iBest && nmd.getData().get(iBest).dir != null)
          {
            Point3d p = new Point3d(obj.getOcc().getDisplayLoc());
            lineSeg(p, nmd.getData().get(iBest).dir);
          }
          
          glLineWidth(1);
          glColor3d(0, 0, 1);

          for(NavigateMeshData.DirData dd : nmd.getData())
          {
            if(dd.dir == null)
              continue;
            
            Point3d p = new Point3d(obj.getOcc().getDisplayLoc());
            lineSeg(p, dd.dir);
          }
        }
      }
      
      
      // Draws lines from this agent to each other group member. Selected members are skipped, so
      // every line comes from the agent being drawn.
      if(!context.getFilters().isFilteringAllOf(OCC_GROUPS_FILTER.class))
      {
        if(obj.getOcc().occupantGroup != null)
        {
          Set<OccAgent> setMembers = obj.getOcc().occupantGroup.getMembers();
          
          {
            Point3d ptLeader = new Point3d(obj.getOcc().getDisplayLoc());
            
            if(obj.isSelected())
            {
              glColor3d(1, 0, 0);
              glLineWidth(3);
            }
            else
              glColor3d(1, 0.65, 0); 
                        
            for(OccAgent oa : setMembers)
            {
              // Each unselected member draws its own lines, so a pair of unselected members gets
              // two overlapping lines.
              if(oa == obj) continue;
              if(oa.isSelected()) continue;
              Point3d pt = new Point3d(oa.getOcc().getDisplayLoc());              
              lineTo(ptLeader, pt);
            }
            
            
            glLineWidth(1);
          }
        }
      }
    }
  }
  
  @Override
  public void renderTranslucent(GLView context, KB props, OccAgent obj) 
  {
    
    if(props.getProps().isNull())
      return;

    if(context.getFilters().isFilteringAllOf(OCC_FILTER.class))
      return;
    
    Point3d ptDisplay = obj.getOcc().getDisplayLoc();
    double height = 0.05;
    Color cInner = toColor(obj.getOcc().visColor);
    Color cMid = new Color(0f, 0f, 0.53f);
    
    glPushMatrix();
    {
      double collisionFactor = obj.getCollisionFactor();
      
      double actual = obj.getOccupantRadius();
      double actualGeom = obj.getGeometryRadius();
      Vector3d from = new Vector3d(1, 0, 0);
      Vector3d to = obj.getDirFacing();
      Vector3d up = new Vector3d(0, 0, 1);

      double angle = Util3D.angle0To2PI(from, to, up);
      
      /**
       * The loadIdentity() operation eliminates all the previous operations on the matrix by
       * setting it to contain the identity matrix (so modelview = view)
       */
      glLoadIdentity();
      glTranslated(ptDisplay.x, ptDisplay.y, ptDisplay.z + height);
      // The facing angle is measured counter-clockwise about +z from +x and turned into degrees:
      // facing (0,1,0) gives π/2, so 90°.
      glRotatef((float)(180 * angle / Math.PI), 0, 0, 1);//0...360

      // Colour modes form a chain: the first filter that is not fully filtering wins, in the order
      // priority, groups, counterflow, then selection.
      if(!context.getFilters().isFilteringAllOf(COLOR_PRIORITY_FILTER.class))
      {
        double priority = obj.getPriority(props);

        // Priority falls into 0.5-wide bands: 1.2 gives yellow. Values below 0, 2.5 or above, or
        // NaN fall through to black.
        if (priority >= 0 && priority < 0.5)
          cInner = Color.BLUE;
        else if (priority >= 0.5 && priority < 1)
          cInner = Color.GREEN;
        else if (priority >= 1 && priority < 1.5)
          cInner = Color.YELLOW;
        else if (priority >= 1.5 && priority < 2)
          cInner = Color.ORANGE;
        else if (priority >= 2 && priority < 2.5)
          cInner = Color.RED;
        else
          cInner = Color.BLACK;
      }
      else if(!context.getFilters().isFilteringAllOf(OCC_GROUPS_FILTER.class))
      {
        if(obj.getOcc().occupantGroup != null)
        {
          PathFollow pf = obj.getPathFollow();
          
          if(pf != null)
          {
            IPathPlanner planner = pf.getPathPlanner();
            if(planner instanceof RegroupPlanner)
            {
              OccAgent oaLeader = ((RegroupPlanner)planner).getTempLeader();
              
              // The temporary leader is green; other members take their colour from the regroup
              // state, and an unknown or null state keeps the agent's own colour.
              if(oaLeader != null && oaLeader == obj) // the agent is the leader - green
              {
                cInner = Color.GREEN;
              }
              else
              {
                RegroupPlanner.State state = ((RegroupPlanner)planner).getState();
                
                if(state != null && state.equals(RegroupPlanner.State.DISCONNECTED_LEADER_SIDE))
                {
                  cInner = Color.ORANGE;
                }
                else if(state != null && state.equals(RegroupPlanner.State.DISCONNECTED_NON_LEADER_SIDE))
                {
                  cInner = Color.RED;
                }
                else if(state != null && state.equals(RegroupPlanner.State.CONNECTED))
                {
                  cInner = Color.BLUE;
                }
              }
            }
          }
        }
      }
      else if(!context.getFilters().isFilteringAllOf(COUNTERFLOW_FILTER.class))
      {
        // Value 1 gives orange and 2 gives red; any other non-null value gives green, and null
        // keeps the default colour.
        Integer d = props.getProps().getDbgInt(obj.getOcc(), "COUNTERFLOWING");
        if(d != null)
        {
          if(d == 1)
          {
            cInner = Color.ORANGE;
          }
          else if(d == 2)
          {
            cInner = Color.RED;
          }
          else
          {
            cInner = Color.GREEN;
          }
        }
      }
      else
      {
        if(obj.isSelected())
          cInner = Color.YELLOW;
      }
      
      // Radius of the inner disk, e.g. 0.25 × 0.8 = 0.2.
      double collide = actual * collisionFactor;
      
      if(actual != actualGeom)
      {
        // Drawn before any scaling, so the circle has the geometry radius in world units.
        glColor3ub((byte)0, (byte)0, (byte)255);
        renderCircle(actualGeom, 10);
      }
      
      // After this, unit-radius lists come out at the occupant radius.
      glScaled(actual, actual, actual);
      glColor3ub((byte)cMid.getRed(), (byte)cMid.getGreen(), (byte)cMid.getBlue());
      glCallList(getOutline());
      
      if(props.getProps().isDbgDefined(obj.getOcc(), "geom_collide") && props.getProps().getDbgBool(obj.getOcc(), "geom_collide"))
      {
        glColor4d(1, 0.3, 0.3, 0.5);
        glCallList(getDisk());   
      }
      
      
      
      //inner part
      double mx2 = (collide / actual);
      glScaled(mx2, mx2, mx2);
      
      //set the color of the object
      glColor4(cInner.getRed(), cInner.getGreen(), cInner.getBlue(), 128);
      
      //draw object
      glCallList(getDisk());
  
      //outline
      glColor3ub((byte)cMid.getRed(), (byte)cMid.getGreen(), (byte)cMid.getBlue());
      // Second outline, this time at the collision radius.
      glCallList(getOutline());
    }
    glPopMatrix();

    synchronized (obj.getOcc()) {

      Occupant occ = obj.getOcc();
      
      // Only the origin point is checked for null; the other three whisker points are assumed set
      // along with it.
      if(props.getProps().getDbgP3D(occ, "ptWiskOrigin") != null)
      {
        glColor4d(1, 1, 1, 0.5);
        lineTo(props.getProps().getDbgP3D(occ, "ptWiskOrigin"), props.getProps().getDbgP3D(occ, "ptWiskLeft"));
        lineTo(props.getProps().getDbgP3D(occ, "ptWiskLeft"), props.getProps().getDbgP3D(occ, "ptWiskAhead"));
        glColor4d(1, 1, 1, 0.5);
        lineTo(props.getProps().getDbgP3D(occ, "ptWiskOrigin"), props.getProps().getDbgP3D(occ, "ptWiskRight"));
        lineTo(props.getProps().getDbgP3D(occ, "ptWiskRight"), props.getProps().getDbgP3D(occ, "ptWiskAhead"));
        
        // The whisker points are cleared after drawing, so they show only until something sets
        // them again.
        props.getProps().setDbg(occ, "ptWiskOrigin", null);
        props.getProps().setDbg(occ, "ptWiskAhead", null);
        props.getProps().setDbg(occ, "ptWiskLeft", null);
        props.getProps().setDbg(occ, "ptWiskRight", null);
      }
      
    }
    

  }
  
  private static void glColor4(int r, int g, int b, int a)
  {
    // Maps 0–255 channels onto 0–1: 128 becomes about 0.502.
    glColor4d((double)r / 255, (double)g / 255, (double)b / 255, (double)a / 255);
  }
  
  private void rendTouchingTris(OccAgent obj)
  {
    synchronized (obj.getOcc()) {
      Tri t;

      // Reads the keys "touchingtris0", "touchingtris1" and so on until the first missing one, so
      // a gap in the numbering ends the loop.
      for (int i = 0;; ++i) {
        t = (Tri)obj.getOcc().dbgProps.get("touchingtris" + i);

        if (t == null)
          break;

        triangle(t, 0.1, 1, 0, 0);
      }
    }
  }
  
  private void triangle(Tri t, double height, float r, float g, float b)
  {
    Point3d p1 = t.v[0].p;
    Point3d p2 = t.v[1].p;
    Point3d p3 = t.v[2].p;

    glNormal3f(0, 0, 1);
    glColor3f(r, b, g);

    //draw triangle
    glBegin(GL_TRIANGLES);
      glVertex3d(p1.x, p1.y, p1.z + height);
      glVertex3d(p2.x, p2.y, p2.z + height);
      glVertex3d(p3.x, p3.y, p3.z + height);
    glEnd();
  }
  
  static void point(Point3d pt)
  {
    // Every helper lifts its vertices 0.01 along z so the debug marks sit just above the surface
    // under them.
    double height = 0.01;
    
    glBegin(GL_POINTS);
    glVertex3d(pt.x, pt.y, pt.z + height);
    glEnd();
  }
  
  private void lineTo(Point3d p1, Point3d p2)
  {
    double height = 0.01;
    glBegin(GL_LINES);
      glVertex3d(p1.x, p1.y, p1.z + height);
      glVertex3d(p2.x, p2.y, p2.z + height);
    glEnd();
  }

  static void lineSeg(Point3d pt, Vector3d v)
  {
    double height = 0.01;
    
    Point3d p = new Point3d(pt);
    p.add( v);
    
    glBegin(GL_LINES);
      glVertex3d(pt.x, pt.y, pt.z + height);
      glVertex3d(p.x, p.y, p.z + height);
    glEnd();
  }

  private void lineSeg(LineSeg3D ls)
  {
    double height = 0.01;
    
    Point3d p1 = ls.getP1();
    Point3d p2 = ls.getP2();

    glBegin(GL_LINES);
      glVertex3d(p1.x, p1.y, p1.z + height);
      glVertex3d(p2.x, p2.y, p2.z + height);
    glEnd();
  }

  /**
   * The box is built around the display location rather than any other position the occupant
   * holds.
   */
  @Override
  public AABox getBounds(OccAgent obj) 
  {
    Point3d ptDisplay = obj.getOcc().getDisplayLoc();

    return obj.getOcc().getBoundingBox(ptDisplay, false);
  }


  private void renderBox(Box3d box)
  {
    
    glBegin(GL_QUADS);
    for(Point3d[] pList : box.getFaces()){
      for (int i = 0; i < 4; i++){
        Point3d v = pList[i];
        glVertex3d(v.x, v.y, v.z);
      }
    }
    glEnd();
  }
  
  // always drawn with 36 segments, the segment count is not used
  static void renderCircle(double r, int segments)
  {
    glBegin(GL_LINE_LOOP);
    double toRad = Math.PI / 180.0;
    // The step is 360/36 = 10 degrees, so the loop emits 36 vertices and GL_LINE_LOOP closes the
    // circle back to 0 degrees.
    for(int i = 0; i < 360; i += (360 / (36)))
    {
      double a = i * toRad;
      glVertex2d(r * Math.cos(a), r * Math.sin(a));
    }
    glEnd();
  }
  
  private static void renderDisk(double r)
  {
    glBegin(GL_TRIANGLE_FAN);
      double toRad = Math.PI / 180.0;
      double a = 0;
      // The centre is the first vertex of the fan. The extra vertex at 360 degrees repeats the
      // 0-degree one so the last wedge closes.
      glVertex2d(0, 0);
      for(int i = 0; i < 360; i += (360 / (36)))
      {
        a = i * toRad;
        glVertex2d(r * Math.cos(a), r * Math.sin(a));
      }
      a = 360 * toRad;
      glVertex2d(r * Math.cos(a), r * Math.sin(a));
    glEnd();
  }
  
  private static void renderDisc2(double r1, double r2, int segments)
  {
    glBegin(GL_TRIANGLE_STRIP);
    {
      double toRad = Math.PI / 180.0;
      double a = 0;
      glVertex2d(0, 0);

      // Each 10-degree step emits an inner vertex at r1 and an outer vertex at r2, building a
      // ring.
      for(int i = 0; i < 360; i += (360 / (36)))
      {
        a = i * toRad;
        glVertex2d(r1 * Math.cos(a), r1 * Math.sin(a));
        glVertex2d(r2 * Math.cos(a), r2 * Math.sin(a));
      }

      a = 360 * toRad;
      glVertex2d(r1 * Math.cos(a), r1 * Math.sin(a));
      glVertex2d(r2 * Math.cos(a), r2 * Math.sin(a));
    }
    glEnd();
  }
  
  static Color toColor(Color3b c)
  {
    return new Color(toColor(c.x), toColor(c.y), toColor(c.z));
  }
  
  /**
   * Masking with 0xFF reads the signed byte as unsigned: byte -1 becomes 255.
   */
  private static int toColor(byte b)
  {
    return 0xFF & b;
  }
}
