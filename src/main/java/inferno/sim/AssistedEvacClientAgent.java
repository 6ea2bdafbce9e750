package inferno.sim;

import common.geom.Trig;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 *	leader of an assisted evacuation formation
 *		helper agents reserve spots around this agent and attach to them
 *		the leader only moves once the formation is complete, or when it does not need assistance
 */
public class AssistedEvacClientAgent implements IAgent, IFormationLeaderAgent, Serializable
{
	static final long serialVersionUID = 1L;

	private Occupant occ;
	/**
	 * Transient fields that refer to other agents are saved by writeSelfRefData instead of default
	 * serialization.
	 */
	private transient OccAgent [] attachedAgents;
	private int requiredAttachedAgentsCount;
	private int reservedSpotsCount;
	private boolean isFullyOccupied = false;
	private boolean isUnoccupied = true;
	private boolean detach = false;

	//	separate because there can be multiple spots reserved waiting for assignment
	private final TriPoint [] attachedAgentsPositions;
	private transient List< Pair< OccAgent, Double > > reservations;
	private transient Map< OccAgent, Integer > reservedSpots;

	private int attachedAgentsCount;
	private transient Map< OccAgent, Integer > indexMap;

	//	free spot indices handed out to reservations
	private PriorityQueue< Integer > remainingFreeAttachedAgentsPositions;
	private transient Map< DoorQueue, DoorCrossing > freePassDoors;

	private OccAgent agent;
	private List< Point3d > staticAttachedAgentsPositions;
	private KB kb;
	private boolean willEnd = false;

	/**
	 *	create a client agent with the given parameters
	 */
	public AssistedEvacClientAgent( Occupant occ,
	final OccAgent agent,
	List< Point3d > staticAttachedAgentsPositions,
	KB kb )
	{
		this.occ = occ;
		this.agent = agent;
		this.staticAttachedAgentsPositions = staticAttachedAgentsPositions;
		this.kb = kb;

		this.requiredAttachedAgentsCount = this.staticAttachedAgentsPositions.size();

		this.attachedAgentsPositions = new TriPoint[ requiredAttachedAgentsCount ];
		// Every slot starts as one shared TriPoint at infinity with no triangle. The first
		// position update therefore never reuses it and traces only from the leader.
		Arrays.fill( this.attachedAgentsPositions,
			new TriPoint( null, new Point3d(
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY ) ) );

		this.attachedAgents = new OccAgent[ this.requiredAttachedAgentsCount ];
		this.reservations = new ArrayList<>();
		this.reservedSpots = new ConcurrentHashMap<>();
		this.indexMap = new IdentityHashMap<>();
		this.freePassDoors = new HashMap<>();

		// init reads occ, agent, the static offsets and the maps, so it must run after all of them
		// are assigned.
		this.init( kb, kb.getParams() );
	}

	/**
	 *	write the transient, self-referencing data
	 */
	public void writeSelfRefData( ObjectOutputStream stream )
		throws IOException
	{
		// The order of these writes must match the read order in readSelfRefData exactly.
		stream.writeObject( this.attachedAgents );
		stream.writeObject( this.freePassDoors );
		stream.writeObject( this.reservations );
		stream.writeObject( this.reservedSpots );
		stream.writeObject( this.indexMap );
	}

	/**
	 *	ditto restore
	 */
	@SuppressWarnings( "unchecked" )
	public void readSelfRefData( ObjectInputStream stream )
		throws IOException, ClassNotFoundException
	{
		this.attachedAgents = ( OccAgent [] )stream.readObject();
		this.freePassDoors = ( Map< DoorQueue, DoorCrossing > )stream.readObject();
		this.reservations = ( List< Pair< OccAgent, Double > > )stream.readObject();
		this.reservedSpots = ( Map< OccAgent, Integer > )stream.readObject();
		this.indexMap = ( Map< OccAgent, Integer > )stream.readObject();
	}

	/**
	 *	assign pending reservations, then move the spots along with the leader
	 */
	public void preMoveAssistedEvacClients( KB kb )
	{
		// Reservations are resolved first, so agents that were just granted a spot are already
		// used when their spot is traced below.
		this.resolveReservations();

		Predicate< PathChange > filter = Filters.alwaysTrue();
		OccAgent.UpdatePacket packet = this.agent.getUpdatePacket();
		if ( packet != null )
		{
			// The spots obey the same transient path filter as the leader's current seek.
			filter = packet.seek.transientPathFilter;
		}
		this.updateAttachedAgentsPositions( kb, this.occ.loc, this.occ.orient, filter );
	}

