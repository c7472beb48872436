/*
 * Port for temporary world markers: the world and the block the crosshair targets, window focus,
 * a per-frame draw callback in which labels are placed at world points, a refresh each tick, a
 * ding and a local chat line.
 */
package neutron.spi.port;

public interface WorldMarkers {
    /** The live world, as an adapter-private handle, or null outside a world. */
    Object world();

    /** The point the crosshair hits, or null when it hits nothing. */
    Point target();

    /** Whether the window holds input focus. */
    boolean focused();

    /** Installs the callback run once per world frame, or removes it with null. */
    void onDraw(Runnable draw);

    /** Called once per tick so the adapter can update its per-tick state. */
    void refresh();

    /** Plays the placement sound at the given volume. */
    void ding(float volume);

    /** Shows a chat line to the local player only. */
    void localMessage(String text);

    /** Draws one label at a world point; only valid inside the draw callback. */
    void label(Point point, String text, int argb, float scale, boolean shadow, int backgroundArgb);

    /** A world position. */
    final class Point {
        public final double x, y, z;

        public Point(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
