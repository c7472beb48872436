/*
 * Stand-in version adapter, not a real one: replay playback and frame capture over the stand-in
 * game. open builds a replay world from a recording's bootstrap packets (ReplayWire) and puts the
 * game in it with no screen open; the session then applies each later packet to that world (the
 * player's position and health, chat, entities, time and weather), the end of a seek prints where
 * the player stands when that changed, and closing it returns the game to the title screen,
 * taking back the chat lines the replay added. The session is also the replay camera: the camera
 * follows the recorded player until the core places it or spectates a recorded player entity;
 * the stand-in draws no 3D view, so each new pose is printed. Frames for an export are the
 * stand-in's frame being composed, and the game directory is ~/.minecraft.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.ReplayCamera;
import neutron.spi.port.ReplayFrameCapture;
import neutron.spi.port.ReplayPlayback;

final class ReplayPlaybackPort extends Port implements ReplayPlayback, ReplayFrameCapture {
    private Replay session;
    private long accepted;
    private boolean held;
    private int captured;

    /** A world built from a recording; the replay tap does not record it. */
    static final class ReplayLevel extends ClientLevel {
    }

    ReplayPlaybackPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Session open(String from, int fromVersion, Map<String, String> settings, Iterable<Frame> frames)
            throws Exception {
        Replay replay = new Replay();
        int count = 0;
        for (Frame frame : frames) {
            replay.apply(frame.bytes);
            count++;
        }
        mc.level = replay.level;
        mc.player = replay.player;
        mc.singleplayerServer = null;
        mc.serverAddress = null;
        mc.setScreen(null);
        session = replay;
        accepted = 0;
        say("open " + from + " protocol " + fromVersion + " " + settings + ", " + count + " bootstrap packets, player "
                + replay.player.name + " at " + replay.where());
        return replay;
    }

    @Override
    public Path gameDirectory() {
        return Paths.get(System.getProperty("user.home"), ".minecraft");
    }

    @Override
    public CompletableFuture<Pixels> captureReplayFrame() {
        BufferedImage image = mc.frame != null ? mc.frame : mc.render();
        int width = image.getWidth(), height = image.getHeight();
        captured++;
        return CompletableFuture.completedFuture(
                new Pixels(width, height, image.getRGB(0, 0, width, height, null, 0, width)));
    }

    /** One replay: its world and player, and where the camera is. */
    private final class Replay implements Session, ReplayCamera {
        final ReplayLevel level = new ReplayLevel();
        final LocalPlayer player = new LocalPlayer();
        final int chatBefore = mc.chat.size();
        Pose camera;
        String presented;

        void apply(byte[] packet) throws IOException {
            if (packet.length == 0) return;
            DataInputStream in = ReplayWire.body(packet);
            switch (ReplayWire.id(in)) {
                case ReplayWire.LOGIN_FINISHED -> {
                    player.uuid = new UUID(in.readLong(), in.readLong());
                    player.name = in.readUTF();
                }
                case ReplayWire.REGISTRY_DATA, ReplayWire.FINISH_CONFIGURATION -> {}
                case ReplayWire.JOIN -> {
                    level.dimension = in.readUTF();
                    level.biome = in.readUTF();
                }
                case ReplayWire.POSITION -> {
                    player.x = in.readDouble();
                    player.y = in.readDouble();
                    player.z = in.readDouble();
                    player.yaw = in.readFloat();
                    player.pitch = in.readFloat();
                    player.health = in.readFloat();
                }
                case ReplayWire.CHAT -> mc.chat.add(in.readUTF());
                case ReplayWire.ENTITY -> {
                    String id = in.readUTF();
                    level.entities.put(id, new ClientLevel.Entity(id, in.readUTF(), in.readUTF(), in.readDouble(),
                            in.readDouble(), in.readDouble(), in.readFloat()));
                }
                case ReplayWire.REMOVE_ENTITY -> level.entities.remove(in.readUTF());
                case ReplayWire.TIME -> level.dayTime = in.readLong();
                case ReplayWire.WEATHER -> level.raining = in.readBoolean();
                default -> throw new IOException("Unknown stand-in packet " + packet[0]);
            }
        }

        String where() {
            return String.format(Locale.ROOT, "%.2f %.2f %.2f", player.x, player.y, player.z);
        }

        @Override
        public void accept(Frame frame) throws Exception {
            apply(frame.bytes);
            accepted++;
        }

        @Override
        public void sourceHeld(boolean held) {
            ReplayPlaybackPort.this.held = held;
        }

        @Override
        public void presentTimeline() {
            if (!where().equals(presented)) say("present player at " + where());
            presented = where();
        }

        @Override
        public void close() {
            if (mc.level == level) {
                while (mc.chat.size() > chatBefore) mc.chat.remove(mc.chat.size() - 1);
                mc.leave();
            }
            if (session == this) session = null;
            say("close");
        }

        @Override
        public Pose pose() {
            return camera != null ? camera : playerPose();
        }

        @Override
        public Pose playerPose() {
            return new Pose(player.x, player.y + 1.62, player.z, player.yaw, player.pitch, 70f);
        }

        @Override
        public void applyPose(Pose pose) {
            if (camera == null || camera.x != pose.x || camera.y != pose.y || camera.z != pose.z
                    || camera.yaw != pose.yaw || camera.pitch != pose.pitch || camera.fov != pose.fov) {
                say(String.format(Locale.ROOT, "camera %.2f %.2f %.2f yaw %.1f pitch %.1f fov %.1f",
                        pose.x, pose.y, pose.z, pose.yaw, pose.pitch, pose.fov));
            }
            camera = pose;
        }

        @Override
        public boolean spectate(UUID uuid) {
            for (ClientLevel.Entity entity : level.entities.values()) {
                if (!entity.type.equals("player") || !uuid(entity).equals(uuid)) continue;
                Pose at = new Pose(entity.x, entity.y + 1.62, entity.z, 0f, 0f, 70f);
                if (camera == null || camera.x != at.x || camera.y != at.y || camera.z != at.z) {
                    say("spectate " + entity.name);
                }
                camera = at;
                return true;
            }
            return false;
        }

        @Override
        public Map<UUID, String> players() {
            Map<UUID, String> players = new LinkedHashMap<>();
            players.put(player.uuid, player.name);
            for (ClientLevel.Entity entity : level.entities.values()) {
                if (entity.type.equals("player")) players.put(uuid(entity), entity.name);
            }
            return players;
        }

        @Override
        public void restoreView() {
            camera = null;
            say("restore view");
        }

        @Override
        public void hideVanillaHud(boolean hidden) {
            say("vanilla HUD " + (hidden ? "hidden" : "shown"));
        }

        @Override
        public String toString() {
            return "replay of " + player.name + " at " + where();
        }
    }

    /** A player entity's id, from its name as the stand-in game makes the local player's. */
    private static UUID uuid(ClientLevel.Entity entity) {
        return UUID.nameUUIDFromBytes(entity.name.getBytes());
    }
}