	/**
	 *	helpers let go once the leader is heading to an exit and is about to reach it
	 */
	private boolean shouldHelpersDetach( KB kb )
	{
		// Helpers detach only when someone is attached, the current goal is an exit, and the
		// remaining path is shorter than the leader's enclosing radius plus 1.
		if ( attachedAgentsCount != 0
			&& AiUtil.getCurrentGoal( this.agent ).getGoal() instanceof ExitGoal
			&& this.agent.getPathFollow().getRemainingDistance( this.agent, true )
				< ( this.occ.bodyShape.getEnclosingRadius()+1 ) )
			return true;

		return false;
	}

	/**
	 *	in ascending order of the requested value, ties broken by higher agent priority,
	 *		assign each requesting occ a free spot
	 */
	private void resolveReservations()
	{
		this.reservations.sort( new Comparator< Pair< OccAgent, Double > >()
		{
			@Override
			public int compare( Pair< OccAgent, Double > left, Pair< OccAgent, Double > right )
			{
				int c;

				//	test for infinity
				if ( Double.isInfinite( left.v2 ) && Double.isInfinite( right.v2 ) )
				{
					c = 0;
				}
				else
				{
					//	compare with a small tolerance
					c = theUtil.compare( left.v2, right.v2, .000001 );
				}

				//	if same value, then determine priority
				if ( c == 0 )
				{
					//	pick the higher priority one of agent
					c = -Double.compare( left.v1.getOcc().priority, right.v1.getOcc().priority );
				}

				return c;
			}
		} );

		for ( Pair< OccAgent, Double > resv : this.reservations )
		{
			OccAgent occ = resv.v1;

			//	take up to the required number of positions
			//	the priority queue contains only free positions
			if ( this.reservedSpotsCount == this.requiredAttachedAgentsCount )
				break;

			// An agent that already holds a spot, or asked twice, gets no second one.
			if ( this.reservedSpots.get( occ ) != null )
				continue;

			if ( this.remainingFreeAttachedAgentsPositions.isEmpty() )
				break;

			int ix = this.remainingFreeAttachedAgentsPositions.poll().intValue();
			++this.reservedSpotsCount;
			this.reservedSpots.put( occ, ix );
		}

		// Requests that were not granted are discarded. An agent must request again on a later
		// step.
		this.reservations.clear();
	}

	@Override
	public boolean init( KB kb, Param param )
	{
		// The queue always hands out the lowest free index first. Freed indices go back in through
		// cancelReservation.
		this.remainingFreeAttachedAgentsPositions = new PriorityQueue<>();

		Predicate< PathChange > filter = Filters.alwaysTrue();

		this.updateAttachedAgentsPositions( kb,
			this.occ.loc, this.occ.orient, filter );

		// Initially all spots are free.
		for ( int i = 0; i < this.attachedAgentsPositions.length; ++i )
			this.remainingFreeAttachedAgentsPositions.add( i );

		// dt 0 only sets the occupancy flags, the leader link and canMove. It does not advance
		// anything.
		this.update( kb, param, 0 );

		return true;
	}

