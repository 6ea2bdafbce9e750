package inferno.geom;

import inferno.sim.OccAgent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.delaunay.DnyUtil;
import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.delaunay.VoronoiInfo;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.util.theUtil;

/**
 * For an actual density field: should be constructed with area or density
 * values.
 */
public class VorDensityField implements IDensityField {
	static final long serialVersionUID=1L;

	public static final boolean DEF_FAST_SEARCHES = true;
	public static final Interpolation DEF_INTERP = Interpolation.SWENSON_AVERAGE;

	public static enum Interpolation {
		/**
		 * IDW variant with a falloff term that aims to make the function go to
		 * 0 at the edges of the neighborhood, done simply with a linear fade.
		 */
		HARDEMAN_IDW,

		/**
		 * linear interpolation within triangle
		 */
		LINEAR,

		/**
		 * this is a normal IDW implementation.
		 */
		SHEPARD_IDW,

		/**
		 * modified Shepard IDW, weights fade to 0 at <TT>SMIDW_MAX_RADIUS</TT>
		 */
		SHEPARD_MODIFIED_IDW,

		/**
		 * average density over all vertices within <TT>SA_MAX_RADIUS</TT>
		 */
		SWENSON_AVERAGE
	}

	/**
	 * holds a vertex in the Voronoi portion of the density field: contains the
	 * position, the accumulated density value, and the computed area.
	 * 
	 * @see #getDensity()
	 */
	public static class Vertex implements Serializable{
		private static final long serialVersionUID=1L;
		public final Point2d p;
		/** Value (not divided by area) */
		public double val;
		public double area;
		/** index into {@link VorDensityField#d_verts} */
		public int index;

		public Vertex(Point2d p, double val, int index) {
			this.p=p;
			this.val=val;
			this.area=Double.NaN;
			this.index=index;
		}

		@Override
		public String toString() {
			return String.format("Vertex: (%g, %g): %g, %g",p.x,p.y,val,area);
		}

		public double getDensity() {
			/* zero area yields zero density */
			if(area==0) return 0;
			return val/area;
		}
	}

	private static class VertPointList extends AbstractList<Point2d> {
		private final Vertex[] d_verts;

		public VertPointList(Vertex[] verts) {
			d_verts=verts;
		}

		@Override
		public Point2d get(int index) {
			// Reads straight through to the vertex array, so findTri sees current positions
			// without copying.
			return d_verts[index].p;
		}

		@Override
		public int size() {
			return d_verts.length;
		}
	}

	public static class Builder {
		private final Mesh d_mesh;

		/**
		 * Maps from point to its unique vertex; insertion order matches the
		 * order of points added to the mesh.
		 */
		private final Map<Point2d, Vertex> d_verts;
		private final Collection<OccAgent> d_agents;
		public Builder(Collection<LineSeg> space) {
			d_mesh=new Mesh();
			d_verts=new LinkedHashMap<>();
			d_agents=new HashSet<>();
			// Two endpoint indices per segment form one constraint edge. Shared endpoints resolve
			// to the same vertex because add() dedupes, and a value of 0 leaves their density
			// unchanged.
			int[] constraints=new int[space.size()*2];
			int write=0;
			for(LineSeg ls: space) {
				constraints[write++]=add(new Point2d(ls.p1.x,ls.p1.y),0,null);
				constraints[write++]=add(new Point2d(ls.p2.x,ls.p2.y),0,null);
			}
			d_mesh.addEdges(constraints);
		}

		/**
		 * Adds <TT>val</TT> to value at vertex, keeping vertex unique in the
		 * mesh.
		 * 
		 * @return index of vertex
		 */
		public int add(Point2d p, double val, OccAgent occ) {
			// Coincident points collapse to one vertex and their values add up, so the mesh never
			// receives a duplicate point. The index is the insertion count, which matches the mesh
			// point numbering.
			Vertex v=d_verts.get(p);
			if(v==null) {
				v=new Vertex(p,val,d_verts.size());
				d_verts.put(p,v);
				d_mesh.addPoint(p.x,p.y);
			}else {
				v.val+=val;
			}
			if(occ!=null) d_agents.add(occ);
			return v.index;
		}

