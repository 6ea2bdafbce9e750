package inferno.data2;

import javax.vecmath.Matrix4d;

/**
 * A source of animation data for the geometry results: nodes, blockages, obscurations, cameras and
 * appearance modifications. Sources that are not moved by a transform keep the defaults.
 */
public interface IAnimSrc {

	/**
	 * @return the id of the transform animating this source, or -1 when no transform animates it
	 */
	default int getAnimationId() {
		// -1 marks sources that no transform moves.
		return -1;
	}

	/**
	 * @return the current animation transform of this source
	 */
	default Matrix4d getAnimXform() {
		// A new matrix on each call, so callers may change it freely.
		final Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		return mat;
	}
}
