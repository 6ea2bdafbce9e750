/*
 * Models a vehicle's polygonal footprint in world space: its corner points, center and heading,
 * plus a length, width and distance to front taken from a VehicleBody's inner or outer dimensions.
 * Moving, orienting, translating with rotation, extending and transforming each build a new
 * PolygonShape from transformed points, while update changes this one in place. The points feed
 * the bounding boxes, the containment and distance queries, and the collision tests against
 * boundary edges of the KB mesh and nearby occupants.
 */
package inferno.data2;

import common.geom.Trig;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class PolygonShape implements IAgentBodyShape {
	
	private static final long serialVersionUID = 1L;
	private static final double MIN_TURNAROUND_TIME = 3;
	
	public final VehicleBody vehicleBody;
	public final int occId;
	private Point3d center;
	private Point3d[] points;
	private Vector3d dir;
	private double width;
	private double length;
	private double distToFront;
	
	/**
	 * Places the body's inner points at center, rotated toward dir, and uses the inner length,
	 * width and front distance.
	 */
	public PolygonShape(final Point3d center, final Vector3d dir, final int occId, VehicleBody vehicleBody) {
		this(center, getUpdatedPoints(center, dir, vehicleBody.innerPoints), dir, occId, vehicleBody, vehicleBody.length, vehicleBody.width, vehicleBody.distToFrontInner);
	}
	
	/**
	 * outer selects the outer length, width and front distance; the given points are used as they
	 * are.
	 */
	public PolygonShape(final Point3d center, final Point3d[] points, final Vector3d dir, final int occId, VehicleBody vehicleBody, boolean outer) {
		this(center, points, dir, occId, vehicleBody
				, outer ? vehicleBody.outerLength : vehicleBody.length
				, outer ? vehicleBody.outerWidth : vehicleBody.width
				, outer ? vehicleBody.distToFrontOuter : vehicleBody.distToFrontInner
				);
	}
	
	/**
	 * The center is copied, but the points array and dir are stored by reference, so later changes
	 * to them by the caller show up here.
	 */
	public PolygonShape(final Point3d center, final Point3d[] points, final Vector3d dir, final int occId, final VehicleBody vehicleBody, double length, double width, double distToFront) {
		super();
		this.dir = dir;
		this.occId = occId;
		this.vehicleBody = vehicleBody;
		this.center = new Point3d(center);
		this.points = points;
		this.length = length;
		this.width = width;
		this.distToFront = distToFront;
	}

	
	/**
	 * (x, y) turned to (-y, x) is perpendicular to the heading, so this measures the extent across
	 * it; dir (1, 0) measures along (0, 1).
	 */
	public static double calcWidth(Point3d center, Vector3d dir, Point3d[] points) {
		return calcLength(center,
				new Vector3d(-dir.y, dir.x, 0),  // rotate dir by 90 degrees ccw
				points);
	}
	
	/**
	 * Example: the rectangle (0,0), (4,0), (4,2), (0,2) with dir (1, 0) projects to 0, 4, 4, 0,
	 * giving length 4; calcWidth on the same points gives 2.
	 */
	public static double calcLength(Point3d center, Vector3d dir, Point3d[] points) {
		// project the points onto the dir ray,
		// representing ray as an orientation unit vector;
		// positions are taken relative to the first point,
		// since a constant added to the projection distance won't affect the range
		
		// normalize here for intuitive dir param
		Vector3d dir2 = new Vector3d(dir.x, dir.y, 0);
		Util3D.safeNormalize(dir2, 1d / 1e6);
		double minDist = Double.POSITIVE_INFINITY;
		double maxDist = Double.NEGATIVE_INFINITY;
		Vector3d nextRel = new Vector3d();
		for(int i = 0; i < points.length; i++) {
			nextRel.sub(points[i], points[0]);
			double dot = nextRel.dot(dir2);
			if(dot > maxDist) maxDist = dot;
			if(dot < minDist) minDist = dot;
		}
		double dist = Math.abs(maxDist - minDist);
		return dist;
	}
	
	@Override
	public double getProjectedArea() {
		return vehicleBody.area;
	}
	
	@Override
	public double getDistToFront() {
		return distToFront;
	}
	
	@Override
	public Point3d getCenter() {
		return center;
	}
	
	public Point3d[] getPoints() {
		return points;
	}

	/**
	 * Replaces center, points and dir by reference and picks length and width again for inner or
	 * outer; distToFront keeps its old value.
	 */
	public void update(Point3d center, Point3d[] points, Vector3d dir, boolean outer) {
		this.center = center;
		this.points = points;
		this.dir = dir;
		length = outer ? vehicleBody.outerLength : vehicleBody.length;
		width = outer ? vehicleBody.outerWidth : vehicleBody.width;
	}
	
	@Override
	public AABox getAABox3D() {
		return new AABox(get3DPoints());
	}
	
	private Point3d[] get3DPoints() {
		// base points plus the same points raised by the body height
		ArrayList<Point3d> pts = new ArrayList<Point3d>();
		for(Point3d p : points) {
			pts.add(p);
		}
		for(Point3d p : points) {
			pts.add(new Point3d(p.x, p.y, p.z + vehicleBody.height));
		}
		return pts.toArray(new Point3d[pts.size()]);
	}
	
	/**
	 * Returns the corners of the footprint's 2D bounds counter-clockwise from (minX, minY), all at
	 * the first point's z.
	 */
	@Override
	public Point3d[] getAABox2DVerts() {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double z = points[0].z;
		for(Point3d p : points) {
			if(p.x < minX) minX = p.x;
			if(p.x > maxX) maxX = p.x;
			if(p.y < minY) minY = p.y;
			if(p.y > maxY) maxY = p.y;
		}
		return new Point3d[] {
				new Point3d(minX, minY, z),
				new Point3d(maxX, minY, z),
				new Point3d(maxX, maxY, z),
				new Point3d(minX, maxY, z)
		};
	}
	
	/**
	 * The square has a half-side equal to the enclosing radius and lies flat at center.z, so it
	 * holds the footprint at any heading about the center; canRotate360 searches with it.
	 */
	public AABox getBigAABox() {
		double radius = getEnclosingRadius();
		double minX = center.x - radius;
		double minY = center.y - radius;
		double maxX = center.x + radius;
		double maxY = center.y + radius;
		return new AABox(minX, minY, center.z, maxX, maxY, center.z);
	}
	
	private ITest<AABox> getExtendedAABox(double margin) {
		PolygonShape extendedShape = getExtendedShape(margin);
		return (ITest<AABox>) extendedShape.getAABox3D();
	}
	
	/**
	 * The query point is moved onto the footprint's plane, the first point's z, before the
	 * convex-polygon test with tolerance 1e-6.
	 */
	@Override
	public boolean contains2d(final Point3d pt) {
		if(points.length == 0) return false;
		Point3d pt2 = pt.z == points[0].z ? pt : new Point3d(pt.x, pt.y, points[0].z);
		return Inter3D.classifyConvexPolyPoint(1e-6, pt2, points).positive;
	}
	
	/**
	 * Reads the point at the index stored in maxDistPoint, so points must keep the VehicleBody's
	 * point order.
	 */
	@Override
	public double getEnclosingRadius() {
		double maxDist = center.distance(points[vehicleBody.maxDistPoint]);
		return maxDist;
	}
	
	@Override
	public double getLength() {
		return length;
	}
	
	@Override
	public double getWidth() {
		return width;
	}
	
	/**
	 * A zero margin gives a CylinderShape at the center with the body height and this heading; any
	 * other margin returns this polygon, not enlarged.
	 */
	@Override
	public IAgentBodyShape adjust(double margin) {
		if (margin == 0){
			return new CylinderShape(center, 0, vehicleBody.height, dir, occId);
		} else {
			return this;
		}
	}
	
	/**
	 * Follows the same margin rule as adjust(margin). For a nonzero margin the points are shifted
	 * so the center lands on newCenter; an equal center gives a copy that shares this points
	 * array.
	 */
	@Override
	public IAgentBodyShape adjust(Point3d newCenter, double margin) {
		if (margin == 0) {
			return new CylinderShape(newCenter, 0, vehicleBody.height, dir, occId);
		} else {
			if (center.equals(newCenter)) {
				return new PolygonShape(newCenter, this.points, this.dir, this.occId, this.vehicleBody, this.length, this.width, this.distToFront);
			} else {
				// No need to recompute dir, length, width
				Vector3d disp = Util3D.vector(center, newCenter);
				Point3d[] points2 = new Point3d[points.length];
				for (int i = 0; i < points.length; i++) {
					Point3d point = points[i];
					Point3d newPoint = Util3D.add(point, disp);
					points2[i] = newPoint;
				}
				return new PolygonShape(newCenter, points2, this.dir, this.occId, this.vehicleBody, this.length, this.width, this.distToFront);
			}
		}
	}
	
	/**
	 * Inside points get 0. Otherwise the loop starts with the closing edge from the last point to
	 * the first, compares squared distances and takes one square root.
	 */
	@Override
	public double getNearDist2d(final Point3d pt) {
		if(contains2d(pt)) {
			return 0;
		}
		double mind2 = Double.MAX_VALUE;
		Point3d last = points[points.length - 1];
		for(Point3d p : points) {
			double d2 = Inter2D.distSqToNearestPtOnLineSeg(last.x, last.y, p.x, p.y, pt.x, pt.y);
			if(d2 < mind2) {
				mind2 = d2;
			}
			last = p;
		}
		return Math.sqrt(mind2);
	}
	
	/**
	 * Shifts every point by newCenter - center, then rotates each about newCenter by angle. dir is
	 * rotated about the origin because it is a direction. An angle of 0 is a pure translation,
	 * which move relies on.
	 */
	public PolygonShape translateToAndRotate(Point3d newCenter, double angle) {
		Point3d newCenter1 = new Point3d(newCenter);
		double x = newCenter.x - center.x;
		double y = newCenter.y - center.y;
		double z = newCenter.z - center.z;
		Point3d[] newPoints = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			Point3d p = new Point3d(points[i].x + x, points[i].y + y, points[i].z + z);
			Inter.rotateTuple2D(p, angle, newCenter1);
			newPoints[i] = p;
		}
		Point3d newDir = new Point3d(dir);
		Inter.rotateTuple2D(newDir, angle, new Point3d(0, 0, 0));
		return new PolygonShape(newCenter1, newPoints, new Vector3d(newDir), occId, vehicleBody, length, width, distToFront);
	}
	
	public PolygonShape transform(final Point3d newCenter, final Vector3d newDir, boolean outer) {
		return new PolygonShape(newCenter, getUpdatedPoints(newCenter, newDir, outer), newDir, occId, vehicleBody, outer);
	}
	
	public Point3d[] getUpdatedPoints(final Point3d newCenter, Vector3d newDir, boolean outer) {
		return getUpdatedPoints(newCenter, newDir,  outer ? vehicleBody.getStaticOuterPoints() : vehicleBody.getStaticInnerPoints());
	}
	
	/**
	 * T(center) * Rz(angle) * T(-center) moves each point to the origin, rotates it by the signed
	 * angle from dir to dir2, and moves it back. As a rigid rotation it leaves length and width
	 * unchanged; an equal dir returns this.
	 */
	@Override
	public PolygonShape orientTo(final Vector3d dir2) {  // orientation vector
		if(dir2.equals(dir)) {
			return this;
		}
		double angle = Util2D.sAngle(dir.x, dir.y, dir2.x, dir2.y);
		Matrix4d mat = Util.translateMat(center.x, center.y, center.z);
		Matrix4d pitchRot = Util.rotMat(0, 0, 1, angle);
		mat.mul(pitchRot);
		Matrix4d revPosOffset = Util.translateMat(-center.x, -center.y, -center.z);
		mat.mul(revPosOffset);
		Point3d[] pts = new Point3d[points.length];
		for(int i = 0; i < points.length; i++) {
			pts[i] = Util3D.xform(mat, points[i], true);
		}
		return new PolygonShape(center, pts, dir2, occId, vehicleBody, length, width, distToFront);
	}
	
	@Override
	public Vector3d getDir() {
		return dir;
	}
	
	@Override
	public double getMinTurnaroundTime() {
		return MIN_TURNAROUND_TIME;
	}
	
	/**
	 * Returns false when any boundary edge found near the center lies closer than the enclosing
	 * radius, since a full turn about the center would reach it.
	 */
	@Override
	public boolean canRotate360(KB kb) {
		ITest<AABox> test = (ITest<AABox>) getBigAABox();
		Collection<WingedEdge> edges = kb.getMesh().findEdges(test, new Predicate<WingedEdge>() {
			@Override
			public boolean test(WingedEdge e) {
				return e.isBoundary();
			}				
		});
		for (WingedEdge edge:edges){
			double verticalDist = Inter.nearDistToLineSeg(center, edge.p1(), edge.p2());
			if (verticalDist < getEnclosingRadius()){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean canTravel360() {
		return false;
	}
	
	/**
	 * Pushes each point out from the center by margin; a point 2 from the center with margin 0.5
	 * ends up 2.5 away. Length and width are then recomputed, and distToFront grows by margin.
	 */
	public PolygonShape getExtendedShape(double margin) {
		Point3d[] newPoints = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			Point3d point = points[i];
			Vector3d vect = Util3D.vector(center, point);
			double newLength = vect.length() + margin;
			vect.normalize();
			vect.scale(newLength);
			Point3d newPoint = new Point3d(center);
			newPoint.add(vect);
			newPoints[i] = newPoint;
		}
		return new PolygonShape(center, newPoints, dir, occId, vehicleBody, calcLength(center, dir, newPoints), calcWidth(center, dir, newPoints), distToFront + margin);
	}
	
	public boolean testCollisionAll(KB kb, double margin, Predicate<OccAgent> forceFilter, OccAgent sourceAgent) {
		return testCollisionWalls(kb, margin) || testCollisionOccs(kb, margin, forceFilter, sourceAgent);
	}
	
	/**
	 * Boundary edges overlapping the shape's 3D box are found first, then each segment is tested
	 * exactly against the polygon; the method returns true on the first hit.
	 */
	public boolean testCollisionWalls(KB kb, double margin) {
		PolygonShape shape = margin == 0 ? this : getExtendedShape(margin);
		ITest<AABox> test = (ITest<AABox>) shape.getAABox3D();
		Collection<WingedEdge> edges = kb.getMesh().findEdges(test, new Predicate<WingedEdge>() {
			@Override
			public boolean test(WingedEdge e) {
				return e.isBoundary();
			}				
		});
		if (!edges.isEmpty()) {
			for (WingedEdge edge : edges) {
				boolean isect = Inter.isectLineSegPoly(edge.p1(), edge.p2(), shape.points);
				if (isect) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Candidates lie within radius getLength() of sourceAgent, leaving out sourceAgent itself and
	 * any occupant that forceFilter accepts. Shapes with this occId are skipped, and any finite
	 * result from getOccCollision counts as a hit.
	 */
	public boolean testCollisionOccs(KB kb, double margin, Predicate<OccAgent> forceFilter, OccAgent sourceAgent) {
		boolean collisionGlobal = false;
		ArrayList<WingedEdge> es = new ArrayList<WingedEdge>();
		final double radius = getLength();
		final Predicate<OccAgent> filt = Filters.reject(sourceAgent);
		final Predicate<OccAgent> selFilt1 = forceFilter.negate();
		Collection<OccAgent> found = kb.findOccs(OccLocator.testCyl(sourceAgent, radius), Predicates.and(filt, selFilt1), false);
		
		for (OccAgent occAgent : found) {
			IAgentBodyShape objShape = occAgent.getOcc().bodyShape;
			if (objShape.getOccId() == occId) {
				continue;
			}
			final double distToBoundary = Inter.getOccCollision(PolygonShape.this, GeomConstants.VEC3D_ZERO, objShape, GeomConstants.VEC3D_ZERO, 0);
			collisionGlobal = distToBoundary != Double.POSITIVE_INFINITY;
			if(collisionGlobal) {
				return collisionGlobal;
			}
		}
		return collisionGlobal;
	}
	
	/**
	 * Rotates p in place in the xy plane, leaving z alone; oldX is saved because p.x changes
	 * before p.y is computed. Example: (1, 0) about the origin by pi/2 gives (0, 1).
	 */
	public static void rotatePoint(Point3d p, Point3d center, double angle) {
	    final double oldX = p.x;
	    final double oldY = p.y;
	    p.x = center.x + (oldX - center.x) * Math.cos(angle) - (oldY - center.y) * Math.sin(angle);
	    p.y = center.y + (oldX - center.x) * Math.sin(angle) + (oldY - center.y) * Math.cos(angle);
	}
	
	/**
	 * Shifts each relative point by newCenter, then rotates it about newCenter, held in oldCenter,
	 * by the Trig.angle between (1, 0, newCenter.z) and newDir.
	 */
	public static Point3d[] getUpdatedPoints(final Point3d newCenter, Vector3d newDir, Point3d[] relativePoints) {
		Point3d oldCenter = new Point3d(0, 0, 0);
		Point3d[] newPoints = new Point3d[relativePoints.length];
		oldCenter.add(newCenter);
		for (int i = 0; i < newPoints.length; i++) {
			Point3d p = relativePoints[i];
			Point3d p2 = new Point3d(p);
			p2.add(newCenter);
			rotatePoint(p2, oldCenter, Trig.angle(new Vector3d(1, 0, newCenter.z), newDir));
			newPoints[i] = p2;
		}
		return newPoints;
	}
	
	/**
	 * Only the points are compared, pairwise in order; center, dir, occId and extents are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof PolygonShape)) {
			return false;
		}
		PolygonShape that = (PolygonShape) obj;
		if(this.points.length != that.points.length) {
			return false;
		}
		for(int i = 0; i < this.points.length; i++) {
			if(!this.points[i].equals(that.points[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getOccId() {
		return occId;
	}
	
	/**
	 * vel is returned unchanged when within tolRad of dir or -dir. Otherwise the result runs along
	 * dir, or along -dir past 90 degrees, turned by plus or minus tolRad depending on the sign of
	 * ang1, and keeps vel's length.
	 */
	public Vector3d snapVelToOrient(Vector3d vel, double tolRad) {
		double ang1 = Trig.angle(dir, vel);
		Vector3d orient2 = new Vector3d(dir);
		orient2.negate();
		double ang2 = Trig.angle(orient2, vel);
		Vector3d newVel = new Vector3d();
		Vector3d origin = new Vector3d(0,0,0);
		if ( (Math.abs(ang1) <= tolRad) || (Math.abs(ang2) <= tolRad) ) {
			//don't snap if close enough
			return vel;
		} else if (ang1 > tolRad && ang1 <= Math.PI/2) {
			newVel = new Vector3d(dir);
			Inter.rotateTuple2D ( newVel, tolRad, origin );
		} else if (ang1 > tolRad  && ang1 > Math.PI/2) {
			newVel = new Vector3d(orient2);
			Inter.rotateTuple2D ( newVel, -1*tolRad, origin );
		} else if( ang1 < -tolRad && ang1 >= -Math.PI/2) {
			newVel = new Vector3d(dir);
			Inter.rotateTuple2D ( newVel, -1*tolRad, origin );
		} else if (ang1 < -tolRad && ang1 < -Math.PI/2) {
			newVel = new Vector3d(orient2);
			Inter.rotateTuple2D ( newVel, tolRad, origin );
		}
		newVel.normalize();
		newVel.scale(vel.length());
		return newVel;
	}
	
	/**
	 * Snaps vel onto the heading line and keeps its length. Example: dir (1, 0) and vel (-3, 4)
	 * give (-5, 0).
	 */
	public Vector3d snapVelToOrient(Vector3d vel) {
		double ang = Inter.angleAbs(dir, vel);
		double velMag = vel.length();
		Vector3d newVel = new Vector3d(dir);
		newVel.normalize();
		newVel.scale(velMag);
		if(ang > Math.PI / 2) {
			newVel.negate();
		}
		return newVel;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return points;
	}

	@Override
	public double getHeight() {
		return vehicleBody.height;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double distStep) {
		return moveInDirBy(dir, distStep);
	}

	@Override
	public PolygonShape move(Vector3d disp) {
		if(disp.lengthSquared() == 0.) {
			return this;
		}
		return this.translateToAndRotate(Util3D.add(center, disp), 0.);
	}

	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	@Override
	public boolean getPrefersLateralAvoidance() {
		return vehicleBody.allowLateral;
	}
}
