/*
 * Records a replay of the current connection into a ReplayRecorder under the data directory's
 * neutron/replays folder. It captures inbound network frames for remote sessions or locally
 * encoded packets for local ones, plus the player's pose and state on every tick. onTick drives
 * the lifecycle: it tracks the selected connection, starts a Capture while recording is requested,
 * and moves a stopped recorder into closing until its result becomes a HUD notice. frame,
 * localPacket and the core of startCapture synchronize on this object. While auto start waits for
 * a join, those hooks fill a JoinBuffer that the next recorder starts from; otherwise startCapture
 * builds a world snapshot.
 */
package neutron.core.module.mods.replaymod;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import neutron.core.features.replay.CaptureLifecycle;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.replay.format.PoseSample;
import neutron.core.replay.spi.GameBridge;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class ReplayMod extends HudElement {
    /**
     * drawHud compares this against System.nanoTime minus noticeTime, so a notice stays visible
     * for three seconds.
     */
    private static final long NOTICE_DURATION = TimeUnit.SECONDS.toNanos(3);

    private final KeybindSetting recordKey = register(new KeybindSetting("Start/Stop Key", 0x43));
    private final BoolSetting autoStart = register(new BoolSetting("Auto Start Recording", false));
    private final BoolSetting indicator = register(new BoolSetting("Indicator", true));
    private final BoolSetting notifications = register(new BoolSetting("Notifications", true));
    /**
     * A deselected kind makes updateConnection treat that connection as absent, and
     * updateJoinWatch uses these settings to choose which join path to arm.
     */
    private final BoolSetting recordSingleplayer = register(new BoolSetting("Record Singleplayer", true));
    private final BoolSetting recordServer = register(new BoolSetting("Record Server", true));
    private final HudFormat format = new HudFormat(this, style, "",
            "{label}{value}", "Recording and notice rows support {label}, {value} and {status}.");
    private final RenderAccess.Replay access;
    private final ConnectionAccess connections;
    private final RenderAccess.ReplayLocal localAccess;
    private final Consumer<String> log;
    /**
     * Class names already reported, so unencodable logs each packet type only once.
     */
    private final Set<String> unencodablePackets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final GameBridge bridge;
    /**
     * Null when there is no bridge or when binding failed; updateJoinWatch then never arms join
     * buffering.
     */
    private final JoinBuffer.Protocol protocol;
    /**
     * Packets buffered from a join before any capture exists, tied to their source channel;
     * startCapture hands them to the new recorder only when the channels match.
     */
    private JoinBuffer pendingJoin;
    /**
     * Set by updateJoinWatch; while no capture exists, they divert localPacket and frame into
     * pendingJoin.
     */
    private boolean awaitLocalJoin;
    private boolean awaitRemoteJoin;
    /**
     * Reused while it still matches the same player object and rebuilt when the player changes.
     */
    private PlayerCapture playerState;
    /**
     * Volatile so that readers outside the lock, such as drawHud and onTick, see the latest
     * capture.
     */
    private volatile Capture capture;
    /**
     * Stopped recorder that is still finishing; onTick starts no new capture until its result
     * arrives.
     */
    private ReplayRecorder closing;
    /**
     * Compared by identity; null when there is no connection or when its kind is not selected for
     * recording.
     */
    private Object connection;
    private boolean local;
    /**
     * What the key or auto start asks for; onTick starts or stops the capture to match it.
     */
    private boolean recordingRequested;
    private String notice;
    private long noticeTime;

    /**
     * A null game yields a null bridge, which makes startCapture refuse with a notice.
     */
    public ReplayMod(GameAccess game, RenderAccess.Replay access,
            RenderAccess.ReplayLocal localAccess, Consumer<String> log) {
        this(game, access, localAccess, log,
                game == null ? null : game.replayBridge());
    }

    /**
     * Adapts RenderAccess.Replay into ConnectionAccess; a null access leaves connections null.
     */
    public ReplayMod(GameAccess game, RenderAccess.Replay access,
            RenderAccess.ReplayLocal localAccess, Consumer<String> log,
            GameBridge bridge) {
        this(game, access, localAccess, log, bridge,
                access == null ? null : new ConnectionAccess() {
                    @Override public Object connection() {
                        return access.connection();
                    }
                    @Override public Object channel(Object connection) {
                        return access.channel(connection);
                    }
                    @Override public boolean local(Object connection) {
                        return access.local(connection);
                    }
                });
    }

    ReplayMod(GameAccess game, RenderAccess.Replay access,
            RenderAccess.ReplayLocal localAccess, Consumer<String> log,
            GameBridge bridge, ConnectionAccess connections) {
        super(game, "Replay Mod", "Record inbound packets and your position to a local replay file.",
                Category.MISC, 85f, 5f, HudLayout.Anchor.TOP_RIGHT, -20f, 20f, 0xFFFF6666);
        this.access = access;
        this.connections = connections;
        this.localAccess = localAccess;
        // A null log is replaced by a no-op, so later log.accept calls need no null checks.
        this.log = log == null ? ignored -> {} : log;
        this.bridge = bridge;
        JoinBuffer.Protocol bound = null;
        if (bridge != null) {
            // A failed reflective binding is logged, and protocol stays null instead of failing
            // construction.
            try {
                bound = new JoinBuffer.Protocol(bridge);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                this.log.accept("Replay Mod will bootstrap from world state when joining");
            }
        }
        this.protocol = bound;
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // Refreshes the connection first, so the toggle acts on the current state and only flips
        // the request while connected.
        if (keyCode == recordKey.get()) {
            updateConnection();
            recordingRequested = CaptureLifecycle.toggleRequested(
                    connection != null, recordingRequested);
        }
    }

    @Override
    public void onTick() {
        updateJoinWatch();
        updateConnection();
        // A recorder that reports a result while it is still the active capture has ended on its
        // own; clearing the request stops the next line from restarting it.
        if (capture != null && capture.recorder.result() != null) {
            stopCapture(); recordingRequested = false;
        }
        // Polls the stopped recorder; once a result exists, SAVED gives the success notice and any
        // other result gives the failure notice, and clearing closing unblocks startCapture.
        if (closing != null) {
            ReplayRecorder.Result result = closing.result();
            if (result != null) {
                closing = null;
                notice = result == ReplayRecorder.Result.SAVED ? "Replay saved" : "Replay save failed";
                noticeTime = System.nanoTime();
            }
        }
        if (!recordingRequested) { stopCapture(); return; }
        // Only one recorder exists at a time, and startCapture may still leave capture null, for
        // example when there is no player yet.
        if (capture == null && closing == null) startCapture();
        Capture current = capture;
        Object player = access.player();
        if (current != null && player != null) {
            // Pose and player state share a single recorder timestamp, so both land at the same
            // replay time.
            long now = current.recorder.timestamp();
            PoseSample pose = pose(player);
            current.recorder.pose(now, pose.x, pose.y, pose.z, pose.yaw, pose.pitch);
            recordPlayerState(current.recorder, now, player, pose);
        }
    }

    /**
     * Any reflective or runtime failure while reading player state becomes recorder.drop() instead
     * of propagating out of onTick.
     */
    private void recordPlayerState(ReplayRecorder recorder, long time,
            Object player, PoseSample pose) {
        try {
            if (playerState == null || !playerState.matches(player)) {
                playerState = new PlayerCapture(player, bridge);
            }
            playerState.record(recorder, time, player, pose);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            recorder.drop();
        }
    }

    private PoseSample pose(Object player) {
        RenderAccess.Vec position = access.position(player);
        return new PoseSample(position.x, position.y, position.z,
                access.yaw(player), access.pitch(player));
    }

    /**
     * Reads metadata outside the lock, then under the lock builds the recorder, drains any
     * matching join buffer and publishes capture; the slower snapshot synthesis runs after the
     * lock is released.
     */
    private void startCapture() {
        Object player = access.player();
        if (player == null) return;
        // Without a bridge nothing can be read, so the request is cleared to stop a retry on every
        // tick, and the reason is shown and logged.
        if (bridge == null) {
            recordingRequested = false;
            notice = "Replay unavailable: missing game bindings";
            noticeTime = System.nanoTime();
            log.accept(notice);
            return;
        }
        PoseSample initial = pose(player);
        Object channel = access.channel(connection);
        // Local sessions record the world name and an empty server address; remote sessions record
        // the reverse.
        String server = local ? "" : game.serverAddress();
        String world = local ? SnapshotSynthesizer.localWorldName(bridge) : "";
        String playerName = game.playerName();
        String uuid = "";
        // Best effort only: any failure while reading the profile leaves the UUID empty.
        try {
            Object profile = bridge.invoke(player, "getGameProfile");
            Object id = profile.getClass().getMethod("getId").invoke(profile);
            if (id != null) uuid = id.toString();
        } catch (Exception | LinkageError ignored) {}
        ReplayRecorder recorder;
        SnapshotTransfer snapshot;
        synchronized (this) {
            // Checked inside the same lock that onDisable takes, so no capture is published once
            // the module is disabled.
            if (!isEnabled()) return;
            // A buffer from a different channel is not drained and is discarded two lines below.
            JoinBuffer prefix = pendingJoin != null && pendingJoin.source == channel
                    ? pendingJoin : null;
            recorder = new ReplayRecorder(access.dataDirectory().toPath()
                    .resolve("neutron").resolve("replays"), log, prefix);
            recorder.meta(server, world, playerName, uuid);
            if (prefix != null) prefix.drain(recorder, local);
            pendingJoin = null;
            // Join buffering ends once a recorder exists; later packets take the capture branch of
            // frame and localPacket.
            awaitRemoteJoin = false;
            awaitLocalJoin = false;
            // A snapshot is needed only when the drained prefix held no join, and its player state
            // is stamped at time 0 before capture is published.
            snapshot = !recorder.sawJoin() ? recorder.snapshot(initial) : null;
            if (snapshot != null) recordPlayerState(recorder, 0L, player, initial);
            capture = new Capture(connection, channel, local, recorder);
        }
        // The finally block marks the snapshot exactly once: complete on success, failed after any
        // exception, which also records a drop.
        if (snapshot != null) {
            boolean complete = false;
            try {
                new SnapshotSynthesizer(bridge, player, snapshot, recorder,
                        Mappings.detect(bridge.minecraft().getClass())).capture();
                complete = true;
            } catch (Exception | LinkageError unavailable) {
                // Catching Exception swallows InterruptedException, so the interrupt flag is
                // restored here.
                if (unavailable instanceof InterruptedException) Thread.currentThread().interrupt();
                recorder.drop();
                log.accept("Replay Mod could not capture initial world: " + unavailable);
            } finally {
                if (complete) snapshot.complete(); else snapshot.fail();
            }
        }
    }

    @Override
    protected void onEnable() { updateJoinWatch(); }

    /**
     * Watches only with auto start on, no capture, a bound protocol, and either no connection yet
     * or a pending request. Example: auto start on, no connection, Record Server on and Record
     * Singleplayer off makes only awaitRemoteJoin true.
     */
    private synchronized void updateJoinWatch() {
        boolean watch = autoStart.isOn() && capture == null && protocol != null
                && (connection == null || recordingRequested);
        awaitLocalJoin = watch && recordSingleplayer.isOn() && localAccess != null;
        awaitRemoteJoin = watch && recordServer.isOn();
        // When both flags are false the condition short-circuits, so protocol.isOpen runs only
        // while watching, which requires a non-null protocol.
        if (pendingJoin != null && (!awaitLocalJoin && !awaitRemoteJoin
                || !protocol.isOpen(pendingJoin.source))) pendingJoin = null;
    }

    /**
     * Chooses which connection to record, then resets state only when that choice changes.
     * Example: moving from a server to singleplayer with Record Singleplayer off makes next null,
     * stops the capture and sets the request to false.
     */
    private void updateConnection() {
        Object next = connections.connection();
        Object channel = next == null ? null : connections.channel(next);
        // A connection on a netty EmbeddedChannel counts as no connection.
        if (channel != null && "io.netty.channel.embedded.EmbeddedChannel"
                .equals(channel.getClass().getName())) next = null;
        boolean nextLocal = next != null && connections.local(next);
        if (nextLocal && localAccess == null
                || !CaptureLifecycle.selected(nextLocal,
                recordSingleplayer.isOn(), recordServer.isOn())) next = null;
        // The identity comparison lets the per-tick calls keep a manual request until the
        // connection object actually changes.
        if (next != connection) {
            stopCapture();
            connection = next;
            local = nextLocal;
            recordingRequested = CaptureLifecycle.shouldAutoArm(
                    next != null, autoStart.isOn());
        }
    }

    /**
     * Hands the recorder to closing and asks it to stop; onTick later polls its result, and the
     * call does nothing when no capture is running.
     */
    private void stopCapture() {
        Capture current = capture;
        if (current != null) {
            capture = null;
            closing = current.recorder;
            closing.stop();
        }
    }

    @Override
    protected void onDisable() {
        synchronized (this) {
            awaitRemoteJoin = false;
            awaitLocalJoin = false;
            pendingJoin = null;
            stopCapture();
        }
        // Waits a bounded time for the recorder to finish; if it has not finished, closing stays
        // set.
        if (closing != null && closing.awaitFinished(500L)) closing = null;
        connection = null; playerState = null; recordingRequested = false; notice = null;
    }


    /**
     * Takes one inbound frame from a remote connection. With no capture and awaitRemoteJoin set,
     * it only feeds the join buffer; otherwise it records frames from the captured channel alone.
     */
    public synchronized void frame(Object context, Object buffer) {
        Capture current = capture;
        if (current == null && awaitRemoteJoin) {
            Object channel = access.contextChannel(context);
            int size = access.frameSize(buffer);
            // Frames are appended while the buffer has room, and an oversized frame marks the
            // whole buffer dropped instead of being copied.
            if (pendingJoin != null && pendingJoin.source == channel) {
                if (size > Capture.MAX_PACKET_BYTES) pendingJoin.drop();
                else if (size > 0 && pendingJoin.canAdd(size))
                    pendingJoin.add(access.copyFrame(buffer, size));
            } else if (size > 0 && size <= 64 &&
                    protocol.play(channel)) {
                // A new buffer starts only from a frame of at most 64 bytes on a channel in the
                // play state whose first byte is 1; frames before that are ignored.
                byte[] candidate = access.copyFrame(buffer, size);
                if (candidate != null && candidate.length > 0 && candidate[0] == 1) {
                    pendingJoin = new JoinBuffer(channel);
                    pendingJoin.add(candidate);
                }
            }
            return;
        }
        // Local captures are fed by localPacket, so this path skips them, and it also skips frames
        // from any other channel.
        if (current == null || current.local ||
                current.channel != access.contextChannel(context)) return;
        long now = current.recorder.timestamp();
        int size = access.frameSize(buffer);
        if (size > Capture.MAX_PACKET_BYTES) { current.recorder.drop(); return; }
        // Empty frames and frames the recorder has no room for are skipped silently, whereas
        // oversized frames record a drop.
        if (size <= 0 || !current.recorder.canCapturePacket(size)) return;
        current.recorder.packet(now, access.copyFrame(buffer, size), false);
    }

    /**
     * Counterpart of frame for local connections: it receives packet objects, which localAccess
     * encodes into frames capped at MAX_PACKET_BYTES.
     */
    public synchronized void localPacket(Object manager, Object packet) {
        Capture current = capture;
        if (current == null && awaitLocalJoin && access.local(manager)) {
            Object channel = access.channel(manager);
            // A join packet from a new channel replaces any existing buffer, and other packets
            // only append to a buffer already tied to the same channel.
            if ((pendingJoin == null || pendingJoin.source != channel) && protocol.joinPacket.isInstance(packet)) {
                pendingJoin = new JoinBuffer(channel);
            }
            // Room is checked for a size of 1 because the encoded length is unknown until after
            // encoding.
            if (pendingJoin != null && pendingJoin.source == channel && pendingJoin.canAdd(1)) {
                try {
                    byte[] frame = localAccess.encode(packet, Capture.MAX_PACKET_BYTES);
                    if (frame != null) pendingJoin.add(frame);
                    else { unencodable(packet); pendingJoin.skip(); }
                } catch (ReflectiveOperationException | RuntimeException unavailable) {
                    unencodable(packet); pendingJoin.skip();
                }
            }
            return;
        }
        // Records only when the local capture is bound to this same manager object.
        if (current == null || !current.local || current.connection != manager) return;
        if (!current.recorder.canCapturePacket(1)) return;
        long now = current.recorder.timestamp();
        try {
            byte[] bytes = localAccess.encode(packet, Capture.MAX_PACKET_BYTES);
            if (bytes != null) { current.recorder.packet(now, bytes, true); return; }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        // Reached when encoding returned null or threw; the gap is recorded as a drop.
        unencodable(packet); current.recorder.drop();
    }

    private void unencodable(Object packet) {
        // A null packet is logged under the name "null", and each name is logged only the first
        // time it enters the set.
        String name = packet == null ? "null" : packet.getClass().getName();
        if (unencodablePackets.add(name)) log.accept("Replay Mod cannot encode packet " + name);
    }

    /**
     * A fresh notice wins over the indicator, which shows only while the active recorder has no
     * result. Example: a finished save sets noticeTime, so "Replay saved" shows for three seconds
     * and then nothing shows.
     */
    @Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        Capture current = capture;
        String text = null;
        if (notifications.isOn() && notice != null && System.nanoTime() - noticeTime < NOTICE_DURATION) text = notice;
        else if (indicator.isOn() && current != null && current.recorder.result() == null) text = "Recording replay";
        if (text != null) drawValues(r, width, height, r.caption, format, color(),
                new HudFormat.Line[]{format.row("", text, "status", text)});
    }

    /**
     * Used by updateConnection; the channel it returns is later compared by identity with frame
     * contexts and join buffers.
     */
    interface ConnectionAccess {
        Object connection();
        Object channel(Object connection);
        boolean local(Object connection);
    }

    /**
     * Fixed binding of one recording: frame matches it on channel, localPacket matches it on
     * connection, and local decides which of the two applies.
     */
    private static final class Capture {
        /** Largest single packet frame that is recorded. */
        static final int MAX_PACKET_BYTES = 2097152;

        final Object connection;
        final Object channel;
        final boolean local;
        final ReplayRecorder recorder;

        Capture(Object connection, Object channel, boolean local, ReplayRecorder recorder) {
            this.connection = connection;
            this.channel = channel;
            this.local = local;
            this.recorder = recorder;
        }
    }

}
