/*
 * Stand-in version adapter, not a real one: the world and player handles of the waypoints, the save
 * folder (<game directory>/neutron), and labels at world positions drawn with the player's camera
 * (the stand-in world has no walls to see through); focus is the window's. The labels of a frame
 * are printed when they change.
 */
package standin.adapter;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.WaypointAccess;

final class WaypointPort extends Port implements WaypointAccess {
    private List<String> frameLabels = new ArrayList<>();
    private List<String> shown = List.of();

    WaypointPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public Object player() { return mc.player; }

    @Override public boolean alive() { return mc.player != null && mc.player.health > 0; }

    @Override public boolean focused() { return mc.focused; }

    @Override public Path saveDirectory() { return mc.gameDirectory.toPath().resolve("neutron"); }

    @Override public boolean canDraw() { return mc.frame != null && mc.player != null && !mc.hideGui; }

    @Override
    public boolean projects(double x, double y, double z, boolean seeThrough) {
        WorldView view = new WorldView(mc.player, mc.frame);
        boolean shown = view.project(x, y, z) != null;
        view.dispose();
        return shown;
    }

    @Override
    public void withHud(Canvas canvas, Frame frame, Runnable draw) {
        frameLabels = new ArrayList<>();
        draw.run();
        if (!frameLabels.equals(shown)) say("labels " + frameLabels);
        shown = frameLabels;
    }

    @Override
    public void label(double x, double y, double z, String text, int color, float size, boolean shadow,
            boolean seeThrough, boolean face, int floor, boolean lifted, float raise) {
        double at = lifted ? floor + raise : y;
        WorldView view = new WorldView(mc.player, mc.frame);
        text(view, x, at, z, text, color | 0xFF000000, size, shadow);
        view.dispose();
        frameLabels.add(text + " at " + Math.round(x) + " " + Math.round(at) + " " + Math.round(z));
    }

    /** Draws text centred over a world position in the game's face at a scale. */
    private static void text(WorldView view, double x, double y, double z, String text, int argb, float size,
            boolean shadow) {
        Point2D.Double at = view.project(x, y, z);
        if (at == null) return;
        view.g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(16 * size))));
        drawText(view.g, text, (float) (at.x - view.g.getFontMetrics().stringWidth(text) / 2.0), (float) at.y, argb, shadow);
    }
}
