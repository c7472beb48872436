/*
 * Stand-in, not the real game: the listener API that stands for the game's patched hook sites. The
 * add-on's version adapter adds a Hooks to Minecraft.hooks, and the game calls every listener at
 * these sites on its loop thread. A key or scroll listener returns true to keep the game from acting
 * on that input itself. A port that needs another site adds a default method here and one call in
 * the game (see stubs/adapter/PORTS.md).
 */
package standin.game;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.screens.Screen;

public interface Hooks {

    /** Once per client tick, after the world advanced. */
    default void tick() {}

    /** A key or mouse-button code (old LWJGL-2 numbers, mouse buttons -100 + button); true cancels. */
    default boolean key(int code, boolean pressed, boolean repeat, int modifiers) { return false; }

    /** One typed character. */
    default void text(int codePoint) {}

    /** A mouse button in window pixels. */
    default void pointer(float x, float y, int button, boolean pressed) {}

    /** A wheel turn in window pixels; true cancels the hotbar scroll. */
    default boolean scroll(float x, float y, double delta) { return false; }

    /** The world of one frame, after the game drew it and before any HUD. */
    default void world(BufferedImage frame, float partialTicks) {}

    /** The in-game HUD of one frame, drawn over the world while in a world and the GUI shows. */
    default void hud(BufferedImage frame, float partialTicks) {}

    /** One frame of the open screen, drawn over everything else. */
    default void screen(Screen screen, BufferedImage frame, float mouseX, float mouseY) {}

    /** The open screen changed; either may be null. */
    default void screenChanged(Screen closed, Screen opened) {}
}
