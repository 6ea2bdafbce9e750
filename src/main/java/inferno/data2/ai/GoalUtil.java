/*
 * Static helpers shared by goal implementations. They hash and compare node collections without
 * regard to order, test whether two agents' goals coincide, and build progress notes from an
 * agent's current path.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class GoalUtil {
	/**
	 * The goals overlap when one is a point goal whose seek point lies inside the other, or when
	 * their destination rooms share any node.
	 */
	public static boolean overlap(KB kb, OccAgent a1, ISeekGoalInstance goalInst1, OccAgent a2, ISeekGoalInstance goalInst2) {
		TriPoint tp = getLoc(kb, a1, goalInst1);
		if (  tp != null && goalInst2.contains(kb, a2, tp)  ) 
			return true;
		
		tp = getLoc(kb, a2, goalInst2);
		if (  tp != null && goalInst1.contains(kb, a1, tp)  ) 
			return true;
		
		Collection<ANode> roomUnion = goalInst1.getDestinationRooms();
		Collection<ANode> roomUnion2 = goalInst2.getDestinationRooms();
		return Util.containsAny(roomUnion, roomUnion2);
	}


	//do not use this often...
	public static int setHashCode(Collection<?> set ) {		
		// Non-set collections are viewed through CollSet, so the hash is the sum of element hashes
		// and does not depend on order; a duplicate adds its hash again.
		if (  set == null  ) 
			return 0;
		
		return set instanceof Set<?> 
			? set.hashCode()
			: new CollSet<>( set ).hashCode();
	}

	public static boolean setsEqual(Collection<?> a, Collection<?> b) {
		if (  a == null  )
			 return b == null;
		if (  b == null  ) 
			return false;

		if (  a instanceof Set<?> && b instanceof Set<?>  )
			return a.equals(b);

		// Compared as sets: the sizes, duplicates included, must match, and every element of one
		// must be found in the other.
		return new CollSet<>( a ).equals( new CollSet<>( b ) );
	}

	private static TriPoint getLoc(KB kb, OccAgent agent, ISeekGoalInstance instance) {
		if (  instance instanceof PointGoal.Instance  )
			return( (PointGoal.Instance) instance ).getSeekPoint(kb, agent);

		else
			return null;
	}

	/**
	 * Wraps a collection without copying it; contains falls back to a linear scan, so comparisons
	 * grow quadratically with size.
	 */
	private static class CollSet<T> extends AbstractSet<T> {
		private final Collection<T> d_coll;

		public CollSet(Collection<T> coll) {
			d_coll = coll;
		}

		@Override
		public Iterator<T> iterator() {
			return d_coll.iterator();
		}

		@Override
		public int size() {
			return d_coll.size();
		}
	} //end class CollSet


	public static double distToGoal(OccAgent agent) {				
		double dist = agent.getPathFollow().getRemainingDistance(agent, true);
		// For an occupant in a group with a recorded remaining distance, that value replaces the
		// path-follow distance.
		if (  agent.getOcc().occupantGroup != null && agent.getRemainingDistance() != null  )
			dist = agent.getRemainingDistance();

		return dist;
	}


	public static IProgressNote getSeekProgress(KB kb, OccAgent agent, IProgressNote prev) {
		WingedEdge currentTransition = null;				
		PathFollow followBehavior = agent.getPathFollow();

		if (  followBehavior == null || followBehavior.getPath() == null  )
			return IProgressNote.PROGRESSING;

		int n = followBehavior.getPath().getNumPoints(false);
		// The first door or exit edge along the path becomes the current transition; it stays null
		// if the path has neither.
		for (  int i = 0; i < n; i++  ) {
			IPathSeek am = followBehavior.getPath().pointAt( i );
			if (  am instanceof DoorSeek  ) {
				currentTransition = ( (DoorSeek) am ).door;
				break;
			}
			else if (  am instanceof ExitSeek  ) {
				currentTransition = ( (ExitSeek) am ).edge;
				break;
			}
		}
		return new SeekProgressNote(kb, agent, currentTransition, distToGoal(agent), prev );
	}



}
