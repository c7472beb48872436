/*
 * Keeps a rolling in-memory history of received packet frames and player positions for each world
 * and connection, and writes it to a file when the save key is pressed. configure reads the
 * history length and key binding. tick rebuilds the buffer and registers a packet observer
 * whenever the world or connection identity changes, and record splits each observed frame into a
 * packet id and a body. A key press takes a snapshot and runs the file write through
 * CompletableFuture.supplyAsync; finishSave collects its message on later ticks or presses, and
 * draw shows it for three seconds.
 */
package neutron.core.portable.features.n2s;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import neutron.core.module.config.StoredBinding;
import neutron.core.portable.ui.UiFont;
import neutron.core.replay.modern.ReplayCaptureModule;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.replay.rewind.RewindBuffer;
import neutron.core.replay.rewind.RewindFile;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.state.PlayerState;

public final class Rewind extends Panel {
        /**
         * First constructor argument of every RewindBuffer this panel builds.
         */
        private static final int HISTORY_BUDGET = 33554432;
        /**
         * Largest packet body, in bytes, that record stores; a frame may be up to five bytes
         * longer to hold the id.
         */
        private static final int MAX_BODY = 4 * 1024 * 1024;

        private final GameAccess game;
        private final RewindAccess access;
        private final String release;
        /**
         * The observer lambda reads this field on each frame, so a new setting applies to packets
         * without registering the observer again.
         */
        private volatile long window;
        /**
         * Zero means unbound, and key ignores binding 0.
         */
        private int saveKey;
        private Object world;
        private Object connection;
        private RewindBuffer buffer;
        private CompletableFuture<String> saving;
        private boolean showResult;
        private String notice;
        private long shown;

        public Rewind(GameAccess game, RewindAccess access, String release) {
                super("Rewind", RewindAccess.class, Plate.STANDARD, HudLayout.Anchor.TOP, 0, 48, 50, 14,
                                8, 5, -1, "{label}{value}");
                this.game = game;
                this.access = access;
                this.release = release;
                define("History (s)", 30);
                define("Save Rewind Key", 66);
        }

        @Override
        public void configure(Map<String, Object> values) {
                super.configure(values);
                saveKey = new StoredBinding(values, "Save Rewind Key", 66).value();
                // For example, a setting of 30 gives 30,000,000,000 ns.
                window = TimeUnit.SECONDS.toNanos((long) number("History (s)", 5, 120, 1));
        }

        @Override
        public void tick() {
                finishSave();
                Object nextWorld = access.world();
                Object nextConnection = nextWorld == null ? null : access.connection();
                // Each query runs only when the previous one returned something; a missing player
                // clears the capture and unregisters the observer.
                PlayerState player = nextConnection == null ? null : game.playerState();
                if (player == null) {
                        clearCapture();
                        return;
                }
                // The lambda captures next, so frames it receives always go to the buffer built
                // alongside it, even after a later swap.
                if (world != nextWorld || connection != nextConnection) {
                        RewindBuffer next = new RewindBuffer(HISTORY_BUDGET, System::nanoTime);
                        access.observe(nextConnection, bytes -> record(next, window, bytes));
                        buffer = next;
                        world = nextWorld;
                        connection = nextConnection;
                }
                // buffer is non-null here, because the identity check has built one since the last
                // clearCapture.
                buffer.recordPosition(window, player.x, player.y, player.z);
        }

