package inferno.util;

import java.io.Serializable;

/**
 * A mutable int, e.g. a counter held as a map value.
 */
public class ModifiableInt implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Public so holders can change it in place; starts at 0.
     */
    public int value;

    public ModifiableInt()
    {
    }

    public ModifiableInt(int value)
    {
        this.value = value;
    }
}
