package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

/**
 * Source of the point an object steers toward. Visibility is cached: getSeekPt() and
 * getObstructionDist() report the last update calls and recompute nothing.
 */
public interface IPathSeek extends Cloneable
{
    /** Returns a copy, or null if cloning is not supported. */
    public IPathSeek clone();

    /** Updates and returns the seek point, using the new object position. */
    public TriPoint updateSeekPt(TriPoint objPos, double radius, Mesh mesh);

    /** Returns the most recent point as calculated by updateSeekPt().  Calling this method
     * does not have any side effects. */
    public TriPoint getSeekPt();

    /** Updates whether the seek point has a direct line to the object and returns
     * isVisible(). */
    public boolean updateVisibility(TriPoint objPos, double radius, Mesh mesh);

    /** Returns how far away the nearest obstruction to the most recent seek point is,
     * as computed by updateVisibility(). */
    public double getObstructionDist();

    /** Returns whether this point is visible from the current object position. */
    public default boolean isVisible()
    {
        // An infinite distance, including negative infinity, means nothing blocks the line.
        // Implementations must store an infinite value when the path is clear.
        return Double.isInfinite(getObstructionDist());
    }

    /** Returns true if the seek point requires further pathfinding before
     * it is usable. */
    public boolean isVirtual(ANode destNode);

    /** Returns the predicted direction for the next seek point, or null if there is none. */
    public Vector3d getPredictDir();
}
