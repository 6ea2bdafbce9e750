/*
 * Writes a CSV time series of crowd measurements for named axis-aligned regions: per region a
 * Voronoi-based density, an area-weighted speed, optionally a speed along the seek direction, and
 * a head count. Regions are registered with addRegion. open() must then create the print stream
 * before writeHeader records each column's width, and writeHeader must run before any writeFrame,
 * which pads its numbers to those widths. getVoronoiDensity clips each agent's Voronoi cell
 * against the region rectangle and feeds writeFrame. The print stream is transient, so open() has
 * to be called again after deserialization.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.util.LinkedIdentityHashSet;

public class DensityWriter implements Serializable, Closeable {
	/**
	 * One CSV column, described by the three header rows that writeHeader prints: the region or
	 * time name, the quantity, and the unit.
	 */
	private static class Column {
		public final String name, desc, unit;
		public Column(String name, String desc, String unit) {
			this.name = name;
			this.desc = desc;
			this.unit = unit;
		}
	}
		
	static final long serialVersionUID = 1;
	/**
	 * Lower bound on a column's recorded width; "Time" quoted is 6 characters, so its width
	 * becomes 8.
	 */
	private static final int MIN_LEN_HEADER = 8;
	
	private SerializedOutputStream d_stream;
	/**
	 * Null until open() is called and never serialized, so every write method needs open() first.
	 */
	private transient PrintStream d_out;

	private LinkedHashMap<String, AABox> d_regions;
	private Map<String, ANode> d_doors;
	/**
	 * Maps each door node to its total usage as of the latest writeFrame, starting at 0 when the
	 * region is added.
	 */
	private Map<ANode, Integer> d_doorLastUsage;
	/**
	 * Width per header label, keyed by the label text; frame values for a column are padded to the
	 * width stored under its name.
	 */
	private Map<String, Integer> d_regionHeaderWidth;
	private boolean d_seekSpeed;
	private double d_tLast;
	
	public DensityWriter(Param param) {
		final String fn = String.format("%s_measurement-regions.csv", param.out_snapshot_base);
		d_stream = new SerializedOutputStream(fn);
		d_out = null; // open on call to open()
		
		d_seekSpeed = param.measurement_region_seekspeed;
		
		d_regions = new LinkedHashMap<>();
		d_doors = new HashMap<>();
		d_doorLastUsage = new HashMap<>();
		d_regionHeaderWidth = new HashMap<>();
		
		d_tLast = 0;
	}
	
	public void addRegion(String name, AABox bounds, ANode door) {
		// Re-adding an existing name replaces its bounds but keeps its original column position,
		// because the map is insertion-ordered.
		d_regions.put(name, bounds);
		if (door != null) {
			d_doors.put(name, door);
			d_doorLastUsage.put(door, 0);
		}
	}
	
	public void open() throws FileNotFoundException {
		d_out = Output.openTxtStream(d_stream);
	}
	
	@Override
	public void close() {
		Output.close(d_out);
	}

	private void writeHeaderLabel(PrintStream out, String s, int width) {
		final String t = '"' + s + '"';
		// The label itself is printed unpadded and only the width is remembered; a region named
		// Exit-Corridor quotes to 15 characters, so its width is 15 rather than 8.
		width = Math.max(width, t.length());

		d_regionHeaderWidth.put(s, width);
		out.printf(Locale.ENGLISH, "%s,", t);
	}
	
	public void writeHeader() {
		List<Column> cols = new ArrayList<>();
		
		cols.add(new Column("Time", "Time", "s"));
		// Columns follow region insertion order, and writeFrame iterates the same map, so its
		// values line up with these headers.
		d_regions.forEach((name, bounds) -> {
			cols.add(new Column(name, "Density", "pers/m2"));
			cols.add(new Column(name, "Velocity", "m/s"));
			if (d_seekSpeed) {
				cols.add(new Column(name, "SeekVelocity", "m/s"));
			}
			cols.add(new Column(name, "Count", "pers"));
		
		});
		
		for (final Column col : cols) {
			writeHeaderLabel(d_out, col.name, MIN_LEN_HEADER);
		}
		
		d_out.println();
		for (Column col : cols) {
			// The description and unit rows reuse the width recorded for the column's name, not
			// their own text length.
			writeHeaderLabel(d_out, col.desc, d_regionHeaderWidth.get(col.name));
		}
		
		d_out.println();
		for (Column col : cols) {
			writeHeaderLabel(d_out, col.unit, d_regionHeaderWidth.get(col.name));
		}
		
		d_out.println();
		d_out.flush();
	}

	/**
	 * @param kb
	 *            knowledge base
	 * @param bounds
	 *            xy bounds of the 2D measurement region
	 */
	private double getClassicalDensity(KB kb, AABox bounds) {
	
		// get occs in fast spatial search (which may overshoot a bit)
		List<OccAgent> occs = new ArrayList<>();
		// Footprint area ignores height; for example, 6 agents inside a 3 m by 2 m box give 6 / 6
		// = 1.0 pers/m2.
		kb.findOccs(bounds, true,
			new IResult<OccAgent>() {
				@Override
				public void mark(OccAgent occ, Containment contain) {
					// recheck for real location
					if (bounds.contains(occ.getPos())) {
						occs.add(occ);
					}
				}
			});
	
		// TODO: assume occ is 2D, discount third dim anyway
		double area = bounds.getWidth() * bounds.getDepth(); 
		
		// return density
		return occs.size() / area;
	}
	
	/**
	 * Adds the mesh node of every triangle overlapping any region to the caller's set; a region
	 * that hits no triangles adds nothing.
	 */
	public void getNodes(KB kb, Set<? super ANode> nodes) {
		
		for (Map.Entry<String, AABox> region : d_regions.entrySet()) {
			final AABox bounds = region.getValue();
			
			List<Tri> tris = kb.getMesh().findTris(bounds);			
			if (tris.isEmpty()) continue; // skip out of bounds regions
			
			for (Tri tri : tris) {
				nodes.add(tri.node);
			}
		}
	}
	
	/**
	 * Returns the region's Voronoi density and fills accData with area-weighted values of each
	 * occData function. accData needs one slot per function and is zeroed even when 0 is returned
	 * early.
	 */
	private double getVoronoiDensity(
			KB kb,
			AABox bounds,
			double[] accData,
			@SuppressWarnings("unchecked") ToDoubleFunction<OccAgent>... occData) {
		assert(accData.length == occData.length);
		
		Arrays.fill(accData, 0);
		
		final List<Tri> tris = kb.getMesh().findTris(bounds);		
		if (tris.isEmpty()) return 0; // skip out of bounds regions
		// gather nodes
		Set<ANode> nodes = new LinkedIdentityHashSet<>();
		// The identity set keeps each node once, even when several of its triangles overlap the
		// region.
		for (Tri tri : tris) {
			if (tri.node.getDensityField() instanceof VorDensityField) {
				nodes.add(tri.node);
			}
		}
		if (nodes.isEmpty()) return 0; // no voronoi density fields in region
		
		// area of the region footprint
		final double area = bounds.getWidth() * bounds.getDepth();
		double sumDensity = 0;
		
		{
			// region rectangle in the xy-plane
			Point3d[] rect = {
					new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
					new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
					new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
					new Point3d(bounds.getMaxX(), bounds.getMinY(), 0),
			};
			// Plane at z = 0, matching the z = 0 corners of rect and xyPlaneBounds.
			Plane3d plane = new Plane3d(0, 0, -1, 0);
			
			// set up bounds that will be used to quickly reject objects
			final double d = Math.sqrt(2.0); // extra offset to keep objects slightly overhanging region
			// TODO: should test against larger z-extent of voronoi area geometry
			AABox occBounds = new AABox(
					new Point3d(bounds.getMinX() - d, bounds.getMinY() - d, bounds.getMinZ()),
					new Point3d(bounds.getMaxX() + d, bounds.getMaxY() + d, bounds.getMaxZ())
				);
			AABox xyPlaneBounds = new AABox(bounds.getMinX(), bounds.getMinY(), 0, bounds.getMaxX(), bounds.getMaxY(), 0);
			
			for (ANode node : nodes) {
				// only considering the nodes that belong to selected tris
				VorDensityField density = (VorDensityField) node.getDensityField();
				// considers areas of all occ agents which may be overlays into the node
				for (Map.Entry<OccAgent, Face> occArea : density.getOccAreas().entrySet()) {
					
					OccAgent occ   = occArea.getKey();
					Face     voronoi = occArea.getValue();
					// test quickly against voronoi and occ bounds
					if (!occBounds.contains(occ.getPos()))          continue;
					// region footprint must overlap the voronoi cell
					if (!xyPlaneBounds.intersects(voronoi.getBounds())) continue;
				
					// clip the voronoi cell against the region rectangle
					Model zone = new Model();
					// Group 0 is the region rectangle and group 1 is the Voronoi cell; faces
					// belonging to both groups form their intersection.
					zone.addPolygonFace(0, plane, rect);
					zone.addFace(voronoi, 1);
					
					// accumulate density and area-weighted occData values
					double occDensity = 1.0 / Math.min(100, voronoi.getArea());
					// Cell area is capped at 100 m2, so an agent's own density never drops below
					// 0.01 pers/m2. Each clipped piece adds its share of the region area: a 2 m2
					// cell fully inside a 4 m2 region adds 0.5 * 0.5 = 0.25 pers/m2, and a speed
					// of 1.2 m/s adds 0.5 * 1.2 = 0.6 to accData.
					for (Face face : zone.getFaces(f -> f.partOfGroup(0) && f.partOfGroup(1))) {
						final double ffac = face.getArea();
						final double faciso = ffac / area;
						final double dgainDensity = faciso * occDensity;
						final double dgainData[] = new double[occData.length];
						// apply data functions
						for (int i = 0; i < dgainData.length; ++i) dgainData[i] = faciso * occData[i].applyAsDouble(occ);
						// apply data gains
						sumDensity += dgainDensity;
						for (int i = 0; i < dgainData.length; ++i) accData[i] += dgainData[i];
					}
					
				}
			}
			
		}
		
		return sumDensity;
	}
	
	public void writeFrame(KB kb, double t) {
		// Requires writeHeader to have run, because the Time width is unboxed from the map that
		// writeHeader fills.
		int width = d_regionHeaderWidth.get("Time");
		d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", t);
		
		// Shared across regions; getVoronoiDensity zeroes it on each call, so no region inherits
		// the previous region's values.
		double[] vorData = new double[2]; // velocity + seek velocity
		for (Map.Entry<String, AABox> e : d_regions.entrySet()) {
			final String name = e.getKey();
			final AABox bounds = e.getValue();
		
			ToDoubleFunction<OccAgent> getSpeed = occ -> {
				Vector3d vel = occ.getVel();
				return vel.length();
			};
			// Speed along the seek curve's tangent at parameter 0, clamped at zero so that moving
			// against the curve counts as 0; without a seek curve, the full speed is used.
			ToDoubleFunction<OccAgent> getSeekSpeed = occ -> {
				Vector3d vel = occ.getVel();
				IParametric3D seekCurve = occ.getSeekCurve();
				occ.getSeekDir();
				
				if (seekCurve == null) return vel.length();
				Vector3d dir = seekCurve.getTangent(0);
				Util3D.safeNormalize(dir, 0); // TODO default
				
				return Math.max(0, vel.dot(dir));
			};
			
			double dens = getVoronoiDensity(kb, bounds, vorData, getSpeed, getSeekSpeed);
			
			Collection<OccAgent> occs = new ArrayDeque<>();
			// The count uses the spatial search and then an exact position test, the same way
			// getClassicalDensity does.
			kb.findOccs(bounds, true, (occ, box) -> {
				if (bounds.contains(occ.getPos())) occs.add(occ);
			});
			
			int count = occs.size();
			
			// All of a region's values share the width of its name column.
			width = d_regionHeaderWidth.get(name);
			d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", dens);
			d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", vorData[0]);
			if (d_seekSpeed) d_out.printf(Locale.ENGLISH, "%" + width + ".2f, ", vorData[1]);
			
			d_out.printf(Locale.ENGLISH, "%" + width + "d, ", count);
			// remember door usage at this frame
			final ANode door = d_doors.get(name);
			if (door != null) {
				// Only the latest frame's total is kept, overwriting the value from the previous
				// frame.
				d_doorLastUsage.put(door, door.getTotalUsage());
			}
		
		}
		
		d_out.println();
		d_out.flush();
		
		d_tLast = t;
	}
}
