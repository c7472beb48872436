/*
 * Applies the same snaplook rules through a FrontViewAccess port, which owns the actual camera
 * change. Every tick polls the key, picks an available session only in the world with no screen
 * open, and decides whether that session keeps or gains the front view. The result is pushed with
 * front() on every tick, so no prior perspective is stored here.
 */
package neutron.core.portable.features.s2z;

import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.FrontViewAccess;

final class SnaplookModule extends Feature {
    private final KeybindSetting key = register(new KeybindSetting("Snaplook Key", 47));
    private final BoolSetting toggle = register(new BoolSetting("Toggle", false));
    /**
     * owner is the session holding the front view; down is the last polled key state; enabled
     * limits configure's resync to an enabled feature.
     */
    private Object owner; private boolean down, enabled;

    SnaplookModule(VersionAdapter adapter) {
        super(adapter, "Snaplook", FrontViewAccess.class);
    }

    public boolean ownsCamera() { return owner != null; }

    public void enable() { down = pressed(); enabled = true; }
    private boolean pressed() { return key.get() > 0 && adapter.input().down(key.get()); }
    @Override public void configure(Map<String, Object> settings) {
        int beforeKey = key.get(); boolean beforeToggle = toggle.isOn();
        super.configure(settings);
        // A changed key or mode drops the current view and resyncs the key state.
        if (enabled && (key.get() != beforeKey || toggle.isOn() != beforeToggle)) {
            // Resyncing down stops a new key that is already held from counting as a fresh press.
            release(); down = pressed();
        }
    }

    public void tick() {
        FrontViewAccess camera = port(FrontViewAccess.class);
        Object available = game.isInWorld() && !game.isScreenOpen() ? camera.availableSession() : null;
        boolean now = pressed(), edge = now && !down;
        down = now;
        boolean active = owner != null && owner == available;
        // Toggle flips the view on each press edge; hold mode keeps it only while held and the
        // session is unchanged.
        boolean wanted = toggle.isOn() ? active != edge : now && (active || edge);
        owner = wanted ? available : null;
        // Without an available session the front view is cleared as well.
        camera.front(owner != null);
    }
    private void release() { port(FrontViewAccess.class).front(false); owner = null; }
    public void disable() {
        release();
        enabled = false;
    }
}
