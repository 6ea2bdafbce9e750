package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;

/**
 * One step of a path as seen by the path filters: entering a tri across an edge,
 * entering an edge with no tri beyond it, or the beginning of a path in a tri.
 * Searches reuse one instance through {@link #set(Tri, WingedEdge, PathGen.MTSearchNode)}.
 */
public class PathChange implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		/** The path begins in {@link #tri}; no edge is crossed. */
		PATH_BEGIN,
		/** {@link #edge} is crossed into {@link #tri}. */
		TRI_ENTER,
		/** {@link #edge} is reached with no tri entered (the far side is outside or not taken). */
		EDGE_ENTER
	}

	/** Tri entered, or null when only the edge is reached */
	public Tri tri;
	/** Edge crossed, or null at the beginning of a path */
	public WingedEdge edge;
	/** Search node the step extends, or null outside a path search */
	public PathGen.MTSearchNode node;

	public PathChange() {
	}

	public PathChange(Tri tri, WingedEdge edge) {
		set(tri, edge, null);
	}

	public PathChange set(Tri tri, WingedEdge edge) {
		return set(tri, edge, null);
	}

	public PathChange set(Tri tri, WingedEdge edge, PathGen.MTSearchNode node) {
		// All three fields are overwritten, so a reused instance never keeps the node of an
		// earlier step; set(tri, edge) clears it.
		this.tri = tri;
		this.edge = edge;
		this.node = node;
		return this;
	}

	public Type getType() {
		// A null edge means PATH_BEGIN even when tri is null too.
		if (edge == null) return Type.PATH_BEGIN;
		return tri == null ? Type.EDGE_ENTER : Type.TRI_ENTER;
	}

	@Override
	public String toString() {
		return "PathChange[" + getType() + ", tri=" + tri + ", edge=" + edge + "]";
	}
}
