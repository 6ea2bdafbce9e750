package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A source of a location on the mesh that may move over time (a fixed point,
 * an agent, a spot beside an agent...).
 */
public interface ITpSource {
    /** @return the current location */
    TriPoint getTriPoint();

    /** A fixed location. */
    public static class ConstTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private final TriPoint d_tp;

        public ConstTpSource(TriPoint tp) {
            d_tp = tp;
        }

        @Override
        public TriPoint getTriPoint() {
            return d_tp;
        }

        @Override
        public boolean equals(Object o) {
            // Two sources are equal when their locations are equal, whatever the instance.
            return o == this || o instanceof ConstTpSource && ((ConstTpSource) o).d_tp.equals(d_tp);
        }

        @Override
        public int hashCode() {
            // Depends only on d_tp, matching equals().
            return 0x5c01a7e2 ^ d_tp.hashCode();
        }

        @Override
        public String toString() {
            return String.valueOf(d_tp);
        }
    }

    /** The location of an agent, given directly or by its id (resolved when first needed). */
    public static class AgentTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private final KB d_kb;
        private final int d_id;
        private OccAgent d_agent;

        public AgentTpSource(OccAgent agent) {
            // No KB is needed, because the agent is already known and getAgent() never looks it
            // up.
            d_kb = null;
            d_id = agent.getId();
            d_agent = agent;
        }

        /** @param id id of the agent, which may not exist yet */
        public AgentTpSource(KB kb, int id) {
            d_kb = kb;
            d_id = id;
        }

        private OccAgent getAgent() {
            if (d_agent == null) {
                // A null result is not cached, so the lookup is repeated on each call until the
                // agent is found.
                d_agent = d_kb.getAgent(d_id);
            }
            return d_agent;
        }

        @Override
        public TriPoint getTriPoint() {
            OccAgent agent = getAgent();
            return agent != null ? agent.getLoc() : null;
        }

        @Override
        public boolean equals(Object o) {
            // Only the id is compared, so a source built from an agent equals one built from that
            // agent's id.
            return o == this || o instanceof AgentTpSource && ((AgentTpSource) o).d_id == d_id;
        }

        @Override
        public int hashCode() {
            return 0x2a6e51c3 ^ d_id;
        }

        @Override
        public String toString() {
            OccAgent agent = getAgent();
            return agent != null ? agent.getName() : "occupant " + d_id;
        }
    }

    /**
     * The spot dist away from an agent, on the side of another agent: where the other one
     * stands when it keeps close to the first.  Falls back to the first agent's location when
     * the spot is off the mesh or hidden from it.
     */
    public static class OffsetTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private final OccAgent d_agent;
        private final Mesh d_mesh;
        private final OccAgent d_follower;
        private final double d_dist;

        /**
         * @param agent the agent to keep close to
         * @param mesh the mesh
         * @param follower the agent keeping close
         * @param dist distance from agent's position to the spot
         */
        public OffsetTpSource(OccAgent agent, Mesh mesh, OccAgent follower, double dist) {
            d_agent = agent;
            d_mesh = mesh;
            d_follower = follower;
            d_dist = dist;
        }

        @Override
        public TriPoint getTriPoint() {
            TriPoint base = d_agent.getLoc();
            // Points from the agent toward the follower, so the spot lies on the follower's side.
            Vector3d dir = Util.vector2d(base.p, d_follower.getPos());
            if (Util.safeNormalize(dir, 1e-9) == 0) {
                // on top of each other: take the spot behind the agent
                Vector3d facing = d_agent.getDirFacing();
                // The z component is dropped so the spot stays level with the agent.
                dir = new Vector3d(-facing.x, -facing.y, 0);
                // With no usable facing either, the agent's own location is used.
                if (Util.safeNormalize(dir, 1e-9) == 0) return base;
            }
            Point3d p = new Point3d(base.p);
            p.scaleAdd(d_dist, dir, p);
            // The offset point is projected along z onto the plane of the agent's tri.
            Util.projectAlongZEq(p, base.tri.plane);
            Tri tri = d_mesh.getTri(p);
            // The sight check uses radius 0. A point off the mesh or out of sight falls back to
            // base, so this only returns null if the agent's location is null.
            if (tri == null || d_mesh.isPathObstructed(base.tri, base.p, tri, p, 0, EdgeFilters.acceptAll())) {
                return base;
            }
            return new TriPoint(tri, p);
        }

        @Override
        public boolean equals(Object o) {
            // Agents are compared by identity. hashCode() leaves d_dist out, which stays
            // consistent with equals().
            return o == this || o instanceof OffsetTpSource && ((OffsetTpSource) o).d_agent == d_agent
                    && ((OffsetTpSource) o).d_follower == d_follower && ((OffsetTpSource) o).d_dist == d_dist;
        }

        @Override
        public int hashCode() {
            return 0x71d3b08f ^ (Objects.hashCode(d_agent) + 31 * Objects.hashCode(d_follower));
        }

        @Override
        public String toString() {
            return "near " + d_agent.getName();
        }
    }

    /** The desired location while it is known, otherwise the backup one. */
    public static class BackupTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        public final ITpSource desired;
        public final ITpSource backup;

        public BackupTpSource(ITpSource desired, ITpSource backup) {
            this.desired = desired;
            this.backup = backup;
        }

        @Override
        public TriPoint getTriPoint() {
            TriPoint tp = desired.getTriPoint();
            // A location with no tri counts as unknown. The backup may itself return null.
            return tp != null && tp.tri != null ? tp : backup.getTriPoint();
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof BackupTpSource && ((BackupTpSource) o).desired.equals(desired)
                    && ((BackupTpSource) o).backup.equals(backup);
        }

        @Override
        public int hashCode() {
            return 0x3b9e0d15 ^ (desired.hashCode() + 31 * backup.hashCode());
        }

        @Override
        public String toString() {
            // Only the desired source is named.
            return desired.toString();
        }
    }
}
