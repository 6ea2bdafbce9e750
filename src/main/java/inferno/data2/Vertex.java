package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A corner of the navigation mesh, shared by the tris that meet there.
 */
public class Vertex implements Serializable {
    static final long serialVersionUID = 1L;

    public final int id;
    public final Point3d p;
    // not serialized by default; see writeAdjacency/readAdjacency
    public transient Tri[] t = new Tri[0]; // tris using this vertex

    public Vertex(int id, Point3d p) {
        this.id = id;
        this.p = p;
    }

    /**
     * Vertices must be passed to readAdjacency in the same order they were written here.
     */
    public void writeAdjacency(ObjectOutputStream s) throws IOException {
        s.writeObject(t);
    }

    public void readAdjacency(ObjectInputStream s) throws IOException, ClassNotFoundException {
        t = (Tri[]) s.readObject();
    }
}
