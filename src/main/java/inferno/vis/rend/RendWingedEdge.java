/*
 * Draws one mesh edge as a GL line whose width and color depend on whether it is a boundary, a
 * door or an interior edge, and skips it when none of its adjacent triangles is visible. When all
 * adjacent triangles share one animating node, the line is drawn under that node's animation
 * transform. For non-boundary edges it can also overlay, in red, the travellable pieces of the
 * edge as shortened for the selected agent's radius.
 */
package inferno.vis.rend;

import inferno.data2.Mesh;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

/** displays winged edges */
public class RendWingedEdge implements IRenderer<WingedEdge> {
	/**
	 * Filter key that hides the red overlay of trimmed edge pieces.
	 */
	public static final class TRIMMED_EDGE_FILTER {}
	/**
	 * Filter key that hides plain interior edges only; boundary and door edges still draw.
	 */
	public static final class TRI_OUTLINE_FILTER {}
	
	private static final Color3f bColorRoom = new Color3f(.8f, .6f, 0f);
	private static final Color3f bColorStair = new Color3f(.8f, .6f, 0f);  //TODO: distinct color for this
	private static final Color3f iColor = new Color3f(.7f, .7f, .7f);
	private static final Color3f colorOpenDoor = new Color3f(.9f, .7f, 0f);
	private static final Color3f colorClosedDoor = new Color3f(1f, 0f, 0f);
	private static final Color3f colorExit = new Color3f(.2f, 1f, .2f);
	private static final Color3f trimmedColor = new Color3f(1f, 0f, 0f);
	private static final float bwidth = 4;
	private static final float iwidth = 1;

	/** matrix buffer, for storing converted GL transforms */
	private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform( GeomConstants.IDENTITY4d);
	
	/**
	 * Gives the first selected active agent, or null when none is selected, so at most one agent's
	 * overlay is drawn.
	 */
	private static OccAgent getSelectedAgent(KB kb) {
		for (OccAgent agent : kb.getActiveAgents()) {
			if (agent.isSelected()) {
				return agent;
			}
		}
		return null;
	}
	
	@Override
	public void renderOpaque(GLView view, KB kb, WingedEdge geom) {
		if (!RenderUtil.isComponentVisible(view, kb, geom.getAdjTris())) {
			return;
		}
		float width = 0;
		Color3f color = null;
		// Boundary is tested before door, so an edge that is both gets boundary styling; the stair
		// color wins if either adjacent tri is a stair.
		if (geom.isBoundary()) {
			 //boundary edge, and (presumably) wall on 1-side, free space on other side
			width = bwidth;
			if ((geom.t1 != null && geom.t1.terrain.isStair()) || (geom.t2 != null && geom.t2.terrain.isStair())) {
				color = bColorStair;
			} else {
				color = bColorRoom;
			}
		} else if (geom.isDoor()) {
			width = 2f;  //TODO: move constants
			if (geom.data.node.isPhysicallyClosed()) {
				color = colorClosedDoor;
			} else if (geom.isExit()) {
				color = colorExit;
			} else {
				color = colorOpenDoor;
			}
		} else {
			if (view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class)) {
				return;  //filtered, so don't render at all
			}
			width = iwidth;
			color = iColor;
		}
		
		// Pushing the line bit restores the width set here and the width of 4 set later for the
		// overlay.
		GL11.glPushAttrib(GL11.GL_LINE_BIT);
		GL11.glLineWidth(width);
		GL11.glColor3d(color.x, color.y, color.z);
		
		// The reused matrix buffer avoids allocating a new direct buffer on each call.
		Matrix4d trans = RenderUtil.getAnimXform(view, kb, geom.getAdjTris());  //animation transform (null if not animating)
		boolean hasTrans = (trans != null);
		if (hasTrans) {
			GL11.glPushMatrix();
			GL11.glMultMatrix(RenderUtil.toGLTransform(trans, d_matrixBuffer)); //TODO: gl11 or 30 ?
		}

		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(geom.base.n1.p.x, geom.base.n1.p.y, geom.base.n1.p.z);  //TODO: use single varriation of this ?
		GL11.glVertex3d(geom.base.n2.p.x, geom.base.n2.p.y, geom.base.n2.p.z);
		GL11.glEnd();
		
		if (!geom.isBoundary() && !view.getFilters().isFilteringAllOf(TRIMMED_EDGE_FILTER.class)) {
			//render the trimmed (visible) portion of the edge (helpful for debug, to show when errors in shortening are occuring)
			final OccAgent selected = getSelectedAgent(kb);
			if (selected != null) {
				// The array is indexed by edge id, and its entry may be null.
				Mesh.SplitEdge ste = kb.getMesh().getShortenedEdges(selected.getGeometryRadius())[geom.id];
				if (ste != null && ste.isTravellable()) {
					GL11.glLineWidth(4);
					GL11.glColor3d(trimmedColor.x, trimmedColor.y, trimmedColor.z);
					GL11.glBegin(GL11.GL_LINES);
					// Consecutive pairs of splits mark the start and end of one travellable piece,
					// so four entries draw two segments.
					for (int i=0;i<ste.splits.length;i+=2) {
						Point3d s = ste.get(ste.splits[i]);
						Point3d e = ste.get(ste.splits[i+1]);
						GL11.glVertex3d(s.x, s.y, s.z);
						GL11.glVertex3d(e.x, e.y, e.z);
					}
					GL11.glEnd();	
				}	
			}
		}
		
		// Pops only when the matching push above happened.
		if (hasTrans) {
			GL11.glPopMatrix();
		}
		
		GL11.glPopAttrib();
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, WingedEdge geom) {
		//none
	}

	@Override
	public AABox getBounds(WingedEdge geom) {
		// Bounds hold just the two endpoint positions and ignore any animation transform.
		AABox ret = new AABox();  //TODO: cache this
		ret.add(new Point3d[] {geom.base.n1.p, geom.base.n2.p});
		return ret;
	}

}
