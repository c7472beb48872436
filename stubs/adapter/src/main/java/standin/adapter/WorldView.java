/*
 * Stand-in version adapter, not a real one: the camera of the stand-in world, for the ports that
 * draw at world positions. The eyes are 1.62 above the player's feet, yaw 0 looks toward +z and
 * positive pitch looks down, and the vertical field of view is 70 degrees. Segments are clipped at
 * the near plane; text is the game's plain face.
 */
package standin.adapter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

final class WorldView {
    static final double EYE = 1.62, NEAR = 0.05;
    private final double x, y, z, scale, centerX, centerY;
    /** Forward, right and up, in that order, three numbers each. */
    private final double[] axes = new double[9];

    private WorldView(LocalPlayer player, int width, int height) {
        x = player.x;
        y = player.y + EYE;
        z = player.z;
        double yaw = Math.toRadians(player.yaw);
        double[] f = look(player);
        double[] r = {-Math.cos(yaw), 0, -Math.sin(yaw)};
        double[] u = {-r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1]};
        System.arraycopy(f, 0, axes, 0, 3);
        System.arraycopy(r, 0, axes, 3, 3);
        System.arraycopy(u, 0, axes, 6, 3);
        scale = height / 2.0 / Math.tan(Math.toRadians(35));
        centerX = width / 2.0;
        centerY = height / 2.0;
    }

    /** The view of the player's eyes onto a frame, or null outside a world. */
    static WorldView of(Minecraft mc, BufferedImage frame) {
        return mc.player == null ? null : new WorldView(mc.player, frame.getWidth(), frame.getHeight());
    }

    /** The direction the player looks in. */
    static double[] look(LocalPlayer player) {
        double yaw = Math.toRadians(player.yaw), pitch = Math.toRadians(player.pitch);
        return new double[] {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
    }

    /** Depth, right and up of a world position in camera space. */
    private double[] camera(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) c[i] = dx * axes[3 * i] + dy * axes[3 * i + 1] + dz * axes[3 * i + 2];
        return c;
    }

    private double[] screen(double[] c) {
        return new double[] {centerX + c[1] / c[0] * scale, centerY - c[2] / c[0] * scale};
    }

    /** The frame pixel of a world position, or null behind the camera. */
    double[] project(double px, double py, double pz) {
        double[] c = camera(px, py, pz);
        return c[0] < NEAR ? null : screen(c);
    }

    /** Draws a world segment, clipped at the near plane. */
    void line(Graphics2D g, double x0, double y0, double z0, double x1, double y1, double z1, int argb, float width) {
        double[] a = camera(x0, y0, z0), b = camera(x1, y1, z1);
        if (a[0] < NEAR && b[0] < NEAR) return;
        if (a[0] < NEAR || b[0] < NEAR) {
            double[] behind = a[0] < NEAR ? a : b, front = behind == a ? b : a;
            double t = (NEAR - behind[0]) / (front[0] - behind[0]);
            for (int i = 0; i < 3; i++) behind[i] += (front[i] - behind[i]) * t;
        }
        double[] p = screen(a), q = screen(b);
        g.setColor(new Color(argb, true));
        g.setStroke(new BasicStroke(width));
        g.draw(new Line2D.Double(p[0], p[1], q[0], q[1]));
    }

    /** Draws text centred over a world position; false when it is behind the camera. */
    boolean text(Graphics2D g, double px, double py, double pz, String text, int argb, float size, boolean shadow) {
        double[] at = project(px, py, pz);
        if (at == null) return false;
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(16 * size))));
        int left = (int) at[0] - g.getFontMetrics().stringWidth(text) / 2, base = (int) at[1];
        if (shadow) {
            g.setColor(new Color(0x3F3F3F | argb & 0xFF000000, true));
            g.drawString(text, left + 2, base + 2);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, left, base);
        return true;
    }
}
