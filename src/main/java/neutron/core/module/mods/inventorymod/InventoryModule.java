/*
 * Changes how inventory screens look: it decides whether the dark background behind a container is
 * skipped, shifts screens that show potion effects to a centered left position, and scales item
 * tooltips. updateLayout remembers each shifted screen's original left offset, and restoreLayout
 * puts those offsets back when centering is switched off or the module is disabled. Enabling only
 * sets a flag, so the current screen is refreshed on the next tick. beginTooltip pushes a GL
 * matrix that the Runnable it returns must pop.
 */
package neutron.core.module.mods.inventorymod;

import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class InventoryModule extends Module {
    private final BoolSetting background = (BoolSetting) register(new BoolSetting("Dark Background", true));
    private final BoolSetting center = (BoolSetting) register(new BoolSetting("Center With Potion Effects", true));
    private final NumberSetting tooltipScale = (NumberSetting) register(new NumberSetting("Item Tooltip Scale", 1D, 2D, 0.25D, 1D));
    private final RenderAccess.InventoryScreens screens;
    private final RenderAccess.InventoryLayout layout;
    private final RenderAccess.InventoryTooltip tooltip;
    /**
     * Weak keys let closed screens drop out without explicit removal. Only screens whose left
     * offset was actually moved get an entry.
     */
    private final Map<Object, Integer> vanillaLeft = new WeakHashMap<Object, Integer>();
    private boolean refreshPending;

    public InventoryModule(GameAccess game, RenderAccess.InventoryScreens screens, RenderAccess.InventoryLayout layout,
            RenderAccess.InventoryTooltip tooltip) {
        super(game, "Inventory", "Customize container dimming, potion effect layout, and item tooltips.", Category.RENDER);
        this.screens = screens;
        this.layout = layout;
        this.tooltip = tooltip;
        this.center.onChange(new Runnable() {
            @Override
            public void run() {
                if (isEnabled() && InventoryModule.this.layout != null)
                    if (InventoryModule.this.center.isOn()) refreshCurrentLayout();
                    else restoreLayout();
            }
        });
    }

    public boolean hideBackground(Object screen) {
        // The background is skipped only when the setting is off, the screen is a container and
        // the player is in a world.
        return !background.isOn() && screens.isContainer(screen) && screens.isInWorld();
    }

    public void updateLayout(Object screen) {
        if (layout == null || !center.isOn()) return;
        // Removing first means a screen that no longer needs shifting keeps no stale original
        // offset.
        vanillaLeft.remove(screen);
        if (layout.showsEffects(screen)) {
            int original = layout.left(screen);
            int centered = layout.centeredLeft(screen);
            if (original != centered) {
                vanillaLeft.put(screen, original);
                layout.setLeft(screen, centered);
            }
        }
    }

    @Override
    protected void onEnable() {
        // Stays false without a layout, so onTick never reaches refreshCurrentLayout with a null
        // layout.
        refreshPending = layout != null;
    }

    @Override
    public void onTick() {
        if (!refreshPending) return;
        refreshPending = false;
        refreshCurrentLayout();
    }

    private void refreshCurrentLayout() {
        Object screen = layout.currentScreen();
        if (center.isOn() && layout.showsEffects(screen)) layout.refresh(screen);
    }

    @Override
    protected void onDisable() {
        refreshPending = false;
        restoreLayout();
    }

    private void restoreLayout() {
        for (Map.Entry<Object, Integer> entry : vanillaLeft.entrySet()) {
            Object screen = entry.getKey();
            // Only screens still sitting at the centered position are restored. Any other left
            // value is left as it is.
            if (layout.left(screen) != layout.centeredLeft(screen)) continue;
            // The stored original offset is written back only when refresh returns false.
            if (!layout.refresh(screen)) layout.setLeft(screen, entry.getValue().intValue());
        }
        vanillaLeft.clear();
    }

    public Runnable beginTooltip(Object screen, int[] cursor) {
        float scale = (float) tooltipScale.getFloat();
        // Null means nothing was pushed. Otherwise the caller must run the returned Runnable to
        // pop the matrix and restore the size.
        if (tooltip == null || scale == 1F || !screens.isContainer(screen)) return null;
        final int width = tooltip.width(screen);
        final int height = tooltip.height(screen);
        final Runnable restore = new Runnable() {
            @Override
            public void run() {
                try {
                    tooltip.resize(screen, width, height);
                }
                finally {
                    GL11.glPopMatrix();
                }
            }
        };
        GL11.glPushMatrix();
        try {
            GL11.glScalef(scale, scale, 1F);
            // Dividing by the scale keeps the scaled tooltip inside the original area, for example
            // width 320 at scale 1.25 becomes 256.
            tooltip.resize(screen, unscale(width, scale), unscale(height, scale));
            cursor[0] = unscale(cursor[0], scale);
            cursor[1] = unscale(cursor[1], scale);
            return restore;
        }
        catch (RuntimeException | Error failure) {
            // Restoring on failure keeps the GL matrix stack balanced before the error is
            // rethrown.
            restore.run();
            throw failure;
        }
    }

    static int unscale(int value, float scale) {
        // Rounds down, for example 101 at scale 2 gives 50.5, which becomes 50.
        return (int) Math.floor(value / scale);
    }
}
