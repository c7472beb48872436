/*
 * Defines the contract a portable module implements: only descriptor is required. Every other hook
 * has a default that does nothing, echoes its fallback or current value, or declines ownership, so
 * a module overrides just what it uses. Settings, input, ticking and HUD drawing all pass through
 * these methods.
 */
package neutron.core.portable.module;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface PortableModule {
    PortableModuleDescriptor descriptor();

    default void configure(Map<String, Object> settings) {}

    /**
     * The default returns the caller's list unchanged, so the caller's own choices stay in force.
     */
    default List<String> settingChoices(String key, List<String> fallback) {
        return fallback;
    }

    default boolean settingVisible(String key) {
        return true;
    }

    default Object settingValue(String key, Object fallback) {
        return fallback;
    }

    default Object editSetting(String key, Object current) {
        return current;
    }

    default boolean persistentSessionSettings() {
        return false;
    }

    default void enable() {}

    default void disable() {}

    default void detach() {}

    default void tick() {}

    default boolean ownsCamera() {
        return false;
    }

    default boolean ownsHud() {
        return false;
    }

    /**
     * Returning true lets the module take a gameplay key binding; the default claims none.
     */
    default boolean claimsGameplayKey(int binding) {
        return false;
    }

    default void key(int binding, boolean down, boolean gameplay) {}

    default void pointer(float x, float y, int delta, boolean primary) {}

    default List<HudPlacement> hudPlacements() {
        return Collections.emptyList();
    }

    default void hud(Canvas canvas, Frame frame) {}
}
