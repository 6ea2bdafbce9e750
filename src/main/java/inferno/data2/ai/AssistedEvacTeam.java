/*
 * Keeps the membership of an assisted-evacuation team, a set of assistants and a map of clients,
 * and applies membership changes in batches. The add and remove calls only append to pending
 * lists, each under that list's own lock. update then applies removals before additions, in
 * agent-id order, and drops clients that are done or whose client module will end, along with
 * assistants that are done. It also tells each assistant's current assist-occupants goal instance
 * which clients came and went. After each update the finished flag is recomputed from client
 * occupancy and from the occupant sources and agents whose behaviors may still wait for this
 * team's help.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * A team of assistants and the clients they assist. The team is finished once
 * every client is fully occupied and no active occupant source or agent may
 * still become a client of the team.
 */
public class AssistedEvacTeam implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum AssistedEvacuationRoleType {
    ASSISTING,
    NEEDS_ASSISTANCE,
    NONE
  }

  /**
   * The whole record, with the attach and passive goals for one client, is what assistants receive
   * through addGoals.
   */
  public static class AssistInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public final OccAgent agent;
    public final AttachToAgentGoal attach;
    public final PassiveModeGoal passive;

    public AssistInfo(OccAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive) {
      this.agent = agent;
      this.attach = attach;
      this.passive = passive;
    }
  }

  public final String teamName;

  public final int teamId;

  // Maps occupant IDs to their position in the assist order.
  public final Map<Integer, Integer> clientOrder;

  public final Map<OccAgent,AssistInfo> clients = new LinkedIdentityHashMap<>();
  private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
  private final List<OccAgent> d_clientsToRemove = new ArrayList<>();

  public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
  private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
  private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();

  private boolean d_finished = false;

  /**
   * Transient, so after deserialization it is rebuilt lazily. It maps a (top behavior, current
   * behavior) pair plus a goal index to whether a WaitForAssistanceGoal for this team can still be
   * reached from there.
   */
  private transient Map<Pair<Pair<BehaviorSim,BehaviorSim>,Integer>,Boolean> d_mightBecomeClientCache = null;

  public AssistedEvacTeam(String name_, List<Integer> occupantIds_, int teamId_) {
    teamName = name_;
    teamId = teamId_;
    clientOrder = new HashMap<>();
    setAssistOrder(occupantIds_);
  }

  public void setAssistOrder(List<Integer> occupantIds_){
    // Replaces the whole order. A duplicate id keeps its later index; for example, ids [7, 3, 7]
    // map 7 to 2 and 3 to 1.
    clientOrder.clear();
    for(int i = 0; i < occupantIds_.size(); ++i){
      clientOrder.put(occupantIds_.get(i), i);
    }
  }

  /**
   * Queues a client to be added to the team on the next update.
   */
  public void addClient(AssistInfo clientInfo) {
    // Nothing changes until the next update drains this list.
    synchronized (d_clientsToAdd) {
      d_clientsToAdd.add(clientInfo);
    }
  }

  public void removeClient(OccAgent client){
    synchronized (d_clientsToRemove) {
      d_clientsToRemove.add(client);
    }
  }

  public void addAssistant(OccAgent assistant){
    synchronized (d_assistantsToAdd) {
      d_assistantsToAdd.add(assistant);
    }
  }

  public void removeAssistant(OccAgent assistant){
    synchronized (d_assistantsToRemove) {
      d_assistantsToRemove.add(assistant);
    }
  }

  public boolean isFinished() {
    return d_finished;
  }

  public void update(KB kb) {
    // Update `clients`
    final Comparator<OccAgent> c = (p1, p2) -> {
      return Integer.compare(p1.getId(), p2.getId());
    };
    List<OccAgent> clientsReallyRemoved = new ArrayList<>(d_clientsToRemove.size());
    // Sorting by id makes removals run in the same order however the requests were queued.
    Collections.sort(d_clientsToRemove, c);
    for (OccAgent client : d_clientsToRemove) {
      AssistInfo prevValue = clients.remove(client);
      // Only clients actually present count as removed, so removing a non-member triggers no goal
      // changes.
      if (prevValue != null) {
        clientsReallyRemoved.add(client);
      }
    }

    BiConsumer<Collection<OccAgent>,Collection<OccAgent>> sweep = (clientsToCheck, removedClients) -> {
      Iterator<OccAgent> it = clientsToCheck.iterator();
      while (it.hasNext()) {
        OccAgent client = it.next();
        // A client that is done, or whose client module will end, is taken out through the key
        // set's iterator, which per the Map contract also removes it from clients. It is then
        // reported with the explicit removals.
        boolean mayNeedUpdate = client.isDone() ||
            client.getAssistedEvacClientModule().map(AssistedEvacClientAgent::willEnd).orElse(false);
        if (mayNeedUpdate) {
          it.remove();
          removedClients.add(client);
        }
      }
    };

    // The sweep runs before additions, so a client added in this update is checked on the next
    // one.
    sweep.accept(clients.keySet(), clientsReallyRemoved);

    List<AssistInfo> clientsReallyAdded = new ArrayList<>(d_clientsToAdd.size());
    Collections.sort(d_clientsToAdd, (p1, p2) -> {
      return Integer.compare(p1.agent.getId(), p2.agent.getId());
    });
    for (AssistInfo clientInfo : d_clientsToAdd) {
      // If the agent is already a client, put replaces its info and it is not treated as new; with
      // assertions enabled the assert fails first.
      AssistInfo prevValue = clients.put(clientInfo.agent, clientInfo);

      assert (prevValue == null) : "Clients must be removed before being re-added to a team";
      if (prevValue == null) {
        clientsReallyAdded.add(clientInfo);
      }
    }

    // Update `assistants`
    Collections.sort(d_assistantsToRemove, c);
    assistants.removeAll(d_assistantsToRemove);
    // Done assistants are pruned on every update, even without a queued removal.
    assistants.removeIf(p -> p.isDone());

    Collections.sort(d_assistantsToAdd, c);
    Set<OccAgent> assistantsReallyAdded = new LinkedIdentityHashSet<>(d_assistantsToAdd.size());
    for (OccAgent assistant : d_assistantsToAdd) {
      if (assistants.add(assistant)) {
        assistantsReallyAdded.add(assistant);
      }
    }

    // All current assistants except those added in this update. Only they need incremental
    // removals and additions, because new assistants receive the full client list below.
    Collection<OccAgent> preexistingAssistants = theUtil.filter(
        assistants, Filters.reject(assistantsReallyAdded));
    if (!clientsReallyRemoved.isEmpty()) {
      for (OccAgent assistant : preexistingAssistants) {
        final IGoalInstance assistantGoalInst = assistant.getCurrentGoalInstance(kb);
        // Only assistants currently pursuing an assist-occupants goal are told. Others receive no
        // client changes.
        if (assistantGoalInst instanceof AssistOccupantsGoal.Instance) {
          AssistOccupantsGoal.Instance assistGoalInst = (AssistOccupantsGoal.Instance) assistantGoalInst;
          assistGoalInst.removeGoals(clientsReallyRemoved);
        }
      }
    }

    for (AssistInfo clientInfo : clientsReallyAdded) {
      // Runs before any assistant is handed the new clients.
      clientInfo.agent.initAssistedEvacClientModule(kb);
    }

    BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addGoals = (assisters, clients) -> {
      for (OccAgent assistant : assisters) {
        IGoalInstance goalInst = assistant.getCurrentGoalInstance(kb);
        if (goalInst instanceof AssistOccupantsGoal.Instance) {
          AssistOccupantsGoal.Instance assistGoalInst = (AssistOccupantsGoal.Instance) goalInst;
          assistGoalInst.addGoals(clients);
        }
      }
    };

    // New assistants get every current client, and existing assistants get only the clients added
    // now. The two groups are disjoint, so one update hands no assistant the same client twice.
    addGoals.accept(assistantsReallyAdded, clients.values());
    addGoals.accept(preexistingAssistants, clientsReallyAdded);

    d_clientsToRemove.clear();
    d_clientsToAdd.clear();
    d_assistantsToRemove.clear();
    d_assistantsToAdd.clear();

    d_finished = calcIsFinish(kb);
  }

  private boolean calcIsFinish(KB kb){
    // The team is not finished while any client with a client module still has room.
    if(clients.keySet().stream().anyMatch(
        client -> client.getAssistedEvacClientModule().isPresent() &&
            !client.getAssistedEvacClientModule().get().isFullyOccupied()
    )){
      return false;
    }
    if(d_mightBecomeClientCache == null){
      d_mightBecomeClientCache = new HashMap<>();
    }
    Predicate<WaitForAssistanceGoal> inTeam = goal -> goal.teams.contains(this);
    for(OccSource source : kb.getActiveOccSources()){
      // Sources whose finish time has passed are skipped.
      if(source.getFinishTime() < kb.getCurrentSimTime()){
        continue;
      }
      for(BehaviorSim behavior : source.getBehaviors()){
        // For a source, the key pairs each behavior with itself at goal index 0. If any such
        // behavior can reach waiting for this team, the team is not finished.
        if(!d_mightBecomeClientCache.computeIfAbsent(new Pair<>(new Pair<>(behavior, behavior), 0), p -> {
          return !p.v1.v1.deepFlatten(WaitForAssistanceGoal.class,
              p.v1.v2, p.v2, inTeam, true).isEmpty();
        })){
          continue;
        }
        return false;
      }
    }
    for(OccAgent occ : kb.getActiveAgents()){
      BehaviorSim.BehaviorInProgress bip = occ.getOcc().behaviorStack.peek();
      // For an active agent, the key uses its top-level behavior, the behavior on top of its stack
      // and the goal index there. The check therefore starts from the agent's current place in its
      // behaviors.
      if(!d_mightBecomeClientCache.computeIfAbsent(new Pair<>(new Pair<>(occ.getOcc().behavior, bip.behavior), bip.goalIndex), p -> {
        return !p.v1.v1.deepFlatten(WaitForAssistanceGoal.class,
            p.v1.v2, p.v2, inTeam, true).isEmpty();
      })){
        continue;
      }
      return false;
    }
    return true;
  }
  @Override
  public String toString() {
    return String.format("AssistedEvacTeam: %s", teamName);
  }
}
