package inferno.sim;

import inferno.data2.ANode;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.jscience.physics.units.Unit;

import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.util.stat.ICurve;

/**
 * A group type collects agents that ask to join, and clusters them into groups once per update.
 * Agents first fill groups that are still open. The rest are clustered with size-constrained
 * k-means into new groups, and groups that are not yet ready stay open for later joiners.
 */
public class OccGroupType implements IOccGroup, Serializable 
{
	static final long serialVersionUID = 1;
	private final int groupTypeID;
	
	/** Shared behavior for group members. */
	public BehaviorSim behavior;
	
	/** the maximum distance between a member and a leader needed for a group to flock */
	public final double maxDistance;
	
	/** how much time it requires to have this group flock. Less results in higher velocity targets */
	public final double slowdownTime;
	
	/** whether this group requires a leader 
	 * (for behaviors during normal operation, not during evacuation which has special group behavior) */
	public final boolean requiresLeader;

	/** randomized min number of members.
	 * 1 value per group. */
	public final ICurve minNumberOfMembers;
	
	/** randomized pref number of members.
	 * 1 value per group. */
	public final ICurve prefNumberOfMembers;
	
	/** allow lower group sizes than needed by behavior? */
	public final boolean allowSmallerGroups;
	
	private List<OccAgent> newDynamicMembers = new ArrayList<>();
	
	private Random rnd;
	
	/** whether to use an exact distance calculation during use of kmeans clusters */
	public final boolean useExactDistCalc;
	
	public final double heightMultiplier;
	
	/** whether to only assign people in the same room node to several groups */
	public final boolean restrictRoom; 
	
	public final Map<OccProfileSim, GroupCreationData> profileMap;
	private final boolean useProfileDist;
	public final OccProfileSim leaderProfile;
	
	private Integer oldMembersHash = null;
	
	private OpenGroups openGroups;
	
	private Color color;
	
	public final boolean isNoGroupType;
	
	public OccGroupType(int groupTypeID, double maxDistance, double slowdownTime, boolean requiresLeader, 
			ICurve minNumberOfMembers, ICurve prefNumberOfMembers, 
			boolean allowSmallerGroups, boolean useExactDistCalc, double heightMultiplier, 
			boolean useProfileDist, Map<OccProfileSim, GroupCreationData> profileMap, OccProfileSim leaderProfile, 
			boolean restrictRoom, Color color, boolean isNoGroupType)
	{
		this.groupTypeID = groupTypeID;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minNumberOfMembers = minNumberOfMembers;
		this.prefNumberOfMembers = prefNumberOfMembers;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactDistCalc = useExactDistCalc;
		this.heightMultiplier = heightMultiplier;
		this.useProfileDist = useProfileDist;		
		this.profileMap = profileMap;
		this.leaderProfile = leaderProfile;
		this.restrictRoom = restrictRoom;
		
		this.openGroups = new OpenGroups(this.restrictRoom);
		
		// Fixed seed: k-means, group colors and sampled sizes come from this one stream, so the
		// same inputs in the same order give the same groups. Any extra draw shifts every later
		// result.
		this.rnd = new Random();
		this.rnd.setSeed(1);
		
		this.color = color;
		
		this.isNoGroupType = isNoGroupType;
	}
	
	/**
	 * each update
	 * 
	 * @param kb
	 */
	@Override
	public void update(KB kb)
	{
		// A no-group type never clusters, so agents passed to joinDynamically only accumulate in
		// the pending list.
		if (this.isNoGroupType) return;
		cluster(kb);
	}
	
	/**
	 * thread-safe
	 * @param occ
	 */
	@Override
	public synchronized void joinDynamically(OccAgent occ)
	{
		// Only the append is synchronized, so agents may join from other threads.
		this.newDynamicMembers.add(occ);
	}
	
