/*
 * Stand-in version adapter, not a real one: the build-limit plane. show keeps the plane (its centre
 * and size in blocks) and the world layer draws it as a grid of block edges at its height; clear
 * takes it away.
 */
package standin.adapter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import neutron.core.portable.features.s2z.HeightPlane;
import standin.game.Hooks;

final class HeightPlanePort extends Port implements HeightPlane, Hooks {
    /** Centre x, y, z, width and depth of the plane shown; null while none. */
    private List<Double> plane;

    HeightPlanePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void show(double x, double y, double z, int width, int height) {
        plane = List.of(x, y, z, (double) width, (double) height);
        listen(true);
        say("plane at " + x + " " + y + " " + z + " size " + width + "x" + height);
    }

    @Override
    public void clear() {
        plane = null;
        listen(false);
        say("clear");
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        List<Double> shown = plane;
        double y = shown.get(1), x0 = shown.get(0) - shown.get(3) / 2, z0 = shown.get(2) - shown.get(4) / 2;
        Graphics2D g = frame.createGraphics();
        for (int i = 0; i <= shown.get(3); i++) {
            WorldOverlayPort.line(mc, g, x0 + i, y, z0, x0 + i, y, z0 + shown.get(4), 0xC0FF4040, 2);
        }
        for (int j = 0; j <= shown.get(4); j++) {
            WorldOverlayPort.line(mc, g, x0, y, z0 + j, x0 + shown.get(3), y, z0 + j, 0xC0FF4040, 2);
        }
        g.dispose();
    }
}
