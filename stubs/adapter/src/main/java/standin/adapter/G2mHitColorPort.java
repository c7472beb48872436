/*
 * Stand-in version adapter, not a real one: G2mHitColor over the stand-in game. The tint replaces
 * the game's hurt overlay (red at 30 %) that hurt entities are drawn with; with Color Armor (the
 * second argument) it covers their worn armor too. Clearing it gives the game's overlay back.
 */
package standin.adapter;

import net.minecraft.client.Minecraft;
import neutron.spi.port.G2mHitColor;

final class G2mHitColorPort extends Port implements G2mHitColor {

    G2mHitColorPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setTint(int packedArgb, boolean fullAlpha) {
        mc.hurtOverlay = packedArgb;
        mc.hurtOverlayArmor = fullAlpha;
        say(String.format("tint %08X armor %s", packedArgb, fullAlpha));
    }

    @Override
    public void clearTint() {
        mc.hurtOverlay = Minecraft.HURT_OVERLAY;
        mc.hurtOverlayArmor = false;
        say(String.format("tint cleared: the game's %08X", Minecraft.HURT_OVERLAY));
    }

    @Override
    public String state() {
        return String.format("overlay %08X armor %s", mc.hurtOverlay, mc.hurtOverlayArmor);
    }
}