        // Reads the VarInt packet id ahead of the body and records the remaining bytes.
        static void record(RewindBuffer buffer, long window, ReplayPacketTap.FrameBytes frame) {
                int size = frame.readableBytes();
                // Rejects empty frames and those too long for a maximal body plus a five-byte
                // VarInt; for example, a 4,194,310-byte frame returns before any copy.
                if (size <= 0 || size > MAX_BODY + 5) return;
                byte[] bytes = new byte[size];
                frame.copyTo(bytes);
                int id = 0;
                // VarInt decode with seven bits per byte, lowest group first and the high bit as
                // the continuation flag; a frame whose bytes all carry the flag records nothing.
                for (int i = 0; i < size && i < 5; i++) {
                        int part = bytes[i] & 0xFF;
                        // A fifth byte above 7 would set bit 31 or continue further, so such
                        // frames are dropped and ids stay non-negative.
                        if (i == 4 && part > 7) return;
                        id |= (part & 0x7F) << (7 * i);
                        // The body starts right after the last id byte; for example, 0x2A 0x01
                        // 0x02 gives id 42 with a two-byte body, and 0x80 0x01 gives id 128 with
                        // an empty body.
                        if (part < 0x80) {
                                // Checked again because a short id leaves a longer body than the
                                // frame bound allowed, e.g. a 1-byte id in a MAX_BODY + 5 frame.
                                if (size - i - 1 <= MAX_BODY)
                                        buffer.recordPacket(window, id, Arrays.copyOfRange(bytes, i + 1, size));
                                return;
                        }
                }
        }

        @Override
        public void key(int binding, boolean pressed, boolean repeat) {
                // Ignores releases, auto-repeats and unbound keys, so one press starts at most one
                // save.
                if (!pressed || repeat || binding == 0 || binding != saveKey) return;
                finishSave();
                if (saving != null) {
                        notifyHud("Rewind save in progress");
                        return;
                }
                RewindBuffer.Snapshot snapshot;
                // The assignment runs last, so a snapshot is taken only after the buffer is
                // confirmed to be current.
                if (buffer == null || world != access.world() || connection != access.connection()
                                || (snapshot = buffer.snapshot(window)).isEmpty()) {
                        notifyHud("No Rewind history");
                        return;
                }
                Path root = access.gameDirectory();
                if (root == null) {
                        notifyHud("Could not save Rewind");
                        return;
                }
                Path directory = root.resolve("neutron").resolve("rewind");
                Instant timestamp = Instant.now();
                int protocol = ReplayCaptureModule.protocol(release);
                // I/O and runtime failures are turned into the fixed message instead of an
                // exceptional completion.
                saving = CompletableFuture.supplyAsync(() -> {
                        try {
                                return "Rewind saved: "
                                                + RewindFile.save(directory, snapshot, timestamp, protocol).getFileName();
                        } catch (IOException | RuntimeException failure) {
                                return "Could not save Rewind";
                        }
                });
                showResult = true;
        }

        private void finishSave() {
                // An unfinished future stays in place, so another save remains blocked.
                if (saving == null || !saving.isDone()) return;
                if (showResult) notifyHud(saving.join());
                saving = null;
        }

        private void notifyHud(String message) {
                notice = message;
                shown = System.nanoTime();
        }

        private void clearCapture() {
                // An observer was registered only if a buffer exists, so this is the only case
                // that needs unregistering.
                if (buffer != null) access.observe(null, null);
                buffer = null;
                world = null;
                connection = null;
        }

        @Override
        public void disable() {
                clearCapture();
                notice = null;
                showResult = false;
        }

        @Override
        void draw(Canvas canvas, Frame frame) {
                if (notice == null || System.nanoTime() - shown >= TimeUnit.SECONDS.toNanos(3)) return;
                HudFont font = font(canvas, UiFont.VALUE);
                HudFormat.Line line = format.row("", notice, "notice", notice);
                // The box width fits the full notice plus padding on both sides, as far as
                // placement.boxWidth allows; the text is then cut to the inner width.
                float width = placement.boxWidth(line.width(font) + 2f * padX());
                float height = font.drawHeight + 2f * padY();
                placement.draw(canvas, frame, width, height, () -> {
                        plate(canvas, width, height);
                        HudFormat.Line fitted = line.ellipsis(font, width - 2f * padX());
                        format.draw(canvas, font, fitted, textX(0, width, fitted.width(font), padX()),
                                        textY(0, height, font.drawHeight, padY()), color());
                });
        }
}
