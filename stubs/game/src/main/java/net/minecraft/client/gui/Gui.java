/*
 * Stand-in, not the real game: the parts of the in-game HUD drawn besides hotbar, chat, sidebar
 * and tab list: the world's boss bars at the top (a name over a 182 x 5 bar), the action bar text
 * above the hotbar in the style it is given, and the debug screen (F3, key 61) as rows at the top
 * left, each on a 0x90505050 background with 0xE0E0E0 text, the label up to its ':' and the value
 * after it. A hook may draw the boss bars or the debug rows itself instead.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Gui {
    private final Minecraft mc;
    /** The action bar's text (console: actionbar TEXT) and the style it is drawn in. */
    public String actionBar = "";
    public float actionBarScale = 1, actionBarOffset, actionBarOpacity = 1;
    public boolean actionBarShadow, actionBarHidden;
    /** The debug screen shows (F3 toggles it). */
    public boolean debug;

    public Gui(Minecraft mc) {
        this.mc = mc;
    }

    /** Draws boss bars, action bar and debug screen into the frame; line is the font's line height. */
    public void render(BufferedImage image, Graphics2D graphics, int line) {
        Graphics2D g = (Graphics2D) graphics.create();
        int scale = (int) mc.guiScale, width = image.getWidth(), height = image.getHeight();
        List<ClientLevel.BossBar> bars = new ArrayList<>(mc.level.bossBars.values());
        if (!bars.isEmpty() && mc.hooks.stream().noneMatch(hook -> hook.bossBars(image, bars))) {
            for (int i = 0; i < bars.size(); i++) {
                ClientLevel.BossBar bar = bars.get(i);
                int y = (12 + 19 * i) * scale, left = width / 2 - 91 * scale;
                g.setColor(Color.WHITE);
                g.drawString(bar.name, (width - g.getFontMetrics().stringWidth(bar.name)) / 2, y - 3 * scale);
                g.setColor(new Color(0x5A1A5A));
                g.fillRect(left, y, 182 * scale, 5 * scale);
                g.setColor(new Color(0xEC00B8));
                g.fillRect(left, y, Math.round(182 * scale * Math.max(0, Math.min(1, bar.progress))), 5 * scale);
            }
        }
        if (!actionBar.isEmpty() && !actionBarHidden) {
            g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() * actionBarScale));
            int x = (width - g.getFontMetrics().stringWidth(actionBar)) / 2;
            int y = Math.round(height - 8 - 4 * line + actionBarOffset * scale);
            int alpha = Math.round(255 * actionBarOpacity);
            if (actionBarShadow) {
                g.setColor(new Color(0x3F3F3F | alpha << 24, true));
                g.drawString(actionBar, x + scale, y + scale);
            }
            g.setColor(new Color(0xFFFFFF | alpha << 24, true));
            g.drawString(actionBar, x, y);
        }
        if (debug) {
            List<String> rows = debugRows();
            if (mc.hooks.stream().noneMatch(hook -> hook.debugRows(image, rows))) {
                drawDebug(image, rows, 0x90505050, 0xFFE0E0E0, 0xFFE0E0E0, false);
            }
        }
        g.dispose();
    }

    /** The debug screen's rows, from the world as it is. */
    public List<String> debugRows() {
        LocalPlayer p = mc.player;
        return List.of("Minecraft 1.21.4 (vanilla)", mc.fps + " fps",
                String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", p.x, p.y, p.z),
                String.format(Locale.ROOT, "Facing: %.1f / %.1f", p.yaw, p.pitch),
                "Biome: " + mc.level.biome, "Day: " + mc.level.dayTime / 24000);
    }

    /** Draws debug rows at the top left: each row's background, then label and value colours. */
    public void drawDebug(BufferedImage image, List<String> rows, int background, int labelColor, int valueColor,
            boolean shadow) {
        Graphics2D g = image.createGraphics();
        int scale = (int) mc.guiScale;
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8 * scale));
        int line = 9 * scale, ascent = g.getFontMetrics().getAscent();
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i);
            int y = (2 + 9 * i) * scale, colon = row.indexOf(':') + 1;
            g.setColor(new Color(background, true));
            g.fillRect(scale, y - scale, g.getFontMetrics().stringWidth(row) + 2 * scale, line);
            String label = row.substring(0, colon);
            int valueX = 2 * scale + g.getFontMetrics().stringWidth(label);
            for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
                int offset = pass == 0 ? scale : 0;
                g.setColor(new Color(pass == 0 ? (labelColor & 0xFCFCFC) >> 2 | 0xFF000000 : labelColor, true));
                g.drawString(label, 2 * scale + offset, y + ascent + offset);
                g.setColor(new Color(pass == 0 ? (valueColor & 0xFCFCFC) >> 2 | 0xFF000000 : valueColor, true));
                g.drawString(row.substring(colon), valueX + offset, y + ascent + offset);
            }
        }
        g.dispose();
    }

    @Override
    public String toString() {
        return "Gui actionBar=" + actionBar + " scale=" + actionBarScale + " offset=" + actionBarOffset + " opacity="
                + actionBarOpacity + " shadow=" + actionBarShadow + " hidden=" + actionBarHidden + " debug=" + debug;
    }
}
