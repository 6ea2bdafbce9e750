package inferno.sim;

import inferno.data2.Tag;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * A behavior definition based on a sequence of (possibly composite) IGoal instances.
 *
 */
public class BehaviorSim implements Serializable, Iterable<IGoal>
{
    static final long	serialVersionUID	= 1L;
    private static final long	s_delaySeed	= 275670542901161L;

    public final String	name;
    public final Color	color;
    public final List<IGoal>	goals;

    public BehaviorSim(final String name, final Color color, final List<IGoal> goals)
    {
        this.name = name;
        this.goals = goals;
        this.color = color;
    }

    // shallow copy of the goal list
    public List<IGoal> copyGoals() { return new ArrayList<IGoal>(this.goals); }
    public IGoal get(final int goalIndex) { return this.goals.get(goalIndex); }
    public boolean isEmpty() { return this.goals.isEmpty(); }
    public int size() { return this.goals.size(); }
    @Override
    public Iterator<IGoal> iterator() { return this.goals.iterator(); }
    @Override
    public String toString() { return this.goals.toString(); }

    /**
     * Remove duplicate goals has_tag{last_goal_started}; keep latest instance only.
     * @param goals
     * @return goals with duplicates removed
     */
    private static List<IGoal> removeDuplicateTags(final List<IGoal> goals)
    {
        // Goals with any tag named last_goal_started are treated as duplicates of each other.
        // Example: [A, T1, B, T2], with T1 and T2 tagged, gives [A, B, T2].
        final Set<Integer> dupeIndices = new HashSet<Integer>();
        final List<IGoal> noDupes = new ArrayList<IGoal>();
        // Backward iteration so that the last occurrence is the one kept
        boolean seenNonDupeTag = false;
        for (int i = goals.size()-1; i >= 0; --i)
        {
            final IGoal goal = goals.get(i);
            if (goal instanceof ChangeTagGoal)
            {
                final ChangeTagGoal tagOp = (ChangeTagGoal)goal;
                boolean isDupeTag = false;
                for (final Tag tag : tagOp.tags)
                {
                    if (tag.name.equals("last_goal_started"))
                    {
                        isDupeTag = true;
                        break;
                    }
                }
                if (isDupeTag)
                {
                    // This flag is set by the first tagged goal met from the end, which is the one
                    // kept. Every tagged goal met after it, and so earlier in the list, goes to
                    // dupeIndices.
                    if (!seenNonDupeTag)
                        { seenNonDupeTag = true; continue; }
                    dupeIndices.add(i);
                    continue;   // SKIP.
                }
            }
        }

        // The second pass rebuilds the list in its original order, so the surviving goals keep
        // their relative positions.
        for (int i = 0; i < goals.size(); ++i)
        {
            if (!dupeIndices.contains(i))
                { noDupes.add(goals.get(i)); }
        }
        return noDupes;
    }


    /**
     * Get all behaviors referenced by this behavior, including those referenced by nested behaviors.
     * Note - does not manage steering state.
     */
    public Set<BehaviorSim> getReferencedBehaviors()
    {
        // Identity-based and insertion-ordered: behaviors are compared by reference and listed in
        // the order they are found.
        final Set<BehaviorSim> ret = new LinkedIdentityHashSet<BehaviorSim>();
        getReferencedBehaviors(ret);
        return ret;
    }
    /**
     * If a referenced behavior already exists in the 'behaviors' set, it and its sub-goals are not visited again.
     * @param behaviors destination set (accumulating)
     */
    public void getReferencedBehaviors(final Set<BehaviorSim> behaviors)
    {
        for (final IGoal goal : this.goals)
        {
            if (goal instanceof ChangeBehaviorGoal)
            {
                for (final BehaviorSim subBeh : ((ChangeBehaviorGoal)goal).getAllTargetBehaviors())
                {
                    // Checking before recursing ends reference cycles, so A -> B -> A visits each
                    // behavior once. This behavior itself can end up in the set if a nested
                    // behavior points back at it.
                    if (behaviors.contains(subBeh))
                        { continue; }
                    behaviors.add(subBeh);
                    subBeh.getReferencedBehaviors(behaviors);
                }
            }
        }
    }

    /**
     * @return goals gathered by flattening behaviors recursively; use cautiously.
     * Note - does not manage steering state.
     */
    public <T extends IGoal> Collection<T> deepFlatten(final Class<T> requestedGoalClass)
    {
        return deepFlatten(requestedGoalClass, this, 0, Predicates.alwaysTrue(), false);
    }

    /**
     * Convenience version of deepFlatten() to get all goals.
     * Note - does not manage steering state.
     */
    public Collection<IGoal> deepFlatten()
    {
        return deepFlatten(IGoal.class);
    }

