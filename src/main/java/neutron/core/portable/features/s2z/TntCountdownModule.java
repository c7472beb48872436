/*
 * A portable version of the TNT countdown that runs through version-adapter ports rather than a
 * dedicated renderer. Each HUD frame walks the visible TNT through TntLabelAccess, turns each fuse
 * into a reading with FuseCountdown, and asks the port to draw a "TNT " label with that reading.
 * Disabling or detaching clears the overlay entries stored under the feature's name.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.tntcountdown.FuseCountdown;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TntLabelAccess;
import neutron.spi.port.WorldOverlay;

/** Portable TNT countdown: clears its overlay when disabled. */
final class TntCountdownModule extends Feature {

    private final NumberSetting fuseOffset = register(
            new NumberSetting("Adjust Fuse Time", -80.0, 80.0, 1.0, 0.0));
    private final BoolSetting background = register(new BoolSetting("Background", true));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    private final BoolSetting staticColor = register(new BoolSetting("Static Countdown Color", false));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFF00FF00));
    private final ColorSetting prefixColor = register(new ColorSetting("Prefix Color", 0xFFFFFFFF));

    TntCountdownModule(VersionAdapter adapter) {
        // TntLabelAccess is listed as a required port, and hud fetches it through port().
        super(adapter, "TNT Countdown", new Class[] { TntLabelAccess.class });
    }

    @Override public void disable() {
        // If the adapter has no WorldOverlay, nothing is cleared; the overlay key matches the
        // feature name.
        adapter.feature(WorldOverlay.class).ifPresent(overlay -> overlay.clear("TNT Countdown"));
    }

    /**
     * Detaching does the same overlay cleanup as disabling.
     */
    @Override public void detach() { disable(); }

    @Override public void hud(Canvas canvas, Frame frame) {
        // Outside a world, no labels are drawn.
        if (!game.isInWorld()) return;
        TntLabelAccess access = port(TntLabelAccess.class);
        float partial = frame.partialTicks();
        int offset = fuseOffset.get().intValue();
        // The callback runs once for each visible TNT with its fuse and position. Only the offset
        // is read once per frame; the color and flag settings are read again for every TNT.
        access.visible(partial, (fuse, x, y, z) -> {
            FuseCountdown reading = FuseCountdown.read(
                    fuse, offset, partial, color.get(), staticColor.isOn());
            access.label(x, y, z, "TNT ", prefixColor.get(), reading.text,
                    reading.color, shadow.isOn(), background.isOn());
        });
    }
}
