/*
 * Drives an assisting agent to a spot reserved next to a client agent and decides when attaching
 * is complete. The goal object holds only the target. begin creates an instance that asks the
 * client's module for a reserved spot and wraps a PointGoal to it; steering, progress, seek and
 * containment queries are delegated to that point goal. preMove switches from approaching to
 * attaching once the spot is reached or close enough, and records when attaching began. isReached
 * then ends the goal when the spot is reached or a time limit runs out. The goal cancels itself
 * when the client is fully occupied or no spot remains, and only a goal that was not canceled
 * makes the agent passive with lower priority on end.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;

/**
 * Moves to a spot reserved next to another agent and attaches to it.
 * <p>
 * Unless canceled, the agent becomes passive and its priority is lowered
 * when the goal ends.
 */
public class AttachToAgentGoal implements ISeekGoal, Serializable {
  private static final long serialVersionUID = 1L;

  public final OccAgent goToAgent;

  public AttachToAgentGoal(OccAgent goToAgent_, KB kb_) {
    goToAgent = goToAgent_;
  }

  @Override
  public boolean isImmediate() {
    return false;
  }

  @Override
  public ISeekGoalInstance begin(KB kb_, OccAgent self_) {
    return new AttachToAgentGoalInstance(this, goToAgent, kb_, self_);
  }

  public static class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable {
    static final long serialVersionUID = 1;
    private AttachToAgentGoal d_attachToAgentGoal;
    /**
     * Starts true; preMove can only set it to false, so approaching never resumes.
     */
    private boolean d_approachingAgent = true;
    /**
     * NaN until attaching begins; d_maxAttachTime likewise stays NaN until its limit is computed.
     */
    private double d_tAttachBegin = Double.NaN;
    private double d_maxAttachTime = Double.NaN;

    private boolean d_isCanceled = false;

    private final OccAgent d_goToAgent;
    private final AssistedEvacClientAgent d_clientAgent;

    private PointGoal.Instance d_goToAgentPointGoalInstance = null;

    public AttachToAgentGoalInstance(AttachToAgentGoal attachToAgentGoal_, OccAgent goToAgent_,
                                     KB kb_, OccAgent self_) {
      d_attachToAgentGoal = attachToAgentGoal_;
      d_goToAgent = goToAgent_;
      // get() is called on the Optional, so the target agent must already have its client module
      // when the goal begins.
      d_clientAgent = d_goToAgent.getAssistedEvacClientModule().get();
      initGoToAgentPointGoal(kb_, self_);
    }

    @Override
    public ISeekGoal getGoal() {
      return d_attachToAgentGoal;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb_, OccAgent self_) {
      return d_goToAgentPointGoalInstance.generateSteeringBehavior(kb_, self_);
    }

    private void initGoToAgentPointGoal(KB kb_, OccAgent self_) {
      ITpSource ptSrc = d_clientAgent.getReservedSpotWithBackup(self_);
      assert(ptSrc != null);
      // Can't have a null destination
      if (ptSrc != null) {
        d_goToAgentPointGoalInstance = (PointGoal.Instance) new PointGoal(ptSrc, self_.getOccupantRadius()).begin(kb_, self_);
      }
    }

    public ISteeringBehavior getSimpleSteering(KB kb_, OccAgent self_) {
      // Builds a new PointGoal to the same point source and radius with the extra flag true and
      // returns its steering. The stored instance is left unchanged.
      PointGoal simpleGoal = new PointGoal(((PointGoal) d_goToAgentPointGoalInstance.getGoal()).ptSrc,
          ((PointGoal) d_goToAgentPointGoalInstance.getGoal()).radius, true);
      return simpleGoal.begin(kb_, self_).generateSteeringBehavior(kb_, self_);
    }

    /**
     * Gets clearance required to attach based on explicitly passed-in point
     *
     * @return clearance required to attach, in meters
     */
    private double getAttachDist(KB kb_, OccAgent self_, Point3d attachTo) {
      // The distance from the attach point to the agent serves as an estimate
      // of the agent's enclosing radius.
      double linearEncRadius =
          Math.max(d_goToAgent.getCollisionShape().getEnclosingRadius(), attachTo.distance(d_goToAgent.getPos()));
      // Example: target radius 0.3 m, attach point 0.5 m from the target, comfort distance 0.2 m
      // and own radius 0.25 m give 2*0.5 + 0.2 + 0.25 = 1.45 m.
      return 2 * linearEncRadius + self_.getOcc().comfortDist + self_.getCollisionShape().getEnclosingRadius();
    }

