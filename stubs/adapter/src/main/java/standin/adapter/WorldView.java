/*
 * Stand-in version adapter, not a real one: draws world-space lines, boxes and labels into a frame
 * of the stand-in game through the game's camera (Minecraft.project). A segment that runs behind
 * the camera is cut where it leaves the view.
 */
package standin.adapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;

final class WorldView {
    final Graphics2D g;
    private final Minecraft mc;

    WorldView(Minecraft mc, BufferedImage frame) {
        this.mc = mc;
        g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /** The frame point of a world point, or null behind the camera. */
    Point2D.Double project(double x, double y, double z) {
        double[] at = mc.project(x, y, z);
        return at == null ? null : new Point2D.Double(at[0], at[1]);
    }

    void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
        Point2D.Double a = project(x0, y0, z0), b = project(x1, y1, z1);
        if (a == null && b == null) return;
        if (a == null || b == null) {
            // The last point in view, found by halving the part of the segment between the ends.
            double in = a == null ? 1 : 0, out = 1 - in;
            for (int i = 0; i < 24; i++) {
                double t = (in + out) / 2;
                if (project(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, z0 + (z1 - z0) * t) != null) in = t;
                else out = t;
            }
            Point2D.Double edge = project(x0 + (x1 - x0) * in, y0 + (y1 - y0) * in, z0 + (z1 - z0) * in);
            if (a == null) a = edge;
            else b = edge;
        }
        g.setColor(new Color(argb, true));
        g.setStroke(new BasicStroke(width));
        g.draw(new Line2D.Double(a, b));
    }

    void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int argb, float width) {
        double[] xs = {minX, maxX}, ys = {minY, maxY}, zs = {minZ, maxZ};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(minX, ys[i], zs[j], maxX, ys[i], zs[j], argb, width);
                line(xs[i], minY, zs[j], xs[i], maxY, zs[j], argb, width);
                line(xs[i], ys[j], minZ, xs[i], ys[j], maxZ, argb, width);
            }
        }
    }

    void label(String text, double x, double y, double z, int argb) {
        Point2D.Double at = project(x, y, z);
        if (at == null) return;
        g.setColor(new Color(argb, true));
        g.drawString(text, (float) (at.x - g.getFontMetrics().stringWidth(text) / 2.0), (float) at.y);
    }

    void dispose() {
        g.dispose();
    }
}
