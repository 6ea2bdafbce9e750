package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

public class RenderUtil {
	/**  returns a new buffer with the input transformation, in format that openGL will accept */
	public static DoubleBuffer toGLTransform(Matrix4d xform) {
		// 16 doubles of 8 bytes each, so 128 bytes.
		DoubleBuffer ret = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asDoubleBuffer();  //16 doubles
		toGLTransform(xform, ret);
		return ret;
	}
	
	/** converts the specified transform into a buffer for openGL to read
	 * @param outBuff existing double buffer */
	public static DoubleBuffer toGLTransform(Matrix4d xform, DoubleBuffer outBuff) {
		// Columns are written in order, giving the column-major layout glMultMatrix expects.
		final double[] tmp = new double[4];
		// Writes from the buffer's current position, so at least 16 doubles must remain.
		for (int i=0;i<4;i++) {
			xform.getColumn(i, tmp);
			outBuff.put(tmp);
		}
		outBuff.position(0);  //reset so GL can read properly
		return outBuff;
	}
	
	/** helper method tests if the node should be visible atm */
	public static boolean isVisible(GLView view, KB kb, ANode node) {
		// A node is hidden only when animation is shown, the node is not animating, and it is an
		// elevator node.
		return (
				view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class) ||  //anim being filtered
				node.getAnimationId() >= 0 ||   //or this id is animating
				!view.getElevatorNodes(kb).contains(node)); //or not an elevator node
	}
	
	/** returns true if the selected node is animating (based on view parameters) */
	public static boolean isAnimating(GLView view, KB kb, ANode node) {
		return (!view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class) &&  //anim are not being filtered
				   node.getAnimationId() >= 0);   //and this id is animating
	}
	
	/** same as isVisible(), but designed to check whole component (to determine if any portion should be visible atm)
	 *  TODO: will need to support / herustic to group components that need overall visibility check or not */
	public static boolean isComponentVisible(GLView view, KB kb, Tri... tris) {
		// True if any triangle is visible; an empty list gives false.
		for (Tri t : tris) {
			if (isVisible(view, kb, t.node)) {
				return true;
			}
		}
		return false;
	}
	
	/**  returns valid animation transform (for connected component) if all tris share one node and it is animating, else null */
	public static Matrix4d getAnimXform(GLView view, KB kb, Tri... tris) {
		if (tris.length == 0) {
			return null;
		}
		
		//check if all share one animation
		ANode node = tris[0].node;
		// Triangles on different nodes give null even when those nodes are animating.
		for (int i=1;i<tris.length;i++) {
			if (tris[i].node != node) {
				return null;
			}
		}
		
		Matrix4d ret = null;
		if (isAnimating(view, kb, node)) {
			ret = node.getAnimXform();
		}
		return ret;
	}
	

}
