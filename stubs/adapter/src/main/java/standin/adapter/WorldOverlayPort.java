/*
 * Stand-in version adapter, not a real one: the world overlay channels. The world layer of each
 * frame runs every published channel on a geometry that draws its lines, boxes and labels with the
 * player's camera; what a channel drew (counts and label texts) is printed when it changes.
 */
package standin.adapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import neutron.spi.port.WorldOverlay;
import standin.game.Hooks;

final class WorldOverlayPort extends Port implements WorldOverlay, Hooks {
    private final Map<String, Consumer<Geometry>> channels = new LinkedHashMap<>();
    private final Map<String, String> drawn = new LinkedHashMap<>();

    WorldOverlayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void publish(String channel, Consumer<Geometry> geometry) {
        channels.put(channel, geometry);
    }

    @Override
    public void clear(String channel) {
        if (channels.remove(channel) != null) say("clear " + channel);
        drawn.remove(channel);
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        WorldView view = WorldView.of(mc, frame);
        if (view == null) return;
        Graphics2D g = frame.createGraphics();
        for (Map.Entry<String, Consumer<Geometry>> channel : new ArrayList<>(channels.entrySet())) {
            Drawing drawing = new Drawing(view, g);
            channel.getValue().accept(drawing);
            List<String> parts = new ArrayList<>(drawing.labels);
            if (drawing.boxes > 0) parts.add(0, drawing.boxes + " boxes");
            if (drawing.lines > 0) parts.add(0, drawing.lines + " lines");
            String now = parts.isEmpty() ? "nothing" : String.join(", ", parts);
            if (!now.equals(drawn.put(channel.getKey(), now))) say(channel.getKey() + ": " + now);
        }
        g.dispose();
    }

    /** One channel's drawing in one frame. */
    private static final class Drawing implements Geometry {
        private final WorldView view;
        private final Graphics2D g;
        int lines, boxes;
        final List<String> labels = new ArrayList<>();

        Drawing(WorldView view, Graphics2D g) {
            this.view = view;
            this.g = g;
        }

        @Override
        public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
            view.line(g, x0, y0, z0, x1, y1, z1, argb | 0xFF000000, width);
            lines++;
        }

        @Override
        public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb, float width) {
            double[] xs = {minX, maxX}, ys = {minY, maxY}, zs = {minZ, maxZ};
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    view.line(g, minX, ys[a], zs[b], maxX, ys[a], zs[b], argb | 0xFF000000, width);
                    view.line(g, xs[a], minY, zs[b], xs[a], maxY, zs[b], argb | 0xFF000000, width);
                    view.line(g, xs[a], ys[b], minZ, xs[a], ys[b], maxZ, argb | 0xFF000000, width);
                }
            }
            boxes++;
        }

        @Override
        public void billboard(String text, double x, double y, double z, int argb) {
            view.text(g, x, y, z, text, argb | 0xFF000000, 1, true);
            labels.add("\"" + text + "\" at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
        }
    }
}
