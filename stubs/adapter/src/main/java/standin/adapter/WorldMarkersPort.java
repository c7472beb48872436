/*
 * Stand-in version adapter, not a real one: world markers over the stand-in world. The target is
 * where the look from the player's eyes (1.62 above the feet; yaw 0 looks toward +z, positive pitch
 * down) first meets a block of the world's terrain, within 256 blocks. The draw callback runs in
 * each world frame, and its labels are drawn where the game's camera sees their points
 * (Minecraft.project); a label is printed when it appears and when it goes. The ding is a game
 * sound and a local message a chat line only this client shows.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.WorldMarkers;
import standin.game.Hooks;

final class WorldMarkersPort extends Port implements WorldMarkers, Hooks {
    private static final double EYE = 1.62, REACH = 256, STEP = 0.05;
    private Runnable draw;
    private Graphics2D g;
    private List<String> labels = new ArrayList<>();
    private final Shown shown = new Shown();
    private long refreshes;

    WorldMarkersPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public boolean focused() { return mc.focused; }

    @Override public void refresh() { refreshes++; }

    @Override
    public Point target() {
        LocalPlayer p = mc.player;
        if (p == null) return null;
        double yaw = Math.toRadians(p.yaw), pitch = Math.toRadians(p.pitch);
        double[] look = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        for (double along = 0; along <= REACH; along += STEP) {
            double x = p.x + look[0] * along, y = p.y + EYE + look[1] * along, z = p.z + look[2] * along;
            if (!mc.level.terrain.air((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))) return new Point(x, y, z);
        }
        return null;
    }

    @Override
    public void onDraw(Runnable next) {
        draw = next;
        listen(next != null);
        if (next == null) shown.clear();
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        labels = new ArrayList<>();
        g = frame.createGraphics();
        draw.run();
        g.dispose();
        g = null;
        shown.update(this, labels);
    }

    @Override
    public void label(Point point, String text, int argb, float scale, boolean shadow, int backgroundArgb) {
        double[] at = mc.project(point.x, point.y, point.z);
        if (g == null || at == null) return;
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(16 * scale))));
        String[] lines = text.split("\n");
        int height = g.getFontMetrics().getHeight();
        for (int i = 0; i < lines.length; i++) {
            int width = g.getFontMetrics().stringWidth(lines[i]);
            int left = (int) at[0] - width / 2, top = (int) at[1] - height * (lines.length - i);
            if (backgroundArgb >>> 24 != 0) {
                g.setColor(new Color(backgroundArgb, true));
                g.fillRect(left - 2, top, width + 4, height);
            }
            int base = top + g.getFontMetrics().getAscent();
            if (shadow) {
                g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
                g.drawString(lines[i], left + 2, base + 2);
            }
            g.setColor(new Color(argb, true));
            g.drawString(lines[i], left, base);
        }
        labels.add(text.replace('\n', ' ') + " at " + Math.round(point.x) + " " + Math.round(point.y) + " "
                + Math.round(point.z));
    }

    @Override
    public void ding(float volume) {
        say("ding " + volume);
        mc.playSound("minecraft:block.note_block.pling", volume, new double[] {mc.player.x, mc.player.y, mc.player.z}, null);
    }

    @Override
    public void localMessage(String text) {
        say("message " + text);
        mc.chat.add(text);
    }
}
