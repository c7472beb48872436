/*
 * Stand-in version adapter, not a real one: the replay packet tap over the stand-in game, which has
 * no network. Each tick it watches the stand-in world and hands its sinks what a server would have
 * sent, as ReplayWire packets: when a world is joined the login, registry, configuration and join
 * packets and then the world's state; while in it new chat lines, entity changes, weather changes
 * and the time each second; the player's position whenever the core samples movement; and on
 * leaving the disconnect. A sink subscribed during a connection waits for the next join, unless
 * it came through currentWorld, which first sends the current world as a snapshot. A tap from
 * select records only the chosen connection kinds. A replay world being played is no connection.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;
import standin.game.Hooks;

final class ReplayTapPort extends Port implements ReplayPacketTap, ReplayWorldSnapshot, ReplayCaptureSelection {
    private final List<Subscriber> subscribers = new ArrayList<>();
    private ClientLevel connection;
    private int chatSeen;
    private Map<String, String> entitiesSeen = new LinkedHashMap<>();
    private boolean raining;
    private long packets;

    /** One sink, the connection it records (null until a join) and the kinds it may record. */
    private static final class Subscriber {
        final ReplayPacketTap.Sink sink;
        final boolean singleplayer, servers;
        ClientLevel level;
        boolean ended;

        Subscriber(ReplayPacketTap.Sink sink, boolean singleplayer, boolean servers) {
            this.sink = sink;
            this.singleplayer = singleplayer;
            this.servers = servers;
        }

        @Override
        public String toString() {
            return ended ? "ended" : level != null ? "recording" : "waiting for a join";
        }
    }

    ReplayTapPort(StandInAdapter adapter) {
        super(adapter);
        mc.hooks.add(new Hooks() {
            @Override public void tick() { watch(); }
        });
    }

    @Override
    public AutoCloseable subscribe(ReplayPacketTap.Sink destination) {
        return add(new Subscriber(destination, true, true));
    }

    @Override
    public ReplayPacketTap select(boolean singleplayer, boolean servers) {
        return destination -> add(new Subscriber(destination, singleplayer, servers));
    }

    @Override
    public ReplayPacketTap currentWorld(boolean singleplayer, boolean servers) {
        ClientLevel level = connection;
        if (level == null || !selects(singleplayer, servers)) return null;
        return destination -> {
            Subscriber subscriber = new Subscriber(destination, singleplayer, servers);
            ReplayWorldSnapshot.Sink snapshot = destination instanceof ReplayWorldSnapshot.Sink sink ? sink : null;
            if (snapshot != null) snapshot.beginSnapshot("snapshot");
            bootstrap(destination, level);
            if (snapshot != null) snapshot.finishSnapshot("snapshot");
            subscriber.level = level;
            say("snapshot of the current world sent");
            return add(subscriber);
        };
    }

    @Override
    public void sampleMovement() {
        if (connection != null) send("position", position(mc.player));
    }

    private AutoCloseable add(Subscriber subscriber) {
        subscribers.add(subscriber);
        say("subscribe " + (subscriber.singleplayer ? "singleplayer" : "")
                + (subscriber.singleplayer && subscriber.servers ? "+" : "") + (subscriber.servers ? "servers" : ""));
        return () -> {
            if (subscribers.remove(subscriber)) say("unsubscribe");
        };
    }

    private boolean selects(boolean singleplayer, boolean servers) {
        return mc.singleplayerServer != null ? singleplayer : servers;
    }

    /** Joins, leaves and what changed in the world since the last tick. */
    private void watch() {
        ClientLevel level = mc.level instanceof ReplayPlaybackPort.ReplayLevel ? null : mc.level;
        if (level != connection) {
            for (Subscriber subscriber : live()) {
                subscriber.sink.disconnected("disconnect");
                subscriber.ended = true;
                say("disconnected");
            }
            connection = level;
            if (level == null) return;
            chatSeen = mc.chat.size();
            entitiesSeen = entities(level);
            raining = level.raining;
            for (Subscriber subscriber : new ArrayList<>(subscribers)) {
                if (subscriber.level != null || subscriber.ended
                        || !selects(subscriber.singleplayer, subscriber.servers)) continue;
                subscriber.level = level;
                bootstrap(subscriber.sink, level);
                say("joined " + (mc.serverAddress == null ? "singleplayer" : mc.serverAddress));
            }
            return;
        }
        if (level == null) return;
        for (; chatSeen < mc.chat.size(); chatSeen++) send("chat", ReplayWire.packet(ReplayWire.CHAT, mc.chat.get(chatSeen)));
        Map<String, String> now = entities(level);
        now.forEach((id, entity) -> {
            if (!entity.equals(entitiesSeen.get(id))) send("entity", entity(level.entities.get(id)));
        });
        for (String id : entitiesSeen.keySet()) {
            if (!now.containsKey(id)) send("remove_entity", ReplayWire.packet(ReplayWire.REMOVE_ENTITY, id));
        }
        entitiesSeen = now;
        if (level.raining != raining) {
            raining = level.raining;
            send("weather", ReplayWire.packet(ReplayWire.WEATHER, raining));
        }
        if (mc.ticks % 20 == 0) send("time", ReplayWire.packet(ReplayWire.TIME, level.dayTime));
    }

    /** The connection's packets up to the join, then the world's state. */
    private void bootstrap(ReplayPacketTap.Sink sink, ClientLevel level) {
        LocalPlayer player = mc.player;
        sink.login("login_finished", frame(ReplayWire.packet(ReplayWire.LOGIN_FINISHED, player.uuid, player.name)));
        sink.registry("registry_data", frame(ReplayWire.packet(ReplayWire.REGISTRY_DATA,
                "minecraft:dimension_type", level.dimension)));
        sink.frame("finish_configuration", Phase.CONFIGURATION,
                frame(ReplayWire.packet(ReplayWire.FINISH_CONFIGURATION)), false);
        sink.frame("login", Phase.PLAY, frame(ReplayWire.packet(ReplayWire.JOIN, level.dimension, level.biome,
                mc.singleplayerServer != null)), false);
        sink.frame("time", Phase.PLAY, frame(ReplayWire.packet(ReplayWire.TIME, level.dayTime)), false);
        sink.frame("weather", Phase.PLAY, frame(ReplayWire.packet(ReplayWire.WEATHER, level.raining)), false);
        sink.frame("position", Phase.PLAY, frame(position(player)), false);
        for (ClientLevel.Entity entity : level.entities.values()) {
            sink.frame("entity", Phase.PLAY, frame(entity(entity)), false);
        }
        packets += 7 + level.entities.size();
    }

    private List<Subscriber> live() {
        List<Subscriber> live = new ArrayList<>();
        for (Subscriber subscriber : subscribers) {
            if (subscriber.level != null && subscriber.level == connection && !subscriber.ended) live.add(subscriber);
        }
        return live;
    }

    private void send(String name, byte[] packet) {
        for (Subscriber subscriber : live()) {
            subscriber.sink.frame(name, Phase.PLAY, frame(packet), false);
            packets++;
        }
    }

    private static FrameBytes frame(byte[] packet) {
        return FrameBytes.encoded(packet);
    }

    private static byte[] position(LocalPlayer player) {
        return ReplayWire.packet(ReplayWire.POSITION, player.x, player.y, player.z, player.yaw, player.pitch,
                player.health);
    }

    private static byte[] entity(ClientLevel.Entity entity) {
        return ReplayWire.packet(ReplayWire.ENTITY, entity.id, entity.type, entity.name, entity.x, entity.y, entity.z,
                entity.health);
    }

    private static Map<String, String> entities(ClientLevel level) {
        Map<String, String> entities = new LinkedHashMap<>();
        level.entities.forEach((id, entity) -> entities.put(id, entity.toString()));
        return entities;
    }
}