	/** 
	 * cluster each update, because maybe the number of new members keeps increasing 
	 * Expensive operation.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void cluster(KB kb)
	{
		// some groups may still be open. Make sure new members have a chance to join one of those groups
		// TODO - could make this happen in parallel, as is done in actual JBehavior
		// TODO - to integrate with kmeans, might need to make group size bounds "soft" bounds. Requires proof of expected behavior
		// TODO - groups should have a remainingSpace field, so they know how many more members can be added before creating new ones
		
		// sort by priority
		// FIXME could replace sorting with a PriorityQueue, but only if priority isn't dependent on elapsed sim time
		newDynamicMembers.sort((o1, o2) -> (int) Math.signum(o1.getOcc().priority - o2.getOcc().priority));
		
		// pool of agents available to join groups and then cluster
		LinkedList<OccAgent> newDynamicMembersCopy = new LinkedList<>(this.newDynamicMembers);
				
		// Members are sorted ascending by priority above. Signum keeps small gaps from truncating:
		// a difference of 0.4 gives 1, where a plain int cast would give 0. Ready groups are
		// pruned first, so only groups still short of members are offered the pool.
		openGroups.update();
		
		// Insertion order keeps rooms, and therefore clustering and random draws, in a repeatable
		// order.
		Map<ANode, LinkedList<OccAgent>> roomPartition = new LinkedHashMap<>();
		
		if (this.restrictRoom)
		{
			for (OccAgent occ : newDynamicMembersCopy)
			{
				roomPartition.compute(occ.getOcc().curNode, (k, v) -> {
					LinkedList<OccAgent> myV = (v == null ? new LinkedList<>() : v);
					myV.add(occ);
					return myV;
				});
			}
		}
		
		// TODO: to avoid splitting people up between groups until possible, can use time to determine when to 
		// move away? or use group spacing/slowdown time as requirements for joining?
		if (!this.restrictRoom)
		{
			assignToOpenGroups(newDynamicMembersCopy, null);
		}
		else
		{
			// The per-room lists are polled in place, so afterwards they hold only the agents that
			// found no open group.
			assignToOpenGroups(roomPartition);
			
			// keep only the agents that did not join an open group
			newDynamicMembersCopy.clear();
			roomPartition.values().forEach(newDynamicMembersCopy::addAll);
		}
		
		// Clustering is expensive. If the leftover pool hashes the same as the last time it was
		// clustered, clustering is skipped and the pool is kept for the next update. The first
		// update always clusters.
		int newDynamicMembersHash = newDynamicMembersCopy.hashCode();
		if (this.oldMembersHash == null || this.oldMembersHash != newDynamicMembersHash)
		{
			this.oldMembersHash = newDynamicMembersHash;
		}
		else
		{
			this.newDynamicMembers.clear();
			this.newDynamicMembers.addAll(newDynamicMembersCopy);
			return;
		}
		
		// after assigning members to open groups, now do clustering
		this.newDynamicMembers.clear();
		
		// The pending list was cleared just above, and clusterKMeans appends unclustered agents
		// back into it. Clearing after clustering would lose them.
		if (!this.restrictRoom)
		{
			clusterKMeans(kb, newDynamicMembersCopy);
		}
		else
		{
			for (ANode roomNode : roomPartition.keySet())
			{
				clusterKMeans(kb, roomPartition.get(roomNode));
			}
		}
	}
	
	private void assignToOpenGroups(Map<ANode, LinkedList<OccAgent>> roomPartition)
	{
		for (ANode roomNode : roomPartition.keySet())
		{
			assignToOpenGroups(roomPartition.get(roomNode), roomNode);
		}
	}
	
	private void assignToOpenGroups(LinkedList<OccAgent> newDynamicMembersCopy, ANode roomNode)
	{
		// TODO weird to have 2 ways to create open groups
		
		Iterator<OccGroup> openGroupsIter = this.openGroups.getIterator(roomNode);
		// Null when rooms are restricted and this room has no open groups. The agents stay in the
		// list.
		if (openGroupsIter == null) return;
		while (openGroupsIter.hasNext())
		{
			OccGroup g = openGroupsIter.next();
			List<OccAgent> failed = new ArrayList<>();
			// Agents are polled until the group is ready or the pool is empty. Rejected agents go
			// back on the tail after this group, so the next open group sees them.
			while (!g.isReady() && !newDynamicMembersCopy.isEmpty())
			{	
				OccAgent occ = newDynamicMembersCopy.poll();
				if (g.canJoin(occ))
				{
					// The agent's group is set before joining.
					occ.getOcc().occupantGroup = g;
					
					// directly join group
					g.joinInstantly(occ);
					
					// occ becomes leader if it matches the leader profile and the group has no leader yet
					if (g.leaderProfile != null && !g.hasLeader() && 
							g.leaderProfile == occ.getOcc().parentProfile)
					{
						// An agent becomes leader only if the group names a leader profile, has no
						// leader yet, and the agent's profile is that same instance.
						occ.getOcc().isGroupLeader = true;
						g.setLeader(occ);
					}
					continue;
				}
				else
				{
					failed.add(occ);
				}
			}
			
			newDynamicMembersCopy.addAll(failed);
		}
	}
	
	private void clusterKMeans(KB kb, List<OccAgent> newDynamicMembersCopy)
	{
		if (newDynamicMembersCopy.isEmpty())
		{
			return;
		}
		
		// A new k-means is run per call, sharing this type's random stream.
		SizeConstrainedKMeans kMeans = new SizeConstrainedKMeans(
				kb, newDynamicMembersCopy, minNumberOfMembers, prefNumberOfMembers, 
				allowSmallerGroups, this.useExactDistCalc, heightMultiplier, this.rnd, useProfileDist, profileMap);
		
		SizeConstrainedKMeans.ClusteringResult c = kMeans.cluster();
		Set<SizeConstrainedKMeans.Cluster> clusters = c.clusters;
		
		// keep unclustered members for the next update
		newDynamicMembers.addAll(c.unClusteredOccs);
		
		Set<OccGroup> groups = new LinkedHashSet<>();
		
		// cluster = group
		int groupId = kb.getOccupantGroups().size();
		for (SizeConstrainedKMeans.Cluster cl: clusters)
		{
			OccGroup g = createGroup(cl, kb, groupId++);
			// A group still short of members stays open. With rooms restricted, OpenGroups files
			// it under its first member's current node.
			if (!g.isReady())
			{
				this.openGroups.add(g);
			}
			groups.add(g);
		}
		
		kb.addOccupantGroups(groups);
	}
	
	private OccGroup createGroup(SizeConstrainedKMeans.Cluster cl, KB kb, int groupId)
	{
		List<OccAgent> members = cl.getMembers();
		
		Integer minSize = null;
		Map<OccProfileSim, Integer> minSizeMap = null;
		Map<OccProfileSim, Integer> prefSizeMap = null;
		
		if (!this.useProfileDist)
		{
			// Without smaller groups allowed, the minimum size is the preferred size.
			minSize = (this.allowSmallerGroups ? cl.getMinSize() : cl.getPrefSize());
		}
		else
		{
			minSizeMap = new LinkedHashMap<>();
			prefSizeMap = new LinkedHashMap<>();
			for (OccProfileSim p : cl.profileMap.keySet())
			{
				SizeConstrainedKMeans.ClusterProfileData d = cl.profileMap.get(p);
				
				// The same rule applies per profile: the minimum falls back to the preferred count
				// unless smaller groups are allowed.
				minSizeMap.put(p, (d.allowSmallerGroups ? d.minNumberOfMembers.intValue() : d.prefNumberOfMembers));
				prefSizeMap.put(p, d.prefNumberOfMembers);
			}
		}
		
		// get a new color for the group
		Color myColor = new Color(this.rnd.nextInt(256), this.rnd.nextInt(256), this.rnd.nextInt(256));
		
		// The random color above takes three draws from the shared stream.
		OccGroup group = new OccGroup(groupId, maxDistance, slowdownTime, requiresLeader, 
				minSize, minSizeMap, prefSizeMap, leaderProfile, myColor, this.color);
		
		// create group and set leader
		group.type = this;
		
		// TODO determine leader
		if (requiresLeader)
		{
			// TODO if no leader, create one
			OccAgent leader = findLeader(members, kb);
			// No member may match the leader profile, in which case the group starts without a
			// leader.
			if (leader != null)
			{
				leader.getOcc().isGroupLeader = true;
				group.setLeader(leader);
			}
		}
		
		for (OccAgent occ: members)
		{
			// The agent's group is set before joining, and one update runs afterwards to settle
			// leader and state.
			occ.getOcc().occupantGroup = group;
			group.joinDynamically(occ);
		}
		
		// do one update, because group might not have a leader yet
		group.update(kb);
		
		return group;
	}
	
	/**
	 * Creates a group with no members, sized by sampling the preferred-size curves, and registers
	 * it in kb with the next id. It is not added to the open groups.
	 */
	public OccGroup createEmptyGroup(KB kb)
	{
		Color myColor = new Color(this.rnd.nextInt(256), this.rnd.nextInt(256), this.rnd.nextInt(256));
		OccGroup group;
		if (this.useProfileDist)
		{
			int groupSize = 0;
			Map<OccProfileSim, Integer> prefSizeMap = new LinkedIdentityHashMap<>();
			
			for (OccProfileSim p : this.profileMap.keySet())
			{
				ICurve c = this.profileMap.get(p).prefNumberOfMembers;
				double s = c.getValue(this.rnd).getValue(Unit.ONE);	// TODO unit for any stat should be a dimensionless ratio
				
				// Sampled sizes are rounded, and profiles that round to 0 or less are left out.
				// Samples of 2.6 and 0.4 give sizes 3 and none, for a total of 3.
				int sI = (int)Math.round(s);
				if (sI > 0)
				{
					groupSize += sI;
					
					prefSizeMap.put(p, sI);
				}
			}
			
			// The same map serves as both the minimum and the preferred sizes per profile.
			group = new OccGroup(kb.getOccupantGroups().size(), this.maxDistance, this.slowdownTime,
					this.requiresLeader, groupSize, prefSizeMap, prefSizeMap, this.leaderProfile, myColor, this.color);
		}
		else
		{
			int groupSize = (int)Math.round(this.prefNumberOfMembers.getValue(this.rnd).getValue(Unit.ONE));
			group = new OccGroup(kb.getOccupantGroups().size(), this.maxDistance, this.slowdownTime,
					this.requiresLeader, myColor, this.color);
			// The rounded sample is used as the minimum size.
			group.setMinSize(groupSize);
		}
		kb.addOccupantGroups(Collections.singleton(group));
		return group;
	}
	
