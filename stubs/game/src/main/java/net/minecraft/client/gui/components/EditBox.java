/*
 * Stand-in, not the real game: a one-line text field at x, y, width, height in GUI units. After each
 * edit the hooks see its value and may answer another (edited); the hooks may also draw its box
 * (menuPart FIELD) instead of the game's black box with a grey border.
 */
package net.minecraft.client.gui.components;

import java.awt.Color;
import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import standin.game.Hooks;

public class EditBox {
    public String value = "";
    public int x, y, width, height;

    public EditBox(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void insert(int codePoint) {
        edited(value + new String(Character.toChars(codePoint)));
    }

    public void backspace() {
        if (!value.isEmpty()) edited(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
    }

    private void edited(String next) {
        for (Hooks hook : Minecraft.getInstance().hooks) next = hook.edited(next);
        value = next;
    }

    public void render(Graphics2D g, int scale) {
        if (!Screen.part("FIELD", this, x, y, width, height, false, null)) {
            g.setColor(Color.BLACK);
            g.fillRect(x * scale, y * scale, width * scale, height * scale);
            g.setColor(Color.GRAY);
            g.drawRect(x * scale, y * scale, width * scale - 1, height * scale - 1);
        }
        g.setColor(Color.WHITE);
        g.drawString(value + "_", (x + 3) * scale, (y + height - 3) * scale);
    }
}
