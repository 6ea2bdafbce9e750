package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccAnim;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.theUtil;

/**
 * This class is the top-level container class for the simulation configuration.
 *
 * It is a place to hold the parameters and data structures needed by a simulation, and
 * also provides some simulation execution functionality such as thread pools and
 * management of the inter-agent interaction (e.g. overlap tests, door queues).
 */
public class KB implements Serializable{
	/** The serial version UID */
	static final long serialVersionUID = 1L;
	
	/** Enables path debugging when the DEBUG_PATHS system property is set. */
	public static final boolean DEBUG_PATHS=System.getProperty("DEBUG_PATHS")!=null;
	
	/** Enables steering debugging when the DEBUG_STEERING system property is set. */
	public static final boolean DEBUG_STEERING=System.getProperty("DEBUG_STEERING")!=null;
	
	private static final Logger LOGGER = Logger.getLogger(KB.class.getName());
	
	/**
	 *  Used to shuffle the order in which queuing doors are updated. Deterministic random
	 *  since the seed is fixed.
	 */
	private Random Q_SHUFFLER=new Random(1000);
	
	/** The random number generator to be used for generating random numbers for all occupants. */
	private Random agentsRandomCreator=new Random(1);
	
	private final Param d_param; //Program parameters
    private Estimate d_pathEstimates; //estimate of path and evacuation time for occ to leave region, used for occ behavior selection
    private final List<ANode> d_nodes; //Nodes (areas) represented the 'logical' geometry of the building
    private final List<ANode> d_stairNodes; //Representation of all the stair nodes in the navigation mesh
    private final List<ANode> d_doorNodes; //These Nodes correspond to doors
    private final List<DoorQueue> d_doors; //These DoorQueue(s) correspond to doors
    private final Set<ANode> d_queuingDoors; //door nodes whose queues are updated each step
    private final List<Occupant> d_occs; //Occupant initial data
    private final List<OccAgent> d_agents; //ALl the OccAgent data needed to represent the current simulation run.
    private final Map<Integer,OccAgent> d_allAgentsEver; //keeps track of all agents that have been in the model
    private final OccLocator d_occFinder; //Collision/overlap avoidance management
    private final ElevatorControl d_elevatorSched; //elevator scheduling
    private final List<Blockage> d_blockages;
    private final List<Obscuration> d_obscurations;
    private final BitSet d_obscurationIds;
    private final List<AppearanceMod> d_appearanceMods;
    private final BitSet d_appModIds;
    private final List<Camera> d_cameras;
    private final List<CameraAgent> d_camAgents;
    private final CycleBreaker d_cycleBreaker; //manages state injection for cycle breaking
    private final List<Region> d_densityRegions; //user specified areas to track density
    private final Map<PredefTag, Tag> d_predefTags; //predefined room tags
    private final List<Tag> d_tags;
    private final Set<Tag> d_roomTags; //should contain tags in ANodes only
	private final BitSet d_occIds = new BitSet();
	private transient Map<String, List<Blockage>> d_blockageNameCache;
	private transient Map<Integer, ANode> d_animatedNodesCache = null;
	private transient Map<Integer, Obscuration> d_obscurationIdCache = null;
    private transient MTListProcessorPool d_threadPool;
    
    private final List<Object> d_meta; //various bits of version data stored here if available/read
    
    private transient IProps d_dbgProps; //debug properties

    private double d_simTime; //simulation time, abstracted from any clock the simulation might be running on
    private double d_maxInUseVel = Double.NaN; //current max velocity among all the agents
    private double d_dt; //simulation time step
    private final Vector3d d_gravityAccel; //for gravity
    private Mesh d_navMesh; //currently unused
    private Mesh d_geomMesh; //spatial representation of the building
    private final NavigableMap<Double, EngineOp> d_events; //operations/tasks in queue to be run
    private final OccStats d_occStats; //statistics about occupant's behaviors and what they've seen while they've been in the building
    private boolean d_forceIdle; //forces the simulation to be treated as idle
    private KbLink d_fdsOutputData; //a link to the physical processes being simulated
    private OccEnvData d_occEnvData; //more physical processes--associated with occupant's interaction with the environment
    private List<AssistedEvacTeam> d_assistedEvacuationData;
    private List<OccGroup> d_occupantGroups;
    private List<OccGroupType> d_occupantGroupTypes;
    private List<OccSource> d_occSources;
    private Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedMap;
    private double d_minOccArea;
    private Random d_occSourceRandom;
    private transient ExecutorService d_movementGroupExecutor;
    private List<String> d_scripts;
    
    /**
     * OccProfileSim shared by all controlled occupants.
     */
    private final static OccProfileSim s_controlledProfile = new OccProfileSim();
    
