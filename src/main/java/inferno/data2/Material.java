package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Material backed by an image with a size in world units.
 */
public class Material implements Serializable {
	static final long serialVersionUID = 1L;

	/** Name of this material's image. */
	public final String imageName;
	/** World x-axis width size of this material's associated image. */
	public final double worldWidth;
	/** World y-axis height size of this material's associated image. */
	public final double worldHeight;

	public Material(String imageName, double worldWidth, double worldHeight) {
		this.imageName = imageName;
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	@Override
	public boolean equals(Object obj) {
		// imageName must be non-null. Sizes are compared with ==, so a NaN size equals only the
		// same instance.
		return obj == this
				|| obj instanceof Material
						&& ((Material) obj).imageName.equals(this.imageName)
						&& ((Material) obj).worldWidth == this.worldWidth
						&& ((Material) obj).worldHeight == this.worldHeight;
	}

	@Override
	public int hashCode() {
		// The hash uses the same three fields that equals compares. A null imageName throws here.
		return 153311119
				+ this.imageName.hashCode()
				+ theUtil.hashCode(this.worldWidth)
				+ theUtil.hashCode(this.worldHeight);
	}
}
