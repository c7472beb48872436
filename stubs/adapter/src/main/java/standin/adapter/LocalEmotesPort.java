/*
 * Stand-in version adapter, not a real one: LocalEmotes over the stand-in player. capture is the
 * player, its world, connection and the entity it rides (the same objects until they change) and
 * its position. While a sampler is installed the player takes its pose each tick, and
 * the pose the core asks it to play is printed every half second with its non-zero parts, e.g.
 * "[LocalEmotes] pose leftRoll=-0.24 rightPitch=-1.95 rightRoll=1.32 nod=-0.19".
 */
package standin.adapter;

import java.util.Locale;
import java.util.function.Supplier;

import neutron.spi.port.LocalEmotes;
import standin.game.Hooks;

final class LocalEmotesPort extends Port implements LocalEmotes, Hooks {
    private Supplier<Pose> sampler;
    private String pose = "none";
    private long ticks;
    private boolean remote;

    LocalEmotesPort(StandInAdapter adapter) {
        super(adapter);
    }

    /** No caller in the core asks for a movement attribute; the stand-in player has none to report. */
    @Override
    public boolean movement(int attribute) {
        return false;
    }

    @Override
    public void sampler(Supplier<Pose> next) {
        sampler = next;
        ticks = 0;
        pose = "none";
        listen(next != null);
        say(next == null ? "sampler removed: the player stands still" : "sampler set");
    }

    @Override
    public Origin capture() {
        if (mc.player == null) return null;
        Object mount = mc.player.vehicle == null ? null : mc.level.entities.get(mc.player.vehicle);
        return new Origin(mc.player, mc.level, mc.connection, mount, mc.player.x, mc.player.y, mc.player.z);
    }

    @Override
    public void remoteEnabled(boolean enabled) {
        remote = enabled;
        say("remote " + (enabled ? "on" : "off"));
    }

    @Override
    public String state() {
        return "pose " + pose + " remote " + remote;
    }

    @Override
    public void tick() {
        // The game's tick may still reach this after the core removed the sampler earlier in the same tick.
        if (sampler == null) return;
        Pose next = sampler.get();
        pose = String.format(Locale.ROOT, "leftPitch=%.2f rightPitch=%.2f leftRoll=%.2f rightRoll=%.2f leftStep=%.2f"
                + " rightStep=%.2f nod=%.2f", next.leftPitch, next.rightPitch, next.leftRoll, next.rightRoll,
                next.leftStep, next.rightStep, next.nod);
        if (++ticks % 10 == 0) say("pose " + pose.replaceAll("\\w+=-?0\\.00 ?", "").trim());
    }
}
