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
		assertTrue(PreciseGeom.isectLineLine(0, 0, 2, 2, 0, 2, 2, 0, out));
		assertArrayEquals(new double[] {0.5, 0.5}, out, 1e-15);
		assertTrue(PreciseGeom.isectLineLine(0, 0, 4, 0, 1, -1, 1, 3, out));
		assertArrayEquals(new double[] {0.25, 0.25}, out, 1e-15);

		assertFalse(PreciseGeom.isectLineLine(0, 0, 1, 0, 0, 1, 1, 1, out));

		// the coordinates' differences round in doubles: the result is the one of exact arithmetic
		double[] line = {0.1, 0.2, 1e8 + 0.7, 3e8 + 0.3, 0.3, 1e8 + 0.1, 2e8 + 0.9, 0.7};
		double[] exact = new double[2];
		assertTrue(PreciseGeom.isectLineLineBig(line[0], line[1], line[2], line[3], line[4], line[5], line[6], line[7], exact));
		assertTrue(PreciseGeom.isectLineLine(line[0], line[1], line[2], line[3], line[4], line[5], line[6], line[7], out));
		assertArrayEquals(exact, out, 0);
	}
}
