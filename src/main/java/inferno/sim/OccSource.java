package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class OccSource implements Serializable {
	static final long serialVersionUID = 1l;
	private final String d_name;
	private final ANode d_component; // could be null
	private final AABox d_bounds;
	private final IFunction1d d_flowrate; //persons/s at time t
	private final IUrn<OccProfileSim> d_profUrn;
	private final IUrn<BehaviorSim> d_behaviorUrn;
	private final IUrn<OccGroupType> d_groupUrn;
	private final KB d_kb;
	private final Random d_occCreatorRand;
	private Random d_occGroupRand;
	private final boolean d_enforceFlowrate;

	private final double d_finishTime;
	private final List<Double> d_occRadii, d_geomRadii;
	private final double d_minGeomRadius, d_maxGeomRadius;
	private final double[] d_velRange;
	private final NameGenerator d_nameGenerator; //the name width fits the number of occs expected over the max simulation time
	private int d_numReleasedOccs = 0;
	
	//if true, does not appear to be making progress
	private boolean d_stuck = false;
	
	private GeomChoice[] d_tris; //triangle areas used for sampling initial positions
	private GeomChoice[] d_lineSegments; //line segment lengths used for sampling initial positions

	private OccGroup d_groupToRelease;

	public OccSource(String name, AABox bounds, IFunction1d flowrate, IUrn<OccProfileSim> profUrn, IUrn<BehaviorSim> behaviorUrn, boolean enforceFlowrate, 
			ANode component, IUrn<OccGroupType> groupUrn, KB kb) {
		d_name = name;
		
		d_bounds = bounds;
		d_flowrate = flowrate;
		d_profUrn = profUrn;
		d_behaviorUrn = behaviorUrn;
		d_groupUrn = groupUrn;
		d_enforceFlowrate = enforceFlowrate;
		d_component = component;
		if (component != null) {
			d_component.addOccSource(this);
		}
		d_kb = kb;
		d_occCreatorRand = new Random();
		d_finishTime = findFinishTime();
		// These calls read d_profUrn and d_groupUrn through getAllProfiles, so those fields must
		// be assigned first.
		d_occRadii = findGeomRadii(false);
		d_geomRadii = findGeomRadii(true);
		double[] minmax = findMinMaxGeomRadii();
		d_minGeomRadius = minmax[0];
		d_maxGeomRadius = minmax[1];
		d_velRange = findMinMaxVel();
		
		// The name width is the digit count of the total expected over max_time; 1500 occs gives 4
		// digits.
		int numOccs = (int)Math.round(d_flowrate.getAUC(0, kb.getParams().max_time));
		d_nameGenerator = new NameGenerator(d_name+"_", String.valueOf(numOccs).length(), false);
	}

	public String getName() {
		return d_name;
	}
	
	public AABox getBounds() {
		return d_bounds;
	}
	
	//dt is the duration of the frame
	public void update(Engine engine, double dt) {
		final double t = engine.getKB().getCurrentSimTime();
		if (isFinished(t)) {
			finish();
		} else {
			// Releases are driven by the cumulative flow, not by the rate at t. For example, at 2
			// persons/s with t = 3 and dt = 0.5 the area is 7; after 5 releases, round(7 - 5) = 2
			// more are due. Rounding lets a fraction carry over to later frames.
			int numOccsToRelease = (int)Math.round(d_flowrate.getAUC(0, t+dt) - d_numReleasedOccs);
			if (numOccsToRelease > 0) {
				// The group PRNG is seeded from the shared source generator only when occs are
				// first due, so that seed draw happens at that point in the sequence.
				if (d_occGroupRand == null) {
					d_occGroupRand = new Random(newSeed());
				}
				if (d_groupToRelease == null) {
					OccGroupType groupType = d_groupUrn.getValue(d_occGroupRand);
					//for the no-group type, don't create an OccGroup; just add the occs directly
					if (groupType != null && !groupType.isNoGroupType) {
						d_groupToRelease = groupType.createEmptyGroup(engine.getKB());
					}
				}
				// Stuck stays true only if every release in this frame fails; one success clears
				// it.
				d_stuck = true;
				for (int i = 0; i < numOccsToRelease; i++) {
					d_stuck = d_stuck & !releaseOccupant(engine);
					//increment here rather than in releaseOccupant() to discard failed placements
					//i.e. we tried, and failed, so there will be one less occ than expected
					++d_numReleasedOccs;

					// Once the group reports ready, the next release starts a new group drawn from
					// the group urn.
					if (d_groupToRelease != null && d_groupToRelease.isReady()) {
						d_groupToRelease = null;
					}
				}
			} else { // 0
				//not delivering occs right now, so we must not be stuck
				if (d_flowrate.get(t) == 0) {
					d_stuck = false;
				}
			}
		}
	}


	private void finish() {
		//enable the group, if there is one
		if (d_groupToRelease != null) {
			d_groupToRelease.setIsReady(true);
			d_groupToRelease = null;
		}
	}

	//Could fail to create an occupant because, e.g., there was no space to add one. Will sometimes try more than once, though. Returns false on failure.
	private boolean releaseOccupant(Engine engine) {
		//create a retainable PRNG so that we can recreate this Occ later if we want
		final long seed1 = newSeed();
		// Reseeding here ties the profile, behavior and location sampling (sampleTri,
		// samplePointInTri, sampleLineSegPoint) to seed1, which is also passed to createOcc.
		d_occCreatorRand.setSeed(seed1);

		OccProfileSim profile;
		final BehaviorSim behavior;
		
		// Every member of a group gets the behavior of its first listed or existing member. Only a
		// group's first occupant draws a new behavior from the urn.
		if (d_groupToRelease != null) {
			profile = d_groupToRelease.getNextProfile(d_occCreatorRand);
			if (profile == null) {
				profile = d_profUrn.getValue(d_occCreatorRand);
			}
			//use the behavior of the first person in the list
			if (d_groupToRelease.getInitOccs() != null && !d_groupToRelease.getInitOccs().isEmpty()) {
				behavior = d_groupToRelease.getInitOccs().get(0).behavior;
			} else if (!d_groupToRelease.getMembers().isEmpty()) {
				behavior = d_groupToRelease.getMembers().iterator().next().getOcc().behavior;
			} else {
				behavior = finalizeBehavior(d_behaviorUrn.getValue(d_occCreatorRand));
			}
		} else {
			profile = d_profUrn.getValue(d_occCreatorRand);
			behavior = finalizeBehavior(d_behaviorUrn.getValue(d_occCreatorRand));
		}

		final String occName = d_nameGenerator.generateName();
		final Random chooseLocRand = new Random();

		final int maxNumTries = 10;
		
		
		//when enforce flowrate is true, we will collect candidates that are in valid geometry, but would instead be added 
		//on top of an agent. Rather than adding during occ creation (which would have to be during a filter), we collect them
		//and pick the one farthest from the agent in the way.
		final List<Pair<Point3d, Double>> candidates = new ArrayList<>();
		final Predicate<Occupant> occFilter;
		if (!d_enforceFlowrate) {
			occFilter = (occ) -> {
				return d_kb.isOccValid(occ, true, true);
			};
		} else {
			// In this mode a location blocked only by another agent is remembered, not discarded.
			// The candidates list grows across all tries, and createOcc may call this filter
			// several times.
			occFilter = (occ) -> {
				boolean[] foundEdge = new boolean[] { false };
				OccAgent[] foundAgent = new OccAgent[] { null };
				try {
					// The hit callback throws CancellationException to stop the search at the
					// first hit. The catch below ends the search normally.
					d_kb.testOccLocation(occ, true, true, (hitObj) -> {
						if (hitObj instanceof WingedEdge) {
							foundEdge[0] = true;
						} else {
							foundAgent[0] = (OccAgent)hitObj;
						}
						//halt testing after the first item found
						throw new CancellationException();
					});
				} catch (CancellationException ex) {
					//swallow
				}
				if (!foundEdge[0] && foundAgent[0] != null) {
					//only an agent is in the way: remember the location and its distance from that agent
					candidates.add(new Pair<Point3d, Double>(occ.loc, occ.loc.distance(foundAgent[0].getPos())));
				}
				// The location is accepted only when neither a wall edge nor an agent was hit.
				return (!foundEdge[0] && foundAgent[0] == null);
			};
		}
		final Consumer<Occupant> occAction = (occ) -> {
			//add the occ
			OccAgent agent = d_kb.createAgent(occ, true);
			agent.init(d_kb, d_kb.getParams());
			engine.addOccWriter(agent);
			d_nameGenerator.registerName(agent.getName());
			
			//if there is a group, add this occ to it
			if (d_groupToRelease != null) {
				if (d_groupToRelease.isInitialized()) {
					//add the occ and make them try to join nearby
					d_groupToRelease.joinInstantly(agent);
				} else {
					//add to the list of occs to add
					d_groupToRelease.addOccOnInit(agent.getOcc());
				}
			}
		};
		// Each try samples a new location. A null location means the source has no geometry, so
		// more tries cannot help.
		for (int i = 1; i <= maxNumTries; i++) {
			Point3d loc = newLoc();
			if (loc == null) {
				break;
			}
			//make the occ and try to add it
			Occupant occ = d_kb.createOcc(profile, behavior, seed1, loc, chooseLocRand, occName, occFilter);
			if (occ != null) {
				occAction.accept(occ);
				return true;
			}
		}

		
		// Reached only when every try failed. The candidate farthest from the agent blocking it is
		// used, and the filter is replaced by alwaysTrue so the same check cannot reject it again.
		if (!candidates.isEmpty()) {
			//given the candidates we want to choose the one that is farthest away
			Point3d bestPt = candidates.stream().max((p1,p2)->Double.compare(p1.v2, p2.v2)).get().v1;
			
			//disregard even the geometry tests (occFilter) as long as the agent location is the same
			Occupant occ = d_kb.createOcc(profile, behavior, seed1, bestPt, chooseLocRand, occName, Predicates.alwaysTrue());
			assert occ != null;
			if (occ != null) {
				occAction.accept(occ);
				return true;
			}
		}
		return false;
	}

	//Gets the finish time, in s. Note that this is very specific to the flowrate functions we currently support.
	private double findFinishTime() {
		if (d_flowrate instanceof ConstFunction1d) {
			//constant flowrate of 0 means we will never deliver any occs
			return d_flowrate.get(0) == 0 ? 0 : Double.POSITIVE_INFINITY;
		}
		
		if (d_flowrate instanceof PiecewiseFunction1d) {
			PiecewiseFunction1d flowrate = (PiecewiseFunction1d)d_flowrate;
			// An empty rate table delivers nothing, so the source is finished from the start.
			if (flowrate.y.length == 0) {
				return 0;
			}
			if (flowrate.y[flowrate.y.length-1] != 0) {
				//still delivering at the end, so we will never finish
				return Double.POSITIVE_INFINITY;
			} else {
				// Scanning backwards finds the last interval with a nonzero rate; x[i+1] is the
				// right end of that interval. For example, x = {0, 60, 120} and y = {1, 0} give a
				// finish time of 60.
				for (int i = flowrate.y.length-1; i >= 0; i--) {
					if (flowrate.y[i] != 0) {
						//flowrate fell to zero on this interval
						return flowrate.x[i+1];
					}
				}
			}
		} 
		
		assert false; //missed a case
		return Double.POSITIVE_INFINITY;
	}

	//triangle method of picking a random location
	private Point3d newLoc() {
		initGeom();
		
		// Door sources sample along the door edge. Exit, one-way and elevator doors need the point
		// moved to the side occupants may enter from.
		if (d_component != null && d_component.isDoor()) {
			//do not add occs exactly on the door edge; instead offset from the door edge by a bit 
			//and add the occ on the valid side according to the direction of the door
			if (d_component.isExitDoor() || d_component.getOnewayDir()!=null || isElevatorDoor(d_component)) {
				//offset in one direction
				return sampleDoorPoint(true);
			} else {
				//no offset needed for two-way doors
				return sampleDoorPoint(false);
			}
		}
		
		//these sampling methods are mutually exclusive
		if (d_tris.length > 0) {
			Point3d[] triPoints = sampleTri();
			assert triPoints != null;
			return samplePointInTri(triPoints);
		}
		
		if (d_lineSegments.length > 0) {
			Point3d[] linePoints = sampleLineSeg();
			assert linePoints != null;
			return sampleLineSegPoint(linePoints[0], linePoints[1]);
		}
		return null;
	}

	private boolean isElevatorDoor(ANode component) {
		return (getElevatorExitRoom(component)!=null);
	}
	
	/**
	 * Assumes the door has a doorQueue with both rooms set. Returns the room that is not the
	 * elevator car.
	 */
	private ANode getElevatorExitRoom(ANode component) {
		//returns the other side of the elevator door if it is an elevator door, otherwise null
		if (component.doorQueue.getR1().getElevatorLevel() != null) {
			return component.doorQueue.getR2();
		}
		if (component.doorQueue.getR2().getElevatorLevel() != null) {
			return component.doorQueue.getR1();
		}
		return null;
	}
	
	//use the seed to create a pseudo-replicable PRNG
	private long newSeed() {
		return d_kb.getOccSourceRGen().nextLong();
	}

	public Set<OccProfileSim> getAllProfiles() {
		// Profiles reachable only through group types are added too, so radii and speed ranges
		// cover every occupant this source can create.
		if (d_groupUrn == null) {
			//the profile set should already be identity-based
			return Collections.unmodifiableSet(d_profUrn.getWeights().keySet());
		} else {
			Set<OccProfileSim> profs = new LinkedIdentityHashSet<>(d_profUrn.getWeights().keySet());
			for (OccGroupType gt : d_groupUrn.getWeights().keySet()) {
				if (gt.profileMap != null) {
					profs.addAll(gt.profileMap.keySet());
				}
			}
			return profs;
		}
	}
	
	//The radius from this occ source's occs, in m
	private List<Double> findGeomRadii(boolean collisions) {
		Set<OccProfileSim> profiles = getAllProfiles();

		List<Double> radii = new ArrayList<>();
		for (OccProfileSim p : profiles) {
			radii.add(collisions ? p.getOccWidthForGeometry()/2 
					: p.getMaxOccWidth()/2); //max possible occ radius
		}
		return radii;
	}

	/**
	 * With no profiles this returns {MAX_VALUE, -MAX_VALUE}, i.e. min > max.
	 */
	private double[] findMinMaxGeomRadii() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		Set<OccProfileSim> profiles = getAllProfiles();
		for (OccProfileSim p : profiles) {
			double width = p.getOccWidthForGeometry()/2;
			min = Math.min(min, width);
			max = Math.max(max, width);
		}
		return new double[] { min, max };
	}
	
	private double[] findMinMaxVel() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		Set<OccProfileSim> profiles = getAllProfiles();
		for (OccProfileSim p : profiles) {
			ICurve property = p.getProperty(OccProfileSim.PROP_MAXVEL);
			double propMin = property.getMin().get(OccProfileSim.SPEED_UNIT);
			double propMax = property.getMax().get(OccProfileSim.SPEED_UNIT);
			if (propMin < min) {
				min = propMin;
			}
			if (propMax > max) {
				max = propMax;
			}
		}
		return new double[] { min, max };
	}

	/**
	 * The comparison is strict: a finish time of 0 still counts as unfinished at t = 0.
	 */
	public boolean isFinished(double t) {
		return t > d_finishTime;
	}

	//get all radii that are capable of being instantiated from this source.
	public Collection<? extends Double> getAllGeomRadii() {
		return d_geomRadii;
	}
	
	//union of all distinct radii that we will read
	public Collection<? extends Double> getAllGeomAndOccRadii() {
		//uses LinkedHashSet so that we get deterministic ordering of entries
		Set<Double> all = new LinkedHashSet<>();
		all.addAll(d_occRadii);
		all.addAll(d_geomRadii);
		return all;
	}
	
	public double getMinGeomRadius() {
		return d_minGeomRadius;
	}
	
	public double getMaxGeomRadius() {
		return d_maxGeomRadius;
	}
	
	public double getMinVel() {
		return d_velRange[0];
	}
	
	public double getMaxVel() {
		return d_velRange[1];
	}
	
	private static <T> Set<T> getUnique(IUrn<T> urn) {
		LinkedIdentityHashSet<T> unique = new LinkedIdentityHashSet<>();
		urn.getUnique(unique);
		return unique;
	}
	
	public Set<OccProfileSim> getProfiles() {
		return getUnique(d_profUrn);
	}

	public Set<BehaviorSim> getBehaviors() {
		return getUnique(d_behaviorUrn);
	}

	public double getFinishTime() {
		return d_finishTime;
	}
	
	public IFunction1d getFlowrate() {
		return d_flowrate;
	}
	
	public double getFlowrate(double t) {
		return d_flowrate.get(t);
	}
	
	//a random point along the line defined by two points
	private Point3d sampleLineSegPoint(Point3d a, Point3d b) {
		Vector3d v = new Vector3d(b.x-a.x, b.y-a.y, b.z-a.z);
		double len = d_occCreatorRand.nextDouble() * v.length();

		Vector3d v2 = new Vector3d(v);
		v2.normalize();
		v2.scale(len);

		Point3d loc = new Point3d(a);
		loc.add(v2);

		return loc;
	}
	
	//samples a point in a door based on the part of the door edge that borders the two rooms
	//If offset is true, the resulting point is moved off the door edge to the correct side of the door. See newLoc().
	private Point3d sampleDoorPoint(boolean offset) {
		// Only the first door edge is sampled.
		WingedEdge e = d_component.getDoorEdges().iterator().next();
		Point3d a = e.p1();
		Point3d b = e.p2();
		Point3d loc = sampleLineSegPoint(a, b);
		
		//offset inward if we must.
		//Use the tris on either side of the door edge to determine the correct "in" direction.
		if (offset) {
			Vector3d b_a = new Vector3d(b.x-a.x, b.y-a.y, b.z-a.z);
			// The edge direction turned 90 degrees in the xy plane. It is scaled to a 0.1 step,
			// enough to leave the edge so the side can be told.
			Vector3d perp = new Vector3d(-b_a.y,b_a.x,b_a.z);
			perp.normalize();
			perp.scale(0.1); //move the loc just off the door edge
			Point3d perpLoc = new Point3d(loc);
			perpLoc.add(perp);

			//the space defined by the edge contains 'tri', and we can use this to decide if the point we are testing is on the correct side of the edge
			Tri tri = e.whichSide(perpLoc, 0) > 0 ? e.t1 : e.t2;
			Iterator<ANode> adjacent = d_component.getAdjacentNodes().iterator();
			ANode firstAdjacent = adjacent.next();
			boolean onWrongSide;
			//now ensure that the tested location lies in the correct tri depending on the oneway direction
			if (!d_component.isExitDoor()) {
				boolean singleAdjacent = !adjacent.hasNext();
				DoorDir onewayDir = d_component.getOnewayDir();
				if (onewayDir != null) { 
					if (!singleAdjacent) {
						//test based on mesh contents
						onWrongSide = !d_component.doorQueue.dest(onewayDir).getMesh().contains(tri);
					} else {
						//it's a one-way; make sure we are on the correct side relative to this door
						Tri t = onewayDir.equals(DoorDir.POSITIVE) ? e.t1 : e.t2;
						onWrongSide = !t.containsExact(perpLoc);
					}
				} else {
					//perhaps it's an elevator door
					ANode elevatorExitRoom = getElevatorExitRoom(d_component);
					if (elevatorExitRoom != null) {
						//must be in whichever tri is adjacent to the room on the other side of the door
						onWrongSide = !elevatorExitRoom.getMesh().contains(tri);
					} else {
						onWrongSide = false;
					}
				}
			} else {
				//the correct side is defined by the exit door component, so we can look it up by whether the perp offset points into the correct tri
				onWrongSide = !firstAdjacent.getMesh().contains(tri); 
			}
			
			//flip around to be back on the correct side
			if (onWrongSide) {
				perpLoc = new Point3d(loc);
				perp.scale(-1);
				perpLoc.add(perp);
			}
			loc = perpLoc;
		}
		return loc;
	}

	/**
	 * Geometry is built on the first newLoc call rather than in the constructor.
	 */
	private void initGeom() {
		initTris();
		if (d_lineSegments == null) {
			if (d_tris.length == 0) {
				initLineSegments();
			} else {
				d_lineSegments = new GeomChoice[0];
			}
		}
	}

	/**
	 * A box thinner than 1e-6 in width or depth has no area and is treated as a line source.
	 */
	private static boolean isArea(AABox box) {
		return !theUtil.eq0(box.getWidth(), 1e-6) && !theUtil.eq0(box.getDepth(), 1e-6);
	}
	private void initTris() {
		if (d_tris != null) {
			return;
		}
		// A door, or bare bounds with no area, gets no triangles; initLineSegments then samples
		// its edges or box cuts.
		if ((d_component != null && d_component.isDoor()) || (d_component == null && !isArea(d_bounds))) {
			//doors contain some line segments, but are not areas
			d_tris = new GeomChoice[0];
			return;
		}
		if (d_component != null) {
			d_tris = new GeomChoice[d_component.getMesh().size()];
			int i = 0;
			for (Tri t : d_component.getMesh()) {
				d_tris[i++] = new GeomChoice(t);
			}
		} else {
			d_tris = theUtil.toArray(getRegionTris(d_kb, d_bounds), GeomChoice.class);
		}
		if (d_tris.length == 0) {
			d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
		}
		finalizeChoices(d_tris);
	}

	private void initLineSegments() {
		if (d_lineSegments != null) {
			return;
		}
		if ((d_component != null && !d_component.isDoor()) || (d_component == null && isArea(d_bounds))) {
			//area occ sources don't have doors
			d_lineSegments = new GeomChoice[0];
			return;
		}
		if (d_component != null) {
			d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];
			int i = 0;
			for (WingedEdge e : d_component.getDoorEdges()) {
				d_lineSegments[i++] = new GeomChoice(e);
			}
		} else {
			d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);
		}
		if (d_lineSegments.length == 0) {
			d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
		}
		finalizeChoices(d_lineSegments);
	}

	/**
	 * Turns sizes into a CDF ascending to 1, which sampleGeom's binary search needs. For example,
	 * sizes 2 and 6 become 0.25 and 1.0. An empty array is left unchanged.
	 */
	private static void finalizeChoices(GeomChoice[] choices) {
		//use the sizes as a way to get a uniform distribution over the geometry
		final double total;
		{
			double tot = 0;
			for (GeomChoice c : choices) {
				tot += c.size;
			}
			total = tot;
		}

		final double norm = 1/total; //normalize to 1
		//and transform into cumulative distribution function (CDF)
		double cum = 0;
		for (GeomChoice c : choices) {
			cum += c.size*norm;
			c.size = cum;
		}
	}

	//random triangle choosen proportional to their area
	private Point3d[] sampleTri() {
		return sampleGeom(d_occCreatorRand, d_tris);
	}
	
	//random line segment
	private Point3d[] sampleLineSeg() {
		return sampleGeom(d_occCreatorRand, d_lineSegments);
	}

	/**
	 * A uniform draw in [0, 1) is located in the CDF, so each piece is chosen in proportion to its
	 * area or length.
	 */
	private static Point3d[] sampleGeom(Random rand, GeomChoice[] choices) {
		if (choices.length == 0) {
			return null;
		}
		GeomChoice x = new GeomChoice(0);
		x.size = rand.nextDouble();
		//find x in the cdf
		int i = Arrays.binarySearch(choices, x);
		// On a miss, binarySearch returns -(insertion point) - 1. The insertion point is the first
		// choice whose cumulative value is at least the draw. With {0.25, 1.0}, a draw of 0.3
		// selects index 1.
		if (i < 0) {
			i =-1 - i;
		}
		return choices[i].geom;
	}

	//this technique ensures a uniform distribution over the surface of a 2-simplex
	private Point3d samplePointInTri(Point3d[] vs) {
		//a location inside the tri in homogeneous coordinates
		final Point3d loc = new Point3d();

		double r1 = d_occCreatorRand.nextDouble();
		double r2 = d_occCreatorRand.nextDouble();

		//build an xy pair using the rs
		double s1 = 1 - Math.sqrt(r1);
		double s2 = Math.sqrt(r1)*(1-r2);
		double s3 = Math.sqrt(r1)*r2;

		//interpolate the homogeneous coordinates (or barycentric coordinates) 
		//to get the location in cartesian coordinates
		loc.set(
				s1*vs[0].x + s2*vs[1].x + s3*vs[2].x,
				s1*vs[0].y + s2*vs[1].y + s3*vs[2].y,
				s1*vs[0].z + s2*vs[1].z + s3*vs[2].z
				);
		return loc;
	}

	/**
	 * The triangle goes in group 0 and the box faces in boxGroup. A face touching box edges and
	 * carrying a group other than the box is a clipped piece of the triangle. It is reported only
	 * if a point inside it lies in the box.
	 */
	private static void isectAABoxTri(AABox aabox, Tri tri, Consumer<Face> hit) {
		final int[] boxGroup = { 0x9FA9F3 };
		final IntPredicate boxGroupTester = (i) -> i != boxGroup[0];
		
		try {
			Model model = new Model();
			//add the tri
			if (!model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w), new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p })) {
				return;
			}
			
			//add each face of the aabox, giving up if any fail (they could be degenerate)
			boolean ok = true;
			for (Point3d[] poly : aabox.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly), true);
				// Every box face must be added here, or the triangle yields nothing. The edge
				// variant below needs only one box face.
				if (plane == null || !model.addPolygonFace(plane, new Point3d[][] { poly }, boxGroup, Collections.nCopies(4, boxGroup))) {
					ok = false;
					break;
				}
			}
			if (!ok) {
				return;
			}
			
			//find the clipped faces, if any
			Collection<Face> faces = new IdentityHashSet<>();
			for (Edge edge : model.getEdges(boxGroup[0])) {
				for (Face f : edge.faces) {
					if (!faces.add(f)) {
						//seen
						continue;
					}
					if (NmtUtil.testGroups(f.groups, boxGroupTester)) {
						//clipped, and not just a face of whichever sub-group(s)
						Point3d loc = model.findPointInFace(f);
						if (loc != null && aabox.contains(loc, 1e-6)) {
							hit.accept(f);
						}
					}
				}
			}
			
		} catch (CancellationException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private static void isectAABoxFacesTri(AABox aabox, Tri tri, Consumer<Edge> hit) {
		final int[] boxGroup = { 0x9FA9F3 };

		try {
			Model model = new Model();
			//add the tri
			if (!model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w), new Point3d[] { tri.v[0].p, tri.v[1].p, tri.v[2].p })) {
				return;
			}

			//add each face of the aabox, skipping any that fail (they could be degenerate)
			boolean ok = false;
			for (Point3d[] poly : aabox.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(poly), true);
				ok |= plane != null && model.addPolygonFace(plane, new Point3d[][] { poly }, boxGroup, Collections.nCopies(4, boxGroup));
			}
			if (!ok) {
				return;
			}

			final IntPredicate boxGroupTester = (i) -> i != boxGroup[0];
			//find the clipped edges, if any
			for (Edge edge : model.getEdges(boxGroup[0])) {
				// Only box edges shared with the triangle's group are its cut lines; pure box
				// corners are left out.
				if (NmtUtil.testGroups(edge.groups, boxGroupTester)) {
					//clipped, and not just a corner of whichever sub-group(s)
					hit.accept(edge);
				}
			}

		} catch (CancellationException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Occupants are never placed on elevator triangles.
	 */
	private static final Predicate<Tri> TRI_FILTER = (tri) -> {
		return tri.node.getElevatorLevel() == null; //don't add occs to elevators
	};
	private static List<GeomChoice> getRegionTris(KB kb, AABox aabox) {
		if (!aabox.isValid()) {
			return Collections.emptyList();
		}
		
		List<Tri> tris = kb.getMesh().findTris((ITest)new AABoxTest(aabox, 1e-6), TRI_FILTER);

		//find the vertices and polygons that trace the part of the aabox that intersects the triangle
		Map<Point3d, Integer> verts = new LinkedHashMap<>();
		List<Integer> polys = new ArrayList<>();
		for (Tri t : tris) {
			List<Face> faces = new ArrayList<>();
			isectAABoxTri(aabox, t, faces::add);
			for (Face f : faces) {
				try {
					if (!f.triangulate(0, verts, polys)) {
						System.err.println("[0xab98f] Couldn't triangulate part of occ source region");
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

		List<Point3d> pointList = new ArrayList<>(verts.keySet());
		List<GeomChoice> choices = new ArrayList<>();
		int j = 0;
		while (j < polys.size()) {
			Point3d[] tri = new Point3d[3];
			for (int k = 0; k < 3; k++, j++) {
				tri[k] = pointList.get(polys.get(j));
			}
			double area = Util3D.simplePolygonArea(Arrays.asList(tri));
			choices.add(new GeomChoice(area, tri));
		}
		return choices;
	}

	private static List<GeomChoice> getRegionLineSegments(KB kb, AABox aabox) {
		if (!aabox.isValid()) {
			return Collections.emptyList();
		}
		
		List<Tri> tris = kb.getMesh().findTris((ITest)new AABoxTest(aabox, 1e-6), TRI_FILTER);

		//find the edges where the aabox faces cut each triangle
		List<GeomChoice> choices = new ArrayList<>();
		for (Tri t : tris) {
			List<Edge> edges = new ArrayList<>();
			isectAABoxFacesTri(aabox, t, edges::add);
			for (Edge e : edges) {
				choices.add(new GeomChoice(e.v1.loc.distance(e.v2.loc), e.v1.loc, e.v2.loc));
			}
		}
		return choices;
	}

	private static class GeomChoice implements Serializable, Comparable<GeomChoice> {
		static final long serialVersionUID = 1l;
		public final Point3d[] geom;
		/**
		 * Initially the area (triangles) or length (line segments) of the geometry;
		 * finalizeChoices replaces it with the CDF value of this choice.
		 * - in order for binary search on an array to work, it must be sorted, and this var must be set accordingly
		 */
		public double size;
		
		public GeomChoice(Tri t) {
			this(t.getArea(), t.v[0].p, t.v[1].p, t.v[2].p);
		}
		
		public GeomChoice(WingedEdge e) {
			this(e.base.n1.p.distance(e.base.n2.p), e.base.n1.p, e.base.n2.p);
		}
		
		public GeomChoice(double size, Point3d... geom) {
			this.geom = geom;
			this.size = size;
		}

		@Override
		public int compareTo(GeomChoice o) {
			return Double.compare(size, o.size);
		}
	}

	public IProgressNote getProgress(KB kb) {
		if (isFinished(kb.getCurrentSimTime())) {
			// A finished source always counts as progressing, whatever d_stuck holds.
			return IProgressNote.PROGRESSING;
		} else {
			return d_stuck ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
		}
	}
	
	public ANode getComponent() {
		return d_component;
	}

	private BehaviorSim finalizeBehavior(BehaviorSim behavior) {
		// For exit door sources, ExitGoals are rebuilt with a tester made with Filters.reject from
		// this door's edges. The urn's behavior is left as is: goals are taken from copyGoals()
		// and a new BehaviorSim is returned.
		if (d_component != null && d_component.isExitDoor()) {
			//skip immediate goals
			Collection<IGoal> nonImmediateGoals = theUtil.filter(behavior.goals, (goal)->!goal.isImmediate());
			if (nonImmediateGoals.isEmpty()) {
				//leave it alone
				return behavior;
			}
			
			IGoal mainGoal = nonImmediateGoals.iterator().next();
			// Only the first non-immediate goal decides whether the rebuild applies; if it is not
			// an ExitGoal, the behavior is returned unchanged.
			if (!(mainGoal instanceof ExitGoal)) {
				//this exit component is not used
				return behavior;
			}
			
			//make the exit goals use a predicate built from this door's edges
			Predicate<WingedEdge> exitTester = Filters.reject(d_component.getDoorEdges());
			List<IGoal> goals = behavior.copyGoals();

			//replace existing ExitGoal with a single-use exit goal
			goals.replaceAll((goal) -> {
				if (goal instanceof ExitGoal) {
					ExitGoal exitGoal = (ExitGoal)goal;
					return new ExitGoal(exitGoal.nodes, exitTester);
				}
				return goal;
			});
			return new BehaviorSim(behavior.name, behavior.color, goals);
		}
		return behavior;
	}
	
	public IUrn<OccProfileSim> getProfileUrn() {
		return d_profUrn;
	}
	
	public IUrn<BehaviorSim> getBehaviorUrn() {
		return d_behaviorUrn;
	}
	
	public boolean isEnforceFlowrate() {
		return d_enforceFlowrate;
	}
	
	public IUrn<OccGroupType> getGroupUrn() {
		return d_groupUrn;
	}
}
