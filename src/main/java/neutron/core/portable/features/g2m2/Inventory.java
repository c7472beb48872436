/*
 * Holds the same three inventory settings as a portable feature and forwards them to an
 * InventoryPresentation port that is fetched on enable. Later setting changes are pushed again
 * only while a presentation is held, and disable clears it and drops the reference.
 */
package neutron.core.portable.features.g2m2;

import java.util.Map;

import neutron.spi.VersionAdapter;
import neutron.spi.port.InventoryPresentation;

final class Inventory extends Feature {
    private InventoryPresentation presentation;

    Inventory(VersionAdapter adapter) {
        super(adapter, "Inventory", InventoryPresentation.class);
        define("Dark Background", true);
        define("Center With Potion Effects", true);
        define("Item Tooltip Scale", 1);
    }

    public void enable() {
        presentation = port(InventoryPresentation.class);
        apply();
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        // Presentation is null before enable and after disable, so configure then only stores the
        // settings.
        if (presentation != null) apply();
    }

    private void apply() {
        // The scale is read with bounds 1.0 to 2.0 and step 0.25, the same range the module's
        // tooltip setting uses.
        presentation.apply(flag("Dark Background"), flag("Center With Potion Effects"), number("Item Tooltip Scale", 1.0, 2.0, 0.25));
    }

    public void disable() {
        if (presentation != null) presentation.clear();
        presentation = null;
    }
}
