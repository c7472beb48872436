/*
 * Port that applies compact layout, shulker tooltip hiding and tooltip scale, plus a separate
 * clear call.
 */
package neutron.spi.port;

public interface InventoryPresentation {
    void apply(boolean compact,boolean hideShulkerTooltip,float tooltipScale);
    void clear();
}
