/*
 * Simulates occupant agents passing through a doorway node between two rooms, with one ordered
 * queue for each direction of travel. Agents join through enter, and updateQueue is called again
 * and again with a look-ahead time. Each call first frees agents whose wait after the door has run
 * out. It then sends requested or blocked agents back toward their source, and finally releases
 * the front agent (or one from each side when the destination is full), spaced by the flowrate.
 * exit removes a whole formation, updates room counts and usage, and either hands the agent on at
 * once or parks it in a timed waiting map. d_tPrevRelease and d_prevDir carry release timing and
 * side between calls, so that busy doors alternate between their two sides.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** Models doorway passage, queues, priority, etc. */
public class DoorQueue implements Serializable
{
    static final long serialVersionUID = 1;
    
    ////////////////////////////////////////////////////////////////////////////
    // Core fields

    private Param d_params;
    private double d_effWidth;  // effective width of doorway
    private IDoorFlowrate d_flowrate;
    private ANode d_node;
    private ANode d_r1;
    private ANode d_r2;
    
    private final NavigableSet<EnqueuedOcc> d_queue1;       // queue moving towards r1
    private final NavigableSet<EnqueuedOcc> d_queue2;       // queue moving towards r2
    private final UsageHistory d_r1Usage;                   // passages towards r1 via this door
    private final UsageHistory d_r2Usage;                   // passages towards r2 via this door

    private int d_autonumCounter;
    
    /**
     * Absolute time of the last release. It starts at negative infinity so the first release is
     * not held back: -inf + dtRelease stays -inf, which is never later than tMax.
     */
    private double d_tPrevRelease;
    private DoorDir d_prevDir;  // direction of the last release; null when the queue is idle
    
    private final IDistributedVal<UnitDouble> d_waitTime;       // time to wait at next node before re-order occupant in next queue
    /**
     * Keyed by (release time, node to move to), and agents with the same key share one set.
     * releaseWaitingAgents frees and drops a key once its time has been reached.
     */
    private Map<Pair<Double,ANode>, Set<OccAgent>> d_waitingAgents;    // non-null when occs are waiting
    /**
     * Filled only for formations of more than one member, so the other members' waiting flags can
     * be cleared when their key agent is released.
     */
    private Map<OccAgent, List<OccAgent>> d_waitingAgentFormations; // non-null when occs are waiting
    
    /**
     * Removals requested through removeFromQueue are held here until updateQueue handles them.
     * That call returns before reaching this list when both queues are empty.
     */
    private List<OccAgent> d_waitingForRemoval;
    
