/*
 * A module that draws fuse labels over primed TNT. On each frame, draw reads the current settings
 * and hands a per-fuse callback to a shared TntLabelRenderer, which calls FuseCountdown for each
 * fuse. The renderer is built on the first draw and released on disable, so a later draw starts
 * with a fresh one.
 */
package neutron.core.module.mods.tntcountdown;

import neutron.core.features.tntcountdown.FuseCountdown;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;

/** Shows the remaining fuse above visible primed TNT. All math lives in {@link FuseCountdown};
 *  the label is drawn by {@link TntLabelRenderer}. */
public final class TntCountdownModule extends Module {

    /**
     * Fuse adjustment in whole ticks from -80 to 80, default 0; draw truncates it to an int.
     */
    private final NumberSetting fuseOffset =
            register(new NumberSetting("Adjust Fuse Time", -80.0, 80.0, 1.0, 0.0));
    private final BoolSetting background = register(new BoolSetting("Background", true));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", false));
    private final BoolSetting staticColor = register(new BoolSetting("Static Countdown Color", false));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFF00FF00));
    private final ColorSetting prefixColor = register(new ColorSetting("Prefix Color", 0xFFFFFFFF));

    /**
     * Render-side source of the TNT data, passed in at construction and handed to the renderer on
     * every draw.
     */
    private final RenderAccess.TntCountdown access;
    private TntLabelRenderer renderer; // created lazily on first draw

    public TntCountdownModule(GameAccess game, RenderAccess.TntCountdown access) {
        super(game, "TNT Countdown",
                "Show the remaining fuse above visible primed TNT.", Category.RENDER);
        this.access = access;
    }

    @Override
    public void draw(float partialTicks) {
        // The renderer is made here and not in the constructor, so none exists until the module
        // first draws.
        if (renderer == null) {
            renderer = new TntLabelRenderer(game);
        }
        // These settings are read once per frame and captured by the lambda, so every TNT in a
        // frame uses the same values.
        int offset = fuseOffset.get().intValue();
        int baseColor = color.get();
        boolean fixedColor = staticColor.isOn();
        // The callback receives only the raw fuse and returns the text and color, while the prefix
        // color, background and shadow go to the renderer unchanged.
        renderer.draw(access, partialTicks,
                fuse -> FuseCountdown.read(fuse, offset, partialTicks, baseColor, fixedColor),
                prefixColor.get(), background.isOn(), shadow.isOn());
    }

    @Override
    protected void onDisable() {
        // Skipped when draw never ran, and cleared afterwards so the next draw builds a new
        // renderer instead of using a disposed one.
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
    }
}
