/*
 * Draws a replacement outline for the block the player is looking at, styled by the color, line
 * width, fill and fill opacity settings registered on this module. draw asks the outline access
 * for the selected box and passes it to drawSelection, which reads the current setting values on
 * every call and hands them to the OpenGL overlay.
 */
package neutron.core.module.render;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.OpenGlWorldOverlay;

final class BlockOverlayModule extends Module {
    private final RenderAccess.BlockOutline access;
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFF));
    private final NumberSetting width = register(new NumberSetting("Line Width", 1.0D, 5.0D, 0.5D, 2.0D));
    private final BoolSetting fill = register(new BoolSetting("Fill", false));
    private final NumberSetting opacity = register(new NumberSetting("Fill Opacity", 0.05D, 0.8D, 0.05D, 0.2D));

    BlockOverlayModule(GameAccess game, RenderAccess.BlockOutline access) {
        super(game, "Block Overlay", "Replace the selected block's outline", Category.RENDER);
        this.access = access;
    }

    /**
     * Returns true only when something was drawn; any pass other than 0, a null player or a null
     * box from the access returns false.
     */
    boolean draw(Object player, Object hit, int pass, float partialTicks) {
        if (pass != 0 || player == null) return false;
        RenderAccess.Box selected = access.selection(player, hit, partialTicks);
        if (selected == null) return false;
        drawSelection(selected);
        return true;
    }

    void drawSelection(RenderAccess.Box selected) {
        // With fill off the opacity passed is 0, so only the outline appears.
        OpenGlWorldOverlay.selection(selected, color.get(), width.getFloat(), fill.isOn() ? opacity.getFloat() : 0F);
    }
}
