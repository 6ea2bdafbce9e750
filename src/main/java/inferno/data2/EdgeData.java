package inferno.data2;

import java.io.Serializable;

/**
 * What a {@link WingedEdge} is: a plain edge, a door, an exit door or a boundary. All edges of a
 * door share one instance.
 */
public class EdgeData implements Serializable {
    static final long serialVersionUID = 1L;

    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_DOOR = 1; // bit 1 is set for every door
    /**
     * TYPE_EXIT (3) also has the bit of TYPE_DOOR set, so (type & TYPE_DOOR) != 0 holds for doors
     * and exits but not for TYPE_BOUNDARY (4).
     */
    public static final int TYPE_EXIT = 3;
    public static final int TYPE_BOUNDARY = 4;

    public final ANode node; // the door's node for doors and exits, else null
    public final int type;

    public EdgeData(ANode node, int type) {
        this.node = node;
        this.type = type;
    }
}
