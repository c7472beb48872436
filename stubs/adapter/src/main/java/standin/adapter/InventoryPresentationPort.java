/*
 * Stand-in version adapter, not a real one: how the game presents its inventory screens. The core
 * sets the dimmed background behind containers, whether the inventory stays centred while potion
 * effects show, and the scale of item tooltips (the port's parameter names say otherwise; the
 * caller decides); clear gives the game's own presentation back. The stand-in prints them and
 * scales the tooltips its inventory screen draws; its screens have one background and no effects
 * beside them, so the other two are kept only.
 */
package standin.adapter;

import neutron.spi.port.InventoryPresentation;
import standin.game.Hooks;
import standin.game.Tooltip;

final class InventoryPresentationPort extends Port implements InventoryPresentation, Hooks {
    private boolean darkBackground = true, centerWithPotionEffects;
    private float tooltipScale = 1;

    InventoryPresentationPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void apply(boolean darkBackground, boolean centerWithPotionEffects, float tooltipScale) {
        this.darkBackground = darkBackground;
        this.centerWithPotionEffects = centerWithPotionEffects;
        this.tooltipScale = tooltipScale;
        listen(true);
        say("dark background " + darkBackground + ", centred with potion effects " + centerWithPotionEffects
                + ", tooltip scale " + tooltipScale);
    }

    @Override
    public void tooltip(Tooltip tooltip) {
        tooltip.scale *= tooltipScale;
    }

    @Override
    public void clear() {
        darkBackground = true;
        centerWithPotionEffects = false;
        tooltipScale = 1;
        listen(false);
        say("clear");
    }
}
