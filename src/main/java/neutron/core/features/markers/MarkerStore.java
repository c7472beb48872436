/*
 * Keeps a per-world list of timed markers that both UI adapters share. Every call to place or
 * removeNear first goes through active, so expired markers are pruned and a world change clears
 * the list before anything else is done. Because the world is compared by identity, only the exact
 * same world object keeps existing markers. Callers read markers through a read-only live view.
 */
package neutron.core.features.markers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import neutron.spi.port.WorldMarkers;

/** Pure marker lifecycle and cleanup rules for both UI adapters. */
public final class MarkerStore {
    /**
     * Upper bound on stored markers; placing one more evicts the oldest.
     */
    public static final int LIMIT = 16;
    private static final double REMOVE_RADIUS = 0.08D;

    private final List<Marker> markers = new ArrayList<>();
    /**
     * A live wrapper over markers, so callers see every later prune or clear without a new copy.
     */
    private final List<Marker> view = Collections.unmodifiableList(markers);
    private Object world;

    public void place(Object world, double x, double y, double z, String type, long time, int lifetimeSeconds) {
        place(world, new WorldMarkers.Point(x, y, z), type, time, lifetimeSeconds);
    }

    public void place(Object world, WorldMarkers.Point point, String type, long time, int lifetimeSeconds) {
        // Runs before validation, so a null world still clears markers left from the previous
        // world.
        active(world, time);
        if (world == null
                || !Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) return;
        // Markers are kept in placement order, so index 0 is the oldest.
        if (markers.size() == LIMIT) markers.remove(0);
        // Converts the lifetime to nanoseconds to match the System.nanoTime-style times that
        // active compares against.
        markers.add(new Marker(point, type, time, TimeUnit.SECONDS.toNanos(lifetimeSeconds)));
    }

    /** Removes the nearest marker within REMOVE_RADIUS of the given point. */
    public boolean removeNear(Object world, double x, double y, double z, long time) {
        Marker nearest = null;
        // Works with squared distances to avoid a square root; 0.08 squared is 0.0064, so a marker
        // 0.05 away (0.0025) qualifies.
        double best = REMOVE_RADIUS * REMOVE_RADIUS;
        for (Marker marker : active(world, time)) {
            double distance = marker.distanceSquared(x, y, z);
            // Using <= means that of two equally near markers, the later one in the list is
            // removed.
            if (distance <= best) {
                nearest = marker;
                best = distance;
            }
        }
        return nearest != null && markers.remove(nearest);
    }

    /** Filters expired markers and clears every marker from another world. */
    public List<Marker> active(Object world, long time) {
        if (this.world != world) {
            markers.clear();
            this.world = world;
        } else if (!markers.isEmpty()) {
            // Subtracting before comparing keeps this correct across nanoTime wraparound. For
            // example, a 20 s lifetime expires once 20_000_000_000 ns have passed.
            markers.removeIf(marker -> time - marker.created >= marker.lifetime);
        }
        return view;
    }

    public void clear() {
        markers.clear();
        world = null;
    }

    /** Immutable marker state with the rounded distance shown by the labels. */
    public static final class Marker {
        public final WorldMarkers.Point hit;
        public final String label;
        public final long created, lifetime;

        private Marker(WorldMarkers.Point hit, String label, long created, long lifetime) {
            this.hit = hit;
            this.label = label;
            this.created = created;
            this.lifetime = lifetime;
        }

        public long distance(double x, double y, double z) {
            // Rounds to whole units, e.g. an offset of (3, 4, 0) gives sqrt(25) = 5.
            return Math.round(Math.sqrt(distanceSquared(x, y, z)));
        }

        private double distanceSquared(double x, double y, double z) {
            double ex = hit.x - x, ey = hit.y - y, ez = hit.z - z;
            return ex * ex + ey * ey + ez * ez;
        }
    }
}
