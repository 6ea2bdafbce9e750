package inferno.data2;

import java.io.Serializable;

/**
 * A named obstruction over a set of mesh triangles that events add to and remove from the
 * simulation. While active, occupant speeds on its triangles are scaled by the fraction of free
 * space it leaves (0 blocks the triangles entirely).
 */
public class Blockage implements Serializable, IAnimSrc, IIdentifiable {
	static final long serialVersionUID = 1L;

	private final int d_id;
	private final String d_name;
	private final Material d_material;
	private final double d_freeSpaceFrac;
	private final int[] d_triIds;
	private boolean d_active;
	/** Speed modifiers of the triangles before activation, restored on deactivation. */
	private SpeedModifier[] d_prevMods;

	/**
	 * @param id index of the blockage
	 * @param name name of the blockage; several blockages can share a name
	 * @param material material drawn for the blockage, may be null
	 * @param freeSpaceFrac fraction of free space left on the triangles
	 * @param triIds indices of the covered triangles in the mesh
	 */
	public Blockage(int id, String name, Material material, double freeSpaceFrac, int[] triIds) {
		d_id = id;
		d_name = name;
		d_material = material;
		d_freeSpaceFrac = freeSpaceFrac;
		d_triIds = triIds;
	}

	@Override
	public int getId() {
		return d_id;
	}

	public String getName() {
		return d_name;
	}

	public Material getMaterial() {
		return d_material;
	}

	/**
	 * @return the indices of the covered triangles (the array itself, so that the parser can remap
	 *         them)
	 */
	public int[] getTriIds() {
		return d_triIds;
	}

	public boolean isActive() {
		return d_active;
	}

	/**
	 * Puts the blockage on its triangles of the given mesh.
	 */
	public void activate(Mesh mesh) {
		// Without this guard, a second activation would save the blockage's own modifiers and lose
		// the originals for good.
		if (d_active) {
			return;
		}
		final Tri[] tris = mesh.getTris();
		// One modifier object is shared by all covered triangles.
		final SpeedModifier mod = new SpeedModifier(SpeedModifier.Type.FACTOR, d_freeSpaceFrac);
		d_prevMods = new SpeedModifier[d_triIds.length];
		for (int i = 0; i < d_triIds.length; i++) {
			final Tri tri = tris[d_triIds[i]];
			// Saved by position in d_triIds, so each triangle gets its own previous modifier back,
			// null included.
			d_prevMods[i] = tri.getSpeedModifier();
			tri.setSpeedModifier(mod);
		}
		d_active = true;
	}

	/**
	 * Takes the blockage off its triangles, restoring their previous speed modifiers.
	 */
	public void deactivate(Mesh mesh) {
		// Deactivating an inactive blockage does nothing, so d_prevMods is never read while it is
		// null.
		if (!d_active) {
			return;
		}
		final Tri[] tris = mesh.getTris();
		for (int i = 0; i < d_triIds.length; i++) {
			tris[d_triIds[i]].setSpeedModifier(d_prevMods[i]);
		}
		// Released; the next activation saves the modifiers anew.
		d_prevMods = null;
		d_active = false;
	}
}