	/**
	 *	given a center point and orientation, get the corresponding location for an agent to reside
	 *	the static formation offset is moved to the origin, rotated by the facing
	 *		and then traced onto the mesh
	 */
	public TriPoint getDesiredHelperPosition( final KB kb,
	final Point3d origin,
	final Vector3d facing,
	int index,
	final OccAgent occ,
	final TriPoint desiredPos,
	final Predicate< PathChange > filter )
	{
		BiFunction< TriPoint, Point3d, TriPoint > findPoint = ( ( TriPoint from, Point3d to ) -> {
			Predicate< PathChange > newFilter = filter;

			Pair< WingedEdge, DoorDir > door = this.agent.getTargetDoor( false );
			Predicate< PathChange > doorFilter = null;
			// While the leader heads for a door, the spot trace is further limited to edges that
			// pass this OR test. It is ANDed with the caller's filter.
			if ( door != null )
			{
				doorFilter = Filters.or(
					PathFilters.filterEdges( EdgeFilters.rejectAllFlowrateDoors( kb ) ),
					PathFilters.acceptDoorDir( door.v1, door.v2 ) );

				newFilter = Filters.and( filter, doorFilter );
			}

			// The trace always starts from the leader's location.
			TriPoint current = this.findPointOnMesh( this.agent.getLoc(), to, occ, newFilter );

			// When the previous spot lies on the mesh, a second trace starts from it. Whichever
			// result lands closer to the target wins, and ties go to the leader trace. This keeps
			// spots from jumping between steps.
			if ( occ != null && from != null && from.tri != null )
			{
				//	reducing the variability
				double dcurrent = Util.dist2d( current.p, to );

				TriPoint cur = this.findPointOnMesh( from, to, occ, newFilter );
				double dcur = Util.dist2d( cur.p, to );

				current = dcurrent <= dcur ? current : cur;
			}

			return current;
		} );

		Point3d newPoint = this.staticAttachedAgentsPositions.get( index );
		// The static offset is relative to the leader. It is shifted onto the origin and then
		// rotated about it by the facing angle.
		Point3d formationPoint = new Point3d( newPoint );
			formationPoint.add( origin );

		PolygonShape.rotatePoint( formationPoint, origin,
			Trig.angle( new Vector3d( 1, 0, origin.z ), facing ) );

		// If the target point has not moved and the old spot is on the mesh, the old spot is
		// reused without tracing.
		if ( formationPoint.equals( desiredPos.p ) && desiredPos.tri != null )
			return desiredPos;

		TriPoint targetPoint = findPoint.apply( desiredPos, formationPoint );
		return targetPoint;
	}

	/**
	 *	calls get desired helper position for every spot
	 *		using the last positions as a starting point
	 */
	private void updateAttachedAgentsPositions( KB kb, Point3d origin, Vector3d direction,
		Predicate< PathChange > filter )
	{
		//	track which spots are reserved as well
		final OccAgent [] reservedOccs = new OccAgent[ this.staticAttachedAgentsPositions.size() ];

		for ( Map.Entry< OccAgent, Integer > entry : this.reservedSpots.entrySet() )
		{
			// Each reserved index maps to its holder, so a spot with no attached agent is still
			// traced with its reserving agent's radius.
			reservedOccs[ entry.getValue().intValue() ] = entry.getKey();
		}

		for ( int i = 0; i < this.staticAttachedAgentsPositions.size(); i++ )
		{
			TriPoint prev = this.attachedAgentsPositions[ i ];
			OccAgent occ = this.attachedAgents[ i ];

			// An attached agent takes precedence. With neither, occ is null and the spot becomes
			// the raw formation point with no triangle.
			if ( occ == null )
				occ = reservedOccs[ i ];

			this.attachedAgentsPositions[ i ] = this.getDesiredHelperPosition( kb,
				origin, direction, i, occ, prev, filter );
		}
	}

	/**
	 *	attach the given agent to the spot given by the position source
	 */
	public synchronized boolean attachAgent( OccAgent occ, ITpSource position )
	{
		// Helpers may hold a backup source. Only its desired part identifies the spot.
		if ( position instanceof ITpSource.BackupTpSource )
			position = ( ( ITpSource.BackupTpSource )position ).desired;
		assert( position instanceof AttachmentTpSrc );

		// Any other source is refused when assertions are disabled.
		if ( !( position instanceof AttachmentTpSrc ) )
			return false;

		AttachmentTpSrc sub = ( AttachmentTpSrc )position;
		int ix = sub.ix;
		assert( ix != -1 );

		// The reservation for ix stays in reservedSpots. It is only released when the agent
		// detaches through cancelReservation.
		this.attachedAgents[ ix ] = occ;
		this.indexMap.put( occ, ix );

		//	this guy is NOT free to do what he wants
		//		he is supposed to stick close to the leader
		occ.getOcc().isPassive = true;
		occ.getOcc().formationLeader = this;

		++this.attachedAgentsCount;

		return true;
	}

	public boolean isFullyOccupied()
	{
		return this.isFullyOccupied;
	}

	public boolean isUnoccupied()
	{
		return this.isUnoccupied;
	}

	public boolean shouldDetach()
	{
		return this.detach
			|| this.agent.isDone();
	}

