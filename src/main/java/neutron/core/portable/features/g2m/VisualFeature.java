/*
 * Ties a visual effect to the module lifecycle: enable applies it, configure re-applies it with
 * new settings only while enabled, and disable restores it before clearing the flag.
 */
package neutron.core.portable.features.g2m;

import java.util.Map;

import neutron.spi.VersionAdapter;

/** Base for effects that must be restored when this module is disabled. */
abstract class VisualFeature<T> extends Feature<T> {
    private boolean active;
    VisualFeature(String name, VersionAdapter adapter, Class<T> primary) {
        super(name, adapter, primary);
    }
    abstract void apply();
    abstract void restore();
    @Override public final void enable() { active = true; apply(); }
    @Override public final void configure(Map<String, Object> settings) {
        super.configure(settings);
        if (active) apply();
    }
    @Override public final void disable() { restore(); active = false; }
}
