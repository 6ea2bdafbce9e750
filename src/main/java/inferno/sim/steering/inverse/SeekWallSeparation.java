package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Cost of moving in a direction, based on the nearest wall ahead of the predicted position.
 */
public class SeekWallSeparation implements Serializable {
	static final long serialVersionUID = 1;

	private final double d_maxSpeed;
	private final Vector2d d_preferredDir2d;

	public SeekWallSeparation(KB kb, OccInfo occInfo, SeekInfo seekInfo, Senses senses) {

		// cache values known now, for use in later cost evaluations

		Vector3d dir3d = seekInfo.seekCurve.getTangent(0);
		dir3d.normalize();

		// determine maximum speed, for this combination of direction and circumstance
		d_maxSpeed = OccAgent.getMaxVel(kb, occInfo.oa.getOcc(), dir3d);
		d_preferredDir2d = new Vector2d(dir3d.x, dir3d.y);
		Util2D.safeNormalize(d_preferredDir2d, 1e-09);
	}

	// body radius plus boundary layer plus the distance covered in one reaction time
	public static double getWallSensingRadius(KB kb, OccInfo occInfo, double fov) {
		return occInfo.shapeGeom.getEnclosingRadius()
				+ InvSteerUtil.getBoundaryLayer(kb, occInfo)
				+ occInfo.cache.currVel * occInfo.oa.getOcc().reacTime;
	}

	/**
	 * Returns {cost, maxVel}. A null dirV tests the current location against the preferred
	 * direction. Nothing is cached.
	 */
	public double[] getCost(KB kb, OccInfo occInfo, Senses senses, SeekInfo seekInfo, Vector3d dirV) {
		Occupant occ = occInfo.oa.getOcc();

		Point3d posPredict;
		Vector2d dir2d;
		if (dirV == null) {
			posPredict = occ.loc;
			dir2d = d_preferredDir2d;

			// if preferred direction is also static, then no idea where we want to go either
			if (dir2d.lengthSquared() == 0) {
				return new double[]{0, occInfo.cache.maxVel};
			}
		} else {
			dir2d = new Vector2d(dirV.x, dirV.y);
			if (Util2D.safeNormalize(dir2d, 1e-09) == 0) {
				return new double[]{0, occInfo.cache.maxVel};
			}

			// if not the same side of preferred direction, don't consider (unless non-circular occupant)
			if (theUtil.le0(dir2d.dot(d_preferredDir2d), -1e-06) && !(occInfo.oa.getOcc().bodyShape instanceof PolygonShape)) {
				return new double[]{1.0, occInfo.cache.maxVel};
			}

			// calc position after predicted time
			posPredict = Util3D.add(occ.loc, Util3D.scale(dirV, occInfo.cache.maxVel * occ.reacTime));
		}

		// check for collision within sensing range
		List<WingedEdge> nearWalls = senses.getNearWalls(kb, occInfo);

		Point3d posPredict2 = posPredict;
		Vector2d dir2d2 = dir2d;


		// find nearest wall within collision radius that is not behind the direction of travel (squared distances, no sqrt)
		double boundaryLayer = InvSteerUtil.getBoundaryLayer(kb, occInfo);
		// Only walls closer than this collision radius count.
		double locRad = boundaryLayer + occInfo.oa.getGeomCollisionShape(kb, true, occInfo.tightGeometry).getEnclosingRadius();
		double nearestVal = locRad * locRad;
		WingedEdge nearestE = null;
		Point3d nearestInt = null;
		Vector3d dirVec = new Vector3d();
		for (int i = 0, nearWallsSize = nearWalls.size(); i < nearWallsSize; i++) {

			WingedEdge e = nearWalls.get(i);
			Point3d p0 = e.v1().p;
			Point3d p1 = e.v2().p;
			double dist = Inter2D.distSqToNearestPtOnLineSeg(p0.x, p0.y, p1.x, p1.y, posPredict2.x, posPredict2.y);
			// The test is strict, so on equal distances the first wall found is kept.
			if (dist >= nearestVal) continue;

			Point3d pt = Util3D.linesegPoint(p0, p1, Inter2D.nearestTOnLineSeg(posPredict2.x, posPredict2.y, p0.x, p0.y, p1.x, p1.y));
			dirVec.sub(pt, posPredict2);

			// The small tolerance keeps walls lying almost sideways to the direction of travel.
			if (dirVec.x * dir2d2.x + dirVec.y * dir2d2.y < -1e-06) {
				// direction we want to go is moving away from this wall
				continue;
			}

			nearestE = e;
			nearestInt = pt;
			nearestVal = dist;
		}

		if (nearestE == null) {
			// move toward wall is not blocked
			return new double[]{0, occInfo.cache.maxVel};
		}
		// Distance is taken from the body shape, not its centre.
		double dist2d = occInfo.shapeGeom.getNearDist2d(nearestInt);
		// cost falls linearly with the body's distance to the wall, reaching 0 at two boundary layers; clamped to [0, 1.25]
		final double b = 2;
		// With b = 2 this is 2 - dist/boundaryLayer. For boundaryLayer 0.3: dist 0.3 gives 1, 0.6
		// gives 0, and anything up to 0.225 hits the 1.25 clamp.
		double pre = b / (b - 1) + -1 / (boundaryLayer * (b - 1)) * dist2d;
		double ret = Util.clampT(pre, 0, 1.25);

		return new double[]{ret, occInfo.cache.maxVel};
	}
}