	/**
	 *	set the state to unfilled and remove the occupant from list
	 */
	public synchronized void detachAgent( OccAgent occ )
	{
		for ( int i = 0; i < this.attachedAgents.length; i++ )
		{
			if ( this.attachedAgents[ i ] == null )
				continue;

			// Only the first matching slot is cleared.
			if ( this.attachedAgents[ i ].equals( occ ) )
			{
				this.attachedAgents[ i ] = null;
				this.indexMap.remove( occ );
				occ.getOcc().isPassive = false;
				occ.getOcc().formationLeader = null;
				this.attachedAgentsCount--;

				//	they could also be in a reserved spot
				this.cancelReservation( occ );
				break;
			}
		}

		//	once the formation is unoccupied, refresh movement and mark it as ending
		if ( this.attachedAgentsCount == 0 )
		{
			this.updateMovement();

			this.willEnd = true;
		}
	}

	/**
	 *	the occupants request a spot, and depending on priority they may get one
	 */
	public synchronized void requestReservation( OccAgent occ, double timeOfRequest )
	{
		// Requests are only collected here and are granted later in preMoveAssistedEvacClients.
		// The value is the ordering key, and lower goes first.
		this.reservations.add( new Pair< OccAgent, Double >( occ, timeOfRequest ) );
	}

	/**
	 *	cancel any reservations from occ
	 */
	public synchronized boolean cancelReservation( OccAgent occ )
	{
		Integer ix = this.reservedSpots.get( occ );
		if ( ix != null )
		{
			this.reservedSpots.remove( occ );
			--this.reservedSpotsCount;
			this.remainingFreeAttachedAgentsPositions.add( ix );

			return true;
		}

		return false;
	}

	/**
	 *	get the reserved spot for occ
	 */
	public AttachmentTpSrc getReservedSpot( OccAgent occ )
	{
		Integer ix = this.reservedSpots.get( occ );
		if ( ix == null )
			return null;

		// The source copies the spot's position at creation time. Later position updates replace
		// the array entry, so a new source is needed to follow the moving formation.
		return new AttachmentTpSrc( this, ix.intValue() );
	}

	/**
	 *	get the reserved spot with the agent's own location as fallback,
	 *		or null if no spot is reserved
	 */
	public ITpSource getReservedSpotWithBackup( OccAgent occ )
	{
		AttachmentTpSrc desired = this.getReservedSpot( occ );
		if ( desired == null )
			return null;

		return new ITpSource.BackupTpSource(
			desired, new ITpSource.AgentTpSource( occ ) );
	}

	/**
	 *	get the position assigned to the attached occupant
	 */
	public synchronized ITpSource getAttachedAgentsPos( OccAgent occ )
	{
		Integer ix = this.indexMap.get( occ );
		// occ must be attached. Otherwise the unboxing below throws when assertions are off.
		assert( ix != null );

		return new AttachmentTpSrc( this, ix.intValue() );
	}

	/**
	 * True if the agent in question is participating in the formation
	 */
	public boolean isAttached( OccAgent occ )
	{
		return this.getAttachedSpot( occ ) != -1;
	}

	/**
	 *	return the index of the assigned seat, or -1
	 */
	public int getAttachedSpot( OccAgent occ )
	{
		int i = 0;
		for ( OccAgent assigned : this.attachedAgents )
		{
			if ( Objects.equals( assigned, occ ) )
				return i;

			++i;
		}

		return -1;
	}

	/**
	 *	position source for one spot of the formation
	 */
	public static class AttachmentTpSrc implements ITpSource,
		Serializable
	{
		private static final long serialVersionUID = 1L;
		public final AssistedEvacClientAgent agent;
		public final int ix;
		public final TriPoint loc;

		public AttachmentTpSrc( AssistedEvacClientAgent agent, int ix )
		{
			this.agent = agent;
			this.ix = ix;
			this.loc = agent.attachedAgentsPositions[ ix ];
		}

		@Override
		public boolean equals( Object o )
		{
			return o == this ||
				( o instanceof AttachmentTpSrc
					&& ( ( AttachmentTpSrc )o ).agent == this.agent
					&& ( ( AttachmentTpSrc )o ).ix == this.ix );
		}

		@Override
		public int hashCode()
		{
			// The hash is based on the leader's identity and the index, which matches equals.
			return 0x11238be ^ ( System.identityHashCode( agent ) + ix );
		}

		@Override
		public TriPoint getTriPoint()
		{
			return this.loc;
		}
	}

	/**
	 *	get the set of agents holding reservations
	 */
	public Set< OccAgent > getReservedSpots()
	{
		// This is a live key view of the concurrent map, not a copy.
		return this.reservedSpots.keySet();
	}

