/*
 * Stand-in version adapter, not a real one: the world overlay channels of the stand-in game.
 * publish runs the core's geometry into a count of its lines, boxes and labels, keeps that per
 * channel and prints it when it changed; clear drops the channel. While a channel is published,
 * each frame in a world draws the latest geometry of every channel over the world and its entities
 * through the game's camera (WorldView).
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import neutron.spi.port.WorldOverlay;
import standin.game.Hooks;

final class WorldOverlayPort extends Port implements WorldOverlay, Hooks {
    private final Map<String, String> channels = new TreeMap<>();
    private final Map<String, Consumer<Geometry>> geometries = new LinkedHashMap<>();

    WorldOverlayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void publish(String channel, Consumer<Geometry> geometry) {
        int[] counts = new int[3];
        geometry.accept(new Geometry() {
            @Override
            public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
                counts[0]++;
            }

            @Override
            public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb,
                    float width) {
                counts[1]++;
            }

            @Override
            public void billboard(String text, double x, double y, double z, int argb) {
                counts[2]++;
            }
        });
        String drawn = counts[0] + " lines, " + counts[1] + " boxes, " + counts[2] + " labels";
        if (geometries.put(channel, geometry) == null && geometries.size() == 1) listen(true);
        if (!drawn.equals(channels.put(channel, drawn))) say("publish " + channel + ": " + drawn);
    }

    @Override
    public void clear(String channel) {
        if (geometries.remove(channel) != null && geometries.isEmpty()) listen(false);
        if (channels.remove(channel) != null) say("clear " + channel);
    }

    @Override
    public void worldOverlay(BufferedImage frame) {
        if (mc.player == null) return;
        WorldView view = new WorldView(mc, frame);
        for (Consumer<Geometry> geometry : geometries.values()) {
            geometry.accept(new Geometry() {
                @Override
                public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb,
                        float width) {
                    view.line(x0, y0, z0, x1, y1, z1, argb, width);
                }

                @Override
                public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb,
                        float width) {
                    view.box(minX, minY, minZ, maxX, maxY, maxZ, argb, width);
                }

                @Override
                public void billboard(String text, double x, double y, double z, int argb) {
                    view.label(text, x, y, z, argb);
                }
            });
        }
        view.dispose();
    }
}
