package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.List;

/**
 * This method must be implemented by members of a adapt free flow group and implemented by the speed agent
 * for a curve fitted group.  It returns the list of occupants in the group and provides an interface for the door
 * queue to set passage within the group when the leader successfully passes a door.
 *
 */
public interface IFormationLeaderAgent extends IAgent, Serializable {
    long serialVersionUID = 1L;

    public List<OccAgent> getFormation();

    public int getFormationSize();

    public int getFormationCorrespondingOccCount();

    public boolean formationInLimitedNode();

    public boolean isPartiallyInNodeFormation(ANode p_node);

    /**
     * The door queue calls this once p_leader has passed. p_entrance is the direction of that
     * crossing.
     */
    public void formationCrossingDoor(DoorQueue p_queue, OccAgent p_leader, DoorDir p_entrance);

    public String getName();

    public boolean isFreePassDoor(DoorQueue p_queue);

    public OccAgent getOccAgent();

}