	/**
	 *	return true if some, but not all, spots are reserved
	 */
	public boolean isPartiallyReserved()
	{
		// With zero required spots this is false, and isFullyReserved is true.
		return this.reservedSpotsCount > 0
			&& this.reservedSpotsCount < this.requiredAttachedAgentsCount;
	}

	/**
	 *	return true if all spots are reserved
	 */
	public boolean isFullyReserved()
	{
		return this.reservedSpotsCount == this.requiredAttachedAgentsCount;
	}

	/**
	 *	number of spots not yet reserved
	 */
	public int getMissingReservationCount()
	{
		return this.requiredAttachedAgentsCount - this.reservedSpotsCount;
	}

	/**
	 *	number of spots not yet attached
	 */
	public int getMissingAttachedAgentsCount()
	{
		return this.requiredAttachedAgentsCount - this.attachedAgentsCount;
	}

	/**
	 *	counts just occ that's attached
	 */
	public int getAttachedAgentsCount()
	{
		return this.attachedAgentsCount;
	}

	/**
	 *	return the number of agents required for this formation
	 */
	public int getRequiredAttachedAgentsCount()
	{
		return this.requiredAttachedAgentsCount;
	}


	@Override
	public List< OccAgent > getFormation()
	{
		ArrayList< OccAgent > list = new ArrayList<>();
		this.getFormation( list::add );
		return list;
	}

	public void getFormation( Consumer< OccAgent > callback )
	{
		// The leader is always reported first, followed by the attached helpers in spot order.
		callback.accept( this.agent );
		for ( OccAgent occ : this.attachedAgents )
			if ( occ != null )
				callback.accept( occ );
	}

	@Override
	public int getFormationSize()
	{
		return this.getFormation().size();
	}

	/**
	 *	if this formation encounters a door, they will allow all who are part of the formation
	 *		through the door
	 */
	@Override
	public void formationCrossingDoor( DoorQueue queue, OccAgent occ, DoorDir doorDir )
	{
		// The first crossing at a door records every current member as not yet through.
		DoorCrossing dc = this.freePassDoors.get( queue );
		if ( dc == null )
		{
			List< OccAgent > both = new ArrayList<>( Arrays.asList( this.attachedAgents ) );
			both.removeIf( Objects::isNull );
			both.add( this.agent );

			dc = new DoorCrossing( both, doorDir );
			this.freePassDoors.put( queue, dc );
		}

		// Crossing in the recorded direction marks a member through, and the opposite direction
		// unmarks it.
		if ( doorDir.equals( dc.doorDir ) )
			dc.addCrossing( occ );
		else
			dc.removeCrossing( occ );

		// The free pass ends once everyone is through or everyone has backed out.
		if ( dc.allCrossed() || dc.allBackedUp() )
			this.freePassDoors.remove( queue );
	}

	@Override
	public boolean isFreePassDoor( DoorQueue queue )
	{
		return this.freePassDoors.containsKey( queue );
	}

	@Override
	public boolean isPartiallyInNodeFormation( ANode node )
	{
		return this.getFormation().stream()
			.anyMatch( ( occ ) -> Objects.equals( occ.getOcc().curNode, node ) );
	}

	@Override
	public boolean formationInLimitedNode()
	{
		List< OccAgent > formation = this.getFormation();

		if ( formation.isEmpty() )
			return false;

		for ( OccAgent occ : formation )
		{
			// Integer.MAX_VALUE means the node has no occupant limit.
			if ( occ.getOcc().curNode.getMaxOccupants() != Integer.MAX_VALUE )
				return true;
		}

		return false;
	}

