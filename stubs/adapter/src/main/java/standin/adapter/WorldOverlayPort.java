/*
 * Stand-in version adapter, not a real one: the world overlay channels. Each frame in a world the
 * latest geometry of every published channel is drawn over the stand-in's world through the
 * player's camera (WorldView); "state WorldOverlay" shows what each channel drew in the last frame.
 * A channel's first publish and its clear print a line.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import neutron.spi.port.WorldOverlay;
import standin.game.Hooks;

final class WorldOverlayPort extends Port implements WorldOverlay {
    private final Map<String, Consumer<Geometry>> channels = new LinkedHashMap<>();
    private final Map<String, String> drawn = new LinkedHashMap<>();

    WorldOverlayPort(StandInAdapter adapter) {
        super(adapter);
        mc.hooks.add(new Hooks() {
            @Override public void world(BufferedImage frame, float partialTicks) { draw(frame); }
        });
    }

    @Override
    public void publish(String channel, Consumer<Geometry> geometry) {
        if (channels.put(channel, geometry) == null) say("publish " + channel);
    }

    @Override
    public void clear(String channel) {
        if (channels.remove(channel) != null) say("clear " + channel);
        drawn.remove(channel);
    }

    private void draw(BufferedImage frame) {
        if (channels.isEmpty() || mc.player == null) return;
        WorldView view = new WorldView(mc.player, frame);
        for (Map.Entry<String, Consumer<Geometry>> channel : channels.entrySet()) {
            int[] count = new int[3];
            channel.getValue().accept(new Geometry() {
                @Override
                public void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb,
                        float width) {
                    count[0]++;
                    view.line(x0, y0, z0, x1, y1, z1, argb, width);
                }

                @Override
                public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb,
                        float width) {
                    count[1]++;
                    view.box(minX, minY, minZ, maxX, maxY, maxZ, argb, width);
                }

                @Override
                public void billboard(String text, double x, double y, double z, int argb) {
                    count[2]++;
                    view.label(text, x, y, z, argb);
                }
            });
            drawn.put(channel.getKey(), count[0] + " lines " + count[1] + " boxes " + count[2] + " labels");
        }
        view.dispose();
    }

    @Override
    public String state() {
        return "channels " + channels.keySet() + " drawn " + drawn;
    }
}
