/*
 * Gives the waypoint feature the world and player handles, alive and focus checks, the save
 * directory and a world-space label draw. canDraw and projects let it skip labels that cannot be
 * drawn or fall off screen, and withHud wraps a HUD draw so an adapter can set up state around it.
 */
package neutron.spi.port;

import java.nio.file.Path;

import neutron.spi.Canvas;
import neutron.spi.Frame;

/** Port to the world-space label pass. */
public interface WaypointAccess
{
    /** Runs a HUD draw; by default it simply runs it. */
    default void withHud(Canvas canvas, Frame frame, Runnable draw)
    {
        // The default adds no setup, so the draw runs directly.
        draw.run();
    }

    /** The live world, as an adapter-private handle. */
    Object world();

    /** The local player handle. */
    Object player();

    /** Whether the player is alive. */
    boolean alive();

    /** Whether the window holds input focus. */
    boolean focused();

    /** The directory the waypoints are saved in. */
    Path saveDirectory();

    /** Whether labels may be drawn now. */
    boolean canDraw();

    /** Whether the given point projects onto the screen. */
    boolean projects(double x, double y, double z, boolean seeThrough);

    /** Draws one label at a world position. */
    void label(double x, double y, double z, String text, int color, float size,
            boolean shadow, boolean seeThrough, boolean face, int floor,
            boolean lifted, float raise);
}
