/*
 * Keeps a fixed target point for path seeking. It refreshes only how far the nearest obstruction
 * lies along the path from an object to that point. updateVisibility must run before
 * getObstructionDist or isVisible reflect a given object position.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

// Seeks a fixed point.
public class WaypointSeek implements IPathSeek, Serializable
{
    static final long serialVersionUID = 1L;
    private final TriPoint pt;
    private final Predicate<WingedEdge> edgeFilter;
    /**
     * Starting at infinity means isVisible() is true until the first updateVisibility call.
     */
    private double obstDist = Double.POSITIVE_INFINITY;
    private WingedEdge virtualDoor;

    public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter)
    {
        this(pt, edgeFilter, null);
    }
    public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter, WingedEdge virtualDoor)
    {
        this.pt = pt;
        this.edgeFilter = edgeFilter;
        this.virtualDoor = virtualDoor;
    }

    /**
     * IPathSeek extends Cloneable, so super.clone() returns a shallow copy. The copy shares pt,
     * edgeFilter and virtualDoor and takes obstDist by value.
     */
    public WaypointSeek clone()
    {
        try
        {
            return (WaypointSeek)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * The target never moves, so the object position, radius and mesh are ignored.
     */
    public TriPoint updateSeekPt(TriPoint objPt, double objRad, Mesh mesh)
    {
        return pt;
    }

    public TriPoint getSeekPt()
    {
        return pt;
    }

    /**
     * The mesh measures the path from objPt to pt for the given radius, with edgeFilter limiting
     * which edges count.
     */
    public boolean updateVisibility(TriPoint objPt, double objRad, Mesh mesh)
    {
        obstDist = mesh.getPathObstructionDist(objPt, pt, objRad, edgeFilter);
        return isVisible();
    }

    public double getObstructionDist()
    {
        return obstDist;
    }

    public Vector3d getPredictDir()
    {
        return null;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("[PathFollow$WaypointSeek: ");
        sb.append("isVisible=" + this.isVisible());
        sb.append(", pt=" + pt.p);
        sb.append("]");
        return sb.toString();
    }

    /**
     * A point built without a virtual door is never virtual. With one, the point is virtual unless
     * destNode's door edges contain that door.
     */
    public boolean isVirtual(ANode destNode)
    {
        if (virtualDoor==null)
            return false;
        return !destNode.getDoorEdges().contains(virtualDoor);
    }

}
