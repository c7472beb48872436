/*
 * Port for local emotes. capture returns an Origin snapshot, sampler installs a supplier of
 * per-frame Pose overrides, and movement answers a query for each integer attribute.
 * Origin.matches compares two snapshots first by identity of player, world, session and mount,
 * then by displacement, so a caller can tell whether the subject has stayed in place.
 */
package neutron.spi.port;

import java.util.function.Supplier;

public interface LocalEmotes {
    /** Snapshot of subject identity and coordinates at one instant. */
    class Origin {
        public final Object player, world, session, mount;
        public final double x, y, z;
        public Origin(Object player, Object world, Object session, Object mount,
                double x, double y, double z) {
            this.player = player; this.world = world; this.session = session; this.mount = mount;
            this.x = x; this.y = y; this.z = z;
        }
        /**
         * A null other fails, and so does any reference that differs by identity, even when the
         * objects would be equal.
         */
        public boolean matches(Origin other) {
            if (other == null || this.player != other.player || this.world != other.world
                    || this.session != other.session || this.mount != other.mount) return false;
            // For example, unmounted with dx=0.2, dy=0.1 and dz=0.1, the squared sum is 0.06,
            // under 0.0625, so it matches. A 0.25 step on one axis lands exactly on the limit and
            // still matches.
            double dx = other.x - x, dy = other.y - y, dz = other.z - z;
            if (mount != null) {
                // While mounted, every axis must stay within 0.001 blocks.
                return Math.abs(dx) < 0.001D && Math.abs(dy) < 0.001D && Math.abs(dz) < 0.001D;
            }
            // Otherwise accept displacements up to a quarter block.
            return dx * dx + dy * dy + dz * dz <= 0.0625D;
        }
    }
    /** Per-frame presentation override. */
    class Pose {
        /**
         * Mutable public fields, zero by default, are filled by whatever supplier is passed to
         * sampler.
         */
        public float leftPitch, rightPitch, leftRoll, rightRoll, leftStep, rightStep, nod;
    }
    boolean movement(int attribute);
    void sampler(Supplier<Pose> sampler);
    Origin capture();
    /** Start or stop remote projection; the default does nothing. */
    default void remoteEnabled(boolean enabled) {}
}
