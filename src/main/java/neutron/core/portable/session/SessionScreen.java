/*
 * Hooks for a screen drawn over the game: drawing is required, while GUI state, accent and menu
 * key changes, HUD editing, input and lifecycle events default to no-ops. The five-argument key
 * method drops the modifiers and forwards to the four-argument one, so an implementation can
 * override whichever it needs.
 */
package neutron.core.portable.session;

import java.util.Map;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;

public interface SessionScreen {
    default void loadGui(Map<String, Object> gui) {}

    default void saveGui(Map<String, Object> gui) {}

    default void accentChanged(int accent, int text) {}

    default void menuKeyChanged(int key) {}

    default void editHud() {}

    default boolean editingHud() {
        return false;
    }

    void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY);

    default void key(ScreenKind kind, int key, boolean down, boolean repeat) {}

    default void key(ScreenKind kind, int key, boolean down, boolean repeat, int modifiers) {
        key(kind, key, down, repeat);
    }

    default void text(ScreenKind kind, int codePoint) {}

    default void pointer(ScreenKind kind, float x, float y, int button, boolean down) {}

    default void scroll(ScreenKind kind, float x, float y, double scroll) {}

    default void release() {}

    default void resourcesReloaded() {}

    default void closed(ScreenKind kind) {}
}
