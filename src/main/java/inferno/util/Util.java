/*
 * Static helpers with no shared state: a range-limited binary search, timing runs that compare
 * filling an RTree of occupant agents with updating it, grouping of value-sorted items into bins
 * of near-equal values, checks for a predictable iteration order, and a reverse stream over a
 * list. createBins relies on MapValueSorter to order items by their values in a map.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import thunderheadeng.geometry.RTree;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Util
{
    /**
     * Like Collections.binarySearch, using the supplied comparator. Returns -(insertion point+1) if the key is not found.
     */
    public static <T> int binarySearch(List<T> l, T key, Comparator<? super T> c)
    {
        // For an empty list, end becomes -1, the loop never runs, and the result is -1, meaning
        // insert at 0.
        return binarySearch(l, 0, l.size()-1, key, c);
    }

    /**
     * begin and end are inclusive, and the range must be sorted by c. Example: searching for 5 in
     * [1,3,7] moves lo to 2 and then hi to 1, so the result is -(2+1) = -3.
     */
    public static <T> int binarySearch(List<T> l, int begin, int end, T key, Comparator<? super T> c)
    {
        assert begin>=0 && end<l.size();
        int lo=begin;
        int hi=end;
        while(lo<=hi) {
            int mid=(lo+hi)>>1;
            int res=c.compare(l.get(mid), key);
            if(res<0)
                lo=mid+1;
            else if(res>0)
                hi=mid-1;
            else
                return mid;
        }
        return -(lo+1);
    }
    
    /**
     * Returns a scalar (0,1) for use with the RTree.setRebuildFactor method. The result is entirely heuristic and approximate.
     */
    public static double calcRTreeRebuildFactor(List<OccAgent> occs) {return calcRTreeRebuildFactor(occs,20,new RTree<>());}

    /**
     * Each iteration times a full fill of the tree, then a remove-and-reinsert of every agent in
     * shuffled order. The given rtree is cleared on each iteration.
     */
    public static double calcRTreeRebuildFactor(List<OccAgent> occs, int numIts, RTree<OccAgent> rtree)
    {
        theTimer tmr=new theTimer();
        double insertAllTime=0, updateAllTime=0;
        List<OccAgent> tmp=new ArrayList<>(occs);
        for(int it=0;it<numIts;++it) {
            rtree.clear();
            tmr.reset();
            for(OccAgent occ : occs)
                rtree.insert(occ.getOcc().getBoundingBox(false), occ);
            insertAllTime+=tmr.curr();
            Collections.shuffle(tmp);
            tmr.reset();
            for(OccAgent occ : tmp) {
                rtree.remove(occ);
                rtree.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            updateAllTime+=tmr.curr();
        }
        insertAllTime/=numIts;
        // From here, updateAllTime is the mean time to update one agent, and insertAllTime is the
        // mean time for a full fill.
        updateAllTime/=numIts*occs.size();
        // Example: 10 agents, a full fill of 2 ms and one update of 0.5 ms give (2/0.5)/10 = 0.4.
        // A ratio of 1.7 would be clamped to 1 below.
        double rebuildFactor=(insertAllTime/updateAllTime)/occs.size();
        if(rebuildFactor<0)
            rebuildFactor=0;
        else if(rebuildFactor>1)
            rebuildFactor=1;
        return rebuildFactor;
    }

    public static void profileRTreeRebuild(List<OccAgent> occs, double percentUpdate) {profileRTreeRebuild(occs,percentUpdate,20,new RTree<>());}

    public static void profileRTreeRebuild(List<OccAgent> occs, double percentUpdate, int numIts, RTree<OccAgent> rtree)
    {
        theTimer tmr=new theTimer();
        // percentUpdate is a fraction of the agents, truncated toward zero. For example, 0.25 of
        // 10 agents gives 2 updates.
        final int numUpdates=(int)(percentUpdate*occs.size());
        double insertAllTime=0, updateAllTime=0;
        List<OccAgent> tmp=new ArrayList<>(occs);
        for(int it=0;it<numIts;++it) {
            rtree.clear();
            tmr.reset();
            for(OccAgent occ : occs)
                rtree.insert(occ.getOcc().getBoundingBox(false), occ);
            insertAllTime+=tmr.curr();
            // Shuffling chooses a different random subset to update on each iteration.
            Collections.shuffle(tmp);
            tmr.reset();
            for(int i=0;i<numUpdates;++i) {
                OccAgent occ=tmp.get(i);
                rtree.remove(occ);
                rtree.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            updateAllTime+=tmr.curr();
        }
        insertAllTime/=numIts;
        // Unlike calcRTreeRebuildFactor, this averages update time per iteration rather than per
        // agent, and it prints the result instead of returning it.
        updateAllTime/=numIts;
        System.out.printf("avg insert all: %g%n",insertAllTime);
        System.out.printf("avg update %d: %g%n",numUpdates,updateAllTime);
    }

    /**
     * Sorts list in place by map value, then groups neighbours that are close to the current bin's
     * first value. The sizes of the bins are returned in order; a list of zero or one items yields
     * {1}.
     */
    private static <T> int[] createBins(List<T> list, Map<T,Double> values, double relEps,
                                        double absEps)
    {
        if(list.size()<=1)
            return new int[] {1};
        Collections.sort(list, new MapValueSorter<T>(values));
        double v=values.get(list.get(0));
        double eps=absEps;
        int binSize=1;
        List<Integer> bins=new ArrayList<>();
        for(int i=1;i<list.size();++i) {
            T key=list.get(i);
            double nextV=values.get(key);
            // The tolerance is the larger of relEps times the bin's first value and absEps. For
            // example, relEps 0.01 with v = 100 and absEps 0.5 gives 1.0.
            if(theUtil.eq(v, nextV, Math.max(relEps*v, eps))) {
                // The map value of a grouped item is overwritten, so every item in one bin reads
                // back the same value.
                values.put(key, v);
                binSize++;
            } else {
                v=nextV;
                bins.add(binSize);
                binSize=1;
            }
        }
        bins.add(binSize);
        return theUtil.toIntArray(bins);
    }

    /**
     * Empty and one-element collections always count as ordered. Other collections count only when
     * they are one of the listed ordered types, so a HashSet with two items gives false.
     */
    public static boolean isOrdered(Collection<?> collection) {
        // first llist out the special cases, because sometimes they won't be explicitly labelled but will still be
        // "ordered". for example, any LinkedHashSet with size <= 1 will be ordered.
        return (
                collection.isEmpty()
                ||
                collection.size()==1
                ||
                collection instanceof List
                ||
                collection instanceof LinkedHashSet
                ||
                collection instanceof LinkedIdentityHashSet
                ||
                collection instanceof Queue
                ||
                collection instanceof SortedSet
                ||
                collection instanceof ListSet
        );
    }

    public static boolean isOrdered(Map<?,?> collection) {
        // first llist out the special cases, because sometimes they won't be explicitly labelled but will still be
        // "ordered". for example, any map with size <= 1 will be ordered.
        return
                collection.isEmpty()
                ||
                collection.size()==1
                ||
                collection instanceof LinkedHashMap
                ||
                collection instanceof LinkedIdentityHashMap
                ||
                collection instanceof SortedMap
                ||
                collection instanceof ListMap
        ;
    }

    /**
     * Index i maps to last-i, so [a,b,c] streams c,b,a, and an empty list gives an empty stream.
     * RandomAccess keeps each get constant-time.
     */
    public static <T> Stream<T> reverseStream(List<T> list) {
        assert list instanceof RandomAccess;
        final int last=list.size()-1;
        return IntStream.rangeClosed(0,last)
                .mapToObj(i -> list.get(last-i));
    }

    /**
     * Orders keys by their Double value in the map. A key that is missing from the map yields
     * null, and unboxing that null throws NullPointerException.
     */
    public static class MapValueSorter<T> implements Comparator<T>
    {
        private Map<T,Double> d_values;

        public MapValueSorter(Map<T,Double> values)
        {
            d_values=values;
        }

        @Override
        public int compare(T a, T b)
        {
            double da=d_values.get(a);
            double db=d_values.get(b);
            return Double.compare(da, db);
        }
    }
}
