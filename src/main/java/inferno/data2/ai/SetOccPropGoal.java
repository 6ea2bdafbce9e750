/*
 * Describes an immediate idle goal that assigns one value to one occupant profile property.
 * Starting it yields an Instance that is reached at once. The Instance's steering wraps the
 * default idle steering in a PostOpSteeringBehavior carrying ChangePropOp, which applies the value
 * to the agent's occupant. The property object is transient, so custom serialization stores only
 * its key and rebinds the property from OccProfileSim.PROP_TYPES_MAP on read.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiConsumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class SetOccPropGoal<T> implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public final transient OccProfileSim.IOccProp<T> prop;

    public final T value;

    public SetOccPropGoal(OccProfileSim.IOccProp<T> prop, T value)
    {
        // Serialization casts prop to IPropertySet.Prop to get its key, so a property of any other
        // kind could not be written.
        assert prop instanceof IPropertySet.Prop;
        this.prop = prop;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj == this || obj instanceof SetOccPropGoal
                && ((SetOccPropGoal) obj).prop.equals(prop)
                && Objects.equals(((SetOccPropGoal) obj).value, value);
    }

    @Override
    public int hashCode()
    {
        // Addition binds tighter than XOR, so this is 626494 ^ (prop hash + value hash); a null
        // value adds 0.
        return 626494 ^ prop.hashCode() + Objects.hashCode(value);
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // Written after the default fields, so readObject reads the default fields first and then
        // this key, in the same order.
        out.writeObject(((IPropertySet.Prop) prop).key);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        Object key = in.readObject();
        IPropertySet.Prop prop = OccProfileSim.PROP_TYPES_MAP.get(key);
        assert prop != null;
        assert prop instanceof OccProfileSim.IOccProp;
        try
        {
            // prop is final and transient, so after default deserialization it is filled in
            // reflectively with the property found by its key.
            theUtil.assignFinalField(this, SetOccPropGoal.class, "prop", (OccProfileSim.IOccProp) prop);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new SetOccPropGoal.Instance<>(this);
    }

    public static class Instance<T> implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private SetOccPropGoal<T> setOccPropGoal;

        public Instance(SetOccPropGoal<T> setOccPropGoal)
        {
            this.setOccPropGoal = setOccPropGoal;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return setOccPropGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Reached at once, and getEndTime reports the current sim time, so the goal lasts no
            // longer than the step that applies the property.
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door)
        {
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            ISteeringBehavior idle = IIdleGoalInstance.super.generateSteeringBehavior(kb, occ);
            // The raw cast lets the goal be handed to ChangePropOp, which is typed on Object
            // values.
            return new PostOpSteeringBehavior(idle, new ChangePropOp((SetOccPropGoal) setOccPropGoal));
        }

        @Override
        public double getEndTime(KB kb)
        {
            return kb.getCurrentSimTime();
        }
    }

    @SuppressWarnings("rawtypes")
    private static class ChangePropOp implements BiConsumer<KB, OccAgent>, Serializable
    {
        private static final long serialVersionUID = 1L;
        public final SetOccPropGoal<Object> goal;

        public ChangePropOp(SetOccPropGoal<Object> goal)
        {
            this.goal = goal;
        }

        @Override
        public void accept(KB kb, OccAgent agent)
        {
            // Uses a new unseeded Random together with the occupant's stored seed for this
            // property.
            goal.prop.apply(agent.getOcc(), new Random(), agent.getOcc().getSeed((IPropertySet.Prop) goal.prop), goal.value, kb);
        }
    }
}
