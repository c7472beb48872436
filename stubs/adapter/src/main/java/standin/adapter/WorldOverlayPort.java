/*
 * Stand-in version adapter, not a real one: the world overlay channels of the stand-in game.
 * publish keeps a channel's geometry, runs it once into a count of its lines, boxes and labels and
 * prints that when it changes; the world layer of every frame then draws each channel through the
 * player's camera (WorldView), as the game draws live geometry, and prints what a channel drew, with
 * its labels, when that changes. clear drops the channel.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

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
        String counted = run(geometry, null);
        if (!counted.equals(published.put(channel, counted))) say("publish " + channel + ": " + counted);
    }

    @Override
    public void clear(String channel) {
        published.remove(channel);
        drawn.remove(channel);
        if (channels.remove(channel) != null) say("clear " + channel);
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (channels.isEmpty()) return;
        WorldView view = new WorldView(mc.player, frame);
        for (Map.Entry<String, Consumer<Geometry>> channel : new ArrayList<>(channels.entrySet())) {
            String now = run(channel.getValue(), view);
            if (!now.equals(drawn.put(channel.getKey(), now))) say("drew " + channel.getKey() + ": " + now);
        }
        view.dispose();
    }

    /** Runs a channel's geometry, drawing it when there is a view; its counts, then its labels. */
    private static String run(Consumer<Geometry> geometry, WorldView view) {
        int[] counts = new int[3];
        List<String> labels = new ArrayList<>();
        geometry.accept(new Geometry() {
            @Override
            public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
                counts[0]++;
                if (view != null) view.line(x0, y0, z0, x1, y1, z1, argb, width);
            }

            @Override
            public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb,
                    float width) {
                counts[1]++;
                if (view != null) view.box(minX, minY, minZ, maxX, maxY, maxZ, argb, width);
            }

            @Override
            public void billboard(String text, double x, double y, double z, int argb) {
                counts[2]++;
                labels.add(" \"" + text + "\" at " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z));
                if (view != null) view.label(text, x, y, z, argb);
            }
        });
        return counts[0] + " lines, " + counts[1] + " boxes, " + counts[2] + " labels" + String.join("", labels);
    }
}
