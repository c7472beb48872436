/*
 * Stand-in version adapter, not a real one: the world overlay channels of the stand-in game.
 * publish keeps a channel's geometry, runs it once into a count of its lines, boxes and labels and
 * prints that when it changes; every frame then draws each channel over the world and its entities
 * with the game's camera (Minecraft.project), as the game draws live geometry, and prints what a
 * channel drew, with its labels, when that changes. clear drops the channel.
 */
package standin.adapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import neutron.spi.port.WorldOverlay;
import standin.game.Hooks;

final class WorldOverlayPort extends Port implements WorldOverlay, Hooks {
    private final Map<String, Consumer<Geometry>> channels = new TreeMap<>();
    private final Map<String, String> published = new TreeMap<>(), drawn = new TreeMap<>();

    WorldOverlayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void publish(String channel, Consumer<Geometry> geometry) {
        channels.put(channel, geometry);
        listen(true);
        String counted = run(geometry, null);
        if (!counted.equals(published.put(channel, counted))) say("publish " + channel + ": " + counted);
    }

    @Override
    public void clear(String channel) {
        published.remove(channel);
        drawn.remove(channel);
        if (channels.remove(channel) != null) say("clear " + channel);
        listen(!channels.isEmpty());
    }

    @Override
    public void worldOverlay(BufferedImage frame) {
        Graphics2D g = frame.createGraphics();
        for (Map.Entry<String, Consumer<Geometry>> channel : new ArrayList<>(channels.entrySet())) {
            String now = run(channel.getValue(), g);
            if (!now.equals(drawn.put(channel.getKey(), now))) say("drew " + channel.getKey() + ": " + now);
        }
        g.dispose();
    }

    /** Runs a channel's geometry, drawing it when there is a frame; its counts, then its labels. */
    private String run(Consumer<Geometry> geometry, Graphics2D g) {
        int[] counts = new int[3];
        List<String> labels = new ArrayList<>();
        geometry.accept(new Geometry() {
            @Override
            public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
                counts[0]++;
                if (g != null) WorldOverlayPort.line(mc, g, x0, y0, z0, x1, y1, z1, argb | 0xFF000000, width);
            }

            @Override
            public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb,
                    float width) {
                counts[1]++;
                if (g != null) WorldOverlayPort.box(mc, g, minX, minY, minZ, maxX, maxY, maxZ, argb | 0xFF000000, width);
            }

            @Override
            public void billboard(String text, double x, double y, double z, int argb) {
                counts[2]++;
                labels.add(" \"" + text + "\" at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
                double[] at = g == null ? null : mc.project(x, y, z);
                if (at == null) return;
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
                drawText(g, text, (float) at[0] - g.getFontMetrics().stringWidth(text) / 2f, (float) at[1], argb | 0xFF000000, true);
            }
        });
        return counts[0] + " lines, " + counts[1] + " boxes, " + counts[2] + " labels" + String.join("", labels);
    }

    /** Draws the twelve edges of a world box with the game's camera. */
    static void box(Minecraft mc, Graphics2D g, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, int argb, float width) {
        double[] xs = {minX, maxX}, ys = {minY, maxY}, zs = {minZ, maxZ};
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                line(mc, g, minX, ys[a], zs[b], maxX, ys[a], zs[b], argb, width);
                line(mc, g, xs[a], minY, zs[b], xs[a], maxY, zs[b], argb, width);
                line(mc, g, xs[a], ys[b], minZ, xs[a], ys[b], maxZ, argb, width);
            }
        }
    }

    /** Draws a world segment with the game's camera; a part behind the camera is cut off. */
    static void line(Minecraft mc, Graphics2D g, double x0, double y0, double z0, double x1, double y1, double z1,
            int argb, float width) {
        double[] a = mc.project(x0, y0, z0), b = mc.project(x1, y1, z1);
        if (a == null && b == null) return;
        if (a == null || b == null) {
            // Halves toward the end in front until the cut lies within a hundredth of the segment.
            double seen = a == null ? 1 : 0, hidden = 1 - seen;
            for (int i = 0; i < 7; i++) {
                double t = (seen + hidden) / 2;
                if (mc.project(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, z0 + (z1 - z0) * t) != null) seen = t;
                else hidden = t;
            }
            double[] cut = mc.project(x0 + (x1 - x0) * seen, y0 + (y1 - y0) * seen, z0 + (z1 - z0) * seen);
            if (a == null) a = cut;
            else b = cut;
        }
        g.setColor(new Color(argb, true));
        g.setStroke(new BasicStroke(width));
        g.draw(new Line2D.Double(a[0], a[1], b[0], b[1]));
    }
}
