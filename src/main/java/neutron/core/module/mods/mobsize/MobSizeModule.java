/*
 * Scales player and mob models on screen, with one size per group of entity. A render caller
 * passes an entity to applyScale, which asks the access object for its group, picks that group's
 * factor in scaleFor, and multiplies the current OpenGL matrix by it. The four size settings and
 * the NPC flag are read on every call, so a changed setting shows on the next frame.
 */
package neutron.core.module.mods.mobsize;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.opengl.GL11;

public final class MobSizeModule extends Module {
    private final NumberSetting self;
    private final NumberSetting players;
    private final NumberSetting hostile;
    private final NumberSetting passive;
    private final BoolSetting npcs;
    private final RenderAccess.MobSize access;

    public MobSizeModule(GameAccess game, RenderAccess.MobSize access) {
        super(game, "Mob Size", "Resize player and mob models on screen. Villagers use the passive size when included.", Category.RENDER);
        self = register(new NumberSetting("Player Size", 0.5D, 1.0D, 0.05D, 1.0D));
        players = register(new NumberSetting("Other Player Size", 0.5D, 1.0D, 0.05D, 1.0D));
        hostile = register(new NumberSetting("Hostile Mob Size", 0.5D, 1.0D, 0.05D, 1.0D));
        passive = register(new NumberSetting("Passive Mob Size", 0.5D, 1.0D, 0.05D, 1.0D));
        npcs = register(new BoolSetting("Change NPC Size", false));
        this.access = access;
    }

    public void applyScale(Object entity) {
        applyGroupScale(access.group(entity));
    }

    private void applyGroupScale(RenderAccess.MobGroup group) {
        float scale = scaleFor(group);
        // A factor of exactly 1 changes nothing, so the matrix call is skipped.
        if (scale != 1f) {
            GL11.glScalef(scale, scale, scale);
        }
    }

    /**
     * Any group not listed falls through to 1, meaning no scaling.
     */
    float scaleFor(RenderAccess.MobGroup group) {
        switch (group) {
            case SELF:
                return self.getFloat();
            case PLAYER:
                return players.getFloat();
            case HOSTILE:
                return hostile.getFloat();
            case PASSIVE:
                return passive.getFloat();
            case NPC:
                // NPCs borrow the passive size only when the flag is on, so a passive size of 0.75
                // gives NPCs 0.75, and with the flag off they stay at 1.
                return npcs.isOn() ? passive.getFloat() : 1f;
            default:
                return 1f;
        }
    }

}
