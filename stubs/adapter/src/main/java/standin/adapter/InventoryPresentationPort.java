/*
 * Stand-in version adapter, not a real one: how the game presents its inventory screens. The core
 * sets the dimmed background behind containers, whether the inventory stays centred while potion
 * effects show, and the scale of item tooltips (the port's parameter names say otherwise; the
 * caller decides); clear gives the game's own presentation back. The stand-in keeps and prints them.
 */
package standin.adapter;

import neutron.spi.port.InventoryPresentation;

final class InventoryPresentationPort extends Port implements InventoryPresentation {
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
        say("dark background " + darkBackground + ", centred with potion effects " + centerWithPotionEffects
                + ", tooltip scale " + tooltipScale);
    }

    @Override
    public void clear() {
        darkBackground = true;
        centerWithPotionEffects = false;
        tooltipScale = 1;
        say("clear");
    }
}
