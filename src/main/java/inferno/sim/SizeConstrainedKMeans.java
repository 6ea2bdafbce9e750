package inferno.sim;

import inferno.data2.TriPoint;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

public class SizeConstrainedKMeans {
    
    private final Algorithm algorithm;          // variant of K-means algorithm to use
    private final DistanceMetric distanceMetric;       // distance function used in the clustering
    
    private static final int ITERATION_LIMIT = 100;
    private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
    private static final int PARALLEL_CLUSTER_COUNT = 300;
    
    /**
     * The maximum distance to use in an A* search for finding path distances.
     * This implies that we won't consider
     * distances between points which are MAX_DIST or more apart as part of a cluster.
     **/
    private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
    /**
     * We won't consider distances between points which are MAX_DIST or more apart as part of a
     * cluster.
     **/
    private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
    
    private static final int PRINT_SIZE_LIMIT = 100;    // clustering runs with more occs than this are announced on the console
    private final boolean shouldPrint;

    private KB kb;
    private List<OccAgent> agents;              // entities to be clustered
    private List<OccAgent> initCenters;         // centers of clusters to be used if initializing clusters randomly or by occupant profile
    
    private Random rnd;
    private ICurve minNumberOfMembers;          // minimum num of members heterogeny level distribution
    private ICurve prefNumberOfMembers;         // preferred num of members heterogeny level distribution
    private boolean allowSmallerGroups;         // if false, size constraint is maxSize

    private Set<Cluster> clusters;
    private List<DataPoint> dataPoints;

    private Set<OccAgent> unclusteredOccupants = new LinkedHashSet<>();
    private Map<SearchPair, Double> distanceCache = new HashMap<>();
    private final boolean useExactCalc;
    private final double heightMultiplier;
    private final boolean useProfileDist;
    private final Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap;    // map of occupant profiles to number of members for each

    
    /**
     * Pair of mesh locations used as the key of the A* distance cache.
     */
    private static class SearchPair {
        private final TriPoint t1, t2;

        public SearchPair(TriPoint t1, TriPoint t2) {
            this.t1 = t1;
            this.t2 = t2;
        }
        
        @Override
        public int hashCode() {
            // The sum is symmetric, so (a, b) and (b, a) hash alike, matching equals, which treats
            // the pair as unordered; one cached path distance then serves both directions.
            return t1.hashCode() + t2.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SearchPair)) {
                return false;
            }