		/**
		 * Does final stages of computation and returns kosher DensityField.
		 * 
		 * @return <TT>null</TT> if unable to compute Voronoi (triangulation
		 *         failure, etc.)
		 */
		public VorDensityField build(Collection<LineSeg> space) {
			d_mesh.setMinAngle(0.0);
			if(!d_mesh.triangulateEvenOdd(0)) return null;
			TriangulatorInfo info=d_mesh.getOutput(1);

			VoronoiInfo voro=d_mesh.getVoronoiOutput();
			if(voro.polys.length==0) return null;
			/* build nmt, find OccAgent -> Face */
			Model nmt=new Model();
			for(int[] index: voro.polys) {
				Point3d[] pts=new Point3d[index.length];
				for(int i=0;i<index.length;i++) {
					Point2d p=voro.points[index[i]];
					pts[i]=new Point3d(p.x,p.y,0);
				}
				Plane3d plane=Util3D.simplePolygonPlane(Arrays.asList(pts),true,1e-6);
				// Degenerate cells with no plane get no face. Their vertex still receives an area
				// below.
				if(plane!=null) nmt.addPolygonFace(100,plane,pts);
			}
			if(nmt.getFaces().isEmpty()) return null;
			for(LineSeg line: space) nmt.addEdge(101,new LineSeg3D(new Point3d(
					line.p1.x,line.p1.y,0.0),new Point3d(line.p2.x,line.p2.y,0.0)));

			/* OccAgent -> Face (Voronoi vertex) */
			Map<OccAgent,Face> occAreas=new HashMap<>();
			for(final OccAgent agent: d_agents) {
				Face f=nmt.findFace(new Point3d(agent.getPos().x,agent.getPos().y,0));
				if(f!=null) {
					occAreas.put(agent,f);
					continue;
				}
				// Fallback when the position lies on no face, such as on a cell boundary: search a
				// box 0.05 either side and take the first face found. Agents still unmatched are
				// logged and left out of the map.
				final Point3d pos=agent.getPos();
				Point3d min=new Point3d(pos.x-.05,pos.y-.05,-.05);
				Point3d max=new Point3d(pos.x+.05,pos.y+.05,.05);
				List<Face> fs=nmt.findFaces(new AABox(min,max));
				if(fs.size()==0) {
					System.err.printf("unable to find face at %s%n",pos);
					continue;
				}
				occAreas.put(agent,fs.get(0));
			}

			assert info.points.length==voro.polys.length;

			// Points the triangulation output holds that were never passed to add() join with
			// value 0 and index -1. The LinkedHashMap appends them after the inserted points, so
			// iteration order stays in step with the output point order.
			for(Point2d p: info.points) d_verts.computeIfAbsent(p,(k) -> new Vertex(
					p,0,-1));
			int i=0;
			// The i-th Voronoi polygon is taken as the cell of the i-th vertex in insertion order.
			// This relies on the mesh numbering points in the order add() handed them over, with
			// extra points after. Reordering d_verts breaks every area.
			for(Vertex v: d_verts.values()) {
				int[] index=voro.polys[i];
				v.area=getCPolyArea(voro.points,index);
				i++;
			}

			return new VorDensityField(d_verts.values().toArray(
					new Vertex[d_verts.size()]),info.triangles,
					info.adjTris,voro.points,voro.polys,
					null,occAreas);
		}

		/**
		 * Compute area of convex polygon
		 * 
		 * @param points
		 *            point set
		 * @param index
		 *            indices into <TT>points</TT> forming the polygon
		 * @return area of the polygon
		 */
		private static double getCPolyArea(Point2d[] points,int[] index) {
			Point2d[] poly=new Point2d[index.length];
			for(int i=0;i<index.length;i++) {
				poly[i]=points[index[i]];
			}
			// Absolute value, so polygon winding does not matter.
			return Math.abs(Util2D.simplePolygonArea(poly));
		}

