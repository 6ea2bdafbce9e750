/*
 * Keeps a bounded history of an agent's signed speed along its path: the component of world
 * velocity along the unit tangent of its seek curve. Samples enter through the inherited record(t,
 * value), which uses canAddEntry and combine from here to decide between a new entry and a merged
 * one. getAverage reads the stored samples back as piecewise-constant values and returns a
 * time-weighted mean over a trailing window.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.theUtil;

public class PathSpeedHistory extends ABoundedHistory<Double> {

	static final long serialVersionUID = 1L;
	
	public PathSpeedHistory(double length, double durationTolerance) {
		super(length, durationTolerance);
	}

	public PathSpeedHistory(final int capacity, final double durationTolerance) {
		super(capacity, durationTolerance);
	}

	/**
	 * The result is positive when moving along the curve's tangent at parameter 0 and negative
	 * against it. The tangent is scaled to unit length only when its squared length exceeds 1e-6.
	 */
	public void record(final double t, final OccAgent a, final Vector3d worldVel) {
		// without a seek curve (or with a degenerate tangent) the agent is treated as stationary
		Vector3d tan = GeomConstants.VEC3D_ZERO;
		IParametric3D curve = a.getSeekCurve();
		if(curve != null) {
			tan = curve.getTangent(0);
			double mag = tan.dot(tan);
			if(theUtil.gt0(mag, 1e-6)) {
				tan.scale(1d / Math.sqrt(mag));
			}
		}
		this.record(t, tan, worldVel);
	}
	
	public void record(double t, Vector3d tan, Vector3d worldVel) {
		record(t, worldVel.dot(tan));
	}

	/**
	 * A new entry is allowed only when its value differs from entry e's by more than 1e-3. In
	 * testUnderfilled, the samples 1, 1, 1, 2 leave two entries.
	 */
	@Override
	protected boolean canAddEntry(Entry<Double> e, double t, Double val) {
		return !theUtil.eq(e.val, val, 1e-3);
	}

	/**
	 * When samples are merged, the newest speed wins.
	 */
	@Override
	protected Double combine(Double oldVal, Double newVal) {
		return newVal;
	}

	/**
	 * Each entry holds its value until the next entry's time, and the last entry holds it until t.
	 * An empty history gives 0. Example from testUnderfilled, with entries (0, 1) and (1.5, 2):
	 * getAverage(3, 2.25) starts at 0.75 and gives (1 * 0.75 + 2 * 1.5) / 2.25 = 5/3.
	 */
	public double getAverage(double t, double len) {
		if(this.isEmpty()) {
			return 0;
		}
		double earliestTime = t - len;
		int offset = findEntry(earliestTime, true);
		// No entry was found for the window start, so the sum starts from the first stored entry.
		if(offset == -1) {
			offset = 0;
		}
		int count = this.getCount();
		// Time before the first included entry counts neither in the weights nor in the
		// denominator, so a window reaching back before the data averages only the covered span.
		double earliestIncTime = Math.max(earliestTime, getEntry(offset).t);
		double timeSpanDenominator = t - earliestIncTime;
		double sum = 0.0;
		for(int i = offset; i < count; i++) {
			Entry<Double> e = getEntry(i);
			double et = Math.max(e.t, earliestIncTime);  // in case earliest value started before first time
			double dt;
			if(i < count - 1) {
				dt = getEntry(i + 1).t - et;
			} else {
				dt = t - et;
			}
			assert dt >= 0;
			sum += e.val * dt;
		}
		return sum / timeSpanDenominator;
	}
	
	// ----
	
	public static class TestSuite {
		private static void checkSpeed(PathSpeedHistory h, double t, double len, double expected) {
			Assert.assertEquals(expected, h.getAverage(t, len), 1e-6);
		}
		
		@Test
		public void testEmpty() {
			PathSpeedHistory h = new PathSpeedHistory(6, 2);
			Assert.assertEquals(0, h.getCount());
			Assert.assertTrue(Double.isNaN(h.getTMin()));
			Assert.assertEquals(0, h.getTLength(3), 0);
			checkSpeed(h, 3, 3, 0);
		}
		
		@Test
		public void testUnderfilled() {
			PathSpeedHistory h = new PathSpeedHistory(6, 2);
			h.record(0, 1.0);
			h.record(0.5, 1.0);
			h.record(1, 1.0);
			h.record(1.5, 2.0);
			Assert.assertEquals(2, h.getCount());
			Assert.assertEquals(0, h.getTMin(), 0);
			Assert.assertEquals(3, h.getTLength(3), 0);
			checkSpeed(h, 3.0, 3.0, 1.5);
			checkSpeed(h, 3.0, 0.5, 2.0);  // should match sample at t=1.5
			checkSpeed(h, 3.0, 2.25, 5.0 / 3.0);
			checkSpeed(h, 1.5, 1.5, 1.0);
		}
		
		@Test
		public void testExactlyFilled() {
			PathSpeedHistory h = new PathSpeedHistory(5, 2);
			h.record(0, 1.0);
			h.record(0.5, 1.0);
			h.record(1, 1.0);
			h.record(1.5, 2.0);
			h.record(2, -1.0);
			h.record(2.5, 2.0);
			h.record(3, 7.0);  // will be ignored as it's beyond query interval
			Assert.assertEquals(5, h.getCount());
			Assert.assertEquals(0, h.getTMin(), 0);
			Assert.assertEquals(2.5, h.getTLength(2.5), 0);
			checkSpeed(h, 3.0, 3.0, 1);
			checkSpeed(h, 3.0, 0.5, 2.0);
			checkSpeed(h, 3.0, 2.25, 1);
		}
		
		/**
		 * Six distinct entries (times 0, 1.5, 2, 2.5, 3, 3.5) exceed capacity 5, so the oldest is
		 * dropped and getTMin becomes 1.5.
		 */
		@Test
		public void testOverfilled() {
			PathSpeedHistory h = new PathSpeedHistory(5, 2);
			h.record(0, 1.0);
			h.record(0.5, 1.0);
			h.record(1, 1.0);
			h.record(1.5, 2.0);
			h.record(2, -1.0);
			h.record(2.5, 2.0);
			h.record(3, 1.0);
			h.record(3.5, -0.25);
			Assert.assertEquals(5, h.getCount());
			Assert.assertEquals(1.5, h.getTMin(), 0);
			Assert.assertEquals(2, h.getTLength(3.5), 0);
			// The window [0, 3.5] is clamped to start at 1.5: (2 - 1 + 2 + 1) * 0.5 / 2 = 1.
			checkSpeed(h, 3.5, 3.5, 1);
			checkSpeed(h, 4.0, 4.0, 0.75);
			checkSpeed(h, 4.0, 0.5, -0.25);
			checkSpeed(h, 4.0, 1.0, 0.375);
			checkSpeed(h, 4.0, 1.25, 0.7);
			checkSpeed(h, 4.0, 0.75, 0.1666666666667);
			checkSpeed(h, 4.0, 2.25, 0.611111111);
		}
		
		@Test
		public void testSporadicRecords() {
			PathSpeedHistory h = new PathSpeedHistory(6, 2);
			h.record(0.125, 0.75);
			h.record(0.126, 1.0);
			h.record(1, 0.3);
			h.record(1.25, 0.5);
			h.record(1.3, -0.25);
			h.record(1.4, -0.25);
			h.record(5, 2.0);
			Assert.assertEquals(3, h.getCount());
			Assert.assertEquals(5.375, h.getTLength(5.5), 0);
			Assert.assertEquals(0.125, h.getTMin(), 0);
			checkSpeed(h, 5.5, 0.5, 2);
		}
		
	}


}
