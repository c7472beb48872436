/*
 * One saved waypoint: a stable id, the number shown for it, its block position and whether it
 * marks a death. Death and ordinary waypoints are numbered separately by WaypointStore.
 */
package neutron.core.features.waypoints;

/** An immutable waypoint as stored per world scope. */
public final class Waypoint {
    public final String id;
    public final int number;
    public final double x, y, z;
    public final boolean death;

    public Waypoint(String id, int number, double x, double y, double z, boolean death) {
        this.id = id;
        this.number = number;
        this.x = x;
        this.y = y;
        this.z = z;
        this.death = death;
    }

    public double distanceSquared(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
