/*
 * Stand-in, not the real game: the pause screen (ESC in a world) with the game's buttons.
 */
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super("Game Menu");
        buttons.add(new Button("Back to Game", 113, 72, 204, 20));
        buttons.add(new Button("Advancements", 113, 96, 98, 20));
        buttons.add(new Button("Statistics", 219, 96, 98, 20));
        buttons.add(new Button("Options...", 113, 120, 98, 20));
        buttons.add(new Button("Open to LAN", 219, 120, 98, 20));
        buttons.add(new Button("Save and Quit to Title", 113, 144, 204, 20));
    }
}
