package inferno.sim;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Tracks a set of objects from frame to frame of a simulation, so that a writer can tell which
 * objects were added and which were removed since the last frame.
 *
 * @param <T> tracked object type
 */
public class ObjectTracker<T> implements Serializable
{
	static final long serialVersionUID = 1L;

	/** whether objects are told apart by identity (true) or by equals (false) */
	private final boolean d_identity;

	/** objects tracked, in the order they were added */
	private final Set<T> d_objs;

	/** Tracks objects by identity. */
	public ObjectTracker()
	{
		this(true);
	}

	/** @param identity whether objects are told apart by identity rather than by equals */
	public ObjectTracker(boolean identity)
	{
		d_identity = identity;
		d_objs = newSet();
	}

	private Set<T> newSet()
	{
		// Linked sets keep insertion order, so added and removed objects are reported in the order
		// first seen.
		return d_identity ? new LinkedIdentityHashSet<>() : new LinkedHashSet<>();
	}

	/**
	 * Starts a frame: tracks the live objects not seen before and collects them in {@code addedRefs};
	 * collects in {@code removedRefs} the tracked objects no longer live. The removed objects stay
	 * tracked until {@link #endUpdate}.
	 */
	public void beginUpdate(Collection<? extends T> aliveRefs, Collection<T> addedRefs, Collection<T> removedRefs)
	{
		beginUpdate(aliveRefs, addedRefs, removedRefs, obj -> false);
	}

	/**
	 * As {@link #beginUpdate(Collection, Collection, Collection)}, where live objects that pass
	 * {@code isRemoved} count as gone.
	 */
	public void beginUpdate(Collection<? extends T> aliveRefs, Collection<T> addedRefs, Collection<T> removedRefs,
			Predicate<? super T> isRemoved)
	{
		Set<T> alive = newSet();
		for (T obj : aliveRefs)
		{
			// Filtered objects stay out of alive. A tracked one is then reported removed, and a
			// new one is never added.
			if (isRemoved.test(obj))
				continue;
			alive.add(obj);
			// add is false for anything already tracked, so duplicates in aliveRefs are reported
			// added once.
			if (d_objs.add(obj))
				addedRefs.add(obj);
		}
		// Removed objects stay tracked. Calling beginUpdate again before endUpdate reports them
		// again.
		for (T obj : d_objs)
		{
			if (!alive.contains(obj))
				removedRefs.add(obj);
		}
	}

	/** Ends a frame: stops tracking the given (removed) objects. */
	public void endUpdate(Collection<? extends T> removedRefs)
	{
		// Pass the removedRefs collected by beginUpdate.
		d_objs.removeAll(removedRefs);
	}

	/** @return the objects tracked */
	public Set<T> getObjs()
	{
		// This is the live set, not a copy. Changing it changes what is tracked.
		return d_objs;
	}
}
