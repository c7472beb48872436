/*
 * Stand-in version adapter, not a real one: the world overlay channels of the stand-in game. The
 * stand-in draws no 3D world, so publish runs the core's geometry into a count of its lines, boxes
 * and labels, keeps that per channel and prints it; clear drops the channel.
 */
package standin.adapter;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import neutron.spi.port.WorldOverlay;

final class WorldOverlayPort extends Port implements WorldOverlay {
    private final Map<String, String> channels = new TreeMap<>();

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
        channels.put(channel, drawn);
        say("publish " + channel + ": " + drawn);
    }

    @Override
    public void clear(String channel) {
        if (channels.remove(channel) != null) say("clear " + channel);
    }
}
