/*
 * Registers only the overlay settings that the adapter's predicate reports as available, leaving
 * the rest null, and answers render hooks from them. Each hide query goes through hides, which
 * needs the module enabled and the setting present and on. The fire hooks return the game's value
 * untouched unless the module is enabled and the matching slider was registered; otherwise they
 * delegate to FireOverlay. Settings are fixed at construction, so later hooks never consult the
 * predicate again.
 */
package neutron.core.module.mods.overlaymod;

import java.util.function.Predicate;

import neutron.core.features.overlaymod.FireOverlay;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

/** Configures visibility for specific first-person screen overlays. */
public final class OverlayModModule extends Module {

    /** Overlay capabilities reported by the selected adapter. */
    public enum Option {
        /** Carved pumpkin wearable overlay. */
        PUMPKIN,
        /** Powder-snow freezing overlay. */
        POWDER_SNOW,
        /** Portal overlay. */
        PORTAL,
        /** Water overlay. */
        WATER,
        /** In-block overlay. */
        IN_BLOCK,
        /** Vertical position of burning overlays. */
        FIRE_HEIGHT,
        /** Opacity of burning overlays. */
        FIRE_OPACITY
    }

    /**
     * Null when the adapter does not offer the pumpkin overlay; hides treats null as not hidden.
     */
    private final BoolSetting pumpkin;
    private final BoolSetting portal;
    private final BoolSetting water;
    private final BoolSetting inBlock;
    /**
     * Slider from 0 to 1 in steps of 0.05, default 1, which leaves the fire at its vanilla
     * position; null when unsupported.
     */
    private final NumberSetting fireHeight;
    /**
     * Same range and default as fireHeight, and a value of 1 keeps the vanilla alpha.
     */
    private final NumberSetting fireOpacity;

    /**
     * Creates settings advertised by the selected adapter.
     *
     * @param access game access used by the module
     * @param available predicate identifying supported overlays
     */
    public OverlayModModule(GameAccess access, Predicate<Option> available) {
        super(access, "Overlay Mod", "Customize first-person screen overlays.", Category.RENDER);
        // The cast narrows what register returns so the field can read the setting later.
        pumpkin = available.test(Option.PUMPKIN)
                ? (BoolSetting) register(new BoolSetting("Hide Pumpkin Overlay", false)) : null;
        if (available.test(Option.POWDER_SNOW)) {
            register(new BoolSetting("Hide Powder Snow Overlay", false));
        }
        portal = available.test(Option.PORTAL)
                ? (BoolSetting) register(new BoolSetting("Hide Portal Overlay", false)) : null;
        water = available.test(Option.WATER)
                ? (BoolSetting) register(new BoolSetting("Hide Water Overlay", false)) : null;
        inBlock = null;
        fireHeight = available.test(Option.FIRE_HEIGHT)
                ? (NumberSetting) register(new NumberSetting("Fire Height", 0.0, 1.0, 0.05, 1.0)) : null;
        fireOpacity = available.test(Option.FIRE_OPACITY)
                ? (NumberSetting) register(new NumberSetting("Fire Opacity", 0.0, 1.0, 0.05, 1.0)) : null;
    }

    /**
     * Returns whether the pumpkin overlay should be hidden.
     *
     * @return true when the module is enabled and the setting is on
     */
    public boolean hidePumpkinOverlay() {
        return hides(pumpkin);
    }

    /**
     * Returns whether the portal overlay should be hidden.
     *
     * @return true when the module is enabled and the setting is on
     */
    public boolean hidePortalOverlay() {
        return hides(portal);
    }

    /**
     * Returns whether the water overlay should be hidden.
     *
     * @return true when the module is enabled and the setting is on
     */
    public boolean hideWaterOverlay() {
        return hides(water);
    }

    /**
     * Returns whether the in-block overlay should be hidden.
     *
     * @return true when the module is enabled and the setting is on
     */
    public boolean hideInBlockOverlay() {
        return hides(inBlock);
    }

    /**
     * Repositions a burning overlay while the module is enabled.
     *
     * @param vanilla position selected by the game
     * @return adjusted position, or the vanilla value when inactive
     */
    public float fireOverlayY(float vanilla) {
        // With the module on and Fire Height at 0.5, a vanilla offset of 0 becomes -0.35; when
        // disabled or unsupported, 0 comes back as given.
        return isEnabled() && fireHeight != null ? FireOverlay.height(vanilla, fireHeight.getFloat()) : vanilla;
    }

    /**
     * Changes a burning overlay opacity while the module is enabled.
     *
     * @param vanilla alpha selected by the game
     * @return adjusted alpha, or the vanilla value when inactive
     */
    public float fireOverlayAlpha(float vanilla) {
        // With Fire Opacity at 0.25, a vanilla alpha of 0.8 becomes 0.2, and a setting of 0 makes
        // the overlay fully transparent.
        return isEnabled() && fireOpacity != null ? FireOverlay.opacity(vanilla, fireOpacity.getFloat()) : vanilla;
    }

    /**
     * Checks enabled first, then null, so an unsupported option never dereferences its setting and
     * always reports false.
     */
    private boolean hides(BoolSetting setting) {
        return isEnabled() && setting != null && setting.isOn();
    }
}