		private static double[] getTestValues(int small,int large,double a,
				double b) {
			if(small>0&&large>0) return new double[] {a,b};
			if(small>0) return new double[] {a};
			if(large>0) return new double[] {b};
			return new double[0];
		}

		/**
		 * clip polygon to within bounds
		 * 
		 * @param poly
		 *            polygon to clip
		 * @return reference to <TT>poly</TT> if no clipping performed,
		 *         otherwise new array
		 */
		private static Point2d[] clipPoly(Point2d[] poly,AABox bounds) {
			double minx=bounds.getMinX();
			double miny=bounds.getMinY();
			double maxx=bounds.getMaxX();
			double maxy=bounds.getMaxY();
			int left=0;
			int right=0;
			int bot=0;
			int top=0;
			for(int i=0;i<poly.length;i++) {
				Point2d p=poly[i];
				if(p.x<=minx) left++;
				else if(p.x>=maxx) right++;
				if(p.y<=miny) bot++;
				else if(p.y>=maxy) top++;
			}
			// No vertex touches or crosses the box, so the input array itself is returned.
			if(left+bot+right+top==0) return poly;

			// Only the sides some vertex reaches are clipped against. The min side is listed
			// before the max side.
			double[] xs=getTestValues(left,right,minx,maxx);
			double[] ys=getTestValues(bot,top,miny,maxy);

			List<Point2d> out=new ArrayList<>(poly.length);
			for(double x: xs) {
				out.clear();
				// signum(x - p.x) is -1 for points right of x, which is the inside for minx, and
				// +1 for points left of maxx. A vertex lying exactly on the line has signum 0 and
				// is not kept as a vertex. It reappears as the t == 1 intersection of the edge
				// ending on it, since t <= 0 is rejected and t == 1 is accepted.
				double insideside=x==minx?-1:+1;
				for(int i=0;i<poly.length;i++) {
					Point2d p1=poly[i];
					Point2d p2=poly[(i+1)%poly.length];
					double s1=Math.signum(x-p1.x);
					double s2=Math.signum(x-p2.x);

					/* inside */
					if(s1==insideside) out.add(p1);

					/* clip */
					if(s1!=s2) {
						double t=isectx(p1,p2,x);
						if(!Double.isNaN(t)&&!(t<=0)&&!(t>1))
							out.add(Util2D.linePoint(p1,p2,t));
					}
				}
				// Everything clipped away gives an empty polygon and stops further clipping.
				if(out.isEmpty()) return new Point2d[0];
				poly=out.toArray(new Point2d[out.size()]);
			}

			for(double y: ys) {
				out.clear();
				for(int i=0;i<poly.length;i++) {
					Point2d p1=poly[i];
					Point2d p2=poly[(i+1)%poly.length];
					double s1=Math.signum(y-p1.y);
					double s2=Math.signum(y-p2.y);

					// Same inside rule as for x: below maxy and above miny.
					if((y==miny&&s1<0)||(y==maxy&&s1>0)) out.add(p1);

					if(s1!=s2) {
						double t=isecty(p1,p2,y);
						if(!Double.isNaN(t)&&!(t<=0)&&!(t>1))
							out.add(Util2D.linePoint(p1,p2,t));
					}
				}
				if(out.isEmpty()) return new Point2d[0];
				poly=out.toArray(new Point2d[out.size()]);
			}

			return poly;
		}

