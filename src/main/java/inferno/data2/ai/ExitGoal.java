/*
 * Describes leaving the model through exit edges of the mesh, optionally limited to given nodes
 * and to edges that pass a filter. begin creates a per-agent instance that steers toward the
 * cached edge list from getEdges, aiming for the locally quickest door with queue sizes taken into
 * account. The instance counts as reached once doorCrossed sees an exit door queue in an allowed
 * node, and end tags the agent as exited at the current simulation time.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.PredefTag;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Goal for exiting through an exit door.
 * If a nodes set is passed in, the exits are restricted to that set of nodes.
 */
public class ExitGoal implements ISeekGoal, Serializable {
	static final long serialVersionUID = 1L;
	//if null, then can exit anywhere
	public final Collection<ANode> nodes;
	public final Predicate<WingedEdge> edgeFilter;
	/**
	 * Filled lazily by getEdges; transient, so it is null after deserialization and rebuilt on
	 * first use.
	 */
	private transient List<WingedEdge> d_edges;

	public ExitGoal(Collection<ANode> nodes) {
		this(nodes, Predicates.alwaysTrue());
	}
	
	public ExitGoal(Collection<ANode> nodes, Predicate<WingedEdge> edgeFilter) {
		this.nodes = nodes;
		this.edgeFilter = edgeFilter;
		d_edges = null;
	}

	/**
	 * Uses the same node set and filter that equals compares, so a list and a set holding the same
	 * distinct nodes hash alike.
	 */
	public int hashCode() {
		return 7819907 + GoalUtil.setHashCode(nodes) + edgeFilter.hashCode();
	}
	
	public boolean equals(Object o) {
		return o == this ||
				o instanceof ExitGoal && 
				GoalUtil.setsEqual(nodes, ((ExitGoal) o).nodes) &&
				((ExitGoal) o).edgeFilter.equals( edgeFilter );
	}

	public boolean isImmediate() {
		return false;
	}

	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new ExitGoalInstance(this);
	}

	/**
	 * Synchronized so concurrent callers build the cache only once; the list built from the first
	 * mesh passed is reused for any later mesh.
	 */
	public synchronized List<WingedEdge> getEdges(Mesh mesh) {
		if (  d_edges != null  )
			return d_edges;

		// this assumes the mesh doesn't change
		if (  nodes == null  )
			d_edges = mesh.getGoalEdges(null);
		else {
			d_edges = new ArrayList<>();
			for (  ANode node : nodes  )
				d_edges.addAll(mesh.getGoalEdges(node));


			( (ArrayList<WingedEdge>) d_edges ).trimToSize();
		}
		// The filter runs after the per-node lookup, so both restrictions apply; the result is
		// made read-only because every caller shares it.
		d_edges =  new ArrayList<>(  theUtil.filter( d_edges, edgeFilter )  );
		d_edges = Collections.unmodifiableList(d_edges);
		return d_edges;
	}
	
	protected static class ExitGoalInstance implements ISeekGoalInstance, Serializable {
		static final long serialVersionUID = 1L;
		private final ExitGoal d_goal;
		/**
		 * Overwritten on every crossing, so it is true only while the most recently crossed door
		 * is a qualifying exit.
		 */
		private boolean d_crossedIntendedExitDoor;
		/**
		 * Handed back to GoalUtil.getSeekProgress so each new note is built against the previous
		 * one.
		 */
		private transient IProgressNote d_prevProgress;

		public ExitGoalInstance(ExitGoal goal) {			
			this.d_goal = goal;
			d_crossedIntendedExitDoor = false;
		}
		
		public ISeekGoal getGoal() {
			return d_goal;
		}

		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			List<WingedEdge> edges = d_goal.getEdges(kb.getMesh()); 
			GlobalDoorTarget target = new GlobalDoorTarget(edges);
			return SteerUtil.newSeekSteer(kb, agent,
					new LocallyQuickest(
							agent,
							new LocalTimeEstimate.QueueSizes(),
							target)
			);
		}

		public void end(KB kb, OccAgent agent) {
			kb.getPredefTag(PredefTag.EXITED).tag(kb.getCurrentSimTime(), agent);
		}

		/**
		 * "goal-reached" event occurs when door queue with .isExitDoor
		 * @param agent
		 */
		public boolean isReached(KB kb, OccAgent agent) {
			return d_crossedIntendedExitDoor;
		}
		
		/**
		 * When a path search fails, the interface contract sends the occupant straight to its end
		 * state instead of scheduling it for movement again.
		 */
		public boolean isAlwaysTerminal() {
			return true;
		}
		
		public void doorCrossed(OccAgent agent, DoorQueue queue) {
			d_crossedIntendedExitDoor = queue != null &&
					queue.isExitDoor() && (this.d_goal.nodes == null || this.d_goal.nodes.contains(queue.getNode()));
		}
		
		public IProgressNote getProgress(KB kb, OccAgent agent) {
			d_prevProgress = GoalUtil.getSeekProgress(kb, agent, d_prevProgress);
			return d_prevProgress;
		}

		public boolean contains(KB kb, OccAgent agent, TriPoint tp) {
			return false;
		}
		
		public TriPoint getSeekPoint(KB kb, OccAgent agent) {
			// The shortened-edge array is indexed by edge id; the first exit edge that has a
			// shortened form gives the closest point to the agent, and the agent's own location is
			// the fallback.
			for ( WingedEdge exit : d_goal.getEdges(kb.getMesh()) ) {
				//shortened is set when there is a bottleneck
				Mesh.SplitEdge shortened = kb.getMesh().getShortenedEdges(agent.getGeometryRadius())[ exit.id ];
				if (  shortened != null  ) 
					return shortened.findClosest(agent.getLoc());
			}
			return agent.getLoc();
		}
		
		public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
			//the goal should never be idle
			assert false;
			return null;
		}
		
		public boolean isUrgent(KB kb, OccAgent agent) { return false; }

		public Collection<ANode> getDestinationRooms() {
			return Collections.emptySet();
		}
	}


}
