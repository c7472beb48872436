/*
 * Stand-in version adapter, not a real one: the glint of a held potion. Each frame the game asks the
 * installed policy whether the potion in hand (splash and lingering ones count as splash) shines,
 * and draws the glint as a violet sheen behind the hotbar line; without a policy potions have none,
 * as in the game. The answer is printed when it changes.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.PotionFoilAccess;
import standin.game.Hooks;

final class PotionFoilPort extends Port implements PotionFoilAccess, Hooks {
    private Policy policy;
    /** The potion and answer last drawn. */
    private String shown;

    PotionFoilPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
    }

    @Override
    public void hud(BufferedImage frame, float partialTicks) {
        ItemStack hand = mc.player.held();
        if (hand == null || !hand.id.contains("potion")) return;
        boolean glint = policy != null && policy.foil(hand.id.contains("splash") || hand.id.contains("lingering"));
        String now = hand.id + " glint " + glint;
        if (!now.equals(shown)) say(now);
        shown = now;
        if (!glint) return;
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0x80A050FF, true));
        g.fillRect(frame.getWidth() / 2 - 122, frame.getHeight() - 24, 244, 20);
        g.dispose();
    }
}
