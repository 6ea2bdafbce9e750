/*
 * Presents several collections as one: queries and removals fan out to each wrapped collection in
 * array order, and iteration walks them one after another through a lazily positioned iterator.
 * The element count is cached in a field shared with that iterator, and every removal path through
 * this object or its iterator resets it to -1 so the next size() sums the collections again.
 * Elements added directly to a wrapped collection are not counted once a size is cached.
 */
package inferno.sim;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Composite collection. Changes to individual wrapped collections are reflected, except that size() is cached
 *  and only recomputed after removals through this collection.
 *  Note that the re-implemented methods are based on the currently-wrapped sub-Collection objects.
 */
public class CompositeCollections<T> extends AbstractCollection<T>{

    private final Collection<? extends T>[] d_collections;
    /**
     * -1 means no size is cached; any other value is the sum computed by size() and kept until a
     * removal through this object.
     */
    private transient int d_cachedSize;

    public CompositeCollections(Collection<? extends T>... collections){
        d_collections = collections;
        d_cachedSize = -1;
    }

    /**
     * Wraps only when there are at least two collections: none gives an empty list and one gives
     * that collection itself.
     */
    public static <T> Collection<? extends T> group(Collection<? extends T>... collections) {
        if (collections.length == 0)
            { return Collections.EMPTY_LIST; }
        if (collections.length == 1)
            { return collections[0]; }
        return new CompositeCollections<T>(collections);
    }

    @Override
    public void clear(){
        for (Collection<? extends T> col : d_collections){
            col.clear();
        }
        d_cachedSize = -1;
    }

    @Override
    public boolean contains(Object obj){
        for (Collection<? extends T> col : d_collections){
            if (col.contains(obj)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty(){
        for (Collection<? extends T> col : d_collections){
            if (!col.isEmpty())
                return false;
        }
        return true;
    }

    // Removal functions
    @Override
    public boolean removeAll(Collection<?> collection){
        boolean diff = false;
        for (Collection<? extends T> col : d_collections)
            diff |= col.removeAll(collection);
        d_cachedSize = -1;
        return diff;
    }

    @Override
    public boolean remove(Object object){
        // Removes one instance from each wrapped collection rather than stopping at the first
        // match, so an object held in two collections leaves both; the result is true if any of
        // them changed.
        boolean diff = false;
        for (Collection<? extends T> col : d_collections){
            diff |= col.remove(object);
        }
        d_cachedSize = -1;
        return diff;
    }

    @Override
    public boolean retainAll(final Collection<?> collection){
        boolean diff = false;
        for (Collection<? extends T> col : d_collections)
            diff |= col.retainAll(collection);
        d_cachedSize = -1;
        return diff;
    }

    @Override
    public Iterator<T> iterator() {
        CompositeIterator<T> it = new CompositeIterator<T>(d_collections);
        it.d_owner = this;
        return it;
    }

    @Override
    public int size(){
        // Recomputes only on a reset cache; for wrapped sizes 2, 0 and 3 this stores 5.
        if (d_cachedSize == -1) {
            int sz = 0;
            for (Collection<? extends T> col : d_collections)
                sz += col.size();
            d_cachedSize = sz;
        }
        return d_cachedSize;
    }

    private static class CompositeIterator<T> implements Iterator<T>{

        private final Collection<? extends T>[] d_collections;
        private int d_currColl;
        private Iterator<? extends T> d_currIt;
        private Iterator<? extends T> d_lastIt;
        private CompositeCollections<?> d_owner;

        /**
         * d_currColl of -1 marks an iterator not yet positioned; init() places it on the first
         * non-empty collection at the first call.
         */
        public CompositeIterator(Collection<? extends T>... collections){
            d_collections = collections;
            d_currColl = -1;
            d_currIt = null;
        }

        @Override
        public boolean hasNext(){
            init();
            return d_currIt != null && d_currIt.hasNext();
        }


        @Override
        public T next(){
            init();
            T next = null;
            if (d_currIt != null){
                d_lastIt = d_currIt;
                next = d_currIt.next();
                // Advancing right after taking an element keeps d_currIt either null or holding a
                // remaining element, which hasNext() depends on.
                inc();
            }
            return next;
        }

        @Override
        public void remove(){
            init();
            if (d_lastIt != null){
                // Removal goes through d_lastIt because inc() may already have moved d_currIt to a
                // later collection.
                d_lastIt.remove();
                if (d_owner != null){
                    d_owner.d_cachedSize = -1;
                }
                inc();
            }
        }

        protected void inc(){
            // Skips empty collections: for [a], [] and [b], after a is returned the index moves
            // past the empty one to b's collection.
            while (d_currIt != null && !d_currIt.hasNext()){
                d_currColl++;
                if (d_currColl < d_collections.length){
                    d_currIt = d_collections[d_currColl].iterator();
                }
                else {
                    d_currIt = null;
                }
            }
        }

        protected void init(){
            if (d_currColl == -1)
            {
                d_currColl = 0;
                while (d_currColl < d_collections.length){
                    d_currIt = d_collections[d_currColl].iterator();
                    if (d_currIt.hasNext()){
                        break;
                    }
                    else{
                        d_currColl++;
                    }
                }
                // With every collection empty, d_currIt is cleared so hasNext() is false and
                // next() returns null instead of using the last empty collection's iterator.
                if (d_currColl == d_collections.length){
                    d_currIt = null;
                }
            }
        }

    }

}
