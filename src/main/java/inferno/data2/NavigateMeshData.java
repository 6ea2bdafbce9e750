package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Record of one steering decision of the mesh-navigating steering, kept for the selected
 * occupant and shown by the debug view: for every direction tried, the cost and the travel speed
 * that each steering behavior gave it.
 */
public class NavigateMeshData implements Serializable {
	static final long serialVersionUID = 1L;

	/** The steering behaviors that contribute costs. */
	public static enum Behavior {
		SEEK("seek"),
		SEEKSEP("seek sep"),
		SEEKWALLSEP("seek wall sep"),
		PASS("pass"),
		SEP("sep"),
		AVOIDWALLS("avoid walls"),
		AVOIDOCCS("avoid occs"),
		LANEBEHAVIOR("lane"),
		CORNERBEHAVIOR("corner"),
		ADDITIONAL("additional");

		/** Column name in the debug tables. */
		public final String desc;

		/**
		 * The ordinal indexes costs and maxSpeeds, whose length follows the number of behaviors.
		 */
		Behavior(String desc) {
			this.desc = desc;
		}
	}

	/** Costs and speeds of one direction tried. */
	public static class DirData implements Serializable {
		static final long serialVersionUID = 1L;

		/** The direction, null for standing still. */
		public final Vector3d dir;
		/** Cost per behavior (summed when a behavior adds several), indexed by {@link Behavior#ordinal()}. */
		public final double[] costs = new double[Behavior.values().length];
		/** Latest travel speed per behavior, indexed by {@link Behavior#ordinal()}. */
		public final double[] maxSpeeds = new double[Behavior.values().length];
		/** Sum of the costs. */
		public double totalCost;
		/** Smallest of the travel speeds. */
		public double totalMaxSpeed = Double.POSITIVE_INFINITY;

		/**
		 * The direction is copied, so the caller may reuse its vector.
		 */
		public DirData(Vector3d dir) {
			this.dir = dir == null ? null : new Vector3d(dir);
		}
	}

	private final List<DirData> d_data = new ArrayList<>();
	/**
	 * Stays 0 even while no direction is recorded.
	 */
	private int d_bestDirIndex = 0;
	private Collection<OccAgent> d_highCostOccs = Collections.emptyList();

	/** Starts the record of a new direction. */
	public void addDir(Vector3d dir) {
		d_data.add(new DirData(dir));
	}

	/** Records a behavior's cost and travel speed for the latest direction. */
	public void addData(Behavior beh, double weight, double travelSpeed) {
		// addDir must come first; with no direction recorded, the list lookup throws.
		final DirData dd = d_data.get(d_data.size() - 1);
		// A behavior that adds several times sums its costs, but only its last speed is kept.
		dd.costs[beh.ordinal()] += weight;
		dd.maxSpeeds[beh.ordinal()] = travelSpeed;
		dd.totalCost += weight;
		// Starting from infinity, the first speed always becomes the minimum; a direction with no
		// data keeps infinity.
		dd.totalMaxSpeed = Math.min(dd.totalMaxSpeed, travelSpeed);
	}

	public List<DirData> getData() {
		return d_data;
	}

	public int getBestDirIndex() {
		return d_bestDirIndex;
	}

	public void setBestDirIndex(int i) {
		d_bestDirIndex = i;
	}

	public Collection<OccAgent> getHighCostOccs() {
		return d_highCostOccs;
	}

	public void setHighCostOccs(Collection<OccAgent> occs) {
		// Copied, so later changes to the caller's collection don't reach the record.
		d_highCostOccs = new ArrayList<>(occs);
	}
}
