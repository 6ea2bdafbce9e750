/*
 * Steers an agent through a list of rooms one Z level at a time. Each consecutive run of rooms
 * with the same center height becomes a RoomGoal, and that goal's steering behavior handles every
 * ISteeringBehavior call. A LostException from the current steering moves the agent on to the next
 * group. When no groups remain, the current steering is tried once more and a reset is flagged, so
 * the following call starts again from the first group. steer, doorCrossed and getTimeLimit use
 * d_steering directly, so generateSeekCurve or getPathFollow must have set it first.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.ai.RoomGoal;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.theUtil;

public class ElevatorSteeringBehavior implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;
    private List<ANode>                  d_rooms; 
    private RoomGoal.Instance            d_roomGoalInst;
    private ISteeringBehavior            d_steering;
    /**
     * Its index is the position of the next room not yet handed out; reset rewinds it to zero.
     */
    private ElevatorRoomIterator         d_roomIterator;
    /**
     * Set when every group has been tried and failed; it is acted on by the next tryInitSteering,
     * not immediately.
     */
    private boolean                      d_needsReset = false;
    /**
     * Kept for getPathFollow, whose signature carries no KB.
     */
    private KB                           d_kb;
        
    public ElevatorSteeringBehavior(List<ANode> rooms, KB kb) {
        super();
        d_rooms = rooms;
        d_kb = kb;
        d_roomIterator = new ElevatorRoomIterator(rooms);
    }
  
    @Override
    public void doorCrossed(double time, OccAgent occ, DoorQueue queue) {
        
        d_steering.doorCrossed(time, occ, queue);
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
        tryInitSteering(kb, oa);
        
        // Each LostException consumes one more group, so the loop ends once a group yields a curve
        // or the groups run out.
        while (true) {
            try {
                return d_steering.generateSeekCurve(kb, oa);
            } catch (LostException e) {
                if (!initSteering(kb, oa)) {
                    d_needsReset = true;
                    // With no group left, the previous steering is asked once more; a
                    // LostException it throws now propagates to the caller.
                    return d_steering.generateSeekCurve(kb, oa);
                }                
            }            
        }
    }

    private void reset() {
        d_steering = null;
        d_roomGoalInst = null;
        // Rewinds the shared iterator so the first group is handed out again.
        d_roomIterator.index = 0;
        d_needsReset = false;
    }
    
    private void tryInitSteering(KB kb, OccAgent oa) {
        if (d_needsReset) {
            reset();
        }
        if (d_steering == null) {
            initSteering(kb, oa);
        }        
    }

    /**
     * Returns false without touching d_steering when the rooms are exhausted, so the last group's
     * steering stays in place.
     */
    private boolean initSteering(KB kb, OccAgent oa) {
        if (d_roomIterator.hasNext()) {
            d_roomGoalInst = new RoomGoal(d_roomIterator.nextRooms()).begin(kb, oa);
            d_steering = d_roomGoalInst.generateSteeringBehavior(kb, oa);
            return true;
        }
        return false;
    }

    @Override
    public PathFollow getPathFollow(OccAgent oa) {
        tryInitSteering(d_kb, oa);
        if (d_steering == null) {
            return null;
        }
        return d_steering.getPathFollow(oa);
    }

    @Override
    public Steer steer(KB kb, OccAgent oa, SeekCurve sc, Predicate<OccAgent> occSearch) {

        return d_steering.steer(kb, oa, sc, occSearch);

    }
    
    public RoomGoal.Instance getCurrentRoomGoal() {
        return d_roomGoalInst;
    }

    /**
     * Iterator for elevator rooms.  This iterator hands out all elevator rooms.
     */
    private class ElevatorRoomIterator implements Iterator<ANode>, Serializable {
        static final long serialVersionUID = 1L;
        private List<ANode> rooms;
        private int         index;

        public ElevatorRoomIterator(List<ANode> rooms2) {
            rooms = rooms2;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            return index < rooms.size();
        }

        @Override
        public ANode next() {
            ANode node = rooms.get(index++);
            return node;
        }

        /**
         * Find all the rooms on the same Z level as the next room.
         */
        public List<ANode> nextRooms() {
            // Each room is compared with the room added just before it, within 0.001. For example,
            // center heights 0, 0, 3, 0 give [0,0], then [3], then [0]; equal heights that are not
            // adjacent are never merged.
            List<ANode> result = new ArrayList<>();
            ANode node = next();
            result.add(node);
            while (index < rooms.size() && 
                    theUtil.eq(node.getGeometryBounds().getCenter().z, rooms.get(index).getGeometryBounds().getCenter().z, .001)) {
                node = next();
                result.add(node); 
            }
            
            return result;
        }
        
    }


    @Override
    public double getTimeLimit(KB kb, OccAgent oa) {
        return d_steering.getTimeLimit(kb, oa);
    }

}