    /**
     * @return true if the behavior (or nested behavior) references one or more IGoal objects which are instances of 'goalClass'
     */
    public <T extends IGoal> boolean deepContainsAny(final Class<T> goalClass)
    {
        return !deepFlatten(goalClass, this, 0, Predicates.alwaysTrue(), true).isEmpty();
    }

    /**
     * Get flattened behavior starting from a certain state in execution.
     * @param requestedGoalClass obtain this goal and/or sub-classes
     * @param startBehavior behavior from which gathering starts
     * @param startGoalIndex first goal index gathered in 'startBehavior'
     * @param isValid only goals passing this test are gathered
     * @param visitOnce if true, return as soon as one goal is gathered
     * @return goal flattening behaviors recursively; use cautiously.
     */
    public <T extends IGoal> Collection<T>deepFlatten(final Class<T> requestedGoalClass, final BehaviorSim startBehavior, final int startGoalIndex, final Predicate<T> isValid, final boolean visitOnce)
    {
        // Iterative depth-first walk from this behavior, using the deque as a LIFO stack. Each
        // behavior is processed at most once by identity, and gathered goals are deduplicated by
        // identity in discovery order. Nothing is gathered before startBehavior is reached, so if
        // it is never reached the result is empty.
        final Set<T> gatheredGoals = new LinkedIdentityHashSet<T>();
        final Deque<Node> curGoalsAndSiblings = new ArrayDeque<Node>();
        final Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<BehaviorSim>();
        // The root has no siblings and no parent; the null parent ends the path walk below.
        curGoalsAndSiblings.push(new Node(this, Collections.emptySet(), null));
        boolean foundStart = false;

        boolean onComplexPath = false;
        while (!curGoalsAndSiblings.isEmpty())
        {
            final Node curNode = curGoalsAndSiblings.pop();
            final BehaviorSim curBehavior = curNode.behavior;
            if (!visitedBehaviors.add(curBehavior))    // visit once.
                { continue; }
            if (!foundStart && curBehavior == startBehavior) {
                // Other targets of each ChangeBehaviorGoal on the path to the start are marked
                // visited, so branches not taken to reach the start are never gathered.
                for (Node n = curNode; n != null; n = n.parent) {
                    visitedBehaviors.addAll(n.siblings); // blacklist all siblings in the path leading to the start behavior
                }
                foundStart = true;
            }

            // add behavior; omit as needed
            if (foundStart)
            {
                int curGoalIndex = 0;
                for (final IGoal goal : curBehavior)
                {
                    // startGoalIndex applies only to the start behavior, because onComplexPath is
                    // still false while its goals are scanned.
                    if ((onComplexPath || curGoalIndex >= startGoalIndex)
                    && requestedGoalClass.isAssignableFrom(goal.getClass())) {
                        @SuppressWarnings("unchecked") // cast checked by above
                        final T tGoal = (T)goal;
                        if (isValid.test(tGoal)) {
                            gatheredGoals.add(tGoal);
                            // With visitOnce, the walk stops at the first goal that passes
                            // isValid.
                            if (visitOnce) {
                                return gatheredGoals;
                            }
                        }
                    }
                    ++curGoalIndex;
                }
            }

            // behaviors visited after the start one contribute all their goals
            onComplexPath |= foundStart;
            // Children are pushed even before the start is found, since the start may lie below
            // them.
            for (final IGoal goal : curBehavior)
            {
                if (goal instanceof ChangeBehaviorGoal)
                {
                    final ChangeBehaviorGoal cbGoal = (ChangeBehaviorGoal)goal;
                    final Set<BehaviorSim> subBehaviors = cbGoal.getAllTargetBehaviors();
                    // All targets of one goal share the same siblings set. The last one pushed is
                    // explored first.
                    subBehaviors.forEach(subBehavior -> curGoalsAndSiblings.push(new Node(subBehavior, subBehaviors, curNode)));
                }
            }
        }
        return gatheredGoals;
    }

    public static class BehaviorInProgress implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final BehaviorSim	behavior;
        /**
         * Index into the behavior's goal list; the one-argument constructor uses 0.
         */
        public final int    goalIndex;

        public BehaviorInProgress(final BehaviorSim behavior, final int goalIndex) {
            this.behavior = behavior;
            this.goalIndex = goalIndex;
        }
        public BehaviorInProgress(final BehaviorSim behavior) {
            this(behavior, 0);
        }
    }

    /** temporary node used for deepFlatten() */
    private static class Node
    {
        public final BehaviorSim    behavior;
        /**
         * The full target set of the ChangeBehaviorGoal that led here, including this behavior
         * itself.
         */
        public final Set<BehaviorSim>   siblings;
        public final Node           parent;
        public Node(final BehaviorSim behavior, final Set<BehaviorSim> siblings, final Node parent) {
            this.behavior = behavior;
            this.siblings = siblings;
            this.parent = parent;
        }
    }
}
