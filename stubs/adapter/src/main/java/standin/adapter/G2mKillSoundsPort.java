/*
 * Stand-in version adapter, not a real one: G2mKillSounds over the stand-in game. Each entity the
 * player attacks reaches the listener on the next tick, once the hit has landed; it is dying when
 * its health is 0 or less. A sound plays at the player through the game; the port keeps those it
 * played, and the game's sounds being instant, stopping them only forgets them.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.G2mKillSounds;
import standin.game.Hooks;

final class G2mKillSoundsPort extends Port implements G2mKillSounds, Hooks {
    private Consumer<Object> listener;
    private final List<ClientLevel.Entity> attacked = new ArrayList<>();
    private final List<String> owned = new ArrayList<>();

    G2mKillSoundsPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void listen(Consumer<Object> play) {
        listen(play != null);
        attacked.clear();
        listener = play;
        say(play == null ? "listener removed" : "listener set");
    }

    @Override
    public void attack(ClientLevel.Entity target) {
        attacked.add(target);
    }

    @Override
    public void tick() {
        List<ClientLevel.Entity> landed = new ArrayList<>(attacked);
        attacked.clear();
        if (listener != null) landed.forEach(listener);
    }

    @Override
    public boolean dying(Object subject) {
        return subject instanceof ClientLevel.Entity entity && entity.health <= 0;
    }

    @Override
    public void play(String id, float pitch, float width) {
        say("play " + id + " pitch " + pitch + " volume " + width);
        owned.add(id);
        mc.playSound(id, width, new double[] {mc.player.x, mc.player.y, mc.player.z}, null);
    }

    @Override
    public void stopOwned() {
        say("stop " + owned);
        owned.clear();
    }
}
