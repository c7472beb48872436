/*
 * Stand-in version adapter, not a real one: the stand-in game's camera for one frame, at the
 * player's eyes (1.62 blocks over the feet) with the player's yaw and pitch and a 70 degree
 * vertical field of view, the game's conventions: yaw 0 looks south (+Z), yaw 90 west, pitch 90
 * straight down. It projects world points into the frame and draws world-space lines, boxes and
 * labels into it; segments are cut at the near plane.
 */
package standin.adapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.player.LocalPlayer;

final class WorldView {
    static final double EYE = 1.62, FOV = 70, NEAR = 0.05;

    final Graphics2D g;
    private final double eyeX, eyeY, eyeZ, focal, centerX, centerY;
    private final double[] forward, right, up;

    WorldView(LocalPlayer player, BufferedImage frame) {
        g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        eyeX = player.x;
        eyeY = player.y + EYE;
        eyeZ = player.z;
        double yaw = Math.toRadians(player.yaw), pitch = Math.toRadians(player.pitch);
        forward = new double[] {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        right = new double[] {-Math.cos(yaw), 0, -Math.sin(yaw)};
        up = new double[] {right[1] * forward[2] - right[2] * forward[1], right[2] * forward[0] - right[0] * forward[2],
                right[0] * forward[1] - right[1] * forward[0]};
        centerX = frame.getWidth() / 2.0;
        centerY = frame.getHeight() / 2.0;
        focal = centerY / Math.tan(Math.toRadians(FOV / 2));
    }

    /** Camera space: right, up, depth. */
    private double[] camera(double x, double y, double z) {
        double dx = x - eyeX, dy = y - eyeY, dz = z - eyeZ;
        return new double[] {dx * right[0] + dy * right[1] + dz * right[2], dx * up[0] + dy * up[1] + dz * up[2],
                dx * forward[0] + dy * forward[1] + dz * forward[2]};
    }

    private Point2D.Double screen(double[] c) {
        return new Point2D.Double(centerX + c[0] / c[2] * focal, centerY - c[1] / c[2] * focal);
    }

    /** The frame point of a world point, or null behind the camera. */
    Point2D.Double project(double x, double y, double z) {
        double[] c = camera(x, y, z);
        return c[2] < NEAR ? null : screen(c);
    }

    void line(double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
        double[] a = camera(x0, y0, z0), b = camera(x1, y1, z1);
        if (a[2] < NEAR && b[2] < NEAR) return;
        if (a[2] < NEAR || b[2] < NEAR) {
            double[] behind = a[2] < NEAR ? a : b, front = behind == a ? b : a;
            double t = (NEAR - behind[2]) / (front[2] - behind[2]);
            for (int i = 0; i < 3; i++) behind[i] += (front[i] - behind[i]) * t;
        }
        g.setColor(new Color(argb, true));
        g.setStroke(new BasicStroke(width));
        g.draw(new Line2D.Double(screen(a), screen(b)));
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