	/** returns the member with highest priority that satisfies leader criteria. null if none exists */
	private OccAgent findLeader(List<OccAgent> members, KB kb)
	{
		// TODO use occ.changePriority use to find priority of agent
		OccAgent leader = null;
		// Comparison is strict, so ties keep the earliest member, and a NaN priority never wins.
		// With no leader profile, any member qualifies.
		double curMax = -Double.MAX_VALUE;
		
		for (OccAgent occ: members)
		{
			// is leader?
			double priority = occ.getPriority(kb);
			if (priority > curMax)
			{
				if (this.leaderProfile == null || occ.getOcc().parentProfile == this.leaderProfile)
				{
					leader = occ;
					curMax = priority;
				}
			}
		}
		
		return leader;
	}

	@Override
	public int getID()
	{
		return this.groupTypeID;
	}

	@Override
	public boolean requiresLeader()
	{
		return this.requiresLeader;
	}

	@Override
	public BehaviorSim getBehavior()
	{
		return this.behavior;
	}

	@Override
	public double getMaxDistance()
	{
		return this.maxDistance;
	}

	@Override
	public double getSlowdownTime()
	{
		return this.slowdownTime;
	}

	@Override
	public Color getColor()
	{
		return this.color;
	}
	
	public static class GroupCreationData implements Serializable 
	{ 
		static final long serialVersionUID = 1;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;
		
