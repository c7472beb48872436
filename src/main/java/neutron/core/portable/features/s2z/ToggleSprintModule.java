/*
 * Makes the sprint key a toggle: a press in the world, with no screen open, flips the sprint that
 * is then held on the player's behalf. Each tick polls the key and tells ToggleSprintAccess both
 * the held state (phantom) and the physical key state (mirror), so the binding reads as pressed
 * while either is. Disabling drops the held sprint and leaves the key to the player.
 */
package neutron.core.portable.features.s2z;

import neutron.core.module.settings.KeybindSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ToggleSprintAccess;

/** Sprint that stays on after the key is released. */
final class ToggleSprintModule extends Feature {
    /** Left Control, the game's default sprint key. */
    private final KeybindSetting key = register(new KeybindSetting("Sprint Key", 29));
    private boolean sprinting, down;

    ToggleSprintModule(VersionAdapter adapter) {
        super(adapter, "Toggle Sprint", ToggleSprintAccess.class);
    }

    private boolean pressed() { return key.get() != 0 && adapter.input().down(key.get()); }

    @Override public void enable() { down = pressed(); }

    @Override public void tick() {
        boolean now = pressed();
        if (now && !down && game.isInWorld() && !game.isScreenOpen()) sprinting = !sprinting;
        down = now;
        port(ToggleSprintAccess.class).hold(sprinting, now);
    }

    @Override public void disable() {
        sprinting = false;
        port(ToggleSprintAccess.class).hold(false, pressed());
    }
}
