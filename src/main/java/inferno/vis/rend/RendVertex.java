/*
 * Draws each vertex as a 4-pixel point in the opaque pass and nothing in the translucent pass.
 * Vertices on hidden components are skipped, and a component's animation transform, when present,
 * is applied around the draw.
 */
package inferno.vis.rend;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;

public class RendVertex implements IRenderer<Vertex>{

	private double sinArg = 0.0;
	/**
	 * Reused as the target buffer each time an animation transform is converted.
	 */
	private final DoubleBuffer matrixBuffer = RenderUtil.toGLTransform( GeomConstants.IDENTITY4d );
	
	@Override
	public AABox getBounds(Vertex object) {
		// A vertex's bounds are a zero-size box at its point.
		return new AABox( object.p, object.p );
	}

	@Override
	public void renderOpaque(GLView view, KB kb, Vertex object)
			throws Exception {
		if( !RenderUtil.isComponentVisible( view, kb, object.t ) ) return;

		Matrix4d animXform = RenderUtil.getAnimXform( view, kb, object.t );
		// Pushed only when a transform exists; the matching pop below has the same condition.
		if( animXform != null ){
			GL11.glPushMatrix();
			GL11.glMultMatrix( RenderUtil.toGLTransform( animXform, matrixBuffer ) );
		}

		// Grey level is |sin(sinArg)|, which always lies in [0, 1].
		double c = Math.abs( Math.sin( sinArg ));
		GL11.glColor3d( c, c, c );
		GL11.glPointSize( 4.0f );
		GL11.glBegin( GL11.GL_POINTS );
		GL11.glVertex3d( object.p.x, object.p.y, object.p.z );
		GL11.glEnd();
		
		if( animXform != null ) GL11.glPopMatrix();
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, Vertex object)
			throws Exception {
	}
}
