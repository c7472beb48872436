/*
 * Stand-in, not the real game: a screen of the stand-in game. The plain one is a vanilla screen
 * (pause, chat, inventory) drawn as a dimmed frame with its title and its buttons (grey boxes with
 * a centred label, in GUI units); ESC closes it. The hooks may draw each part instead (menuPart).
 */
package net.minecraft.client.gui.screens;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import standin.game.Hooks;

public class Screen {
    public final String title;
    /** The buttons: label, x, y, width and height in GUI units. */
    public final List<Button> buttons = new ArrayList<>();

    public record Button(String label, int x, int y, int width, int height) {
    }

    public Screen(String title) {
        this.title = title;
    }

    public void render(Graphics2D g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        int scale = (int) mc.guiScale;
        if (!part("SCRIM", this, 0, 0, width / scale, height / scale, false, null)) {
            g.setColor(new Color(0x90101010, true));
            g.fillRect(0, 0, width, height);
        }
        g.setColor(Color.WHITE);
        g.drawString(title, (width - g.getFontMetrics().stringWidth(title)) / 2, height / 4);
        for (Button b : buttons) {
            boolean hovered = mc.mouseX >= b.x * scale && mc.mouseX < (b.x + b.width) * scale
                    && mc.mouseY >= b.y * scale && mc.mouseY < (b.y + b.height) * scale;
            if (!part("BUTTON", b, b.x, b.y, b.width, b.height, hovered, b.label)) {
                g.setColor(new Color(hovered ? 0xFF8080A0 : 0xFF6F6F6F));
                g.fillRect(b.x * scale, b.y * scale, b.width * scale, b.height * scale);
                g.setColor(Color.BLACK);
                g.drawRect(b.x * scale, b.y * scale, b.width * scale - 1, b.height * scale - 1);
            }
            if (!part("LABEL", b, b.x, b.y, b.width, b.height, hovered, b.label)) {
                g.setColor(Color.WHITE);
                g.drawString(b.label, (b.x + b.width / 2) * scale - g.getFontMetrics().stringWidth(b.label) / 2,
                        (b.y + b.height / 2) * scale + g.getFontMetrics().getAscent() / 2 - 2);
            }
        }
    }

    /** Offers a part to the hooks; true when one drew it. */
    public static boolean part(String part, Object control, int x, int y, int w, int h, boolean hovered, String label) {
        for (Hooks hook : Minecraft.getInstance().hooks) {
            if (hook.menuPart(part, control, x, y, w, h, true, hovered, label)) return true;
        }
        return false;
    }

    /** A typed character while this screen is open. */
    public void charTyped(int codePoint) {
    }

    /** The game's own handling of a pressed key while this screen is open. */
    public void keyPressed(int code) {
        if (code == 1) Minecraft.getInstance().setScreen(null);
    }

    @Override
    public String toString() {
        return title;
    }
}