    /** Initialize a clean model for simulation. */
	public KB(Param param){
        d_param=param;
		d_nodes=new Vector<>();
		d_occs=new ArrayList<>();
		d_agents=new ArrayList<>();
		d_allAgentsEver = new LinkedHashMap<>();
		d_occFinder = new OccLocator();
		d_gravityAccel=new Vector3d(0,0,-9.8);
		d_doors=new ArrayList<>();
		d_doorNodes=new ArrayList<>();
		d_stairNodes=new ArrayList<>();
		d_dbgProps=new NullProps();
		d_pathEstimates=new Estimate(this);
		d_elevatorSched=new ElevatorControl();
		//foreground objects
		d_blockages=new ArrayList<>();
		d_obscurations=new ArrayList<>();
		d_obscurationIds=new BitSet();
		d_appearanceMods=new ArrayList<>();
		d_appModIds = new BitSet();
		//cameras
		d_cameras=new ArrayList<>();
		d_camAgents=new ArrayList<>();
		d_cycleBreaker=new CycleBreaker();
		d_densityRegions=new ArrayList<>();
		d_events=new TreeMap<>();
		d_occStats=new OccStats();
		d_queuingDoors=new LinkedIdentityHashSet<>();
		d_forceIdle=false;
		d_meta=new ArrayList<>();
		d_fdsOutputData=null;
		d_occEnvData=new OccEnvData();
		d_occSources=new ArrayList<>();
		d_predefTags = new HashMap<>();
		d_tags = new ArrayList<>();
		d_dt=d_param.dt_init;
		
		//prepopulate with all the "predefined" default tags
		for (PredefTag pdt:PredefTag.values()){
			Tag ttag=pdt.newTag.get();
			d_predefTags.put(pdt, ttag);
			d_tags.add(ttag);
		}
		
		d_roomTags = new LinkedIdentityHashSet<>();
		d_slopeSpeedMap = new HashMap<>();
		
		// Add the default SFPE Slope and Speed Items
		d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED,KnownFuncs.SFPE_STAIR_SPEED);
		d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED,KnownFuncs.SFPE_RAMP_SPEED);
		
		d_threadPool = new MTListProcessorPool();
		d_scripts=new ArrayList<>();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		// The default fields must be written before the per-node and per-agent self-reference
		// data. readObject reads them back in exactly the same order, so the two methods have to
		// change together.
		out.defaultWriteObject();
		for(ANode node:d_nodes){
			node.writeSelfRefData(out);
		}
		for(OccAgent agent:d_agents){
			agent.writeSelfRefData(out);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		for(ANode node:d_nodes){
			node.readSelfRefData(in);
		}
		for(OccAgent agent:d_agents){
			agent.readSelfRefData(in);
		}
		// d_threadPool is transient, so it is always null after defaultReadObject. The other
		// transient caches stay null and are rebuilt lazily on their first use.
		if(d_threadPool==null){
			d_threadPool=new MTListProcessorPool();
		}
		// Debug properties are transient. A deserialized KB therefore always starts with recording
		// off.
		d_dbgProps=new NullProps();
	}
	
	/** Gets a live reference to the List of Tags present in this KB. */
	public List<Tag> getTags(){
		return d_tags;
	}
	
	/** Adds the specified list of Tags to the tags represented in this KB. */
	public void addTags(Collection<Tag> tags){
		d_tags.addAll(tags);
	}
	
	/** Gets a pre-made Tag of the specified type. */
	public Tag getPredefTag(PredefTag ptype){
		return d_predefTags.get(ptype);
	}
	
	/** Gets the assembled set of tags from all the nodes. Do not add to this set directly. */
	public Set<Tag> getRoomTags(){
		return d_roomTags;
	}
	
	/**
	 * @param link the fdsLink to set
	 */
	public void setFdsOutputData(KbLink link) {
		d_fdsOutputData=link;
	}

	/**
	 * Gets the link to the FDS output data, or null if none is set.
	 */
	public KbLink getFdsOutputData() {
		return d_fdsOutputData;
	}
	
	/** 
	 * Gets the data on the occupants' interaction with the environment.
	 */
	public OccEnvData getOccEnvData() {
		return d_occEnvData;
	}
	
	/** 
	 * Flag denoting if this KB is forced to be idle.
	 * */
	public boolean getForceIdle() {
		return d_forceIdle;
	}

	/**
	 * Set the forced idle state of the simulation.
	 * */
	public synchronized void setForceIdle(boolean idle) {
		d_forceIdle = idle;
	}

	/**
	 * Clears per time step caches. Does nothing by default.
	 * */
	public void clearPerTimeStepCaches(){}

	/**
	 * Gets the thread pool for processing.
	 */
	public MTListProcessorPool getThreadPool(){
		return d_threadPool;
	}
	
	/**
	 * Gets the kind of flow limits to use if none are defined locally
	 */
	public IDoorFlowrate getDefaultFlowrate() {
		// Without reactive steering, SFPE flow is used, computed either from density or from a
		// specific flow. With reactive steering, an infinite specific_flowrate_max means no limit.
		if(!d_param.reactive_steering){
			if(d_param.door_flow_from_density){
				return IDoorFlowrate.SFPE_FROM_DENSITY;
			}
			else{
				return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
			}
		}
		else{
			if(Double.isInfinite(d_param.specific_flowrate_max)){
				return IDoorFlowrate.UNLIMITED;				
			}
			else{
				return IDoorFlowrate.SPECIFIC_FLOW;				
			}
		}
	}
	
	/**
	 * Get the assembled/input list of every time station for every event.
	 */
	public NavigableMap<Double, EngineOp> getEvents() {
		return d_events;
	}
	
	/**
	 * Add an engine operation to the job queue for the engine
	 * @param time when to execute
	 * @param op the op
	 */
	public void addEvent(Double time,EngineOp op){
		// Times are matched by exact Double equality. An op added at a time that already has an op
		// is merged into a MultiOp, and an existing MultiOp has its op list extended in place.
		EngineOp comb=d_events.get(time);
		if(comb!=null){
			if(comb instanceof EngineOp.MultiOp){
				((EngineOp.MultiOp)comb).ops.add(op);
			}
			else{
				comb=new EngineOp.MultiOp(comb,op);
				d_events.put(time, comb);
			}
		}
		else{
			d_events.put(time, op);
		}
	}

	/**
	 * Get the asssembled/input estimator for evac data
	 */
	public Estimate getPathEstimates() {
		return d_pathEstimates;
	}

	/**
	 * Set the estimates, used for initialization purposes.
	 * @param est set the estimates object
	 */
	public void setPathEstimates(Estimate est) {
		d_pathEstimates=est;
	}
	
	/**
	 * Get the already-assembled data on occupants
	 */
	public OccStats getOccStats() {
		return d_occStats;
	}
	
	/**
	 * Get the debug properties.
	 */
	public IProps getProps() {
		return d_dbgProps;
	}

	/**
	 * Set the debug properties. Turns per-occupant recording on or off when the null state changes.
	 */
	public void setProps(IProps props) {
		// Occupant recording maps are created or dropped only when the null state of the
		// properties changes. Swapping one non-null set for another keeps the existing maps.
		if(d_dbgProps.isNull()!=props.isNull()){
			for(Occupant occ:getOccs()){
				synchronized (occ) {
					occ.dbgProps=props.isNull()?null:Collections.synchronizedMap(new HashMap<String,Object>());
				}
			}
		}
		d_dbgProps=props;
	}
	
	/**
	 * Get the input/constant parameters for the entire simulation. 
	 */
	public Param getParams() {
		return d_param;
	}
	
	/**
	 * Set the geometry mesh to be used to represented the physical space being modeled.
	 * @param mesh the mesh
	 */
	public void setMesh(Mesh mesh) {
		assert mesh!=null;
		d_geomMesh=mesh;
	}

	/**
	 * Get a reference to the geometry mesh
	 */
	public Mesh getMesh() {
		return d_geomMesh;
	}
	
	/**
	 * Get the gravity vector. Normally (0,0,-9.8m/s^2).
	 */
	public Vector3d getGravityAccel() {
		return d_gravityAccel;
	}
	
	/**
	 * Regenerate the occupant finder structure.
	 */
	public OccLocator updateOccFinder(double dt){
		d_occFinder.update(getActiveAgents(), getCurrentSimTime(), dt);
		return d_occFinder;
	}

	/**
	 * Get the occFinder, the data structure with the current occ locations.
	 * Only valid after an update call.
	 */
	public OccLocator getOccFinder(){
		return d_occFinder;
	}

	/**
	 * Gets all the agents that aren't done with the simulation.
	 * */
	public Collection<OccAgent> getActiveAgents(){
		return theUtil.filter(d_agents, agent->!agent.isDone());
	}
	
	/**
	 * Gets all the agents that aren't done with the simulation and match a particular criteria.
	 * */
	public Collection<OccAgent> getActiveAgents(Predicate<OccAgent> select){
		return theUtil.filter(d_agents, Predicates.and(agent->!agent.isDone(),select));
	}
	
	/**
	 * Get a list of all agents that are no longer active.
	 */
	public Collection<OccAgent> getFinishedAgents(){
		return theUtil.filter(d_agents, agent->agent.isDone());
	}
	
	/**
	 * Find all the occupants which intersect the finder region.
	 * @param finder finds the region you're looking for ocupants within
	 * @param acceptor selects what type of occupants you want
	 * @param passive include "passive" occupants
	 * @return a list of occupants that match the description
	 */
	public List<OccAgent> findOccs(ITest<AABox> finder,Predicate<OccAgent> acceptor,boolean passive){
		ArrayList<OccAgent> occs=new ArrayList<>();
		findOccs(finder,passive,new CollResult<>(occs, OccAgent.class,acceptor));
		return occs;
	}

	/**
	 * Find all the occupants which intersect the finder region.
	 * @param finder finds the region you're looking for ocupants within
	 * @param passive include "passive" occupants
	 */
	public void findOccs(ITest<AABox> finder,boolean passive,IResult<OccAgent> res){
		if(!passive){
			final IResult<OccAgent> all=res;
			// When passive is false, the result is wrapped so that passive occupants are dropped
			// before they reach the caller.
			res=(t,c)->{
				if(!t.getOcc().isPassive){
					all.mark(t,c);
				}
			};
		}
		// An empty finder falls back to a linear scan of active agents by bounding box. This
		// happens, for example, before the first update.
		if(!d_occFinder.isEmpty()){
			d_occFinder.find(finder,res);
		}
		else{
			for (OccAgent occ:getActiveAgents()){
				final Containment c=finder.test(occ.getOcc().getBoundingBox(true));
				if(c.positive){
					res.mark(occ,c);
				}
			}
		}
	}
	
	/**
	 * Whether the occ would overlap any other occ at the given location.
	 * @param occ the occ
	 * @param tryLoc the location to try
	 * @param tryDia unused
	 * @return true if another occ overlaps
	 */
	public boolean occOverlapsOthers(Occupant occ, Point3d tryLoc, double tryDia) {
		boolean[] stop={false};
		try{
			// CancellationException ends the search at the first overlap, because the finder has
			// no other way to stop early.
			getOverlappingOccs(occ, tryLoc, (t)->{stop[0]=true; throw new CancellationException();});
		}
		catch(CancellationException ce){}
		return stop[0];
	}
	
	/**
	 * Get all of the occupants that intersect a given occupant at a new potential location.
	 * @param occ the occupant being tested
	 * @param tryLoc the new position to test
	 * @param foundOcc a consumer that will store the matching occupants
	 */
	public void getOverlappingOccs(Occupant occ, Point3d tryLoc, Consumer<? super OccAgent> foundOcc){
		// The finder is rebuilt from the current active agents on every call, so the results
		// reflect positions at this moment.
		updateOccFinder(d_dt);
		if(!d_occFinder.isEmpty()){
			d_occFinder.getOverlappingOccs(occ,tryLoc,foundOcc);
		}
		else{
			AABox box=occ.getBoundingBox(tryLoc, true);
			for (OccAgent other:getActiveAgents()){
				if (occ!=other.getOcc() && box.intersects(other.getOcc().getBoundingBox(true)) && //spatially related
						Inter.shapesOverlap(occ.bodyShape,other.getOcc().bodyShape)) //actually overlapping
				{
					foundOcc.accept(other);
				}
			}
		}
	}

	/**
	 * Get object that keeps track of elevator schedule information.
	 */
	public ElevatorControl getElevatorControl(){
		return d_elevatorSched;
	}
	
	/**
	 * The sim clock time.
	 *
	 * @return sim clock.
	 */
	public double getCurrentSimTime(){
		return d_simTime;
	}

	
	/** Set the current simulation time. */
	public void setCurrentSimTime(double currentSimTime){
		if(d_simTime!=currentSimTime){
			d_simTime=currentSimTime;
			d_maxInUseVel=Double.NaN;
		}
	}
	
	/** The time step for each integration step. */
	public double getDt(){
		return d_dt;
	}
	
	/** The time step for each integration step. */
	public void setDt(double dt){
		d_dt=dt;
	}

	/**
	 * Update the cache of max vel. Should only call from getter. Needed for calculations checking for max movements.
	 */
	private synchronized void updateMaxInUseVel(){
		// NaN marks the cached value as stale. setCurrentSimTime resets it whenever the time
		// changes, so the value is computed at most once per time value.
		if(!Double.isNaN(d_maxInUseVel)){
			return;
		}
		double max=0;
		for(OccAgent ac:d_agents){
			if(!ac.isDone()){
				// Squared speeds are compared so that only one sqrt is needed at the end. With no
				// active agents, the result is 0.
				double curVel=ac.getVel().lengthSquared();
				if(curVel>max){
					max=curVel;
				}
			}
		}
		d_maxInUseVel=Math.sqrt(max);
	}
	
	/** 
	 * Get the current in use maximum velocity of the simulation. Needed for calculations based on
	 * things that agents travel through in a single time step, e.g. doors, etc.
	 * */
	public double getMaxInUseVel(){
		updateMaxInUseVel();
		return d_maxInUseVel;
	}
	
	/**
	 * Shrink the internal edges of the mesh from the boundary for the radii of the agents and occupant sources.
	 * 
	 * @param waxHeight minimum difference between two radii for both to be used
	 */
	public void trimMeshes(double waxHeight){
		trimMeshes(waxHeight, new ArrayList<Double>());
	}
	
	/**
	 * Shrink the internal edges of the mesh from the boundary for the given radii plus the radii of the agents
	 * and occupant sources.
	 * 
	 * @param waxHeight minimum difference between two radii for both to be used
	 * @param widths additional radii to trim for; the agent and source radii are added to this list
	 */
	public void trimMeshes(double waxHeight, List<Double> widths){
		// The caller's widths list is changed in place: agent and source radii are appended, then
		// the whole list is sorted in descending order.
		if (!d_agents.isEmpty() || !d_occSources.isEmpty() || !widths.isEmpty()){
			for (OccAgent occAgent:d_agents){
				double occupantRadius = occAgent.getOccupantRadius();
				double geometryRadius = occAgent.getGeometryRadius();
				widths.add(occupantRadius);
				if (occupantRadius != geometryRadius){
					widths.add(geometryRadius);
				}
			}
			
			for(OccSource occSource:d_occSources){
				widths.addAll(occSource.getAllGeomAndOccRadii());
			}
			
			Collections.sort(widths);
			Collections.reverse(widths);
			
			List<Double> setRadii = new ArrayList<Double>();
			
			// Widths are sorted largest first and the largest is always kept. A later radius is
			// kept only when it is more than waxHeight below the last kept one. For example, with
			// widths 0.30, 0.28, 0.25, 0.20 and waxHeight 0.04, the kept radii are 0.30, 0.25 and
			// 0.20, because 0.28 is only 0.02 below 0.30.
			double last = widths.get(0);
			
			setRadii.add(last);
			
			for (double curWidth : widths){
				// only keep radii that are sufficiently smaller than the last kept one
				if (last - curWidth > waxHeight){
					setRadii.add(curWidth);
					last = curWidth;
				}
			}
			
			LOGGER.log(Level.FINER,"Trimming meshes using "+setRadii.size()+" radii...");
			LOGGER.log(Level.FINER,Arrays.toString(setRadii.toArray()));
			
			getMesh().shrinkInternalEdgesFromBoundary(setRadii);
			
			LOGGER.log(Level.FINER,"Done trimming meshes");
		}
	}
	
	/**
	 * Check that door and stair nodes are registered.
	 */
	public boolean isValid(){
		for(ANode node:d_nodes){
			if(node.isDoor() && !d_doorNodes.contains(node)){
				assert(false);
				return false;
			}
			// Each door node must have its queue in d_doors as well as the node itself in
			// d_doorNodes. registerDoor adds both together.
			if(node.isDoor() && !d_doors.contains(node.doorQueue)){
				assert false;
				return false;
			}
			if(node.stairData!=null && !d_stairNodes.contains(node)){
				assert false;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Cached map of animation ids to actual nodes
	 */
	protected Map<Integer, ANode> getAnimNodes() {
		// The cache is built once and addNode never clears it. Nodes with a negative animation id
		// are left out, and if two nodes share an id, the later node wins.
		if(d_animatedNodesCache==null){
			d_animatedNodesCache=new HashMap<>();
			for(ANode node:d_nodes){
				if(node.getAnimationId()>=0){
					d_animatedNodesCache.put(node.getAnimationId(), node);
				}
			}
		}
		return d_animatedNodesCache;
	}

	/**
	 * Get the node with a given animation id, or null.
	 * We keep a map and only build it if it is null.
	 */
	public ANode getAnimatedNode(int aid){
		return getAnimNodes().get(aid);
	}
	
	/**
	 * Add an ANode to this KB continaing a mesh representing a physical space.
	 * @param node AreaNode.
	 * */
	public void addNode(ANode node){
		d_nodes.add(node);
	}
	
	/**
	 * Register a node, already added to this KB, that corresponds to a door.
	 * */
	public void registerDoor(ANode node){
		assert d_nodes.contains(node);
		assert node.isDoor();
		d_doors.add(node.doorQueue);
		d_doorNodes.add(node);
	}

	/**
	 * Register a node, already added to this KB, that corresponds to a stairway.
	 * */
	public void registerStair(ANode node){
		assert d_nodes.contains(node);
		assert node.stairData!=null;
		d_stairNodes.add(node);
	}
	
	/**
	 * Get the nodes that define the navigation mesh for every occupant. 
	 * */
	public List<ANode> getNodes(){
		return d_nodes;
	}

	/**
	 * Convenience functionality to get the nodes that determine how an occupant can move about a door. 
	 * */
	public List<ANode> getDoorNodes(){
		return d_doorNodes;
	}
	
	/**
	 * Gets the registered stair nodes.
	 */
	public List<ANode> getStairNodes() {
		return d_stairNodes;
	}

	/**
	 * Add an occupant to the KB data. This is the starting configuration.
	 */
	public void addOcc(Occupant occ){
		d_occs.add(occ);
		registerOccId(occ.id);
	}
	
	/** 
	 * Programmatically create an occupant and apply the OccProfile.
	 * @param profile The occupant profile to be used as a "starting point" for sampling actual properties
	 * @param behavior The occupants initial behavior
	 * @param seed The random seed for the occupant
	 * @param loc the 3d location in global coordinates of the occupant
	 * @param rand the rand generator to use
	 * @param name The name to give this occupant
	 * @param m test the created occupant must pass, otherwise null is returned
	 * */	
	public Occupant createOcc(OccProfileSim profile, BehaviorSim behavior, long seed, Point3d loc, Random rand, String name, Predicate<Occupant> m){
		OccAdder adder=new OccAdder(getMesh());
		Occupant occ=adder.add(name,seed, seed ,profile, behavior, loc, this);
		if(occ==null){
			return null;
		}
		// The name property is filtered out, so the given name is not replaced by the profile's.
		// The adder is finished only after the predicate accepts the occupant.
		profile.applyToOcc(occ,rand,seed,Filters.reject(OccProfileSim.PROP_NAME),this);
		if(!m.test(occ)){
			return null;
		}
		adder.finish(this);
		return occ;
	}
	
	/**
	 * As the name states, this places the KB in a known state for simulation.
	 * */
	public void init(){
		// Agents must exist before initMinOccArea and initTriFlags, because both read getAgents().
		createAgents();
		createCamAgents();
		initOccSourcesRandom();
		initMinOccArea();
		updateNodeArea(d_param.density_max);
		
		initTriFlags();
		
		if (this.getParams().smvDataEnable) {
			setFdsOutputData(createSmvDataLink(this.getParams().smvDataFilePath));
		}
		d_occEnvData.init(this);
		d_elevatorSched.init();

		//check for queuing doors
		if(!d_param.reactive_steering){
			//without reactive steering all door nodes are queueing doors
			d_queuingDoors.addAll(d_doorNodes);
		}
		else{
			//don't add door nodes to the queueing doors unless they are queueable in some direction.
			for(ANode doorNode:d_doorNodes){
				if(doorNode.doorQueue.isQueueable(this, DoorDir.POSITIVE) || doorNode.doorQueue.isQueueable(this, DoorDir.NEGATIVE)){
					d_queuingDoors.add(doorNode);
				}
			}
		}
		
		//set up the top level list of Tags based on the *values* in the nodes
		for(ANode node:d_nodes){
			// Room tags are collected once here, from the tags held by the nodes.
			d_roomTags.addAll(node.getTags());
		}
	}
	
	/**
	 * Initializes the mesh triangle flags using the largest geometry radius plus the distance
	 * travelled at max velocity in one step, over all agents and occupant sources.
	 */
	private void initTriFlags() {
		DoubleSupplier pgetMaxVel = ()->{
			double maxVel = 0;
			// The reach is the geometry radius plus the distance covered at max speed in one step,
			// or in one second when running in realtime. For example, radius 0.25 with maxVel 1.5
			// and dt_init 0.025 gives 0.25 + 0.0375 = 0.2875.
			double maxVelFromMax=(getParams().realtime?1:getParams().dt_init);
			Collection<OccAgent> agents=getAgents();
			for(OccAgent agent:agents){
				double cumSpeed=agent.getGeometryRadius() + (agent.getOcc().maxVel * maxVelFromMax);
				if (cumSpeed>maxVel){
					maxVel=cumSpeed;
				}
			}
			Collection<OccSource> sources=getOccSources();
			for(OccSource src:sources){
				double cumSpeed=src.getMaxGeomRadius() + (src.getMaxVel() * maxVelFromMax);
				if (cumSpeed>maxVel){
					maxVel=cumSpeed;
				}
			}
			return maxVel;
		};
		d_geomMesh.initTriFlags(pgetMaxVel);
	}

	private void initOccSourcesRandom() {
		// An existing generator is kept, so calling init again does not restart the source
		// sequence.
		if(d_occSourceRandom!=null){
			return;
		}

		//seed derived from the model size, so the same model gives the same sequence
		long seedBase=d_occs.size()+d_geomMesh.getTris().length;
		d_occSourceRandom=new Random(seedBase);			
	}

	private void initMinOccArea() {
		double minArea=Double.POSITIVE_INFINITY;
		//get the pre-generated occupant dimensions
		Collection<OccAgent> agents=getAgents();
		for(OccAgent agent:agents){
			double size=agent.getOcc().bodyShape.getProjectedArea();
			if(size>0){
				minArea=Math.min(minArea, size);
			}
		}
		//for those that might be generated later, check areas in sources
		Collection<OccSource> sources=getOccSources();
		for(OccSource source:sources){
			for(OccProfileSim profile:source.getProfiles()){
				double areaThisSrc=0;
				VehicleBody vp=profile.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
				if(vp!=null){
					areaThisSrc=vp.area;//this is projected area
				}
				else{
					//we'll use the minimum diameter to estimate area
					double riskArea=profile.getProperty(OccProfileSim.PROP_DIAMETER).getMin().get(SI.METER);
					// With no vehicle body, the value used is half the profile's minimum diameter
					// in metres. For example, 0.4 gives 0.2.
					riskArea*=0.5;
					areaThisSrc=riskArea;
				}
				// Non-positive areas are ignored. If nothing qualifies, the result stays
				// POSITIVE_INFINITY.
				if(areaThisSrc>0){
					minArea=Math.min(minArea, areaThisSrc);
				}
			}
		}
		d_minOccArea=minArea;
	}

	private KbLink createSmvDataLink(String file) {
		KbLink fdsSmvData;
		try {
			File fdsSmvPlot3dFile = new File(file);
			DataFinderSmvPlot3d fdsSmvPlot3d = new DataFinderSmvPlot3d(fdsSmvPlot3dFile);
					
			DataInquisitor fdsSmvInquisitor = new DataInquisitor(fdsSmvPlot3d);
			
			fdsSmvData = new KbLink(fdsSmvInquisitor);
			
			for (DataFinder.Quantity q : fdsSmvInquisitor.getQuantities()) {
				fdsSmvData.addSensor(new KbLink.SensorInfo(q, String.format("%s (%s)", q.friendlyName, q.unit)));
			} 
		}
		catch (Exception e) {
			// Any failure to open or read the plot3d file is logged, and the KB runs with no FDS
			// link instead of failing init.
			LOGGER.log(Level.SEVERE, e.toString(),e);
			fdsSmvData = null;
		}
		
		return fdsSmvData;
	}

	/**
	 * Set the areas for all the nodes to support density determinations.
	 */
	private void updateNodeArea(double densityMax) {
		for(ANode node:getNodes()){
			double area=getArea(node.getMesh());
			// Without reactive steering, stair nodes lose a boundary-layer strip from their usable
			// area when density limits are set.
			if(!d_param.reactive_steering && node.stairData!=null){
				area-=getBoundaryLayerArea(node.getMesh(), d_param.boundary_layer);
			}
			node.setArea(area);
			// The maximum density is applied only without reactive steering, but the maximum
			// occupant count is recomputed for every node.
			if (!this.d_param.reactive_steering) {
				node.setMaxOccDensity(densityMax,false);
			}
			node.updateMaxOccCount(false);
		}
	}
	
	/**
	 * Gets the combined area of a set of triangles.
	 */
	private double getArea(List<Tri> tris){
		double area=0;
		for(Tri t:tris){
			area+=t.getArea();
		}
		return area;
	}
	
	/**
	 * Gets the area of the mesh inside of a certain depth from the boundary.
	 */
	private double getBoundaryLayerArea(List<Tri> tris,double depth){
		double area=0;
		for(Tri t:tris){
			for(WingedEdgeUse eu:t.eu){
				if(eu.wedge.isBoundary()){
					area+=eu.wedge.base.n1.p.distance(eu.wedge.base.n2.p);
				}
			}
		}
		// The result is the total boundary edge length times the depth. For example, 10 m of
		// boundary edges with depth 0.15 gives 1.5 m².
		return area*depth;
	}

	/**
	 * Add an arbitrary object to the model data for later retrieval.
	 */
	public void addMetaData(Object obj){
		d_meta.add(obj);
	}
	
	/**
	 * List of additional data added to the model.
	 * */
	public List<Object> getMetaData(){
		return d_meta;
	}

	/**
	 * Gets the smallest horizontal cross section area of the agents and sources in the sim.
	 */
	public double getMinOccArea() {
		return d_minOccArea;
	}

	/**
	 * Whether there are any queuing doors.
	 */
	public boolean hasQueueingDoors() {
		return !d_queuingDoors.isEmpty();
	}
	
	/**
	 * live reference to set of queuing door nodes
	 */
	public Set<ANode> getQueuingDoors(){
		return d_queuingDoors;
	}
	
	/**
	 * checks the set of queuing doors to see if a given node is present or not
	 */
	public boolean isQueueingDoor(ANode n){
		return d_queuingDoors.contains(n);
	}
	
	/**
	 * Convenience method to add agents to the simulation.
	 */
	protected void createAgents(){
		for(Occupant occ:d_occs){
			createAgent(occ,false);
		}
	}
	
	/**
	 * Add a new agent for the given occupant to the KB.
	 */
	public OccAgent createAgent(Occupant occ, boolean friction){
		if(!getProps().isNull()){//turn on recording
			occ.dbgProps=Collections.synchronizedMap(new HashMap<String,Object>());
		}
		OccAgent newAgent=null;
		// Only cylinder and polygon body shapes are handled. A polygon body becomes a
		// VehicleAgent, and its idle animation is picked from the vehicle body type.
		if(occ.bodyShape instanceof CylinderShape){
			newAgent=new OccAgent(this,d_param, occ);
		}
		else if(occ.bodyShape instanceof PolygonShape){
			newAgent=new VehicleAgent(occ,this);
			//find an animation for it
			if(occ.bodyShape instanceof PolygonShape)
			{
				OccAnim ocAnim=occ.anim;
				switch(((PolygonShape)occ.bodyShape).vehicleBody.animType){
				case BED:ocAnim=OccAnim.IDLEBEDFLAT;break;
				case WHEELCHAIR:ocAnim=OccAnim.WHEELCHAIR_IDLE;break;
				case NORMAL:ocAnim=OccAnim.STANDIDLE;break;
				default:assert(false);break;
				}
				occ.anim=ocAnim;
			}
		}
		d_agents.add(newAgent);
		// Agents are stored by id. A second agent with the same id replaces the first in
		// d_allAgentsEver but stays in d_agents.
		d_allAgentsEver.put(newAgent.getId(), newAgent);
		// The occupant finder is only fed new agents when collisions are handled.
		if(d_param.handle_collisions){
			d_occFinder.update(newAgent,d_dt);
		}
		return newAgent;
	}
	
	/**
	 * Gets all the agents in the simulation, including finished ones until they are pruned.
	 */
	public List<OccAgent> getAgents(){
		return d_agents;
	}

	/**
	 * Returns the OccAgents that were present at some point in the simulation,
	 * including agents that are done.
	 * */
	public Collection<OccAgent> getAllAgentsEver(){
		return d_allAgentsEver.values();
	}
	
	/**
	 * Return the occ agent by id. Returns null if none was found.
	 * */
	public OccAgent getAgent(int id){
		return d_allAgentsEver.get(id);
	}
	
	/**
	 * Removes agents that are done from the list of agents.
	 * */
	public void pruneFinishedAgents(){
		// The loop runs backwards so that removing an element does not shift the indices still to
		// be visited. Pruned agents stay in d_allAgentsEver, so getAgent still finds them.
		for (int i=d_agents.size()-1;i>=0;i--){
			if (d_agents.get(i).isDone()){
				d_agents.remove(i);
			}
		}
	}
	
	/**
	 * Removes the given agents from this KB entirely. This should
	 * be called carefully at the correct time in sim execution.
	 * @param agents the list of agents to invalidate
	 * */
	public void invalidateAgents(Collection<OccAgent> agents){
		d_agents.removeAll(agents);
		// Unlike pruning, this also drops the agents from the id map, so getAgent returns null for
		// them afterwards.
		d_allAgentsEver.keySet().removeAll(theUtil.map(agents, a->a.getId()));
	}
	
	/**
	 * Creates a new agent and puts it into the agents' list and sets it to controlled movement
	 * @param name the sim name (unqiue)
	 * @param avatar the avatar name (needn't be unique)
	 * @param loc the location to place the occupant, must lie on the simulation mesh
	 * @param radius the radius of the occupant
	 * @param speed the speed to set the occupant to
	 * @param orient the worldorientation of the occupant, set the upright normal
	 * @return the agent
	 */
	public OccAgent addControlledAgent(String name, String avatar, Point3d loc, double radius, double speed, Vector3d orient){
		//deal with the occ not being in a valid location on the floor plan
		Tri tri=getMesh().getTri(loc);
		// A location off the mesh has no triangle to place the occupant on, so it is rejected
		// before an id is taken.
		if(tri==null){
			String err="The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.";
			err=String.format(err, loc.x,loc.y,loc.z);
			throw new IllegalArgumentException(err);
		}
		//generate a local id
		int id=getNextOccId();
		//controlled means just ControlledOccGoal
		List goals=new ArrayList<>();
		goals.add(ControlledOccGoal.INSTANCE);
		BehaviorSim behavior=new BehaviorSim("controlled",null,goals);
		Occupant occ=new Occupant(id, name, 0, 0, s_controlledProfile, behavior, tri, loc, this.getCurrentSimTime());
		//reassign avatar, agent radius, speed
		occ.avatar=avatar;
		occ.occupantRadius=radius;
		occ.geometryRadius=radius;
		// The speed is narrowed to float here.
		occ.maxVel=(float)speed;
		occ.accelFactor=2f;
		// A constant 1 is used for the fundamental diagram and for stair and ramp speeds, so slope
		// and density do not change this agent's speed.
		ConstFunction1d one = new ConstFunction1d(1d);
		SlopeSpeed oneSlopeSpeed = new SlopeSpeed(one, one, one,one);
		occ.fundamental=one;
		occ.stairSpeed=oneSlopeSpeed;
		occ.rampSpeed=oneSlopeSpeed;
		occ.obeyOnewayDoors=false;
		occ.walkOnMovingTerrain=true;
		occ.orient=orient;
		occ.compRestrictions=new OccProfileSim.CompRestrictions();
		//add it to the global list of occs
		addOcc(occ);
		//create an agent for it
		OccAgent agent=createAgent(occ,false);
		// Agents created here are initialized on the spot, since they can be added after init has
		// already run.
		agent.init(this, getParams());
		return agent;
	}
	
	/**
	 * Get the next unused occupant id for this KB state.
	 * */
	public int getNextOccId(){
		// Searching starts at the occupant count rather than 0, so ids below d_occs.size() are
		// never handed out even when their bit is clear. For example, with three occupants holding
		// ids 0, 1 and 5, this returns 3, or 4 if 3 is already set. Nothing is reserved here; only
		// generateOccId and addOcc mark the id as used.
		return d_occIds.nextClearBit(d_occs.size());
	}
	
	/**
	 * Generate a new unique occ id and mark it as in use.
	 * */
	public int generateOccId(){
		int id = getNextOccId();
		registerOccId(id);
		return id;
	}
	
	/**
	 * Mark the given occ id as in use.
	 */
	public void registerOccId(int id){
		d_occIds.set(id);
	}
	
	/**
	 * Gets the occupants used to initialize agents in this simulation.
	 * */
	public List<Occupant> getOccs(){
		// The returned view is read-only, so occupants must be added through addOcc, which also
		// registers the id.
		return Collections.unmodifiableList(d_occs);
	}
	
	/**
	 * Add a blockage.
	 * @param blockage the blockage description
	 * */
	public void addBlockage(Blockage blockage){
		d_blockages.add(blockage);
		// The name cache is dropped whenever a blockage is added, and it is rebuilt on the next
		// lookup.
		d_blockageNameCache=null;
	}
	
	/**
	 * All known blockages.
	 * */
	public List<Blockage> getBlockages(){
		return d_blockages;
	}
	
	/**
	 * Returns a set of specific names of known blockages.
	 * */
	public Set<String> getBlockageNames(){
		return getBlockageMap().keySet();
	}
	
	/**
	 * Blockages for some name
	 * */
	public List<Blockage> getBlockages(String name){
		List<Blockage> specific=getBlockageMap().get(name);
		// An unknown name gives an immutable empty list rather than null.
		if(specific==null) return Collections.emptyList();
		else return specific;
	}
	
	
	/**
	 * Cached map of blockage names to the blockages with that name.
	 */
	protected Map<String, List<Blockage>>  getBlockageMap(){
		if(d_blockageNameCache==null){
			// LinkedHashMap keeps names in the order they are first seen among the blockages.
			d_blockageNameCache=new LinkedHashMap<>();
			for(Blockage bl:d_blockages){
				List<Blockage> specific=d_blockageNameCache.get(bl.getName());
				if(specific==null){
					specific=new ArrayList<>();
					d_blockageNameCache.put(bl.getName(), specific);
				}
				specific.add(bl);
			}
		}
		return d_blockageNameCache;
	}

	
	/**
	 * Cameras associated with this simulation.
	 * */
	public List<Camera> getCameras() {
		return d_cameras;
	}

	/**
	 * Add a camera to this simulation.
	 * @param camera the camera
	 * */
	public void addCamera(Camera camera) {
		d_cameras.add(camera);
	}
	
	/**
	 * Convenience method to add camera agents to the simulation.
	 * */
	protected void createCamAgents(){
		for(Camera cam:d_cameras){
			createCamAgent(cam);
		}
	}
	
	public CameraAgent createCamAgent(Camera camera){
		CameraAgent newCamAgent = new CameraAgent(camera);
		d_camAgents.add(newCamAgent);
		return newCamAgent;
	}
	
	/**
	 * Gets the camera agents, list is empty until simulation is initialized.
	 * */
	public List<CameraAgent> getCameraAgents(){
		return d_camAgents;
	}
	
	/**
	 * Gets the regions in which density is tracked.
	 * */
	public List<Region> getDensityRegions() {
		return d_densityRegions;
	}
	
	/**
	 * Add a region in which to track density.
	 * @param density the region
	 */
	public void addDensityRegion(Region density){
		d_densityRegions.add(density);
	}

	/**
	 * @return the lowest unused appearance mod id
	 */
	public int getNextAppearanceModId() {
		return d_appModIds.nextClearBit(0);
	}

	/**
	 * Add an appearance mod to the KB
	 */
	public void addAppearanceMod(AppearanceMod mod) {
		d_appearanceMods.add(mod);
		// The mod's own id is marked as used whether or not it came from getNextAppearanceModId.
		d_appModIds.set(mod.id);
	}

	/**
	 * Remove the given appearance modifier.
	 */
	public void removeAppearanceMod(AppearanceMod mod) {
		// The mod's id bit stays set, so a removed id is not handed out again by
		// getNextAppearanceModId.
		d_appearanceMods.remove(mod);
	}
	/**
	 * Get the list of appearance mods.
	 */
	public List<AppearanceMod> getAppearanceMods() {
		return d_appearanceMods;
	}
	
	/**
	 * Gets the next available integer id for an obscuration object.
	 */
	public int getNextObscurationId(){
		return d_obscurationIds.nextClearBit(0);
	}

	/**
	 * Add an obscuration object to the KB data.
	 */
	public void addObscuration(Obscuration obscuration) {
		d_obscurations.add(obscuration);
		d_obscurationIds.set(obscuration.id);
		// Once the id cache is built, add and remove keep it in step. Before that, it is built
		// from the list on the first lookup.
		if(d_obscurationIdCache!=null){
			d_obscurationIdCache.put(obscuration.id, obscuration);
		}

	}
	
	/**
	 * Remove the given obscuration
	 */
	public void removeObscuration(Obscuration obscuration) {
		// The id bit stays set, so getNextObscurationId does not reuse the id of a removed
		// obscuration.
		d_obscurations.remove(obscuration);
		if(d_obscurationIdCache!=null){
			d_obscurationIdCache.remove(obscuration.id);
		}
	}

	/**
	 *  Get the list of obscuration objects. Live access to list.
	 */
	public List<Obscuration> getObscurations(){
		return d_obscurations;
	}
	
	/** 
	 * Return the obscuration with the given id. Caches the values by id.
	 */
	public Obscuration getObscuration(int id){
		if(d_obscurationIdCache==null){
			d_obscurationIdCache=new HashMap<>();
			for(Obscuration ob:d_obscurations){
				d_obscurationIdCache.put(ob.id, ob);
			}
		}
		return d_obscurationIdCache.get(id);
	}

	/**
	 * Get the first node whose name matches the given string
	 */
	private ANode findNode(String nodeName){
		for(ANode node:getNodes()){
			if(node.name.equals(nodeName)){
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Updates the queues of all the queuing doors in shuffled order, repeating for doors
	 * whose update did not complete until all have.
	 */
	public void updateDoors(double dt){
		// Doors whose updateQueue returns false are retried in a fresh shuffled order until every
		// door reports true. If a door never returns true, this loop does not end. The shuffler
		// has a fixed seed, so the order of door updates repeats from run to run.
		if(d_queuingDoors.isEmpty()) return;
		List<ANode> shuf=new ArrayList<>(d_queuingDoors);
		while(!shuf.isEmpty()){
			Collections.shuffle(shuf,Q_SHUFFLER);
			List<ANode> next=new ArrayList<>();
			for(ANode node:shuf){
				if(!node.doorQueue.updateQueue(this, dt)){
					next.add(node);
				}
			}
			shuf=next;
		}
	}
	
	/**
	 * Gets the object which tracks injection of states to try to break cycles in the sim.
	 * */
	public CycleBreaker getCycleBreaker() {
		return d_cycleBreaker;
	}

	/**
	 * Lists all declared fields of this object with their values, one per line.
	 * */
	public String toString(){
		Map<String,Object> values=new HashMap<>();
		String key;
		// getClass() lists the declared fields of the runtime class, including statics. Fields are
		// gathered in a HashMap, so the line order is not fixed.
		for(Field fd:getClass().getDeclaredFields()){
			key=fd.getName();
			fd.setAccessible(true);
			try {
				values.put(key, fd.get(this));
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, e.toString(),e);
			} catch (IllegalAccessException e) {
				LOGGER.log(Level.SEVERE, e.toString(),e);
			}
		}
		StringBuilder sb=new StringBuilder();
		for(Map.Entry<String, Object> kvp:values.entrySet()){
			sb.append(kvp.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	private interface QuadFunc<T1, T2, T3, T4, R>{
		R apply(T1 a, T2 b, T3 c, T4 d);
	}

	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> teams) {
		d_assistedEvacuationData=new ArrayList<>(teams);
	}

	public List<AssistedEvacTeam> getAssistedEvacTeams() {
		return d_assistedEvacuationData;
	}

	public void addOccupantGroups(Collection<OccGroup> groups) {
		if(d_occupantGroups==null){
			d_occupantGroups=new ArrayList<>();
		}
		d_occupantGroups.addAll(groups);
	}

	public List<OccGroup> getOccupantGroups() {
		return d_occupantGroups;
	}

	public void setOccupantGroupTypes(Collection<OccGroupType> groups) {
		d_occupantGroupTypes=new ArrayList<>(groups);
	}

	public List<OccGroupType> getOccupantGroupTypes() {
		return d_occupantGroupTypes;
	}

	/**
	 * Add an occupant source to generate occupants over time
	 */
	public void addOccSource(OccSource source){
		d_occSources.add(source);
	}

	/**
	 * All occ sources part of the given simulation.
	 */
	public List<OccSource> getOccSources(){
		return d_occSources;
	}
	
	/**
	 * All currently active occ sources.
	 * */
	public Collection<OccSource> getActiveOccSources(){
		return theUtil.filter(d_occSources, src->!src.isFinished(d_simTime));
	}

	public Random getOccSourceRGen() {
		return d_occSourceRandom;
	}

	/**
	 * Returns the given occupants that clip boundaries or, optionally, other occupants.
	 */
	public List<Occupant> getInvalidOccs(List<Occupant> xtraOccs,boolean getPass) {
		List<Occupant> invalids=new ArrayList<Occupant>();
		for(Occupant occ:xtraOccs){
			if(!isOccValid(occ, true, getPass)){
				invalids.add(occ);
			}
		}
		return invalids;
	}
	
	/**
	 * Checks for boundary and occ clipping only.
	 * @param occ - the occ
	 * @param checkBoundaries - check for boundaries clipping?
	 * @param checkOccs - check for occ collisions?
	 * @return true for valid occ.
	 */
	public boolean isOccValid(Occupant occ, boolean checkBoundaries, boolean checkOccs) {
		boolean[] rval={true};
		try{
			// The first issue found marks the occupant invalid and cancels the rest of the checks.
			testOccLocation(occ,checkBoundaries, checkOccs, (found)->{rval[0]=false;throw new CancellationException();});
		}
		catch(CancellationException ce){
			//thrown to stop iteration before completion
		}
		return rval[0];
	}

	/**
	 * Check for occ placement: whether the occ clips boundaries and/or other occs.
	 * @param occ the occ
	 * @param checkBoundary check boundaries
	 * @param checkCollisions check collisions w other occs
	 * @param onIssue callback or other handling (e.g. throw an exception)
	 */
	public void testOccLocation(Occupant occ, boolean checkBoundary, boolean checkCollisions, Consumer<Object> onIssue) {
		if(checkBoundary){
			getOverlappingBoundaries(occ,OccAgent.getGeomCollisionShape(occ, this, occ.loc,false,true), 0,onIssue);
		}
		if(checkCollisions){
			getOverlappingOccs(occ, new Point3d(occ.loc),onIssue);
		}
	}
	
	/**
	 * Whether an occ clips a boundary line.
	 * See getOverlappingBoundaries for details.
	 * @param occ the position uses tri and loc only.
	 * @return true for clip of boundaries
	 */
	public boolean clipsBoundary(Occupant occ){
		return clipsBoundary(occ,OccAgent.getGeomCollisionShape(occ, this, occ.loc,false,true));
	}
	
	/**
	 * Whether an occ clips a boundary line.
	 * See getOverlappingBoundaries for details.
	 * @param occ the position uses tri and loc only.
	 * @param body the body shape to use
	 * @return true for clip of boundaries
	 */
	public boolean clipsBoundary(Occupant occ, IAgentBodyShape body){
		return clipsBoundary(occ, body, 0);
	}
	
	/**
	 * Whether an occ clips a boundary line.
	 * See getOverlappingBoundaries for details.
	 * @param occ the position uses tri and loc only.
	 * @param body the body shape to use
	 * @param margin Set to 0 to allow occs to hug boundaries, or an epsilon to counterbalance float/double imprecision
	 * @return true for clip of boundaries
	 */
	public boolean clipsBoundary(Occupant occ, IAgentBodyShape body, double margin){
		boolean[] stop={false};
		try{
			getOverlappingBoundaries(occ, body, margin, (t)->{stop[0]=true; throw new CancellationException();});
		}
		catch(CancellationException ce){}
		return stop[0];
	}
	
	/**
	 * collision check with boundary edges. Find all the boundary edges near the occ
	 * that intersect the shape, which is presumed to be the shape of the occ.
	 * 
	 * Cylinder and polygon shapes are supported.
	 * 
	 * @param shape the shape to test
	 * @param margin do zero to allow occs to hug boundaries, or an epsilon to counterbalance float/double imprecision
	 * @param onFound a consumer for the object
	 */
	public void getOverlappingBoundaries(Occupant occ, IAgentBodyShape shape, double margin, Consumer<? super WingedEdge> onFound){
		double radius=shape.getEnclosingRadius();
		List<Mesh.EdgeDist> edges=getMesh().getCloseBoundaries(occ.tri,occ.loc,occ.curNode,radius, Filters.acceptAll(PathChange.class));
		if(shape instanceof CylinderShape)
		{
			double rSq=radius*radius;
			for(Mesh.EdgeDist ed:edges){
				// A margin of 0 still uses a 1E-12 tolerance on the squared distance. The polygon
				// test below uses the margin as given.
				if(theUtil.lt(ed.distSq,rSq, margin==0?1E-12d:margin)){
					onFound.accept(ed.edge);
				}
			}
		}
		// Shapes that are neither cylinders nor polygons report no boundary overlaps.
		if(shape instanceof PolygonShape){
			Point3d[] pol=((PolygonShape)shape).getPoints();
			for(Mesh.EdgeDist ed:edges){
				if(Inter.isectLineSegPoly(ed.edge.p1(), ed.edge.p2(), pol, margin)){
					onFound.accept(ed.edge);
				}
			}
		}
	}
	
	/**
	 * Checks for finished occupant sources.
	 * @return true for done, false for more work
	 */
	public boolean checkOccSourcesFinished() {
		// With no occupant sources, this reports finished.
		boolean done=true;
		for(OccSource src:d_occSources){
			if(!src.isFinished(this.getCurrentSimTime())){
				done=false;
				break;
			}
		}
		return done;
	}
	
	/**
	 * Return the a map to be used for speed related calculations on slopes.
	 */
	public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap(){
		return d_slopeSpeedMap;
	}
	
	/** 
	 * Returns a common fixed number executor service used for computing the path of movement for the agents in this KB.
	 **/
	public synchronized ExecutorService getGroupExecutorWorker() {
		// The pool is created lazily under this object's lock and sized by
		// Engine.getNumProcThreads(). It is transient, so a deserialized KB creates a new one on
		// first use.
		if(d_movementGroupExecutor==null){
			d_movementGroupExecutor=Executors.newFixedThreadPool(Engine.getNumProcThreads());
		}
		return d_movementGroupExecutor;
	}

	public void addScript(String script) {
		d_scripts.add(script);
	}

	public List<String> getScripts() {
		return Collections.unmodifiableList(d_scripts);
	}

	/**
	 * Shuts down the movement group executor, if one was created.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(d_movementGroupExecutor!=null){
			d_movementGroupExecutor.shutdown();
		}
		super.finalize();
	}
    
}