		/**
		 * Intersect edge with vertical line
		 * 
		 * @param p1
		 *            edge
		 * @param p2
		 *            "
		 * @param x
		 *            x value to intersect
		 * @return [0..1] if intersects, otherwise {@link Double#NaN}
		 */
		private static double isectx(Point2d p1,Point2d p2,double x) {
			// Only the closed form is returned. The line-line result just cross-checks it under
			// assertions. t can fall outside [0, 1] and callers filter it. For example, p1=(0,0),
			// p2=(4,0), x=1 gives t=0.25.
			double x1=isectx1(p1,p2,x);
			double x2=isectx2(p1,p2,x);
			assert Double.isNaN(x1)&&Double.isNaN(x2)||
					theUtil.eq(x1,x2,1e-9):String.format("%s -> %s: %g ; %g %g%n",p1,
							p2,x,x1,x2);
			return x2;
		}

		private static double isectx1(Point2d p1,Point2d p2,double x) {
			double[] t=Inter2D.isectLineLine(p1,Util2D.vector(p1,p2),new Point2d(x,
					0),new Vector2d(0,1),1e-9);
			return t==null?Double.NaN:t[0];
		}

		private static double isectx2(Point2d p1,Point2d p2,double x) {
			double dx=p2.x-p1.x;
			// An edge parallel to the line has no intersection and yields NaN, which callers skip.
			if(dx==0.0) return Double.NaN;
			double t=(x-p1.x)/dx;
			return t;
		}

		/**
		 * Intersect edge with horizontal line: see {@link #isectx(Point2d, Point2d, double)}
		 * @return [0..1] if intersects, otherwise {@link Double#NaN}
		 */
		private static double isecty(Point2d p1,Point2d p2,double y) {
			double a=isecty1(p1,p2,y);
			double b=isecty2(p1,p2,y);
			assert Double.isNaN(a)&&Double.isNaN(b)||
					theUtil.eq(a,b,1e-9):String.format("%s -> %s: %g ; %g %g%n",p1,
							p2,y,a,b);
			return b;
		}

		private static double isecty1(Point2d p1,Point2d p2,double y) {
			double[] t=Inter2D.isectLineLine(p1,Util2D.vector(p1,p2),new Point2d(0,
					y),new Vector2d(1,0),1e-9);
			return t==null?Double.NaN:t[0];
		}

		private static double isecty2(Point2d p1,Point2d p2,double y) {
			double dy=p2.y-p1.y;
			if(dy==0.0) return Double.NaN;
			double t=(y-p1.y)/dy;
			return t;
		}
	}

	/**
	 * This method assumes that the distance to test is within the falloff of
	 * the IDW method
	 * 
	 * @param dist
	 *            < {@link #HIDW_FALLOFF_END}
	 * @return [0..1]
	 */
	private static double falloff(double dist) {
		// Full weight below 2 ft (0.6096 m), fading linearly to 0 at 4 ft (1.2192 m). At 3 ft
		// (0.9144 m) it gives 0.5. It is 0 at or past the end.
		return dist<HIDW_FALLOFF_BEGIN?1:Math.max(0,(HIDW_FALLOFF_END-dist)/
				(HIDW_FALLOFF_END-HIDW_FALLOFF_BEGIN));
	}

	private static final double HIDW_P=2.0;
	/** distance below which vertices have full effect */
	private static final double HIDW_FALLOFF_BEGIN=thunderheadeng.geometry.Util.feetToMeters(
			2);
	/**
	 * distance to search neighborhood (centered at test point) and beyond which
	 * occupants have no effect on density value
	 */
	private static final double HIDW_FALLOFF_END=thunderheadeng.geometry.Util.feetToMeters(
			4);

	private static final double SIDW_MAX_RADIUS=thunderheadeng.geometry.Util.feetToMeters(
			4);
	private static final double SIDW_P=2.0;

	private static final double SMIDW_MAX_RADIUS=thunderheadeng.geometry.Util.feetToMeters(
			4);

	private static final double SA_MAX_RADIUS=thunderheadeng.geometry.Util.feetToMeters(
			4);

	/** vertices of the delaunay triangulation */
	private final Vertex[] d_verts;
	/** triangle corner vertex indices, 3 ints per tri */
	private final int[] d_tris;
	/** triangle adjacency IDs */
	private final int[] d_adj;