	/**
	 *	trace a shape from the given point toward the destination, sliding along boundaries,
	 *		and return the closest reachable point on the mesh
	 */
	private TriPoint findPointOnMesh( TriPoint loc,
		Point3d destination,
		OccAgent agent,
		Predicate< PathChange > filter )
	{
		Mesh mesh = this.kb.getMesh();

		//	without an agent there is nothing to trace, use the raw destination
		if ( agent == null )
			return new TriPoint( null, destination );

		double fellowruntimeRadius = agent != null ? agent.getGeometryRadius() : Double.POSITIVE_INFINITY;
		// The trace uses the smaller of the two radii, so the spot fits both the leader and the
		// helper.
		double runtimeRadius = Math.min( this.agent.getGeometryRadius(), fellowruntimeRadius );

		// EPSILON is the distance at which the destination counts as reached.
		final double extra = 1;
		final double EPSILON = 0.1;

		TriPoint ntpt = loc;

		Vector3d v = Util3D.vector( loc.p, destination );
			// The trace works in the plane only, and height is ignored.
			v.z = 0;

		double ldd = v.length();
		while ( ldd > EPSILON )
		{
			Mesh.ShapeTrace st = mesh.traceMovingShape(
				ntpt, v, filter, extra,
				new CylinderShape( ntpt.p, runtimeRadius, 0, v, this.occ.id ) );

			if ( st == null )
				return ntpt;

			double dtmp = Util.dist2d( st.loc.p, destination );
			// The trace stops as soon as a step fails to get strictly closer. It then returns the
			// last point that was reached.
			if ( dtmp >= ldd )
				return ntpt;

			if ( dtmp <= EPSILON )
				return st.loc;

			ntpt = st.loc;
			ldd = dtmp;

			Vector3d vntpt = Util3D.vector( ntpt.p, destination );
			vntpt.z = 0;

			if ( st.boundary != null )
			{
				// The remaining vector is slid along the boundary that stopped the trace, so the
				// next step follows the wall.
				WallSlider sliderNew = new WallSlider( ntpt.p, filter,
					Collections.singletonList( st.boundary ) );
				vntpt = sliderNew.slide( vntpt, false );
			}

			v = vntpt;
		}

		return ntpt;
	}

	@Override
	public boolean isDone()
	{
		return false;
	}

	@Override
	public void preMove( KB kb, Param args, double dt )
	{
	}

	@Override
	public void update( KB kb, Param args, double dt )
	{
		// These flags are only refreshed here. The getters return the values from the last update.
		this.isFullyOccupied = this.attachedAgentsCount == this.requiredAttachedAgentsCount;
		this.isUnoccupied = this.attachedAgentsCount == 0;

		if ( this.attachedAgentsCount == 0 )
		{
			// The leader's own formationLeader points at itself while it has helpers, and is
			// cleared when it has none.
			if ( this.occ.formationLeader == this )
				this.occ.formationLeader = null;
		}
		else
		{
			assert( this.occ.formationLeader == null || this.occ.formationLeader == this ) :
				String.format( "Formation leader unexpectedly set to %s",
					this.occ.formationLeader.getName() );

			if ( this.occ.formationLeader == null )
				this.occ.formationLeader = this;
		}

		this.updateMovement();
	}

	private void updateMovement()
	{
		if ( this.shouldHelpersDetach( this.kb ) )
		{
			// Once set, detach is never reset in this class.
			this.detach = true;
			this.reservedSpots.clear();
		}

		// The leader waits in place until its formation is full. The exceptions are when it needs
		// no assistance or when the helpers are detaching.
		boolean move = !this.occ.requiresAssistance
			|| this.isFullyOccupied()
			|| this.detach;

		this.agent.setCanMove( move );
	}

	@Override
	public String getName()
	{
		return this.agent.getName();
	}

	@Override
	public OccAgent getOccAgent()
	{
		return this.agent;
	}

	@Override
	public int getFormationCorrespondingOccCount()
	{
		int result = 0;
		for ( OccAgent occ : this.getFormation() )
			result += occ.getCorrespondingOccCount();

		return result;
	}

	public Occupant getOcc()
	{
		return this.getOccAgent().getOcc();
	}

	public boolean willEnd()
	{
		return this.willEnd;
	}

	private static class DoorCrossing implements
		Serializable
	{
		static final long serialVersionUID = 1L;
		private HashMap< OccAgent, Boolean > passedThrough;
		private DoorDir doorDir;

		public DoorCrossing( List< OccAgent > occs, DoorDir doorDir )
		{
			this.passedThrough = new HashMap<>();
			this.doorDir = doorDir;
			for ( OccAgent occ : occs )
				this.passedThrough.put( occ, false );
		}

		public boolean allCrossed()
		{
			for ( boolean b : this.passedThrough.values() )
				if ( !b )
					return false;

			return true;
		}

		public boolean allBackedUp()
		{
			for ( boolean b : this.passedThrough.values() )
				if ( b )
					return false;

			return true;
		}

		public void addCrossing( OccAgent occ )
		{
			this.passedThrough.put( occ, true );
		}

		public void removeCrossing( OccAgent occ )
		{
			this.passedThrough.put( occ, false );
		}
	}
}
