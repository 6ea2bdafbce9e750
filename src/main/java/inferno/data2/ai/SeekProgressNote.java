package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Function;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Records whether a seek is progressing, measured against the previous note. It keeps the next
 * door on the path and the smallest distance to the goal seen so far.
 */
public class SeekProgressNote implements IProgressNote
{
    private final WingedEdge d_nextDoorInPath;
    private final boolean d_makingProgress;
    private final double d_minDistToGoal;

    public SeekProgressNote(KB kb, OccAgent occ, WingedEdge nextDoorInPath, double distToGoal, IProgressNote prev)
    {
        d_nextDoorInPath = nextDoorInPath;
        
        // Both fields are computed in one pass. v1 is the progress flag and v2 is the running
        // minimum distance, which the next note compares against.
        final Pair<Boolean, Double> isMakingProgress = isMakingProgress(kb, occ, prev, nextDoorInPath, distToGoal);
        
        d_makingProgress = isMakingProgress.v1;
        d_minDistToGoal = isMakingProgress.v2;
    }

    //TODO: handle multipath i.e. goals and agent.fleepaths are complex: need nextDoor and minDistGoal for current paths. If a goal triggers
    //a re-path, then comparing apathHash won't work correctly, as any path _towards_ the goal would count as 'new' - and even a path
    //towards the goal as originally, will get a new hashcode by being a new instance.  To track paths correctly we need a new item that
    //tracks precisely the remaining path from current position.

    //TODO: complexities with following a group: may group wait for waiting traveler. May get stuck pushing through larger queues. Something must decide what counts as progress and spawn new seekgoals.

    //TODO: need to notify somehow when rebuilding fleepath
    private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent agent, IProgressNote prev, WingedEdge nextDoor, double distToGoal)
    {
        
        // If there is no earlier seek note (null or another note type), this counts as progress
        // and the minimum starts at the current distance.
        if(!(prev instanceof SeekProgressNote))
            return new Pair<>(true, distToGoal);
            
        final SeekProgressNote seekNote = (SeekProgressNote) prev;
        
        // a different next door counts as a new path
        if(nextDoor != seekNote.d_nextDoorInPath)
            return new Pair<>(true, distToGoal);
            
        // Only a strictly smaller distance counts. An equal distance falls through to the door
        // checks below.
        if(distToGoal < seekNote.d_minDistToGoal)
            return new Pair<>(true, distToGoal);
        else
        {
            //TODO: should be the nearest point on the _next door_ in path
            //TODO: need procedure to handle the case of doors that are waiting to open
            //TODO: seek note should have nextDoorInFleePath field along with minDistToGoal
            //minDistToGoal does NOT include skip distance that may include a jump to next door
            //and should (possibly) be measured from some point on the next door e.g. center or nearest end point
            
            double minDistToGoal = seekNote.d_minDistToGoal;
            
            // Progress here means the agent is within two geometry radii of the next door's
            // segment. With radius 0.3 that is 0.6. The distance passed in is returned unchanged.
            // This is only applied once nextDoor is known to be non-null.
            Function<Double, Pair<Boolean, Double>> FnDistCheck = dist -> 
            {            
                if(Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(nextDoor.base.n1.p, nextDoor.base.n2.p, agent.getPos())) < agent.getGeometryRadius() * 2)
                    return new Pair<>(true, dist);
                else
                    return new Pair<>(false, dist);
            };
            
            // A closed door with a finite next open time is one worth waiting at. An infinite open
            // time falls through to the queue check.
            if(nextDoor != null && nextDoor.data.node.isClosed(kb, agent) && !Double.isInfinite(nextDoor.data.node.getNextOpenTime(kb, agent)))
            {
                // If the agent is already in a transport node, a transport door counts as progress
                // whatever the distance.
                if(nextDoor.isTransportDoor() && agent.getOcc().curNode.isTransportNode())
                    return new Pair<>(true, minDistToGoal);
                else
                    return FnDistCheck.apply(minDistToGoal);            
            }                
            
            //TODO: this probably doesn't need to include isQueuable as door-in-queue obviates that
            if(nextDoor != null && nextDoor.getDoorQueue().isQueueable(kb, null) && nextDoor.getDoorQueue().contains(agent))
                return FnDistCheck.apply(minDistToGoal);            
            
            // In every non-improving branch the old minimum is carried forward, never the current
            // distance.
            return new Pair<>(false, minDistToGoal);
        }
    }
    
    @Override
    public boolean isMakingProgress(KB kb, Object occClass, IProgressNote prevNote)
    {
        // The result is fixed when the note is constructed, and the arguments are ignored.
        return d_makingProgress;
    }

}
