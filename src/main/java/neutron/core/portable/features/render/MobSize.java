/*
 * Keeps five mob size factors read from a settings map and sends them to the port. configure only
 * stores the values, enable pushes them, and disable resets the port to 1 for every group.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.MobSizeAccess;

final class MobSize extends RenderFeature {
    private final MobSizeAccess port;
    private float self = 1, player = 1, hostile = 1, passive = 1, npc = 1;
    private boolean enabled;

    MobSize(MobSizeAccess port) {
        super("Mob Size", MobSizeAccess.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        self = size(settings, "Player Size");
        player = size(settings, "Other Player Size");
        hostile = size(settings, "Hostile Mob Size");
        passive = size(settings, "Passive Mob Size");
        // NPC size is copied from the passive size now, so it follows later passive changes only
        // when configure runs again.
        npc = flag(settings, "Change NPC Size", false) ? passive : 1;
        // Pushes new values at once while active; when inactive they wait for enable.
        if (enabled) enable();
    }

    private static float size(Map<String, Object> settings, String key) {
        return number(settings, key, 0.5, 1.0, 0.05, 1.0);
    }

    @Override public void enable() { port.scales(self, player, hostile, passive, npc); enabled = true; }
    @Override public void disable() { enabled = false; port.scales(1, 1, 1, 1, 1); }
}