    /**
     * Checks whether the agent is close enough to the reserved position to begin attaching
     *
     * @return true if it is time to begin attaching to this client
     */
    private boolean getAttachBegin(KB kb_, OccAgent self_) {
      if (d_goToAgentPointGoalInstance.isReached(kb_, self_)) {
        // this will cause a non-approaching reached=true elsewhere
        return true;
      }

      double minDist = getAttachDist(kb_, self_, ((PointGoal) d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p);
      // approach until we are the minimum distance to the destination
      PathFollow pathFollow = self_.getPathFollow();
      assert(pathFollow != null);
      // Without a path follower, this compares the straight-line distance to the spot; otherwise
      // the path follower decides closeness along its path.
      if (pathFollow == null) {
        return ((PointGoal) d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p.distance(self_.getLoc().p) <= minDist;
      }
      return pathFollow.isCloseToDestination(self_, minDist);
    }

    @Override
    public Collection<ANode> getDestinationRooms() {
      // this goal has no destination rooms
      return Collections.emptyList();
    }

    @Override
    public void preMove(KB kb_, OccAgent self_, double dt_) {
      if (d_approachingAgent) {
        if (getAttachBegin(kb_, self_)) {
          d_approachingAgent = false;
        }
      }
      // Not an else branch, so attaching starts in the same step the agent first gets close.
      // Losing the reserved spot while attaching cancels the goal; otherwise only the first
      // attaching step records the start time.
      if (!d_approachingAgent) {
        if (d_clientAgent.getReservedSpotWithBackup(self_) == null) {
          d_isCanceled = true;
        } else if (Double.isNaN(d_tAttachBegin)) {
          // record when attaching began
          d_tAttachBegin = kb_.getCurrentSimTime();
        }
      }
    }

    public OccAgent getGoToAgent() {
      return d_goToAgent;
    }

    @Override
    public void end(KB kb_, OccAgent self_) {
      // this allows canceling
      if (d_isCanceled) {
        // A canceled goal leaves the passive flag and priority unchanged.
        return;
      }
      self_.getOcc().isPassive = true;
      self_.getOcc().priority = OccPriority.lower(self_.getOcc().priority);
    }

    @Override
    public boolean isReached(KB kb_, OccAgent self_) {
      // Cancellation and full occupancy end the goal before any distance or time test.
      if (d_isCanceled) {
        return true;
      }
      if (d_clientAgent.isFullyOccupied()) {
        // the client has no room left for this agent
        d_isCanceled = true;
        return true;
      }
      // While still approaching, or with no point goal, the goal is not reached.
      if (!d_approachingAgent && d_goToAgentPointGoalInstance != null) {
        PointGoal.Instance pgi = d_goToAgentPointGoalInstance;
        if (pgi.isReached(kb_, self_)) {
          return true;
        } else if (Double.isNaN(d_tAttachBegin)) {
          return false;
        } else if (Double.isNaN(d_maxAttachTime)) {
          PathFollow pathFollow = self_.getPathFollow();
          if (pathFollow == null) {
            return false;
          }
          // The limit is set once, on the first check after attaching began where the remaining
          // path distance is finite. It is twice the time OccAgent.calcTravelTime gives for that
          // distance at the agent's maximum velocity and start acceleration.
          double remainingDist = pathFollow.getRemainingDistance(self_, true);
          if (Double.isInfinite(remainingDist)) {
            return false;
          }
          d_maxAttachTime = 2 * OccAgent.calcTravelTime(0,
              OccAgent.getMaxVel(kb_, self_.getOcc(), null),
              self_.getMaxStartAccel(kb_), remainingDist);
        }
        // Example: attaching began at t = 10 s with a limit of 4 s, so the goal counts as reached
        // after t = 14 s.
        return (kb_.getCurrentSimTime() - d_tAttachBegin) > d_maxAttachTime;
      }
      return false;
    }

    @Override
    public IProgressNote getProgress(KB kb_, OccAgent self_) {
      return d_goToAgentPointGoalInstance.getProgress(kb_, self_);
    }

    @Override
    public void doorCrossed(OccAgent self_, DoorQueue door_) {
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb_, OccAgent self_) {
      // Asks for new steering on every call once approaching has ended.
      return !d_approachingAgent;
    }

    @Override
    public boolean contains(KB kb_, OccAgent self_, TriPoint pt_) {
      return d_goToAgentPointGoalInstance.contains(kb_, self_, pt_);
    }

    @Override
    public TriPoint getSeekPoint(KB kb_, OccAgent self_) {
      return d_goToAgentPointGoalInstance.getSeekPoint(kb_, self_);
    }

    @Override
    public ISeekCalc getIdleSeek(KB kb_, OccAgent self_) {
      return d_goToAgentPointGoalInstance.getIdleSeek(kb_, self_);
    }

    @Override
    public boolean isUrgent(KB kb_, OccAgent self_) {
      return false;
    }

    public PointGoal.Instance getGoToAgentGoalInstance() {
      return d_goToAgentPointGoalInstance;
    }
  }
} //AttachToAgentGoal