            SearchPair sp = (SearchPair) obj;
            return (t1.equals(sp.t1) && t2.equals(sp.t2)) || (t1.equals(sp.t2) && t2.equals(sp.t1));
        }
        
    }
    
    public static class ClusterProfileData {
		/** number of occupants of a certain occupant sim to assign to group (along with other sims specified) */
		public final int prefNumberOfMembers;
		/** if true, minNumberOfMembers applies and group can be smaller than maxNumberOfMembers
		 * max number of occupants ever allowed to go in group, regardless of number of occupants of other sims is still prefNumberOfMembers */
		public final boolean allowSmallerGroups;
		/** exists and used if allowSmallerGroups, if so, min number of this sim allowed in group without this one being added / removed */
		public final Integer minNumberOfMembers;

		public ClusterProfileData(OccGroupType.GroupCreationData data, Random rnd, OccProfileSim profile,
				Map<OccProfileSim, Integer> counts) {
			// Samples are rounded to whole members; the curves were discretized when the outer
			// instance was built, so each integer has a matching band.
			prefNumberOfMembers = (int) Math.round(data.prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE));
			allowSmallerGroups = data.allowSmallerGroups;
			minNumberOfMembers =
					allowSmallerGroups ? (int) Math.round(data.minNumberOfMembers.getValue(rnd).getValue(Unit.ONE)) : null;
		}

		/**
		 * @return min number of this sim safe to go into cluster or prefNum of no allowance for
		 *         smaller groups
		 */
		public Integer getMinSafe() {
			// Falls back to the preferred count when smaller groups are not allowed, so callers
			// get a value either way.
			return minNumberOfMembers != null ? minNumberOfMembers : prefNumberOfMembers;
		}
	}
    
    private static class ClusterCenter {
        public TriPoint triPoint;
        public Point3d position;
        public DataPoint dataPoint; // actual data point assigned for kmedoids, null for kmeans or non-occ center
        private OccAgent initCentroid;  // initial center at start of clustering, used for starting initialization at beginning of sim or when re-init clustering
        
        public ClusterCenter(DataPoint dataPoint) {
            this.triPoint = dataPoint.agent.getLoc();
            this.position = dataPoint.agent.getPos();
            this.dataPoint = dataPoint;
        }

        public ClusterCenter(Point3d position) {
            this.position = position;
        }
        public ClusterCenter(OccAgent agent) {
            initCentroid = agent;
            position = agent.getPos();
            triPoint = agent.getLoc();
        }
        
    }

    public static class Cluster {
        private int minSize;
        private int prefSize;    // maybe set by profile
        private SizeConstrainedKMeans kmeans;   // parent clustering instance
        private Set<DataPoint> members;
        private Set<DataPoint> willLeave;  // set of members that will leave cluster in the next (or current) iteration
        private ClusterCenter center;
        public final Map<OccProfileSim, ClusterProfileData> profileMap;  // null if no profile sim percents included
		private Map<OccProfileSim, Integer> usedProfiles;

        public Cluster(int minSize, int prefSize, Map<OccProfileSim, ClusterProfileData> profileMap,
				SizeConstrainedKMeans kmeans) {
			this.minSize = minSize;
			this.prefSize = prefSize;
			this.profileMap = profileMap;
			usedProfiles = profileMap != null ? new LinkedHashMap<>() : null;
			this.kmeans = kmeans;
            members = new LinkedHashSet<>();
            willLeave = new LinkedHashSet<>();
            initCenter();
        }
        
		public int getSize() {
			return members.size();
		}
        
        /**
         * Recalculate this cluster's centroid.
         */
        public void updateCenter() {
            switch (kmeans.algorithm) {
                case K_MEANS:
                    updateCenterMean();
                    break;
                case K_MEDOIDS:
                    updateCenterMedoid();
                    break;
                default:
                    break;
            }
            
        }
        
        /**
         * Recalculate the cluster center using the mean of all assigned data points
         */
        private void updateCenterMean() {
            // A mean center has neither triPoint nor dataPoint, so only the Euclidean metrics can
            // use it.
            if (members.isEmpty()) {
                // cluster has no members left
                center = null;
                return;
            }
            Point3d pos = new Point3d();
            for (DataPoint dp : members) {
                pos.add(dp.agent.getPos());
            }
            pos.scale(1.0 / members.size());
            
            center = new ClusterCenter(pos);
        }

        /**
         * Recalculate the cluster center as the point belonging to the datapoints that minimizes the sum
         * of distances to all other points in the cluster.
         */
        private void updateCenterMedoid() {
            double minDist = Double.MAX_VALUE;
            ClusterCenter bestMedoid = null;

            for (DataPoint candidate : members) {
                ClusterCenter medoidCandidate = new ClusterCenter(candidate);

                double dist = getInClusterDistance(medoidCandidate);
                if (dist < minDist) {
                    minDist = dist;
                    bestMedoid = medoidCandidate;
                }
            }
            
            // bestMedoid stays null when members is empty or when every candidate's sum is
            // infinite because some member is unreachable.
            if (bestMedoid == null) {
                if (members.isEmpty()) {
                    // cluster has no members left
                    center = null;
                    return;
                }
                
                // unreachable cluster - just elect arbitrary medoid
                bestMedoid = new ClusterCenter(members.iterator().next());
            }
            
            center = bestMedoid;
        }
        
        private double getInClusterDistance(ClusterCenter medoidCandidate) {
            double res = 0.0d;
            
            for (DataPoint dp : members) {
                // The candidate itself is skipped by identity; with a single member the sum is 0,
                // so that member becomes the medoid.
                if (dp == medoidCandidate.dataPoint) {
                    continue;
                }
                
                res += kmeans.distance(dp, medoidCandidate);
            }
            
            return res;
        }

        /**
         * Test if given data point can join the cluster (it doesn't exceed the max size constraint).
         * @param dataPoint data point to test
         * @return true if point can join the cluster, false if it can't
         */
		public boolean canJoin(DataPoint dataPoint) {
			// Without profiles, size is capped at prefSize; with profiles, each profile has its
			// own cap, and a profile absent from the map can never join.
			if (profileMap == null) {
				return (members.size() < prefSize);
			}

			OccProfileSim sim = dataPoint.agent.getOcc().parentProfile;
			if (!profileMap.containsKey(sim)) { return false; }

			return (profileMap.get(sim).prefNumberOfMembers
					- usedProfiles.getOrDefault(sim, 0)) > 0;
		}

        /**
         * Test if given data point can leave the cluster (it doesn't exceed the min size constraint).
         * @param dataPoint data point to test
         * @return true if point can leave the cluster, false if it can't
         */
		public boolean canLeave(DataPoint dataPoint) {
			// With profiles, the per-profile count, not the total, must stay above that profile's
			// minimum. That minimum is prefNumberOfMembers when smaller groups are not allowed,
			// and canJoin never lets the count exceed it, so such a member can never leave.
			if (profileMap == null) {
				return (members.size() > minSize);
			}

            OccProfileSim sim = dataPoint.agent.getOcc().parentProfile;
            ClusterProfileData profileData = profileMap.get(sim);
			int minSize = profileData.allowSmallerGroups ? profileData.minNumberOfMembers
					: profileData.prefNumberOfMembers;
            
			return usedProfiles.getOrDefault(sim, 0) > minSize;
		}
        
        /**
         * Check if the two data points can simultaneously leave their respective clusters and join the opposite one.
         * @param p0 first point in swap
         * @param p1 second point in swap
         * @return true if the points can be swapped
         */
		public boolean canSwap(DataPoint p0, DataPoint p1) {
			// Without profiles, a swap leaves both totals unchanged. With profiles, this side
			// checks that the cluster can take p1's profile and give up p0's; the caller checks
			// the other cluster the same way.
			if (profileMap == null) { return true; }

			OccProfileSim sim0 = p0.agent.getOcc().parentProfile;
			OccProfileSim sim1 = p1.agent.getOcc().parentProfile;
            
			// if swapping agents are same sim, it doesn't change group size and thus is OK
			if (sim0.equals(sim1)) { return true; }

			// this cluster needs room for another member of p1's profile
			if ((profileMap.get(sim1).prefNumberOfMembers
					- usedProfiles.getOrDefault(sim1, 0)) <= 0) {
				return false;
			}

            // p0's profile has to stay above its minimum in this cluster
			ClusterProfileData profileData = profileMap.get(sim0);
			int minSize = profileData.allowSmallerGroups ? profileData.minNumberOfMembers
					: profileData.prefNumberOfMembers;
			return usedProfiles.getOrDefault(sim0, 0) > minSize;
		}

		/**
		 * Try to add a data point to this cluster.
		 *
		 * @param dataPoint data point to add
		 * @return true if point was added, false otherwise
		 */
		public boolean addDataPoint(DataPoint dataPoint) {
			if (!canJoin(dataPoint)) { return false; }

			members.add(dataPoint);
			if (usedProfiles != null) {
                // A profile's count starts at 1 for its first member.
                usedProfiles.compute(dataPoint.agent.getOcc().parentProfile,
						(BiFunction<OccProfileSim, Integer, Integer>) (sim, integer) -> {
							if (integer == null) { return 1; }
							return integer + 1;
						});
            }
            
            return true;
        }
        
        /**
         * Remove data point from this cluster.
         * @param dataPoint data point to remove
         */
        public void removeDataPoint(DataPoint dataPoint) {
            members.remove(dataPoint);
			if (usedProfiles != null) {
				// A count may reach 0 and stay in the map; getOrDefault reads it as 0 either way.
				usedProfiles.compute(dataPoint.agent.getOcc().parentProfile,
						(sim, integer) -> integer - 1);
			}
        }

        private void initCenter() {
            // Removes the drawn agent from initCenters so that entry cannot be drawn again;
            // nextInt throws IllegalArgumentException when initCenters is empty.
            OccAgent centerAgent = kmeans.initCenters.remove(kmeans.rnd.nextInt(kmeans.initCenters.size()));
            center = new ClusterCenter(centerAgent);
        }
		
		public List<OccAgent> getMembers() {
			List<OccAgent> agents = new ArrayList<>();
			for (DataPoint dataPoint : members) {
				agents.add(dataPoint.agent);
			}
			return agents;
		}

	    public int getMinSize() {
	        return minSize;
	    }

	    public int getPrefSize() {
	        return prefSize;
	    }
    }

    /**
     * Wrapper class that creates a view of the cluster from the point of view of the data point.
     */
    private static class ClusterView {
        public double distance;
        private final Cluster cluster;

        public ClusterView(Cluster cluster) {
            this.cluster = cluster;
        }
    }
    
    public static class DataPoint {
        private final OccAgent agent;
        private final SizeConstrainedKMeans kmeans;
        private final List<ClusterView> clusterViews;
        private final Map<Cluster, ClusterView> clusterMap;
        private ClusterView currentCluster;

        /**
         * Create a new data point to be used by the k-means algorithm.
         * @param agent adapted agent
         * @param kmeans parent kmeans instance
         */
        public DataPoint(OccAgent agent, SizeConstrainedKMeans kmeans) {
            assert (agent != null);
            this.agent = agent;
            this.kmeans = kmeans;
            this.clusterViews = new ArrayList<>();
            Map<Cluster, ClusterView> clusterMap = new HashMap<>();
            
            for (Cluster c : kmeans.clusters) {
                ClusterView cv = new ClusterView(c);
                this.clusterViews.add(cv);
                clusterMap.put(c, cv);
            }
            
            this.clusterMap = Collections.unmodifiableMap(clusterMap);
        }

        /**
         * Get a distance-calculation view of this data point from a cluster, or null if the cluster is
         * not part of the current clustering state.
         *
         * @param cluster cluster to query
         * @return cluster view, or null if the cluster is not part of the current clustering
         */
        public ClusterView getClusterView(Cluster cluster) {
            return clusterMap.get(cluster);
        }
        
        /**
         * Calculate the gain (positive or negative) of moving the data point from its current
         * cluster to the destination cluster. If the gain is positive, the move is considered
         * favorable and will likely be carried out in the current clustering iteration.
         * @param destCluster destination cluster
         * @return cluster state gain given the move
         */
        public double gain(ClusterView destCluster) {
            // Positive when dest is closer than the current cluster.
            return currentCluster.distance - destCluster.distance;
        }

        /**
         * Recalculate distances to all cluster center from this data point.
         */
        public void updateDistances() {
            // update distances
            for (ClusterView cv : clusterViews) {
                // Clusters without a center get MAX_VALUE, so they sort last and give negative
                // gain to any point with a finite current distance.
                cv.distance = (cv.cluster.center != null) ? kmeans.distance(this, cv.cluster.center) : Double.MAX_VALUE;
            }
            
            // update distances sorted ascending
            clusterViews.sort((o1, o2) -> Double.compare(o1.distance, o2.distance));
        }

        @Override
        public String toString() {
            return agent.getName();
        }
    }

    public static class ClusteringResult {
        public final Set<Cluster> clusters;
        public final Set<OccAgent> unClusteredOccs;

        public ClusteringResult(Set<Cluster> clusters, Set<OccAgent> unClusteredOccs) {
            this.clusters = clusters;
            this.unClusteredOccs = unClusteredOccs;
        }
    }

    public SizeConstrainedKMeans(KB kb, List<OccAgent> entities, ICurve minNumberOfMembers, ICurve prefNumberOfMembers,
            boolean allowSmallerGroups, boolean useExactCalc, double heightMultiplier, Random rnd, boolean useProfileDist, Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap) {
        this.kb = kb;
        this.allowSmallerGroups = allowSmallerGroups;
        this.useExactCalc = useExactCalc;
        this.heightMultiplier = heightMultiplier;
        this.useProfileDist = useProfileDist;
        this.profileMap = discretizeCurves(profileMap);

        this.agents = new ArrayList<>(entities);
        this.initCenters = new ArrayList<>(entities);
        this.minNumberOfMembers = discretizeCurve(minNumberOfMembers);
        this.prefNumberOfMembers = discretizeCurve(prefNumberOfMembers);
        this.rnd = rnd;
        this.shouldPrint = System.getProperty("debug-grouping") != null;
        
        // Exact calculation pairs medoids with A*: path distances need a center that is an actual
        // occupant location.
        if (useExactCalc) {
            algorithm = Algorithm.K_MEDOIDS;
            distanceMetric = DistanceMetric.ASTAR;
        } else {
            algorithm = Algorithm.K_MEANS;
            
            // A heightMultiplier of exactly 0 selects plain Euclidean distance.
            distanceMetric = (heightMultiplier != 0) ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
        }
    }
    /** Perform K-means clustering on the entities provided to the class. Note this method can only be used once. */
    public ClusteringResult cluster() {
        if (agents.size() > PRINT_SIZE_LIMIT) {
            System.out.println("Clustering " + agents.size() + " occupants...");
        }
        
        initialize();
        boolean converged = false;
        int iterations = 0;
        // At most ITERATION_LIMIT iterations; stops early once no point changes cluster.
        while (!converged && iterations++ < ITERATION_LIMIT) {
            converged = !iteration();
            if (shouldPrint) {
                System.out.println("Iteration " + iterations + " finished");
            }
        }
        
        if (shouldPrint) {
            System.out.println("Verifying clusters...");
        }
        
        verifyClusters();
        
        if (shouldPrint) {
            System.out.println(kb.getCurrentSimTime() + ": Clustering output:");
        }
        
        printState(iterations);
        return new ClusteringResult(clusters, unclusteredOccupants);
        
    }
    
    /**
     * A single clustering iteration over all of the agents.
     * @return true if any data point changed its cluster, false if the clustering has converged
     */
    private boolean iteration() {
        
        // remove clusters left without a center (no members)
        Set<Cluster> noCenterClusters = null;
        // Centers must be recomputed before the distances below, which read them. A cluster left
        // without members gets a null center and is removed from clusters, but it stays in each
        // point's clusterViews with distance MAX_VALUE.
        for (Cluster c : clusters) {
            c.updateCenter();
            
            if (c.center == null) {
                if (noCenterClusters == null) {
                    noCenterClusters = new LinkedHashSet<>();
                }
                noCenterClusters.add(c);
            }
        }

        if (noCenterClusters != null) {
            clusters.removeAll(noCenterClusters);
        }
        
        // Only A* distances are costly enough to spread over threads, and only for more than
        // PARALLEL_ALL_OCCS_LIST_SIZE points.
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            updateDistancesParallel();
        } else {
            for (DataPoint dp : dataPoints) {
                dp.updateDistances();
            }
        }
        
        dataPoints.sort(currDeltaComparator);
        
        boolean changed = false;
        
        for (DataPoint dp : dataPoints) {
            for (ClusterView dest : dp.clusterViews) {
                // Skips the current cluster and clusters the A* search could not reach.
                if (dest == dp.currentCluster || dest.distance == Double.POSITIVE_INFINITY) {
                    continue;
                }
                
                double gain = dp.gain(dest);
                
                // check for possible swap in order to satisfy size constraints with profiles
                boolean swapped = false;
                for (DataPoint dp2 : dest.cluster.willLeave) {
                
                    // A swap is taken when the two gains together are positive, even if one move
                    // alone is a loss, and only if both clusters accept the exchange under their
                    // profile limits. dp2 comes from dest's willLeave, so it is a member of dest.
                    if (gain + dp2.gain(dp2.getClusterView(dp.currentCluster.cluster)) > 0
                            && dp.currentCluster.cluster.canSwap(dp, dp2)
                            && dp2.currentCluster.cluster.canSwap(dp2, dp)) {
                        swap(dp, dp2);
                        swapped = true;
                        changed = true;
                        break;
                    }
                }
                
                if (swapped) {
					continue;
				}

                if (gain > 0 && dest.cluster.canJoin(dp) && dp.currentCluster.cluster.canLeave(dp)) {
                    // The point is dropped from willLeave and from its old cluster before it joins
                    // dest; canJoin was checked above, so the add succeeds.
                    dp.currentCluster.cluster.willLeave.remove(dp);
                    dp.currentCluster.cluster.removeDataPoint(dp);
                    dp.currentCluster = dp.getClusterView(dest.cluster);
                    dest.cluster.addDataPoint(dp);

                    changed = true;
                } else if (dp.currentCluster.cluster != dp.clusterViews.get(0).cluster
                        && !dp.currentCluster.cluster.willLeave.contains(dp)) { // current cluster is not the nearest one
                    dp.currentCluster.cluster.willLeave.add(dp);
                }
            }
        }
        
        return changed;
    }
    
    /**
     * Swap two data points between their cluster.
     * @param dp0 first data point
     * @param dp1 second data point
     */
    private void swap(DataPoint dp0, DataPoint dp1) {
        ClusterView cv0 = dp0.currentCluster;
        ClusterView cv1 = dp1.currentCluster;
        
        dp0.currentCluster = dp0.getClusterView(cv1.cluster);
        dp1.currentCluster = dp1.getClusterView(cv0.cluster);
        
        // Both points leave before either joins, so each cluster's profile count drops first;
        // joining first would make canJoin reject a cluster already at its preferred count.
        cv0.cluster.removeDataPoint(dp0);
        cv1.cluster.removeDataPoint(dp1);
        
        cv0.cluster.addDataPoint(dp1);
        cv1.cluster.addDataPoint(dp0);

        // Keeps willLeave holding only current members, which the swap search in iteration relies
        // on.
        cv0.cluster.willLeave.remove(dp0);
        cv1.cluster.willLeave.remove(dp1);
    }
    
    /** Initializes clusters and initial data points. */
    private void initialize() {
        // initialize clusters
        int entitiesLeft = agents.size();
        clusters = new LinkedHashSet<>();
        Map<OccAgent, Cluster> centerToCluster = new HashMap<>();
        if (!useProfileDist) {
			// Draws a fresh size for each cluster until the preferred sizes cover all agents: 25
			// agents with every draw 10 give three clusters.
			while (entitiesLeft > 0) {
				int prefNumber =
						(int) Math.round(prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
				int minNumber = allowSmallerGroups
						? (int) Math.round(minNumberOfMembers.getValue(rnd).get(Unit.ONE)) : prefNumber;

				Cluster cluster = new Cluster(minNumber, prefNumber, null, this);

				clusters.add(cluster);
				// Keyed by the initial center agent so the matching DataPoint can be linked to the
				// center below.
				centerToCluster.put(cluster.center.initCentroid, cluster);

				entitiesLeft -= prefNumber;
			}
		}
		else {
			Map<OccProfileSim, Integer> allCounts = new LinkedHashMap<>();
			for (OccAgent agent : agents) {
				allCounts.compute(agent.getOcc().parentProfile,
						(BiFunction<OccProfileSim, Integer, Integer>) (sim, integer) -> {
							if (integer == null) { return 1; }

							return integer + 1;
						});
			}

			// Creates clusters, each taking the preferred number of every profile, until some
			// profile's remaining count is used up or no centers are left. Example: profile A with
			// 7 occupants at 2 per cluster and B with 3 at 1 per cluster leave A 5, B 2, then A 3,
			// B 1; in the third pass B is removed and the loop ends with three clusters.
			boolean stuck = true;
			int numProfilesBefore = allCounts.size();
			while (stuck && !initCenters.isEmpty()) {
				OccAgent centerAgent = null;
				assert profileMap != null;
				Map<OccProfileSim, ClusterProfileData> datas = new LinkedHashMap<>();

				int min = 0;
				int pref = 0;
				for (OccProfileSim sim : profileMap.keySet()) {
					ClusterProfileData data = new ClusterProfileData(profileMap.get(sim), rnd,
							sim, allCounts);
					min += data.getMinSafe();
					allCounts.computeIfPresent(sim,
							(BiFunction<OccProfileSim, Integer, Integer>) (sim1, integer) -> {
								if (integer > data.prefNumberOfMembers) {
									return integer - data.prefNumberOfMembers;
								}
								else {
									return null;
								}
							});
					pref += data.prefNumberOfMembers;
					datas.put(sim, data);
				}
				// stuck stays true only while no profile has been exhausted, because
				// numProfilesBefore is fixed before the loop.
				stuck = allCounts.size() == numProfilesBefore;

				// A cluster is created only when it can hold at least one member; the Cluster
				// constructor consumes an initial center.
				if (pref > 0) {
					Cluster cluster = new Cluster(min, pref, datas, this);

					clusters.add(cluster);
					centerToCluster.put(cluster.center.initCentroid, cluster);
				}
			}
		}
        
        // initialize data points
        dataPoints = new ArrayList<>();
        // DataPoints snapshot the cluster set in their constructor, so they must be created after
        // all clusters exist.
        for (OccAgent agent : agents) {
            DataPoint dp = new DataPoint(agent, this);
            dataPoints.add(dp);
            if (centerToCluster.containsKey(agent)) {
                // Gives the initial center a real data point, which A* distances and
                // precomputeCache require.
                centerToCluster.get(agent).center.dataPoint = dp;
            }
        }
        
        // Fills the A* cache in parallel before the sequential distribution below, where each
        // missing distance would otherwise be computed under the cache lock.
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
			precomputeCache();
		}

        // distribute data points
        List<DataPoint> entityQueue = new ArrayList<>(dataPoints);
        List<DataPoint> removedEntities;
        // loop repeatedly until all data points have been distributed into clusters
        // this is done in successive stages corresponding to fraction of most-restrictive (wrt initial distance) data points that can be distributed
        while (!entityQueue.isEmpty()) {
            entityQueue.sort(initComparator);
            removedEntities = new ArrayList<>();
            
            // iterate over queue in order of most-restrictive to least-restrictive entities wrt initial distance
            // distribute of most-restrictive subset of data points into clusters
            for (DataPoint dp : entityQueue) {

                // getNearestCluster returns only a cluster that canJoin, so the add below succeeds
                // and every queued point is either assigned or dropped in the pass.
                Cluster nearestCluster = getNearestCluster(dp);
                if (nearestCluster == null) {
                    // there is no cluster to join (all clusters full or unreachable)
                    // mark data point as noise and do not consider for assignment to clusters
                    unclusteredOccupants.add(dp.agent);
                    removedEntities.add(dp);
                    // Unassigned points leave dataPoints, so later iterations, which read
                    // currentCluster, never see them.
                    dataPoints.remove(dp);
                    continue;
                }

                if (nearestCluster.addDataPoint(dp)) {
                    // data point has beeen added to a cluster -- label it as removed
                    dp.currentCluster = dp.getClusterView(nearestCluster);
                    removedEntities.add(dp);
                }
            }
            
            entityQueue.removeAll(removedEntities);
        }
    }

    private void precomputeCache() {
		MTListProcessor<DataPoint> listProc = new MTListProcessor<>(Engine.getNumProcThreads(),
				MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
        listProc.setList(dataPoints);
        
		try {
			listProc.process(new MTProcessor.IProc<DataPoint>() {
				@Override
				public void process(DataPoint input, int index, int procID) {
					for (Cluster c : clusters) {
						// Needs each center's dataPoint, which initialize sets before calling
						// this.
						SearchPair pair = new SearchPair(input.agent.getLoc(),
								c.center.dataPoint.agent.getLoc());
						boolean cached;
						// Only map access is locked, so two threads may compute the same pair; the
						// later put wins.
						synchronized (distanceCache) {
							cached = distanceCache.containsKey(pair);
						}
						if (!cached) {
							double maxDist = Math.max(input.agent.getGeometryRadius(),
									c.center.dataPoint.agent.getGeometryRadius());
							double pathDist = getAStarDistance.apply(pair, maxDist);
							synchronized (distanceCache) {
								distanceCache.put(pair, pathDist);
							}
						}
					}
				}
			});
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }
    
    private void updateDistancesParallel() {
        MTListProcessor<DataPoint> listProc = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
        listProc.setList(dataPoints);
        
        try {
            listProc.process(new MTProcessor.IProc<DataPoint>() {
                @Override
                public void process(DataPoint input, int index, int procID) {
                    input.updateDistances();
                }
            });
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
    
    private void verifyClusters() {
        Function<Cluster, Boolean> verifyCluster = c->{
            // Checked first because an emptied cluster has a null center.
            if (c.members.isEmpty()) {
                // emptied in the last allowed iteration
                return false;
            }
            // clusters without a medoid get their first member as one
            if (c.center.dataPoint == null) {
                c.center.dataPoint = c.members.iterator().next();
            }
            
            ClusterCenter center = c.center;
            
            assert (center.dataPoint != null);
            
            // remove unreachable occupants
            List<DataPoint> unreachables = null;
            for (DataPoint dp : c.members) {
                if (dp == center.dataPoint) {
                    // don't remove centroid
                    continue;
                }
                
                // Reachability is always checked with A*, whatever metric the clustering used,
                // which is why a center dataPoint is forced above.
                double dist = distance(dp, c.center, DistanceMetric.ASTAR);
                if (dist == Double.POSITIVE_INFINITY) {
                    if (unreachables == null) {
                        unreachables = new ArrayList<>();
                    }

                    unreachables.add(dp);

                    // Locked because clusters are verified in parallel when there are
                    // PARALLEL_CLUSTER_COUNT or more.
                    synchronized (unclusteredOccupants) {
                        unclusteredOccupants.add(dp.agent);
                    }
                }
            }

            if (unreachables != null) {
                // Removed after the loop, since removing from members while iterating it would
                // throw ConcurrentModificationException.
                for (DataPoint dp : unreachables) {
                    c.removeDataPoint(dp);
                }
            }

            // A cluster below its minimum is dissolved, and all its members become unclustered.
            if (c.members.size() < c.minSize) {
                synchronized (unclusteredOccupants) {
                    for (DataPoint dp : c.members) {
                        unclusteredOccupants.add(dp.agent);
                    }
                }

				return false;
			}
			// Each profile must still have at least its safe minimum; if any falls short, the
			// whole cluster is dissolved.
			if (c.profileMap != null) {
				for (OccProfileSim sim : c.profileMap.keySet()) {
					Integer min = c.profileMap.get(sim).getMinSafe();
					if ((min == null || c.usedProfiles.getOrDefault(sim, 0) >= min)) {
						continue;
					}

					synchronized (unclusteredOccupants) {
						for (DataPoint dp : c.members) {
							unclusteredOccupants.add(dp.agent);
						}
					}

					return false;
				}
			}

			return true;
		};

		Set<Cluster> removeClusters = new HashSet<>();
		if (clusters.size() < PARALLEL_CLUSTER_COUNT) {
            for (Cluster c : clusters) {
                boolean isValid = verifyCluster.apply(c);
                
                if (!isValid) {
                    removeClusters.add(c);
                }
            }
        } else {
			MTListProcessor<Cluster> listProc = new MTListProcessor<>(
					Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC,
					kb.getThreadPool());
            listProc.setList(new ArrayList<>(clusters));
            
            try {
                listProc.process(new MTProcessor.IProc<Cluster>() {
                    @Override
					public void process(Cluster input, int index, int procID) {
                        boolean isValid = verifyCluster.apply(input);
                        
                        if (!isValid) {
                            synchronized (removeClusters) {
                                removeClusters.add(input);
                            }
                        }
                    }
                });
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        clusters.removeAll(removeClusters);
    }
    
    /**
     * Get nearest cluster to the given data point for which the cluster is not full.
     * @param dataPoint data point to test
     * @return nearest cluster, or null if there are no clusters to join
     */
    private Cluster getNearestCluster(DataPoint dataPoint) {
        double minDist = Double.MAX_VALUE;
        Cluster minCluster = null;
        
        for (Cluster cluster : clusters) {
            if (cluster.canJoin(dataPoint)) {
                double distance = distance(dataPoint, cluster.center);
                if (distance == Double.POSITIVE_INFINITY) {
                    continue;
                }
                
                if (distance < minDist) {
                    minDist = distance;
                    minCluster = cluster;
                }
            }
        }
        
        return minCluster;
    }

    private double distance(DataPoint dataPoint, ClusterCenter cluster, DistanceMetric metric) {
        switch (metric) {
            case EUCLIDEAN:
                return dataPoint.agent.getPos().distance(cluster.position);
            case ASTAR:
                // path length over the navigation mesh, cached per pair of locations
                SearchPair asp = new SearchPair(dataPoint.agent.getLoc(), cluster.dataPoint.agent.getLoc());
                // The lock is held through the search, so concurrent cache misses run one at a
                // time. This branch needs cluster.dataPoint set; mean centers leave it null.
                synchronized (distanceCache) {
                    if (!distanceCache.containsKey(asp)) {
                        double maxDist = Math.max(dataPoint.agent.getGeometryRadius(), cluster.dataPoint.agent.getGeometryRadius());

                        double pathDist = getAStarDistance.apply(asp, maxDist);
                        
                        distanceCache.put(asp, pathDist);
                    }

                    return distanceCache.get(asp);
                }
            case EUCLIDEAN_PENALIZED_HEIGHT:
                Point3d dist = new Point3d(cluster.position);
                double heightDelta = cluster.position.z - dataPoint.agent.getPos().z;
                
                // add (height difference * penaltyFactor - height difference) to the vertical axis movement
                // when penalty is 0, vertical distance is entirely ignored (making it like a valid 3D
                // distance offset by a plane), when it is 1 the distance is unaffected (same as euclidean distance)
                dist.z += (heightMultiplier - 1.0d) * heightDelta;
                
                return dataPoint.agent.getPos().distance(dist);
            default:
                return dataPoint.agent.getPos().distance(cluster.position);
        }
    }

    private double distance(DataPoint dataPoint, ClusterCenter cluster) {
        return distance(dataPoint, cluster, distanceMetric);
    }
    
    private final Function<DataPoint, Double> distFn = dp -> {
        double minDist = Double.MAX_VALUE, maxDist = -Double.MAX_VALUE;

        for (Cluster cluster : clusters) {
            if (cluster.canJoin(dp)) {
                double distance = distance(dp, cluster.center);
                if (distance == Double.POSITIVE_INFINITY) {
					continue;
				}

				if (distance < minDist) {
					minDist = distance;
				}
				if (distance > maxDist) {
					maxDist = distance;
				}
			}
		}
        
        // Never positive for a point with a joinable, reachable cluster: nearest 3 and farthest 10
        // give -7, so points whose choices differ most sort first. With no joinable cluster the
        // result is MAX_VALUE - (-MAX_VALUE), which overflows to positive infinity, so such points
        // sort last.
        return minDist - maxDist;
    };
    
    /**
     * Reads dp.currentCluster, so every point in dataPoints must already be assigned; initialize
     * drops unassigned points from dataPoints, which keeps this true.
     */
    private final Function<DataPoint, Double> currDeltaFn = dp -> {
        double minDist = Double.MAX_VALUE;
        Cluster currCluster = dp.currentCluster.cluster;
        double currDist = dp.currentCluster.distance;
        
        for (Cluster cluster : clusters) {
            if (cluster == currCluster) {
				continue;
			}

			double distance = distance(dp, cluster.center);
            if (distance == Double.POSITIVE_INFINITY) {
				continue;
			}

			if (distance < minDist) { minDist = distance; }
        }
        
        // Negative when another cluster is closer than the current one: current 8 and nearest
        // other 5 give -3. Points with the smallest margin are handled first in each iteration.
        return minDist - currDist;   
    };
    
    private final BiFunction<SearchPair, Double, Double> getAStarDistance = (sp, maxDist) -> {
        double depth = Double.MAX_VALUE;
        
        PathGen.PointGoal goal = new PathGen.PointGoal(sp.t2);
        
        Pair<List<TriPoint>, ?> res = PathGen.getPath(kb.getMesh(), sp.t1.tri, null, null, sp.t1.p,
                goal, maxDist, depth, p -> true);
            
        // A null path means the goal was not reached within maxDist; it is reported as positive
        // infinity, which callers treat as unreachable.
        return (res != null) ? PathGen.getPathLength(res.v1) : Double.POSITIVE_INFINITY;
    };
    
    /**
     * Both comparators recompute distances on every comparison. The signum cast maps the
     * difference to -1, 0 or 1, and a NaN difference, from two infinities, to 0, so such points
     * compare as equal.
     */
    private final Comparator<DataPoint> initComparator = (o1, o2) -> (int) Math.signum(distFn.apply(o1) - distFn.apply(o2));
    private final Comparator<DataPoint> currDeltaComparator = (o1, o2) -> (int) Math.signum(currDeltaFn.apply(o1) - currDeltaFn.apply(o2));

    private void printState(int iterationNum) {
        if (!shouldPrint) {
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append(iterationNum).append(": ");
        for (Cluster c : clusters) {
            sb.append("[");
            boolean first = true;
            for (DataPoint dp : c.members) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(dp.toString());
            }
    
            sb.append("] ");
        }
        sb.append("\n Unclustered occupants:\n");
        for (OccAgent unclustered : unclusteredOccupants) {
            sb.append(unclustered.getName() + ", ");
        }
        
        System.out.println(sb.toString());
    }
    
    private enum DistanceMetric {
        EUCLIDEAN, EUCLIDEAN_PENALIZED_HEIGHT, ASTAR
    }
    
    private enum Algorithm {
        K_MEANS, K_MEDOIDS
    }

    private static ICurve discretizeCurve(ICurve curve) {
        if (curve == null) { return null; }

        // A constant curve always yields the same value, so it is returned as is.
        if (curve instanceof ConstantCurve) {
            return curve;
        }

        Unit<?> unit = curve.getAvg().getUnit();
        double min = curve.getMin().get(unit);
        double max = curve.getMax().get(unit);

        // want to discretize to nearest integer numbers
        // widen the bounds to half-integers so that rounding covers the integer range
        min = min == Math.floor(min) ? min - 0.5d : Math.floor(min) + 0.5d;
        max = Math.floor(max) + 0.5d;
        UnitDouble min2 = new UnitDouble(min, unit);
        UnitDouble max2 = new UnitDouble(max, unit);

        if (curve instanceof UniformCurve) {
            return new UniformCurve(min2, max2);
        } else if (curve instanceof StdNormCurve) {
            return new StdNormCurve(min2, max2, curve.getAvg(), ((StdNormCurve) curve).getStdDev());
        } else if (curve instanceof LogNormCurve) {
            return new LogNormCurve(min2, max2, curve.getAvg(), ((LogNormCurve) curve).getStDev());
        } else {
            // unhandled curve type
            assert (false);
        }

        return null;
    }

	private Map<OccProfileSim, OccGroupType.GroupCreationData> discretizeCurves(
			Map<OccProfileSim, OccGroupType.GroupCreationData> original) {
		if (original == null) { return null; }

		// Builds a new map of entries with discretized curves; the map passed in is not modified.
		Map<OccProfileSim, OccGroupType.GroupCreationData> ret = new LinkedHashMap<>();

		for (OccProfileSim sim : original.keySet()) {
			OccGroupType.GroupCreationData origData = original.get(sim);
			ICurve pref = discretizeCurve(origData.prefNumberOfMembers);
			ICurve min = discretizeCurve(origData.minNumberOfMembers);

			OccGroupType.GroupCreationData newData =
					new OccGroupType.GroupCreationData(pref, origData.allowSmallerGroups, min);
			ret.put(sim, newData);
		}

		return ret;
	}
}
