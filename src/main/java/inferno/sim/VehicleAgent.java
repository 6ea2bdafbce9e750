/*
 * Moves an agent with a polygon body through the occupant simulation and keeps its corner points
 * and shape in step with the occupant's location and orientation. The constructor takes the body
 * from the occupant's PolygonShape, sets the occupant and geometry radius, and adds an
 * occupant-equivalent count to the occupant's current node. Each update adds to the stuck time,
 * chooses outer or inner points, saves the old orientation, runs the base update, then recomputes
 * the points and writes them into the shape. init runs one zero-length update, but only after the
 * base init succeeds.
 */
package inferno.sim;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class VehicleAgent extends OccAgent implements Serializable, IAgent {
    private static final long serialVersionUID = 1L; //serialization
    private final double height = 1.0;
    private VehicleBody body;
    private Point3d[] points;
    private KB kb;
    private Occupant occ;

    private double stuckTime;
    private boolean freePass;

    private double radius;
    private Vector3d prevOrient;
    private boolean useOuterPoints = false;

    private int correspondingOccCount;

    public VehicleAgent(Occupant occ_, KB kb_) {
        super(kb_, kb_.getParams(), occ_);

        IAgentBodyShape shape = occ_.bodyShape;
        kb = kb_;

        assert shape instanceof PolygonShape;
        body = ((PolygonShape) shape).getVehicleBody();
        occ = occ_;
        points = getUpdatedPoints(occ.loc, occ.orient);
        // useOuterPoints is still false here, so the radius comes from the inner points; update
        // never recomputes it.
        radius = body.getRadius(useOuterPoints);
        occ.occupantRadius = radius;
        occ.geometryRadius = radius;
        // number of 0.24 m radius circles matching the body's area
        correspondingOccCount = (int) Math.round(Util3D.simplePolygonArea(Arrays.asList(points))
                / (Math.PI * Math.pow(0.24, 2.0)));
        // The count is added to the node once, at construction. For example, an area of 1.81 m²
        // divided by π·0.24² ≈ 0.181 rounds to 10.
        d_occ.tri.node.increaseCorrespondingOccCount(correspondingOccCount);
    }

    public Point3d[] getPoints() {
        return points;
    }

    public AABox getCurrentBoundingBox() {
        return new AABox(points);
    }

    @Override
    public void update(KB kb_, Param params, double dt) {
        // This runs before prevOrient is replaced, so it judges the turn made during the previous
        // update. When there is no next location, the stuck time keeps its value.
        updateStuckTime(kb_, dt);
        // Outer points are used only while an assisted-evacuation module is present and reports
        // itself fully occupied.
        useOuterPoints = getAssistedEvacClientModule().isPresent()
                && getAssistedEvacClientModule().get().isFullyOccupied();

        prevOrient = occ.orient;

        super.update(kb_, params, dt);

        // The points are recomputed after the move with this step's flag, and the shape is given
        // the same flag so both stay consistent.
        points = getUpdatedPoints(occ.loc, occ.orient);
        ((PolygonShape) occ.bodyShape).update(occ.loc, points, occ.orient,
                useOuterPoints);
    }

    private void updateStuckTime(KB kb_, double dt) {
        if (d_nextLoc != null) {
            stuckTime = isStuckOrientSafe(kb_) ? stuckTime + dt : 0;
        }
    }

    @Override
    public boolean init(KB kb_, Param params) {
        if (!super.init(kb_, params)) {
            return false;
        }
        update(kb_, params, 0.0);
        return true;
    }

    public PolygonShape transformShape(Point3d point, Vector3d direction) {
        return getShape().transform(point, direction, useOuterPoints);
    }

    public PolygonShape rotateShape(Vector3d direction) {
        return rotateShape(getShape(), direction);
    }

    public PolygonShape rotateShape(PolygonShape shape, Vector3d direction) {
        return shape.transform(getPos(), direction, useOuterPoints);
    }

    public Point3d[] getUpdatedPoints(Point3d position, Vector3d orient) {
        return getShape().getUpdatedPoints(position, orient, useOuterPoints);
    }

    @Override
    public PolygonShape getShape() {
        return (PolygonShape) getOcc().bodyShape;
    }

    public VehicleBody getBody() {
        return body;
    }

    public double getStuckTime() {
        return stuckTime;
    }

    public boolean getFreePass() {
        return freePass;
    }

    public void setFreePass(boolean f) {
        freePass = f;
    }

    public boolean isStuckOrient(KB kb_) {
        return !d_occ.waiting && isStuckOrientSafe(kb_);
    }

    public boolean isStuckOrientSafe(KB kb_) {
        // Stuck when seeking while moving across the seek direction or slowly,
        // and the orientation has barely changed since the last update
        if (isDone()) {
            return false;
        }
        // cos(89.999°) ≈ 1.7e-5, so the first test holds only when velocity and seek direction are
        // within about 0.001° of perpendicular. The last test holds when the absolute cosine is at
        // least cos(9°) ≈ 0.988. Because of the absolute value, a near-reversal also counts as
        // barely changed.
        return isBehaviorSeeking()
                && (compareAngle2d(getVel(), getSeekDir(),
                Math.cos(Math.toRadians(89.999))) > 0 // if vel and seekdir are (nearly) orthogonal
                || isSlow(kb_, d_occ.vel.length(), 0.5))
                && compareAngle2d(prevOrient, occ.orient, Math.cos
                (Math.PI / 20)) <= 0;
    }

    /**
     * Returns the sign of rawcos minus the absolute cosine of the angle in the x-y plane, ignoring
     * z, so a positive result means the angle is closer to 90° than acos(rawcos). A vector with
     * zero planar length gives NaN, and then the result is -1.
     */
    private static int compareAngle2d(Vector3d a, Vector3d b, double rawcos) {
        double aln = 1 / len2d(a);
        double bln = 1 / len2d(b);
        return Double.compare(rawcos, Math.abs(dot(a.x * aln, a.y
                * aln, b.x * bln, b.y * bln)));
    }

    private static double len2d(Vector3d v) {
        return Math.sqrt(v.x * v.x + v.y * v.y);
    }

    private static double dot(double x1, double y1, double x2, double y2) {
        return x1 * x2 + y1 * y2;
    }

    /**
     * The 1e-9 tolerance lets a stuck time equal to the limit count. isStuckOrient also excludes
     * waiting occupants.
     */
    public boolean isStuckForAtLeast(KB kb_, double seconds) {
        return theUtil.ge(stuckTime, seconds, 1e-09) && isStuckOrient(kb_);
    }

    @Override
    public int getCorrespondingOccCount() {
        return correspondingOccCount;
    }

    @Override
    protected OccAnim calcAnim(TriPoint proj, Vector3d nextPos) {

        // A bed is always idle flat. A wheelchair stays idle while agents are attached, otherwise
        // it follows the base animation's idle state.
        switch (body.animType) {

            case BED:
                return OccAnim.IDLEBEDFLAT;
            case WHEELCHAIR:
                if (getAssistedEvacClientModule().isPresent()
                        && getAssistedEvacClientModule().get()
                        .getAttachedAgentsCount() > 0) {
                    return OccAnim.WHEELCHAIR_IDLE;
                } else {
                    return super.calcAnim(proj, nextPos).isIdle()
                            ? OccAnim.WHEELCHAIR_IDLE : OccAnim.MOVE_WHEELCHAIR;
                }
            default:
                return super.calcAnim(proj, nextPos);
        }
    }

    @Override
    public List<Point3d> getStaticAttachedAgentsPositions() {
        return body.getStaticAttachedAgentsPositions();
    }

}
