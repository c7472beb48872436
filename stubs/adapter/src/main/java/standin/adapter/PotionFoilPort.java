/*
 * Stand-in version adapter, not a real one: the glint of potions. While a policy is installed the
 * game asks it whether a potion it draws glints (splash and lingering ones count as splash); the
 * game draws the glint (standin.game.Glint). Without a policy potions have none, as in the game. The
 * answer is printed when it changes.
 */
package standin.adapter;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.PotionFoilAccess;
import standin.game.Hooks;

final class PotionFoilPort extends Port implements PotionFoilAccess, Hooks {
    private Policy policy;
    /** The potion and answer last given. */
    private String shown;

    PotionFoilPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
        listen(policy != null);
    }

    @Override
    public boolean foil(ItemStack item, boolean foil) {
        if (!item.id.contains("potion")) return foil;
        boolean glint = policy.foil(item.id.contains("splash") || item.id.contains("lingering"));
        String now = item.id + " glint " + glint;
        if (!now.equals(shown)) say(now);
        shown = now;
        return glint;
    }
}
