/*
 * Reports how many passes through a door have happened since the last check. updateUsage reads the
 * running count from the node's door queue, for one direction or both when dir is null, and
 * returns the change since the previous call.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

public class DoorUsageSnapshot implements Serializable
{
    static final long serialVersionUID = 1;
    
    public final ANode node;
    public final DoorDir dir;
    public final String name;
    
    private int d_count = 0;
    
    public DoorUsageSnapshot(ANode node, String name, DoorDir dir)       
    {
        this.node = node;
        this.name = name;
        this.dir = dir;
    }
    
    public int updateUsage()                                      // return delta
    {
        int getDelta;
        if (dir == null)
            getDelta = node.doorQueue.getUsage(DoorDir.POSITIVE).get() + node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
        else
            getDelta = node.doorQueue.getUsage(dir).get();
        // Example: a stored 7 and a current 10 return 3 and store 10. The first call returns the
        // full count because d_count starts at 0.
        int delta = getDelta - d_count;
        d_count = getDelta;
        return delta;
    }
    
    public int get()            {   return d_count;     }
    
}
