/*
 * Stand-in version adapter, not a real one: GameAccess and InputBackend over the stand-in game.
 * Facts are read from the stand-in world as they are; armor comes as ArmorStatusModule reads it (0
 * helmet, 1 chestplate, 2 leggings, 3 boots, null for an empty slot), the reverse of the game's order. A registered binding becomes one of
 * the game's KeyMappings, whose press in gameplay runs the core's action.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import neutron.core.portable.input.KeyTable;
import neutron.spi.GameAccess;
import neutron.spi.InputBackend;
import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

final class StandInGame implements GameAccess, InputBackend {
    private final Minecraft mc;

    StandInGame(Minecraft mc) {
        this.mc = mc;
    }

    @Override public boolean isInWorld() { return mc.level != null && mc.player != null; }
    @Override public boolean isScreenOpen() { return mc.screen != null; }
    @Override public int fps() { return mc.fps; }
    @Override public String playerName() { return mc.player == null ? null : mc.player.name; }
    @Override public int ping() { return mc.ping; }
    @Override public String serverAddress() { return mc.serverAddress; }
    @Override public boolean isSingleplayer() { return mc.singleplayerServer != null; }
    @Override public double guiScale() { return mc.guiScaleY(); }

    @Override
    public PlayerState playerState() {
        LocalPlayer p = mc.player;
        if (!isInWorld()) return null;
        return new PlayerState(p.x, p.y, p.z, p.yaw, p.pitch, p.flying, mc.level.biome, mc.level.dimension);
    }

    @Override
    public ItemState[] armor() {
        ItemState[] armor = new ItemState[4];
        if (!isInWorld()) return armor;
        for (int i = 0; i < armor.length; i++) {
            ItemStack stack = mc.player.armor[armor.length - 1 - i];
            if (stack != null) armor[i] = new ItemState(stack.id, stack.id, stack.count, stack.damage, stack.maxDamage);
        }
        return armor;
    }

    @Override
    public List<PotionState> potions() {
        List<PotionState> potions = new ArrayList<>();
        if (!isInWorld()) return potions;
        for (LocalPlayer.Effect effect : mc.player.effects) {
            potions.add(new PotionState(effect.id, effect.name, effect.amplifier, effect.ticks));
        }
        return potions;
    }

    @Override
    public boolean down(int code) {
        return mc.held.contains(code);
    }

    @Override
    public String displayName(int code) {
        return KeyTable.displayName(code);
    }

    @Override
    public AutoCloseable register(String id, int defaultCode, IntSupplier getCode, IntConsumer setCode,
            Runnable onPress) {
        Minecraft.KeyMapping mapping = new Minecraft.KeyMapping(id, getCode, onPress);
        mc.keyMappings.add(mapping);
        System.out.println("[InputBackend] register " + id + " " + getCode.getAsInt());
        return () -> mc.keyMappings.remove(mapping);
    }
}
