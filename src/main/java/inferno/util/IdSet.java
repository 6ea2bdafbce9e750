package inferno.util;

import inferno.data2.IIdentifiable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Set of identifiable objects keyed by their ids: two objects with the same id count as the same
 * element. Iterates in no particular order.
 *
 * @param <T> the element type
 */
public class IdSet<T extends IIdentifiable> extends AbstractSet<T> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final HashMap<Integer, T> d_elems;

    public IdSet()
    {
        d_elems = new HashMap<>();
    }

    /**
     * @param expectedSize number of elements expected
     */
    public IdSet(int expectedSize)
    {
        d_elems = new HashMap<>(expectedSize);
    }

    @Override
    public boolean add(T elem)
    {
        // An element whose id is already present is not replaced: the first one stays and add
        // returns false.
        return d_elems.putIfAbsent(elem.getId(), elem) == null;
    }

    @Override
    public boolean contains(Object o)
    {
        // Objects are matched by id alone, so a different object with the same id counts as
        // contained. Objects that aren't IIdentifiable never are.
        return o instanceof IIdentifiable && d_elems.containsKey(((IIdentifiable) o).getId());
    }

    @Override
    public boolean remove(Object o)
    {
        return o instanceof IIdentifiable && d_elems.remove(((IIdentifiable) o).getId()) != null;
    }

    @Override
    public int size()
    {
        return d_elems.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        // Removing through this iterator removes the element from the set.
        return d_elems.values().iterator();
    }
}
