/*
 * Stand-in, not the real game: a screen of the stand-in game. The plain one is a vanilla screen
 * (pause, chat, inventory) drawn as a dimmed frame with its title; ESC closes it.
 */
package net.minecraft.client.gui.screens;

import java.awt.Color;
import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;

public class Screen {
    public final String title;

    public Screen(String title) {
        this.title = title;
    }

    public void render(Graphics2D g, int width, int height) {
        g.setColor(new Color(0x90101010, true));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(title, (width - g.getFontMetrics().stringWidth(title)) / 2, height / 4);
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
