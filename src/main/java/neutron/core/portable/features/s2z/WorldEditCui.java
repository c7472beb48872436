/*
 * Draws the WorldEdit selection the server describes over the CUI channel. Each tick drains the
 * received messages from the CuiFeed into a CuiSelection; the overlay channel published on enable
 * turns the selection into lines with CuiGeometry on every world frame, so new messages show at
 * once. Disabling clears the channel, the selection and the feed.
 */
package neutron.core.portable.features.s2z;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.features.worldedit.CuiFeed;
import neutron.core.portable.features.worldedit.CuiGeometry;
import neutron.core.portable.features.worldedit.CuiSelection;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldOverlay;

/** The WorldEdit selection in the world. */
final class WorldEditCui extends Feature {
    private static final String CHANNEL = "WorldEdit CUI";

    private final ColorSetting outline = register(new ColorSetting("Outline Color", 0xFF3333));
    private final BoolSetting grid = register(new BoolSetting("Grid", true));
    private final ColorSetting gridColor = register(new ColorSetting("Grid Color", 0x993333));
    private final ColorSetting first = register(new ColorSetting("First Point Color", 0x33FF33));
    private final ColorSetting second = register(new ColorSetting("Second Point Color", 0x3366FF));
    private final NumberSetting width = register(new NumberSetting("Line Width", 1, 5, 0.5, 2));
    private final CuiSelection selection = new CuiSelection();
    private final CuiGeometry geometry = new CuiGeometry(selection);

    WorldEditCui(VersionAdapter adapter) {
        super(adapter, "WorldEdit CUI", CuiFeed.class, WorldOverlay.class);
    }

    @Override public void enable() {
        port(WorldOverlay.class).publish(CHANNEL, lines -> {
            if (!selection.hasGeometry()) return;
            float w = width.getFloat();
            if (grid.isOn()) geometry.grid((x1, y1, z1, x2, y2, z2) ->
                    lines.line(x1, y1, z1, x2, y2, z2, gridColor.get(), w / 2));
            geometry.outline((x1, y1, z1, x2, y2, z2) -> lines.line(x1, y1, z1, x2, y2, z2, outline.get(), w));
            geometry.marker(0, (x1, y1, z1, x2, y2, z2) -> lines.line(x1, y1, z1, x2, y2, z2, first.get(), w));
            geometry.marker(1, (x1, y1, z1, x2, y2, z2) -> lines.line(x1, y1, z1, x2, y2, z2, second.get(), w));
        });
    }

    @Override public void tick() { port(CuiFeed.class).drain(selection::accept); }

    @Override public void disable() {
        port(WorldOverlay.class).clear(CHANNEL);
        port(CuiFeed.class).reset();
        selection.clear();
    }
}