	/** points that form vertices of Voronoi polygons (occupant territories) */
	private final Point2d[] d_vorVerts;
	/** maps from polygon ID to {@link #d_vorVerts} indices */
	private final int[][] d_vorPolys;

	/** maps from {@link OccAgent} to {@link Face} */
	private final Map<OccAgent,Face> d_occAreas;

	public VorDensityField(Vertex[] verts,int[] tris,int[] adj,
			Point2d[] vorVerts,int[][] vorPolys,AABox bounds,
			Map<OccAgent,Face> occAreas) {
		d_verts=verts;
		d_tris=tris;
		d_adj=adj;
		d_vorVerts=vorVerts;
		d_vorPolys=vorPolys;
		d_geomBounds=bounds;
		d_occAreas=occAreas;

		d_fastSearches=DEF_FAST_SEARCHES;
		d_interpolation=DEF_INTERP;
	}

	public Map<OccAgent,Face> getOccAreas() {
		return d_occAreas;
	}

	private void readObject(ObjectInputStream in)
			throws IOException,ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run on deserialization, so the transient hint would read 0.
		// Reset it to -1, meaning no start triangle. The R-tree and bounds come back null and are
		// rebuilt lazily.
		d_lastSearchTri=-1;
	}

	/**
	 * Use delaunay search acceleration? Saves a lot of time.
	 * 
	 * @return <TT>true</TT> by default
	 */
	public boolean getFastSearchesEnabled() {
		return d_fastSearches;
	}

	/**
	 * Enable or disable searching via delaunay trinagularization point
	 * searches. If disabled, will use R-tree.
	 */
	public void setFastSearchesEnabled(boolean enabled) {
		d_fastSearches=enabled;
		// The R-tree is dropped while unused and rebuilt on demand if fast searches are turned off
		// again.
		if(d_fastSearches) d_vertSearch=null;
	}

	/**
	 * Returns interpolation strategy in use
	 * 
	 * @see Interpolation
	 * @return <TT>SWENSON_AVERAGE</TT> by default
	 */
	public Interpolation getInterpolation() {
		return d_interpolation;
	}

	/**
	 * Selects interpolation strategy to use for evaluating density field.
	 * 
	 * @see Interpolation
	 */
	public void setInterpolation(Interpolation interp) {
		d_interpolation=interp;
	}

	private Interpolation d_interpolation;
	private boolean d_fastSearches;

	private transient RTree<Vertex> d_vertSearch;
	/**
	 * contains cell of last query for faster query of nearby points
	 */
	private transient int d_lastSearchTri=-1;

	private transient AABox d_geomBounds;

	/**
	 * lazily constructs the vertex search RTree.
	 * 
	 * @return <TT>d_vertSearch</TT> field filled with {@link #d_verts} items
	 */
	protected RTree<Vertex> getVertSearch() {
		if(d_vertSearch==null) {
			d_vertSearch=new RTree<>();
			for(Vertex v: d_verts) {
				Point3d p=new Point3d(v.p.x,v.p.y,0.0);
				AABox aabb=new AABox(p,p);
				d_vertSearch.insert(aabb,v);
			}
		}
		return d_vertSearch;
	}

	/**
	 * Array of vertices in the delaunay triangulation of the density field.
	 * 
	 * @return non-<TT>null</TT>
	 * @see #getTris()
	 * @see #getVoronoiInfo()
	 */
	public Vertex[] getVerts() {
		return d_verts;
	}

	public int[] getTris() {
		return d_tris;
	}

	public VoronoiInfo getVoronoiInfo() {
		// The new wrapper shares the field's arrays.
		VoronoiInfo vor=new VoronoiInfo();
		vor.points=d_vorVerts;
		vor.polys=d_vorPolys;
		return vor;
	}

	/**
	 * @return min & max of {@link Vertex#getDensity()}
	 */
	public double[] getDensityBounds() {
		// An empty vertex array returns {MAX_VALUE, -MAX_VALUE}. NaN densities fail both
		// comparisons and are skipped.
		double min=Double.MAX_VALUE;
		double max=-Double.MAX_VALUE;
		for(Vertex v: d_verts) {
			double dens=v.getDensity();
			if(dens<min) min=dens;
			if(dens>max) max=dens;
		}
		return new double[] {min,max};
	}

	public AABox getGeometryBounds() {
		// build() passes null bounds, so bounds come from the vertex positions on first use.
		if(d_geomBounds==null) {
			d_geomBounds=new AABox();
			for(Vertex v: d_verts) d_geomBounds.add(new Point3d(v.p.x,v.p.y,0));
		}
		return d_geomBounds;
	}

	@Override
	public double getDensity(Point2d pt) {
		switch(d_interpolation) {
		case HARDEMAN_IDW:
			return getDensityHardemanIDW(pt);
		case LINEAR:
			return getDensityLinear(pt);
		case SHEPARD_IDW:
			return getDensityShepardIDW(pt);
		case SHEPARD_MODIFIED_IDW:
			return getDensityShepardModifiedIDW(pt);
		case SWENSON_AVERAGE:
			return getDensitySwensonAverage(pt);
		default:
			return Double.NaN;
		}
	}

	/**
	 * Compute density at <TT>pt</TT> using linear interpolation over triangle
	 */
	private double getDensityLinear(Point2d pt) {
		int tri=findTri(pt);
		// Outside the triangulation: with assertions off, density is 0.
		if(tri<0) {
			assert false;
			return 0;
		}
		int ti=tri*3;
		Vertex a=d_verts[d_tris[ti++]];
		Vertex b=d_verts[d_tris[ti++]];
		Vertex c=d_verts[d_tris[ti++]];
		return Util2D.interpolate(a.getDensity(),b.getDensity(),c.getDensity(),Util2D.getInterpolateParams(a.p,
				b.p,c.p,pt));
	}

	/**
	 * Compute density at <TT>pt</TT> using average of nearby occupants
	 */
	private double getDensitySwensonAverage(Point2d pt) {
		Collection<Vertex> nearVerts=getNearVerts(pt,SA_MAX_RADIUS);

		double radiusSq=SA_MAX_RADIUS*SA_MAX_RADIUS;
		double sum=0.0;
		double wsum=0.0;
		for(Vertex near: nearVerts) {
			if(pt.distanceSquared(near.p)>radiusSq) continue;
			sum+=near.getDensity();
			wsum++;
		}

		// Plain unweighted mean of the densities within the radius. With no vertex inside, the
		// result is 0.
		if(wsum==0.0||sum==0.0) return 0.0;
		return sum/wsum;
	}

	/**
	 * Modified Shepard IDW
	 */
	private double getDensityShepardModifiedIDW(Point2d pt) {
		Collection<Vertex> nearVerts=getNearVerts(pt,SMIDW_MAX_RADIUS);

		double radiusSq=SMIDW_MAX_RADIUS*SMIDW_MAX_RADIUS;
		double sum=0.0;
		double wsum=0.0;
		for(Vertex near: nearVerts) {
			double d2=pt.distanceSquared(near.p);
			if(d2>radiusSq) continue;
			double mass=near.getDensity();
			double d=Math.sqrt(d2);
			if(d==0.0) return mass;
			// The weight is 0 at the radius and grows toward the centre. With R=1.2192 and
			// d=0.6096, w=0.6096/(1.2192*0.6096)=0.820, and 0.672 after squaring.
			double w=(SMIDW_MAX_RADIUS-d)/(SMIDW_MAX_RADIUS*d);
			wsum+=w*w;
			sum+=w*w*mass;
		}

		if(wsum==0.0) return 0.0;
		return sum/wsum;
	}

	private double getDensityShepardIDW(Point2d pt) {
		Collection<Vertex> nearVerts=getNearVerts(pt,SIDW_MAX_RADIUS);

		double radiusSq=SIDW_MAX_RADIUS*SIDW_MAX_RADIUS;
		double sum=0.0;
		double wsum=0.0;
		for(Vertex near: nearVerts) {
			double d2=pt.distanceSquared(near.p);
			if(d2>radiusSq) continue;
			double mass=near.getDensity();
			double d=Math.sqrt(d2);
			if(d==0.0) return mass;
			double w=1/Math.pow(d,SIDW_P);
			wsum+=w;
			sum+=mass*w;
		}

		if(wsum==0.0) return 0.0;
		return sum/wsum;
	}

	/** Inverse Distance Weighting with linear falloff */
	private double getDensityHardemanIDW(Point2d pt) {
		Collection<Vertex> nearVerts=getNearVerts(pt,HIDW_FALLOFF_END);

		/*
		 * WP: Let N(s) be the neighborhood set of given radius containing
		 * observed neighborhood points (si). The weight or influence of the
		 * point si is an inverse power of its distance to the prediction
		 * location.
		 */
		double radiusSq=HIDW_FALLOFF_END*HIDW_FALLOFF_END;
		double sum=0.0;
		double wsum=0.0;
		for(Vertex near: nearVerts) {
			double d2=pt.distanceSquared(near.p);
			if(d2>radiusSq) continue;
			double mass=near.getDensity();
			double d=Math.sqrt(d2);
			// A query point exactly on a vertex returns that vertex's density, avoiding division
			// by zero.
			if(d==0.0) return mass;
			double w=1.0/Math.pow(d,HIDW_P);
			double f=falloff(d);
			wsum+=w;
			// The falloff scales only the numerator, so the result fades toward 0 near the radius
			// instead of being renormalised.
			sum+=f*w*mass;
		}

		if(wsum==0.0) return 0.0;
		return sum/wsum;
	}

	/**
	 * Get vertices near given point, either with topological or R-tree search
	 * 
	 * @param pt
	 *            point at which search was requested
	 * @param dist
	 *            distance to search (for R-tree search)
	 * @return collection of vertices within given radius of given point
	 */
	private Collection<Vertex> getNearVerts(Point2d pt,double dist) {
		// The fast path returns only the three corners of the containing triangle and ignores
		// dist. The callers' radius test may then discard some or all of them.
		if(d_fastSearches) {
			int tri=findTri(pt);
			if(tri<0) {
				assert false;
				return Collections.emptyList();
			}
			int ti=tri*3;
			return Arrays.asList(d_verts[d_tris[ti++]],d_verts[d_tris[ti++]],
					d_verts[d_tris[ti++]]);
		}else return findNearVerts(pt,dist);
	}

	/**
	 * Finds containing triangle using Delaunay triangularization library.
	 * 
	 * @param pt
	 *            point for which to find triangle
	 * @return triangle ID containing point, or <TT>-1</TT> if not found
	 * @see #d_lastSearchTri
	 */
	private int findTri(Point2d pt) {
		DnyUtil.FindResult res=DnyUtil.findTriangle(new VertPointList(d_verts),
				d_tris,d_adj,pt,d_lastSearchTri);
		// The last hit is the start hint for the next search. A failed search leaves the hint
		// unchanged.
		if(res!=null) d_lastSearchTri=res.tri;
		return res==null?-1:res.tri;
	}

	/**
	 * Search for vertices using R-tree search. Used when
	 * <TT>d_fastSearches == false</TT>;
	 * 
	 * @param pt
	 *            point around which to search
	 * @param radius
	 *            radius of search
	 * @return collection of vertices within the box of given radius around
	 *         given point
	 */
	private Collection<Vertex> findNearVerts(Point2d pt,double radius) {
		// This is a square box, so corners reach beyond the radius. Callers apply the circular
		// test.
		AABox search=new AABox(new Point3d(pt.x-radius,pt.y-radius,0),new Point3d(
				pt.x+radius,pt.y+radius,0));
		ArrayList<Vertex> verts=new ArrayList<>();
		getVertSearch().find(search,new CollResult<Vertex>(verts));
		return verts;
	}
}