		public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers)
		{ 
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		} 
	}
	
	/**
	 * Exactly one container is in use: the flat set when rooms are not restricted, or the per-room
	 * map otherwise.
	 */
	public static class OpenGroups implements Serializable
	{
		static final long serialVersionUID = 1;
		public final Set<OccGroup> openGroups;
		public final LinkedHashMap<ANode, Set<OccGroup>> openGroupsMap; 
		private final boolean restrictRoom;
		
		public OpenGroups(boolean restrictRoom)
		{
			this.restrictRoom = restrictRoom;
			
			if (!this.restrictRoom)
			{
				this.openGroups = new LinkedHashSet<>();
				this.openGroupsMap = null;
			} 
			else
			{
				this.openGroups = null;
				this.openGroupsMap = new LinkedHashMap<>();
			}
		}
		
		public void add(OccGroup group)
		{
			if (!this.restrictRoom)
			{
				this.openGroups.add(group);
			}
			else
			{ 
				// A group is filed under its first member's node at the time it is added, so it
				// needs at least one member.
				ANode roomNode = group.getMembers().iterator().next().getOcc().curNode;
				
				this.openGroupsMap.compute(roomNode, (k, v) -> {
					Set<OccGroup> myV = (v == null ? new LinkedHashSet<>() : v);
					myV.add(group);
					
					return myV;
				});
			}
		}
		
		/**
		 * remove ready groups from openGroups
		 */
		private void update()
		{
			
			// Ready groups are collected first and removed after iterating, so the set is not
			// changed during the loop. Emptied room sets stay in the map.
			Consumer<Set<OccGroup>> f = groupSet -> {
				List<OccGroup> groupsToRemove = new ArrayList<>();
				for (Iterator<OccGroup> iter = groupSet.iterator(); iter.hasNext();)
				{
					OccGroup g = iter.next();
					if (g.isReady())
					{
						groupsToRemove.add(g);
					}
				}
				groupSet.removeAll(groupsToRemove);
			};
			
			if (!this.restrictRoom)
			{
				f.accept(this.openGroups);
			}
			else
			{
				for (ANode roomNode : this.openGroupsMap.keySet())
				{
					f.accept(this.openGroupsMap.get(roomNode));
				}
			}
		}
		
		public Iterator<OccGroup> getIterator(ANode roomNode)
		{
			// A null room is only valid when rooms are not restricted; the flat set is null
			// otherwise.
			if (roomNode == null) 
			{
				return this.openGroups.iterator();
			}
			else if (this.openGroupsMap.containsKey(roomNode))
			{
				return this.openGroupsMap.get(roomNode).iterator();
			}
			
			return null;
		}
	}
}
