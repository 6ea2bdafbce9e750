/*
 * Keeps one visibility predicate per class and notifies observers with the affected class when a
 * filter is added, replaced by a different one, or removed. An object is hidden when the predicate
 * for its own class, any superclass or any implemented interface rejects it.
 */
package inferno.vis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.theObservable;

public class DisplayFilter extends theObservable
{
    public static final Predicate<?> FILTER_ALL=Filters.rejectAll();

    private final Map<Class<?>,Predicate<?>> d_filters=new HashMap<>();

    protected void changed(Class<?> aspect) {
        setChanged();
        tryFireNotification(aspect);
    }
    
    public <T> void registerFilter(Class<T> type, Predicate<? extends T> filter) {
        assert filter!=null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
        // put returns the previous filter, so registering an equal filter again sends no
        // notification.
        if(!filter.equals(d_filters.put(type, filter)))
            changed(type);
    }

    public <T> void filterAllOfType(Class<T> type) {registerFilter(type,Filters.rejectAll(type));}

    public void removeFilter(Class<?> type) {
        Predicate<?> removed=d_filters.remove(type);
        if(removed!=null)
            changed(type);
    }

    public boolean isFilteringAllOf(Class<?> type)
    {
        // This is an identity comparison, so it matches only when the stored filter is the very
        // object that Filters.rejectAll() returns.
        if(d_filters.get(type)==Filters.rejectAll()) return true;
        // traverse all parents and check

        Class<?> superClass=type.getSuperclass();
        if(superClass!=null) {
            if(isFilteringAllOf(superClass)) return true;
        }

        Class<?>[] iFaces=type.getInterfaces();
        for(Class<?> iFace : iFaces) {
            if(isFilteringAllOf(iFace)) return true;
        }

        return false;
    }

    public boolean filter(final Object o) {
        return filter(o, o.getClass());
    }
    /**
     * Walks the type hierarchy depth-first and returns true, meaning hide, as soon as any level's
     * filter rejects o.
     */
    private boolean filter(final Object o, Class<?> type) {
        Predicate filter=d_filters.get(type);
        if(filter!=null && !filter.test(o))
            return true;
        Class<?> superClass=type.getSuperclass();
        if(superClass!=null)
            if(filter(o, superClass)) return true;
        for(Class<?> iFace : type.getInterfaces())
            if(filter(o,iFace)) return true;
        return false;
    }
}