    /**
     * Fixed flowrate of Double.MAX_VALUE, used in place of an unbounded flowrate when either room
     * limits occupancy.
     */
    private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);
        
    ////////////////////////////////////////////////////////////////////////////
    
    public DoorQueue(Param params, ANode node, ANode r1, ANode r2, 
                     IDoorFlowrate flowrate, double effWidth, 
                     IDistributedVal<UnitDouble> waitTime)
    {
        // A null flowrate means the KB default is looked up each time getFinalFlowrate runs.
        assert flowrate == null || (flowrate instanceof IDoorFlowrate.Fixed);
        
        d_params = params;
        d_flowrate = flowrate;
        d_node = node;
        d_r1 = r1;          
        d_r2 = r2;
        d_effWidth = effWidth;
        d_waitTime = waitTime;
        d_autonumCounter = 0;
        d_tPrevRelease = Double.NEGATIVE_INFINITY;
        d_prevDir = null;
        // Both queues order entries by entry time, then strict priority, then occupant id.
        d_queue1 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_queue2 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_r1Usage = new UsageHistory();
        d_r2Usage = new UsageHistory();
        
        d_waitingForRemoval = new ArrayList<>();
    }
    
    //////////////////////////////////////////////////////////////////////
    
    public double getEffWidth()         {   return d_effWidth;   }
    
    public IDoorFlowrate getFlowrate()      
    {  
        return d_flowrate;  
    }
    
    /**
     * Falls back to the KB default when no flowrate is set. An unbounded flowrate is swapped for
     * s_largeFlowrate if a room on either side has an occupancy limit, and a null room (exit side)
     * skips that check.
     */
    public IDoorFlowrate getFinalFlowrate(KB kb)
    {
        IDoorFlowrate flowrate = d_flowrate == null ? kb.getDefaultFlowrate() : d_flowrate;
        if (!flowrate.isFinite(kb) && (d_r1 != null && d_r1.hasOccLimit() || d_r2 != null && d_r2.hasOccLimit()))
            flowrate = s_largeFlowrate;
        return flowrate;
    }
    
    public double getMaxFlowrate(KB kb, DoorDir dir)
    {
        return getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
    }
    
    public double getNominalFlowrate(KB kb, DoorDir dir)
    {
        double maxFlowrate = getMaxFlowrate(kb, dir);
        // For example, a 0.9 m door gives 0.9*1.32 = 1.188 persons/s; if the max flowrate is 1.0,
        // the result is 1.0.
        return Math.min(d_effWidth * 1.32, maxFlowrate);        // assume dense flowrate is 1.32/m/sec
    }
    
    public boolean isQueueable(KB kb, DoorDir dir)
    {
        return d_waitTime != null || getFinalFlowrate(kb).isFinite(kb);
    }
    
    //////////////////////////////////////////////////////////////////////
    
    public ANode getR1()            {   return d_r1;    }
    public ANode getR2()            {   return d_r2;    }
    
    /**
     * The interval is formation size divided by flowrate: a formation of 3 at 1.5 persons/s needs
     * 2 s. A zero flowrate gives 0 instead of dividing by zero.
     */
    private double getReleaseDT(KB kb, DoorDir dir, OccAgent occ) 
    {
        double nOccs = occ.getFormationSize();
        double flowrate = getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
        return flowrate == 0 ? 0 : nOccs * 1 / flowrate;
    }
    
    public boolean isExitDoor()
    {
        return d_r1 == null || d_r2 == null;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Door Queue[");
        sb.append("name=" + d_node.name);
        sb.append(", size=" + size());
        sb.append("]");
        return sb.toString();
    }
    
    //////////////////////////////////////////////////////////////////////
        
    public ANode getNode()  
    {   
        return d_node;   
    }        
    
    public int size()                   
    {  
        return d_queue1.size() + d_queue2.size();
    }

    /**
     * POSITIVE moves toward r1 and NEGATIVE toward r2; src returns the opposite room.
     */
    public ANode dest(DoorDir dir)
    {
        switch (dir)
        {
        case POSITIVE:
            return d_r1;
        case NEGATIVE:
            return d_r2;
        default:
            assert false;
            return null;
        }
    }
    
    public ANode src(DoorDir dir)
    {
        switch (dir)
        {
        case POSITIVE:
            return d_r2;
        case NEGATIVE:
            return d_r1;
        default:
            assert false;
            return null;
        }
    }
    
    /**
     * Any node not identical to r1 maps to NEGATIVE, including an unrelated node.
     */
    public DoorDir getDir(ANode node)       // gets dir moving towards node
    {
        return node == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }
    
    private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir)
    {
        switch (dir)
        {
        case POSITIVE:
            return d_queue1;
        case NEGATIVE:
            return d_queue2;
        default:
            assert false;
            return null;
        }
    }
    
    public UsageHistory getUsage(DoorDir dir)
    {
        switch (dir)
        {
        case POSITIVE:
            return d_r1Usage;
        case NEGATIVE:
            return d_r2Usage;
        default:
            assert false;
            return null;
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    // Queue manipulation
    
    public void passThrough(KB kb, double t, OccAgent occ, DoorDir dir, boolean countUsage)
    {
        // Skips the queues entirely: the node is told of the passage and the agent is moved
        // straight to the destination room.
        d_node.passThrough(kb, occ, this, t);
        occ.moveToNode(kb, this, dest(dir), t);
        if (countUsage)
            getUsage(dir).increment();
    }
    
    public synchronized Object enter(KB kb, OccAgent occ, double t, DoorDir dir)
    {
        // Every member of the formation is flagged as waiting, not just the agent that is queued.
        IFormationLeaderAgent leader = occ.getOcc().formationLeader;
        if (leader != null)     // mark every agent in the formation as waiting
            leader.getFormation().forEach(a -> a.getOcc().waiting = true);
        
        EnqueuedOcc enqueuedOccAgent = new EnqueuedOcc(occ, t, dir);
        getQueue(dir).add(enqueuedOccAgent);
        occ.enterQueue(this, dir, kb.getCurrentSimTime());
        return occ;
    }
    
    public synchronized void reEnter(KB kb, OccAgent occ, double t, DoorDir dir)
    {
        getNode().enter(kb, occ, this, t);
        enter(kb, occ, t, dir);
    }
    
    /**
     * Sends agents back out the way they came by exiting them in the opposite direction. In that
     * direction usage is not counted and d_prevDir is left alone. The loop works on a copy because
     * exit removes entries from the queue.
     */
    private void exitToPrev(KB kb, double t, NavigableSet<EnqueuedOcc> queue, boolean nodeClosed, boolean forceRemoval)
    {
        if (queue.isEmpty())
            return;
        
        // forceRemoval: used when agent's path changes, and need to remove from the door queue AND the node queue
        // NOTE: we need to exit closed doors, rather than let agent wait at them, so the node removal does not prevent other agents entering the node from wrong route along the occ's path
        
        for (EnqueuedOcc enqueuedOcc : new ArrayList<>(queue))
        {
            // If the node as a whole is not closed, the node is asked about each agent in turn.
            if (forceRemoval || nodeClosed || d_node.isClosed(kb, enqueuedOcc.occ))
                exit(kb, enqueuedOcc, enqueuedOcc.dir.opposite(), t);
        }
    }

    /**
     * Returns true when occ should be released before prevOcc. After a release, the side other
     * than the last one released goes first. When the door is idle, the earlier entry by the
     * comparer goes first. Example: last release POSITIVE with both queues occupied makes this
     * return false for the queue1 front, so the queue2 front goes.
     */
    private boolean isNext(EnqueuedOcc occ, EnqueuedOcc prevOcc)       // false: prevOcc goes next
    {
        assert occ != null || prevOcc != null;  // at least one occ exists
        if (occ == null)
            return false;
        if (prevOcc == null)
            return true;
        
        if (d_prevDir != null)
            return occ.dir != d_prevDir;     // opposite side of previous entry
        else
            return EnqueuedOccComparer.INSTANCE.compare(occ, prevOcc) < 0;    // use comparer
    }
    
    /**
     * Only records the request; the agent leaves the queue during a later updateQueue.
     */
    public synchronized void removeFromQueue(OccAgent occ)
    {
        d_waitingForRemoval.add(occ);
    }

    /**
     * The steps run in a fixed order: free expired waiters, process removals, bounce agents at
     * closed doors, then release at most one entry (or two when the destination is full).
     */
    public boolean updateQueue(KB kb, double dt)   // dt = look-ahead added to the current time for exits
                                                    // return true when no further release is possible now
    {
        releaseWaitingAgents(kb);
        
        if (d_queue1.isEmpty() && d_queue2.isEmpty())
            return true;
        
        double tNow = kb.getCurrentSimTime();
        double tMax = tNow + dt;
        
        // The queue to search is chosen by the direction stored on the occupant. A match is sent
        // back toward its source at tMax.
        for (OccAgent occAgent : d_waitingForRemoval)
            for (EnqueuedOcc enqueuedOcc : new ArrayList<>(getQueue(occAgent.d_occ.doorQueue.v2)))
                if (enqueuedOcc.occ == occAgent)
                    exit(kb, enqueuedOcc, enqueuedOcc.dir.opposite(), tMax);
        d_waitingForRemoval.clear();
        
        exitToPrev(kb, tMax, d_queue1, d_node.isPhysicallyClosed(), false);
        exitToPrev(kb, tMax, d_queue2, d_node.isPhysicallyClosed(), false);
        // Clearing d_prevDir makes the next choice fall back to comparer order.
        if (d_node.isPhysicallyClosed() || (d_queue1.isEmpty() && d_queue2.isEmpty()))
        {
            d_prevDir = null;
            return true;
        }
        
        EnqueuedOcc occ1 = !d_queue1.isEmpty() ? d_queue1.first() : null;
        EnqueuedOcc occ2 = !d_queue2.isEmpty() ? d_queue2.first() : null;
        
        // After the swap, occ1 is the entry to release and occ2 is the other side's front, if
        // there is one.
        if (!isNext(occ1, occ2))
        {
            EnqueuedOcc tmp = occ1;
            occ1 = occ2;
            occ2 = tmp;
        }
        assert occ1 != null;
        double dtRelease;
        
        // When both sides are waiting, spacing uses the longer of the two release intervals.
        if (occ1 != null && occ2 != null)
        {
            double dtRelease1 = getReleaseDT(kb, occ1.dir, occ1.occ);
            double dtRelease2 = getReleaseDT(kb, occ2.dir, occ2.occ);
            dtRelease = Math.max(dtRelease1, dtRelease2);
        }
        else
            dtRelease = getReleaseDT(kb, occ1.dir, occ1.occ);
        
        // A formation with a free pass, or one already partly inside the destination, follows
        // without spacing.
        if (occ1.occ.getOcc().formationLeader != null && (occ1.occ.getOcc().formationLeader.isFreePassDoor(this) || occ1.occ.getOcc().formationLeader.isPartiallyInNodeFormation(dest(occ1.dir))))
            dtRelease = 0;
        
        // This is an absolute time. Example: last release at 10.0 with a 0.8 s interval gives
        // 10.8, and with tMax 10.5 nobody is released yet.
        double dtUntilNextRelease = d_tPrevRelease + dtRelease;
        if (dtUntilNextRelease > tMax)          // first person in queue not ready for release
            return true;
        
        ANode nodeDest = dest(occ1.dir);
        ANode nodeFrom = src(occ1.dir);
        // The room check is skipped for the outside of an exit door (null destination) and when
        // both sides are the same node.
        if (nodeDest != null && nodeDest != nodeFrom && !nodeDest.hasRoomFor(occ1.occ, kb))   // destination has no room for the first occ
        {
            if (occ2 == null)       // no other agent available, go back down queue to prev dir
            {
                // With no one waiting on the other side, the whole queue for this direction is
                // sent back to its source.
                exitToPrev(kb, tMax, getQueue(occ1.dir), false, true);
                return true;
            }
            else                    // another agent availble from other dir, take them
            {
                // Both entries leave at last release + 2*interval, for example 10 + 2*0.5 = 11.
                // This happens only if 11 is strictly before tMax, and the later of the two exit
                // times becomes the new last release.
                double dtUntilNextRelease2 = d_tPrevRelease + 2 * dtRelease;       // this is the time when both agents should be removed
                if (dtUntilNextRelease2 < tMax)                 // don't release agent2 in case it arrives before the area has changed
                    d_tPrevRelease = Math.max(exit(kb, occ1, occ1.dir, dtUntilNextRelease2), exit(kb, occ2, occ2.dir, dtUntilNextRelease2));
                else
                    return true;
            }
        }
        else
            d_tPrevRelease = exit(kb, occ1, occ1.dir, dtUntilNextRelease);
        
        return d_queue1.isEmpty() && d_queue2.isEmpty();    // return true if queue is empty
    }
    
    /**
     * A key is due when its time is at or before now, within 1e-6. Due agents exit at the current
     * time toward the stored node. Keys are gathered first and removed after the loop, so the map
     * is not changed while it is being iterated.
     */
    private void releaseWaitingAgents(KB kb)
    {
        if (d_waitingAgents == null)
            return;
        
        Set<Pair<Double,ANode>> removalSet = null;
        for (Map.Entry<Pair<Double,ANode>, Set<OccAgent>> entry : d_waitingAgents.entrySet())
        {
            if (theUtil.le(entry.getKey().v1, kb.getCurrentSimTime(), 1e-6))
            {
                for (OccAgent occAgent : entry.getValue())
                {
                    occAgent.getOcc().waiting = false;
                    occAgent.exitQueue(kb, this, entry.getKey().v2, kb.getCurrentSimTime());     // no time delay removal from next node queue, to prevent agent from re-entering this queue
                    if (d_waitingAgentFormations != null)
                    {
                        List<OccAgent> rseeds = d_waitingAgentFormations.remove(occAgent);
                        if (rseeds != null)
                            rseeds.forEach(a -> a.getOcc().waiting = false);
                    }
                }
                if (removalSet == null)
                    removalSet = new HashSet<>();
                removalSet.add(entry.getKey());
            }
        }
        if (removalSet != null)
            removalSet.forEach((pair) -> {Set<OccAgent> removedOccs = d_waitingAgents.remove(pair);});
    }
    
    public IDistributedVal getWaitTime()                {   return d_waitTime;     }
        
    /**
     * Returns the exit time, max(entry time, t), so an agent never leaves before it entered.
     * Formation members are removed only from the queue of the entry's own direction.
     */
    private double exit(KB kb, EnqueuedOcc enqueuedOccAgent, DoorDir dir, double t)
    {
        NavigableSet<EnqueuedOcc> queue = getQueue(enqueuedOccAgent.dir);
        DoorDir dirOccIn = enqueuedOccAgent.dir;
        OccAgent occAgent = enqueuedOccAgent.occ;
        
        IFormationLeaderAgent leader = occAgent.getOcc().formationLeader;
        final List<OccAgent> formationList;
        if (leader != null)
            formationList = leader.getFormation();
        else
            formationList = Collections.singletonList(occAgent);
        queue.removeIf(oq -> formationList.contains(oq.occ));
        
        ANode nodeOutTo = dest(dir);
        ANode nodeCameFrom = src(dirOccIn);
        if (nodeOutTo != null)
        {
            assert nodeCameFrom != null;
            formationList.forEach(a ->  {
                if (a.getOcc().curNode != nodeCameFrom)     // don't count the occ's departure from nodeCameFrom if they're already removed from the node using removeFromQueue(OccAgent)
                    nodeCameFrom.willExit(a);
                if (a.getOcc().curNode != nodeOutTo)        // don't count the occ's entry to nodeOutTo if they're already in the node using enterNode
                    nodeOutTo.willEnter(a);
            });
        }
        // Only a forward pass counts usage (once per formation member) and updates d_prevDir;
        // going back does neither.
        if (dirOccIn == dir) 
        {
            formationList.forEach(a -> getUsage(dirOccIn).increment());
            d_prevDir = dirOccIn;   // remember the direction of this release
        }
        
        double tExit = Math.max(enqueuedOccAgent.t, t);
        
        // The agent is handed on at once when no wait time is set or it is already in the
        // destination room. Otherwise it is parked until its drawn wait has passed.
        if (d_waitTime == null || occAgent.getOcc().curNode == nodeOutTo)
        {
            formationList.forEach(a -> a.getOcc().waiting = false);
            occAgent.exitQueue(kb, this, nodeOutTo, tExit);
        }
        else            // at an intermediate node in a route, wait for right of way to reorder in next node
        {
            if (d_waitingAgents == null)
                d_waitingAgents = new LinkedHashMap<>();

            // Seeding with the occupant's rseed gives the same wait draw for the same occupant
            // seed.
            Random rand = new Random(occAgent.getOcc().rseed);
            
            double timeWaitSec = d_waitTime.getValue(rand).get(SI.SECOND);
            // The release time counts from the current simulation time, not from tExit.
            d_waitingAgents.computeIfAbsent(new Pair<>(kb.getCurrentSimTime() + timeWaitSec, nodeOutTo), 
                        (key) -> new LinkedHashSet<>()).add(occAgent);
            
            if (formationList.size() > 1)
            {
                if (d_waitingAgentFormations == null)
                    d_waitingAgentFormations = new LinkedHashMap<>();
                d_waitingAgentFormations.put(occAgent, formationList);
            }
        }
                
        return tExit;
    }
    
    /**
     * Queue entries are matched by identity. Parked agents and their formation members also count
     * as contained.
     */
    public boolean contains(OccAgent agent)
    {
        for (EnqueuedOcc occ : d_queue1)
            if (occ.occ == agent)
                return true;
        for (EnqueuedOcc occ : d_queue2)
            if (occ.occ == agent)
                return true;
        
        if (d_waitingAgents != null)
        {
            for (Set<OccAgent> set : d_waitingAgents.values())
                if (set.contains(agent))
                    return true;
        }
        
        if (d_waitingAgentFormations != null)
        {
            for (List<OccAgent> list : d_waitingAgentFormations.values())
                if (list.contains(agent))
                    return true;
        }
        
        return false;
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    
    private static class EnqueuedOcc implements Serializable
    {
        static final long serialVersionUID = 1;
        
        public final OccAgent occ;
        public final double t;
        public final DoorDir dir;
        
        public EnqueuedOcc(OccAgent occ, double t, DoorDir dir)      
        {   
            this.occ = occ;
            this.t = t;
            this.dir = dir;
        }
        
        /**
         * The TreeSet queues use the comparer for membership, not this method.
         */
        @Override
        public boolean equals(Object other) {
            return other == this || other instanceof EnqueuedOcc && ((EnqueuedOcc)other).occ == this.occ  && ((EnqueuedOcc)other).t == this.t  && ((EnqueuedOcc)other).dir == this.dir;
        }
    }
    
    private static class EnqueuedOccComparer implements Serializable, Comparator<EnqueuedOcc>
    {
        static final long serialVersionUID = 1;
        
        public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();
        
        @Override
        public int compare(EnqueuedOcc entry1, EnqueuedOcc entry2)  // return negative if entry1 < entry2, positive if >
        {
            if (entry1 == entry2)
                return 0;
            
            assert entry1.occ != entry2.occ;
            
            // 1st: smallest time
            if (entry1.t != entry2.t)
                return Double.compare(entry1.t, entry2.t);
            
             // 2nd: rank order
            int result = OccPriority.compareStrict(entry1.occ.getOcc().priority, entry2.occ.getOcc().priority);
            if (result != 0)
                return result;
            
            // 3rd: id
            return entry1.occ.getOcc().id - entry2.occ.getOcc().id;
        }
    }
    
    /**
     * Running count of passes in one direction; nothing shown resets it.
     */
    public static class UsageHistory implements Serializable
    {
        static final long serialVersionUID = 1;
        
        private int count;
        
        public synchronized void increment()    {   count++;   }
        public int get()                        {   return count;   }
    }
}
