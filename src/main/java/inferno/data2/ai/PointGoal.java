package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import thunderheadeng.util.theUtil;

/** A PointGoal is used to create a specific point for an agent to navigate to. It can be changed
 * via some source specified by ITpSource.
 *
 */
public class PointGoal implements ISeekGoal, Serializable {
	
	static final long serialVersionUID = 1L;

	/** The source used to provide the location for this point. */
	public final ITpSource ptSrc;
	
	/** The radius of the goal point.*/
	public final double radius;
	
	/**
	 * Only this flag chooses between the two planners. It plays no part in equals or hashCode.
	 */
	private boolean useShortestPlanner = false;
	
	/** 
	 * Build a goal point using the source ptsrc.
	 * 
	 * @param inPtSrc the source for the ending point of this goal.
	 * @param inRadius the given radius for this goal.
	 */
	public PointGoal(ITpSource inPtSrc, double inRadius) {
		ptSrc = inPtSrc;
		radius = inRadius;
	}
	
	/** 
	 * Build a goal using the point specified.
	 * 
	 * @param inPt the ending point for this goal.
	 * @param inRadius the given radius for this goal.
	 */
	public PointGoal(TriPoint inPt, double inRadius) {
		this(new ITpSource.ConstTpSource(inPt), inRadius);
	}
	
	/** 
	 * Build a goal point using the source ptsrc.
	 * 
	 * @param inPtSrc the source for the ending point of this goal.
	 * @param inRadius the given radius for this goal.
	 * @param init whether to plan with the shortest path planner.
	 */
	public PointGoal(ITpSource inPtSrc, double inRadius, boolean init) {
		this(inPtSrc, inRadius);
		useShortestPlanner = init;
	}
	
	/**
	 * Both hashCode and equals read the source's current point, so a moving source changes them.
	 * Keep equals and hashCode consistent if either one changes.
	 */
	@Override
	public int hashCode() {
		return 1714717917 + ptSrc.getTriPoint().hashCode() + theUtil.hashCode(radius)
			;
	}
	
	@Override
	public boolean equals(Object oth) {
		if (oth == this) {
			return true;
		}
		if (!(oth instanceof PointGoal)) {
			return false;
		}
		PointGoal pgoth = (PointGoal)oth;
		// Goals that differ only in planner choice compare equal. The radius is compared exactly.
		return ptSrc.getTriPoint().equals(pgoth.ptSrc.getTriPoint())
				&& radius == pgoth.radius
			;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public ISeekGoalInstance begin(KB kb,  OccAgent occ) {
		return new PointGoal.Instance(this);
	}
	
	public static class Instance implements ISeekGoalInstance {
		private PointGoal pointGoal;
		
		private transient IProgressNote d_progress;
		
		public Instance(PointGoal inPointGoal) {
			pointGoal = inPointGoal;
		}
		
		@Override
		public ISeekGoal getGoal() {
			return pointGoal;
		}
		
		@Override
		public boolean isUrgent(KB kb, OccAgent occ) {
			return false;
		}
		
		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) {
			return pointGoal.ptSrc.getTriPoint();
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			IPathPlanner planner;
			if (pointGoal.useShortestPlanner) {
				// The shortest planner is built from the point source, so it follows the point as
				// it moves.
				PathGen.PointGoal gl = new PathGen.PointGoal(pointGoal.ptSrc);
				planner = new Shortest(gl);
			} else {
				// The default planner weighs local queue sizes and targets the point source.
				planner = new LocallyQuickest(occ, new LocalTimeEstimate.QueueSizes(), new PointTarget(pointGoal.ptSrc));
			}
			return SteerUtil.newSeekSteer(kb, occ, planner);
		}

		@Override
		public void end(KB kb, OccAgent occ) {
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// Being within the radius is not enough. The straight line to the point must also be
			// unobstructed, so a point behind a wall inside the radius does not count.
			if (contains(kb, occ, occ.getLoc())) {
				return !kb.getMesh().isPathObstructed(occ.getLoc(), pointGoal.ptSrc.getTriPoint(), 0.0, EdgeFilters.acceptAll()); 
			}
			return false;
		}

		@Override
		public void doorCrossed(OccAgent occ, DoorQueue queue) {
		}
		
		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint triPoint) {
			// Comparing squared distances avoids a square root. For example, a radius of 2 gives
			// 4, and a point 1.5 away gives 2.25, which is inside. A point exactly on the boundary
			// counts as inside.
			double radSq = pointGoal.radius * pointGoal.radius;
			double dist = triPoint.p.distanceSquared(pointGoal.ptSrc.getTriPoint().p);
			return (dist <= radSq);
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
			// Built from the point read now, not from the source, so the idle seek targets a fixed
			// snapshot.
			PathGen.PointGoal gl = new PathGen.PointGoal(getSeekPoint(kb, occ));

			Shortest shortest = new Shortest(Arrays.asList(gl));
			// Members of a group regroup while idling near the point.
			if (occ.getOcc().occupantGroup != null) {
				RegroupPlanner planner = RegroupPlanner.createRegroupPlanner(occ, kb, shortest);
				return new Seek(kb, occ, planner, pointGoal.radius);
			}
			return new Seek(kb, occ, shortest, pointGoal.radius);
		}	

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			// The note is transient. After deserialization the previous note starts null.
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			// A point goal names no destination rooms.
			return Collections.<ANode>emptySet();
		}
	}
}
