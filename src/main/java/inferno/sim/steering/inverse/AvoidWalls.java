package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Steering sub-behavior that keeps the agent from running into walls.  The cost of a
 * direction rises as the distance the agent's body can travel along it before touching
 * a wall falls short of what it needs to stop.
 */
public class AvoidWalls {
    /** How far ahead walls are sensed */
    private final double d_senseDist;
    /** Whether the body keeps its facing while moving (polygon bodies, e.g. vehicles) */
    private final boolean d_keepFacing;
    private final Vector3d d_facing;

    public AvoidWalls(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo) {
        double maxVel = oi.cache.maxVel;
        // Looks ahead as far as the agent travels in its reaction time at full speed, plus its
        // stopping distance, plus the boundary layer. For example, with a top speed of 1.2 and a
        // reaction time of 0.5, the first term is 0.6.
        d_senseDist = maxVel * oi.oa.getOcc().reacTime
                + OccAgent.calcStopDist(maxVel, oi.oa.getMaxStopAccel(kb))
                + InvSteerUtil.getBoundaryLayer(kb, oi);
        d_keepFacing = oi.oa.getOcc().bodyShape instanceof PolygonShape;
        // Copied once here, so every direction in this step is judged against the facing the agent
        // had at construction.
        d_facing = new Vector3d(oi.oa.getDirFacing());
    }

    /**
     * @return dir slid along the walls the agent touches (see {@link WallSlider}), kept in the
     * plane of the agent's tri; dir itself when the walls don't change it
     */
    public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir) {
        WallSlider ws = senses.getWallSlider();
        if (dir == null || ws == null) {
            return dir;
        }
        Vector3d slid = ws.slide(dir, true);
        // Only x and y are compared. When the walls leave dir unchanged, the caller gets back the
        // same object.
        if (slid.x == dir.x && slid.y == dir.y) {
            return dir;
        }
        slid.z = 0;
        // A slide that leaves no horizontal length is returned as it is, without being projected
        // onto the tri's plane.
        if (Util.safeNormalize(slid, 1e-9) == 0) {
            return slid;
        }
        return Util.projectAlongZEq(oa.getLoc().tri.plane, slid);
    }

    /**
     * @param separating whether the agent is separating from others; then walls only rule out
     * directions that are blocked at once, and limit the speed so the agent can stop in time
     * @param dir candidate direction, or null to stand still
     * @return the cost (1 when blocked at once) and the highest speed that lets the agent stop
     * before the wall
     */
    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean separating, Vector3d dir) {
        // Standing still never meets a wall, so it has no cost and full speed.
        if (dir == null || dir.lengthSquared() == 0) {
            return new double[] {0, oi.cache.maxVel};
        }
        IAgentBodyShape body = oi.shapeGeom;
        if (d_keepFacing) {
            // A polygon body is tested in the orientation it would hold while moving along dir,
            // not in its current one.
            body = body.orientTo(getGoalOrient(dir));
        }
        // Dividing by dir's length keeps the sensed reach at d_senseDist whatever the length of
        // dir.
        Senses.WallHit hit = senses.senseNearestWallHit(kb, oi.oa.getLoc(), dir, d_senseDist / dir.length(),
                seekInfo.transientPathFilter, body, oi.shapeGeom);
        if (hit == null) {
            return new double[] {0, oi.cache.maxVel};
        }
        if (separating) {
            // Only a wall touching at once (distance 0) rules dir out; any other hit just caps the
            // speed.
            return new double[] {hit.dist > 0 ? 0 : 1, InvSteerUtil.getMaxVelToStop(kb, oi, hit.dist)};
        }
        return InvSteerUtil.getCost(kb, oi, hit.dist);
    }

    /**
     * @return the orientation the body should take when moving along dir: none (null) for a
     * round body; a polygon body keeps facing the way it faces, moving forwards or backwards
     */
    public Vector3d getGoalOrient(Vector3d dir) {
        if (!d_keepFacing) {
            return null;
        }
        if (dir == null || dir.lengthSquared() == 0) {
            return new Vector3d(d_facing);
        }
        Vector3d orient = new Vector3d(dir);
        // When dir points behind the body, the body backs up instead of turning round.
        if (Util.dot2d(orient, d_facing) < 0) {
            orient.negate();
        }
        return orient;
    }
}
