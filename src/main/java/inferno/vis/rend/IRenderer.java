package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/** Draws one type of object of the simulation in a {@link GLView}: first the opaque parts of all objects,
 * then the translucent parts of all objects. */
public interface IRenderer<T>
{
	/**
	 * First pass, with depth writes on and blending off.
	 */
	public void renderOpaque(GLView view, KB kb, T obj) throws Exception;

	/**
	 * Second pass, with blending on and depth writes off.
	 */
	public void renderTranslucent(GLView view, KB kb, T obj) throws Exception;

	/** The box the object takes up in the model, for fitting the view to the model. */
	public AABox getBounds(T obj);
}
