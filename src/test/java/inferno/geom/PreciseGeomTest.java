package inferno.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Line intersections as the mesh and the path string-pulling use them. */
public class PreciseGeomTest
{
	@Test
	public void intersectsLinesExactlyEnoughAndRefusesParallels()
	{
		double[] out = new double[2];
		// out holds each line's parameter at the crossing, not the point. The diagonals meet at
		// (1,1), halfway along both.
		assertTrue(PreciseGeom.isectLineLine(0, 0, 2, 2, 0, 2, 2, 0, out));
		assertArrayEquals(new double[] {0.5, 0.5}, out, 1e-15);
		assertTrue(PreciseGeom.isectLineLine(0, 0, 4, 0, 1, -1, 1, 3, out));
		// Crossing at (1,0): 1/4 along the first line and 1/4 along the second.
		assertArrayEquals(new double[] {0.25, 0.25}, out, 1e-15);

		assertFalse(PreciseGeom.isectLineLine(0, 0, 1, 0, 0, 1, 1, 1, out));

		// parallel, though the rounded products differ by an ulp: exact arithmetic decides
		assertFalse(PreciseGeom.isectLineLine(0, 0, 0.3, 0.1, 0, 1, 0.9, 1.3, out));
	}
}
