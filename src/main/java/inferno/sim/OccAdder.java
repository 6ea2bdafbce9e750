/*
 * Buffers occupants so they can be created one by one and handed to the KB together. add snaps
 * each position onto the mesh, builds an Occupant with the next free id and the current simulation
 * time, and keeps it. finish then registers every buffered occupant with the KB and its
 * environment data, so none reach the KB before that call.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** Collects occupants to be added to the simulation.  They are entered
 * into the KB when 'finish' is called.
 *
 */
public class OccAdder {

    private final List<Occupant> d_occs = new ArrayList<Occupant>();
    private final Mesh d_mesh;

    public OccAdder(final Mesh p_mesh) {
        d_mesh = p_mesh;
    }

    public Occupant add(final String p_name, final long p_rseed, final long p_orientSeed, final OccProfileSim p_profile, final BehaviorSim p_behavior, final Point3d p_pos, final KB p_kb) {

        final TriPoint triPoint = projectToMeshConsistent(p_pos);
        if ((triPoint == null) || (triPoint.tri == null)) {
            System.err.println(String.format("Invalid occupant, \"%s\", being added to simulation at location %s.", p_name, p_pos.toString()));
            return (null);
        }

        // Ids continue from the KB's next id past those already buffered, so occupants added
        // before finish get distinct, consecutive ids.
        final int id = p_kb.getNextOccId() + d_occs.size();
        final Occupant o =
                new Occupant(id, p_name, p_rseed, p_orientSeed, p_profile, p_behavior, triPoint.tri, triPoint.p, p_kb.getCurrentSimTime());
        d_occs.add(o);
        return (o);
    }

    /** Reprojects a moved point so the result is stable under further projection. */
    private TriPoint projectToMeshConsistent(final Point3d p_pos) {

        final TriPoint pos0 = d_mesh.projectToMesh(p_pos);
        if ((pos0 == null) || (pos0.tri == null)) {
            return (null);
        } else if (pos0.p.equals(p_pos)) {
            return (pos0);
        }

        // A projected point may not map onto itself, so it is projected once more and that second
        // result is used.
        final TriPoint pos1 = d_mesh.projectToMesh(pos0.p);
        return (pos1);
    }

    public void finish(final KB p_kb) {

        for (final Occupant o : d_occs) {

            p_kb.addOcc(o);
            p_kb.getOccEnvData().addOccupant(o, p_kb.getCurrentSimTime());

        }
    }
}
