/*
 * Maps five render-detail settings to integer modes and stores them, sending them to the port only
 * while enabled; disable sends -1 for every slot.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.renderdetails.DetailMode;
import neutron.spi.port.RenderDetailsAccess;

/** Portable renderdetails backed by {@link RenderDetailsAccess}. */
final class PortableRenderDetails extends RenderFeature {
    private final RenderDetailsAccess port;
    /**
     * Modes start at -1, the value disable sends, so enable before configure passes -1 for all
     * five.
     */
    private boolean enabled; private int clouds = -1, shadows = -1, tooltips = -1, alternateBlocks = -1, bobbing = -1;
    PortableRenderDetails(RenderDetailsAccess port) { super("Render Details", new Class[]{RenderDetailsAccess.class}); this.port = port; }
    @Override public void configure(Map<String, Object> settings) {
        // A missing key gets "Vanilla" written into the caller's map, and a non-String value
        // reaches DetailMode as null.
        Object cloudMode = settings.computeIfAbsent("Cloud Quality", ignored -> "Vanilla");
        clouds = DetailMode.cloud(cloudMode instanceof String string ? string : null);
        shadows = mode(settings, "Entity Shadows");
        tooltips = mode(settings, "Held Item Tooltips");
        alternateBlocks = mode(settings, "Alternate Blocks");
        bobbing = mode(settings, "View Bobbing");
        // While disabled, new modes wait for enable.
        if (this.enabled) apply();
    }
    private static int mode(Map<String, Object> settings, String name) {
        Object value = settings.computeIfAbsent(name, ignored -> "Vanilla");
        return DetailMode.toggle(value instanceof String string ? string : null);
    }
    private void apply() { this.port.details(clouds, shadows, tooltips, alternateBlocks, bobbing); }
    @Override public void enable() { this.enabled = true; apply(); }
    /**
     * The stored modes are kept, so a later enable sends them again.
     */
    @Override public void disable() { this.enabled = false; this.port.details(-1,-1,-1,-1,-1); }
}
