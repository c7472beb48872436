/*
 * Stand-in, not the real game: the title screen shown while no world is joined; ESC keeps it.
 */
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super("Title");
    }

    @Override
    public void keyPressed(int code) {
    }
}
