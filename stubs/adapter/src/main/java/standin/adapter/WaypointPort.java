/*
 * Stand-in version adapter, not a real one: the world and player handles of the waypoints, the save
 * folder (<game directory>/neutron), and labels at world positions drawn with the player's camera
 * (the stand-in world has no walls to see through); focus is the window's. The labels of a frame
 * are printed when they change.
 */
package standin.adapter;

import java.awt.Font;
import java.awt.Graphics2D;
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
        return mc.project(x, y, z) != null;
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
        double lift = lifted ? floor + raise : y;
        double[] at = mc.project(x, lift, z);
        if (at != null) {
            Graphics2D g = mc.frame.createGraphics();
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(16 * size))));
            drawText(g, text, (float) at[0] - g.getFontMetrics().stringWidth(text) / 2f, (float) at[1], color | 0xFF000000, shadow);
            g.dispose();
        }
        frameLabels.add(text + " at " + Math.round(x) + " " + Math.round(lift) + " " + Math.round(z));
    }
}
