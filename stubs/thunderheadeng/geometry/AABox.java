/* Stand-in for the maker's thunderheadeng.geometry.AABox: an axis-aligned box in 3D; also a search test
 * (thunderheadeng.geometry.search.ITest) that classifies other boxes against it. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABox implements ITest<AABox>, Serializable {
	private static final long serialVersionUID = 1L;

	private double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;

	/** An empty (invalid) box; grow it with {@link #add}. */
	public AABox() {
	}

	public AABox(Point3d p) {
		add(p);
	}

	public AABox(Point3d a, Point3d b) {
		add(a);
		add(b);
	}

	public AABox(Point3d... points) {
		add(points);
	}

	public AABox(double x0, double y0, double z0, double x1, double y1, double z1) {
		add(x0, y0, z0);
		add(x1, y1, z1);
	}

	public AABox(AABox other) {
		minX = other.minX; minY = other.minY; minZ = other.minZ;
		maxX = other.maxX; maxY = other.maxY; maxZ = other.maxZ;
	}

	public void add(Point3d p) {
		add(p.x, p.y, p.z);
	}

	public void add(Point3d... points) {
		for (Point3d p : points) {
			add(p);
		}
	}

	public void add(double x, double y, double z) {
		minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
		maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
	}

	/** Grows this box to hold the other one too. */
	public void add(AABox o) {
		if (o.isValid()) {
			add(o.minX, o.minY, o.minZ);
			add(o.maxX, o.maxY, o.maxZ);
		}
	}

	/** Empties the box again. */
	public void reset() {
		minX = minY = minZ = Double.POSITIVE_INFINITY;
		maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
	}

	/** True once the box holds at least one point. */
	public boolean isValid() {
		return minX <= maxX && minY <= maxY && minZ <= maxZ;
	}

	public double getMinX() { return minX; }
	public double getMinY() { return minY; }
	public double getMinZ() { return minZ; }
	public double getMaxX() { return maxX; }
	public double getMaxY() { return maxY; }
	public double getMaxZ() { return maxZ; }

	/** Extent along x. */
	public double getWidth() { return maxX - minX; }
	/** Extent along y. */
	public double getDepth() { return maxY - minY; }
	/** Extent along z. */
	public double getHeight() { return maxZ - minZ; }

	public Point3d getMin() { return new Point3d(minX, minY, minZ); }
	public Point3d getMax() { return new Point3d(maxX, maxY, maxZ); }
	public Point3d getCenter() { return new Point3d((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

	/** Corners at z min; the letters say min (m) or max (M) for x, y, z. Each writes into out. */
	public void mmm(Point3d out) { out.set(minX, minY, minZ); }
	public void Mmm(Point3d out) { out.set(maxX, minY, minZ); }
	public void MMm(Point3d out) { out.set(maxX, maxY, minZ); }
	public void mMm(Point3d out) { out.set(minX, maxY, minZ); }

	/** A new box with the same center, each extent multiplied by s. */
	public AABox scale(double s) {
		Point3d c = getCenter();
		double hx = getWidth() * s / 2, hy = getDepth() * s / 2, hz = getHeight() * s / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	public boolean contains(Point3d p) {
		return contains(p, 0);
	}

	/** Whether p lies in the box grown by eps on every side. */
	public boolean contains(Point3d p, double eps) {
		return p.x >= minX - eps && p.x <= maxX + eps && p.y >= minY - eps && p.y <= maxY + eps
			&& p.z >= minZ - eps && p.z <= maxZ + eps;
	}

	/** Whether the boxes overlap (touching counts). */
	public boolean intersects(AABox o) {
		return intersects(o, 0);
	}

	public boolean intersects(AABox o, double eps) {
		return isValid() && o.isValid()
			&& o.minX <= maxX + eps && o.maxX >= minX - eps
			&& o.minY <= maxY + eps && o.maxY >= minY - eps
			&& o.minZ <= maxZ + eps && o.maxZ >= minZ - eps;
	}

	/** Whether o lies within this box grown by eps. */
	public boolean contains(AABox o, double eps) {
		return isValid() && o.isValid()
			&& o.minX >= minX - eps && o.maxX <= maxX + eps
			&& o.minY >= minY - eps && o.maxY <= maxY + eps
			&& o.minZ >= minZ - eps && o.maxZ <= maxZ + eps;
	}

	/** The six faces as quads, counter-clockwise seen from outside (outward normals): -x, +x, -y, +y, -z, +z. */
	public Point3d[][] getFaces() {
		Point3d p000 = new Point3d(minX, minY, minZ), p100 = new Point3d(maxX, minY, minZ);
		Point3d p110 = new Point3d(maxX, maxY, minZ), p010 = new Point3d(minX, maxY, minZ);
		Point3d p001 = new Point3d(minX, minY, maxZ), p101 = new Point3d(maxX, minY, maxZ);
		Point3d p111 = new Point3d(maxX, maxY, maxZ), p011 = new Point3d(minX, maxY, maxZ);
		return new Point3d[][] {
			{ new Point3d(p000), new Point3d(p001), new Point3d(p011), new Point3d(p010) },
			{ new Point3d(p100), new Point3d(p110), new Point3d(p111), new Point3d(p101) },
			{ new Point3d(p000), new Point3d(p100), new Point3d(p101), new Point3d(p001) },
			{ new Point3d(p010), new Point3d(p011), new Point3d(p111), new Point3d(p110) },
			{ new Point3d(p000), new Point3d(p010), new Point3d(p110), new Point3d(p100) },
			{ new Point3d(p001), new Point3d(p101), new Point3d(p111), new Point3d(p011) },
		};
	}

	/** Classifies box against this one: OUTSIDE (no overlap), INSIDE (wholly within this), else INTERSECTS. */
	@Override
	public Containment test(AABox box) {
		return classify(this, box, 0);
	}

	static Containment classify(AABox region, AABox box, double eps) {
		if (!region.intersects(box, eps)) {
			return Containment.OUTSIDE;
		}
		return region.contains(box, eps) ? Containment.INSIDE : Containment.INTERSECTS;
	}

	@Override
	public String toString() {
		return "AABox[" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "]";
	}
}
