/*
 * Holds all elevators and groups them into linked sets that share hall calls. Each update first
 * advances every registered elevator. It then dispatches calls: unlinked elevators look only at
 * their own in-service levels, and a linked group looks at the union of its members' levels.
 * Finally it clears the call state on every level of every elevator, so a call not taken in this
 * update is cleared before the next one.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

public class ElevatorControl implements Serializable {
  private static final long serialVersionUID = 492666562082182514L;
  
  /**
   * KeyObj does not override equals, so each link call gets a distinct key and groups with
   * identical members never merge.
   */
  private static class KeyObj implements Serializable {
    private static final long serialVersionUID = 3316529401959403292L;}

  private List<Elevator> d_elevators;
  /**
   * The map keeps insertion order, so the unlinked group is dispatched first and the linked groups
   * follow in the order they were linked.
   */
  private Map<Serializable /* KeyObj; null holds the unlinked elevators */, Set<Elevator>> d_elevatorLinkedSets;
  private Collection<ANode> memo_getAllElevatorRooms = null;
  
  public ElevatorControl() {
    d_elevators = new ArrayList<>();
    d_elevatorLinkedSets = new LinkedHashMap<>();
    d_elevatorLinkedSets.put(null, new LinkedHashSet <>());
  }
  
  public void init() {
    for (Elevator e: d_elevators) { e.init(); }
  }
  
  /**
   * Removes the given elevators from the unlinked set and stores them as a new group; it does not
   * remove them from groups created earlier.
   */
  public void linkElevators(Collection<Elevator> shaftsToLink) {
    d_elevatorLinkedSets.get(null).removeAll(shaftsToLink);
    Set<Elevator> tmp = new LinkedHashSet<>(shaftsToLink);
    d_elevatorLinkedSets.put(new KeyObj(), tmp);
  }
  
  /**
   * Leaves out the unlinked set and any group with fewer than two members. The sets returned are
   * the stored ones, not copies.
   */
  public Collection<Set<Elevator>> getLinkedElevators() {
    ArrayList<Set<Elevator>> result = new ArrayList<>(d_elevatorLinkedSets.size());
    for (Map.Entry<? extends Object, Set<Elevator>> x: d_elevatorLinkedSets.entrySet()) {
      if ((x.getKey() != null) && (x.getValue().size() > 1)) {
        result.add(x.getValue());
      }
    }
    return result;
  }
  
  /**
   * New elevators start in the unlinked set until linkElevators moves them.
   */
  public void addElevator(Elevator elevator) {
    d_elevatorLinkedSets.get(null).add(elevator);
    d_elevators.add(elevator);
  }
  
  public Elevator getElevator(int i) {
    return d_elevators.get(i);
  }
  
  public List<Elevator> getElevators() {
    return Collections.unmodifiableList(d_elevators);
  }
  
  public void update(KB kb) {
    for (Elevator elevator: d_elevators) {
      elevator.update(kb);
    }
    
    for (Object shaftLinks: d_elevatorLinkedSets.keySet()) {
      if (shaftLinks == null) {
        // not linked: each elevator serves only its own levels
        for (Elevator single: d_elevatorLinkedSets.get(shaftLinks)) {
          processHallCallsIndividual(kb, single, single.getInServiceLevels());
        }
      } else {      
        // linked: the group shares the pooled levels of all its elevators
        processHallCallsLinked(kb, d_elevatorLinkedSets.get(shaftLinks));
      }
    }

    
    for (Elevator elevator: d_elevators) {
      clearCallStates(elevator);
    }
  }

  /**
   * Only two states are acted on: a ready elevator starts the first suitable call, and one heading
   * to a pickup may be rerouted. Every other state is left alone.
   */
  private void processHallCallsIndividual(KB kb, Elevator elevator, Collection<ElevatorLevel> levelPool) {
    int eState = elevator.getState();
    // 0: idle, 1: on the way to a pickup
    if (eState == Elevator.STATE_READY) {
      ElevatorLevel level = getTopPriorityHallCall(elevator, levelPool);
      if (level != null) {
        elevator.beginPickup(kb, level.levelId);
      }
    } else if (eState == Elevator.STATE_MOVING_TO_PICKUP) {
      ElevatorLevel level = shouldRerouteTo(elevator, levelPool);
      if (level != null) {
        elevator.changePickupTo(kb, level.levelId);
      }
    }
  }
  
  /**
   * Example: if A serves levels 1–3 and B serves 3–5, the pool is 1–5, but the helpers still skip
   * levels a given car does not serve.
   */
  private void processHallCallsLinked(KB kb, Set<Elevator> linkedElevators) {
    Collection<ElevatorLevel> levelPool = new LinkedHashSet<>();
    for (Elevator elevator: linkedElevators) {
      levelPool.addAll(elevator.getInServiceLevels());
    }
    for (Elevator elevator: linkedElevators) {
      processHallCallsIndividual(kb, elevator, levelPool);
    }
  }

  /**
   * Returns a level with an active call that lies ahead of the moving car, or null. currPos is the
   * discharge node, and pickupPos becomes the car's interpolated position. A level qualifies when
   * it is farther from the start than the car and nearer the car than the start. Example: start 0,
   * car 10, level at 20 gives 100 < 400 and 100 < 400, so it is accepted; a level at 5 fails
   * because 100 < 25 is false.
   */
  private ElevatorLevel shouldRerouteTo(Elevator elevator, Collection<ElevatorLevel> allLevels) {
    assert elevator.getState() == 1;
    // No reroute once the doors are opening at the pickup.
    if (elevator.isOpeningForPickup()) { return null; }
    
    Point3d currPos = elevator.getDischargeNode().getGeometryBounds().getMin();
    Point3d pickupPos = new Point3d(elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin());
    pickupPos.sub(currPos); pickupPos.scale(elevator.getPickupProgress()); pickupPos.add(currPos);
    
    List<ElevatorLevel> levels = new ArrayList<>(allLevels); 
    Collections.sort(levels, elevator.getFloorSorter());
    for (ElevatorLevel otherLevel: levels) {
      // The scan stops at the active level, or at its upper deck pair on a double-deck car, so
      // only levels sorted before it are candidates.
      if (otherLevel == elevator.getActiveLevel() || (elevator.isDoubleDeck() && 
          otherLevel == elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getActiveLevel()))) {
        return null;
      }
      if (otherLevel.isHallCallActive() && elevator.isLevelInService(otherLevel.levelId) && 
          (!elevator.isDoubleDeck() || elevator.getTargetLevel(otherLevel) != elevator.getActiveLevel())) {
        
        Point3d destPos = otherLevel.pickupNode.getGeometryBounds().getMin();
        double distCurrPickup = currPos.distanceSquared(pickupPos);
        double distPickupDest = pickupPos.distanceSquared(destPos);
        double distCurrDest = currPos.distanceSquared(destPos);
        
        if (distCurrPickup < distCurrDest && distPickupDest < distCurrDest) {
          return otherLevel;
        }
      }
    }
    return null;
  }
  
  /**
   * Picks the first level in the elevator's floor order that has an active hall call and that this
   * elevator serves.
   */
  private ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> allLevels) {
    List<ElevatorLevel> floors = new ArrayList<>(allLevels); 
    Collections.sort(floors, elevator.getFloorSorter());
    
    for (ElevatorLevel level: floors) {
      if (level.isHallCallActive() && elevator.isLevelInService(level.levelId)) {
        return level;
      }
    }    
    return null;
  }
  
  /**
   * Out-of-service levels are cleared too, so calls there are not carried into the next update.
   */
  private void clearCallStates(Elevator elevator) {
    for (ElevatorLevel level: elevator.getInServiceLevels()) {
      level.clearCall();
    }
    for (ElevatorLevel level: elevator.getOutServiceLevels()) {
      level.clearCall();
    }
  }
  
  /**
   * Returns the first elevator with a level of that id, or null if none has one.
   */
  public Elevator findElevator(ElevatorLevel level) {
    for (Elevator elevator: d_elevators) {
      if (elevator.getLevel(level.levelId) != null) {
        return elevator;
      }
    }
    return null;
  }
  
  /**
   * synchronized so the cache is built only once. It holds the pickup node of every level of every
   * elevator, and callers receive the cached deque itself.
   */
  public synchronized Collection<ANode> getAllElevatorRooms() {
    // Memoized; not refreshed when elevators are added afterwards
    if (memo_getAllElevatorRooms == null) {
      memo_getAllElevatorRooms = new ArrayDeque<ANode>();
      for (Elevator elevator: d_elevators) {
        for (ElevatorLevel level: elevator.getLevels()) {
          memo_getAllElevatorRooms.add(level.pickupNode);
        }
      }
    }
    return memo_getAllElevatorRooms;
  }
}
