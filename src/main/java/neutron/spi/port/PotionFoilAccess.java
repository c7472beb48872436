/*
 * Installs a Policy that decides potion foil, given the vanilla result for the item.
 */
package neutron.spi.port;

public interface PotionFoilAccess {
    void policy(Policy policy);
    interface Policy { boolean foil(boolean vanillaForItem); }
}
