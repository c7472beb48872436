/*
 * Keeps a rolling in-memory history of received packets and the player's position for the current
 * world and connection, and writes it to disk when the save key is pressed. onTick builds or
 * refreshes a Capture every tick and records one position sample. recordPacket reads the same
 * capture through the volatile field and appends packet bytes to its buffer. A save press takes a
 * snapshot and hands the file write to a daemon thread through a SaveJob. finishSave collects the
 * job's result on later ticks or presses, and drawHud shows it for three seconds.
 */
package neutron.core.module.mods.rewind;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.replay.rewind.RewindBuffer;
import neutron.core.replay.rewind.RewindFile;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/**
 * Captures recent incoming packets and self-position history in memory. The
 * history remains local RAM until the user explicitly saves it.
 */
public final class RewindModule extends HudElement {
        /**
         * Passed as the first constructor argument to each Capture's RewindBuffer; one buffer
         * exists per world and connection pair.
         */
        private static final int HISTORY_BUDGET = 33554432;
        /**
         * Upper limit handed to packetBytes for each packet.
         */
        private static final int MAX_PACKET_BYTES = 4194304;
        /**
         * drawHud compares the nanoTime elapsed since notifyHud against this.
         */
        private static final long NOTICE_DURATION = TimeUnit.SECONDS.toNanos(3L);

        /**
         * window() converts this to nanoseconds on every call, so a change applies on the next
         * tick or save.
         */
        private final NumberSetting history = register(new NumberSetting("History (s)", 5.0, 120.0, 1.0, 30.0));
        private final KeybindSetting saveKey = register(new KeybindSetting("Save Rewind Key", 66));
        private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
                        "Each notice: {label} prefix, {value} or {notice} message.");

        private final RenderAccess.Rewind access;
        /**
         * Null whenever the world, connection or position is missing, which makes recordPacket
         * drop every packet.
         */
        private volatile Capture capture;
        /**
         * Non-null from the moment a writer thread starts until finishSave sees its result, which
         * blocks a second concurrent save.
         */
        private SaveJob pendingSave;
        /**
         * Cleared on disable, so a save that finishes while the module is off leaves no notice.
         */
        private boolean showSaveResult;
        private String notice;
        private long noticeTime;

        public RewindModule(GameAccess game, RenderAccess.Rewind access) {
                super(game, "Rewind", "Save recent incoming packets and your position to a local capture.",
                                Category.MISC, 50, 14, HudLayout.Anchor.TOP, 0, 48, -1);
                this.access = access;
        }

        @Override
        public void onTick() {
                // Collects a finished save first, so its message appears even on ticks that then
                // drop the capture.
                finishSave();
                Object world = access.world();
                // Each lookup runs only if the previous one returned something; any missing piece
                // discards the whole capture.
                Object connection = world == null ? null : access.connection();
                RenderAccess.Vec position = connection == null ? null : access.position();
                if (position == null) {
                        capture = null;
                        return;
                }

                long window = window();
                Capture current = capture;
                // A new world or connection object, compared by identity, starts a fresh buffer so
                // history from an earlier session is never mixed in; otherwise only the window is
                // refreshed.
                if (current == null || current.world != world || current.connection != connection) {
                        current = new Capture(world, connection, window);
                        capture = current;
                } else {
                        current.window = window;
                }
                current.buffer.recordPosition(window, position.x, position.y, position.z);
        }

        public void recordPacket(Object manager, Object packet) {
                Capture current = capture;
                // Packets from any manager other than the captured connection are ignored, as is
                // everything that arrives before the first tick builds a capture.
                if (current == null || current.connection != manager) return;
                try {
                        Integer id = access.clientboundPacketId(packet);
                        // Only packets that get a clientbound id are stored.
                        if (id != null) {
                                byte[] bytes = access.packetBytes(packet, MAX_PACKET_BYTES);
                                // Uses the window last written by onTick rather than reading the
                                // setting here.
                                current.buffer.recordPacket(current.window, id, bytes);
                        }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Packets that cannot be read are skipped.
                }
        }

        @Override
        public void onKeyPressed(int keyCode) {
                if (keyCode != saveKey.get()) return;
                // Polling first lets a save that has just finished free the slot before the
                // in-progress check.
                finishSave();
                if (pendingSave != null) {
                        notifyHud("Rewind save in progress");
                        return;
                }
                Capture current = capture;
                // The capture must still match the live world and connection, so a capture left
                // over from before the current tick is not saved.
                if (current == null || current.world != access.world()
                                || current.connection != access.connection()) {
                        notifyHud("No Rewind history");
                        return;
                }
                File dataDirectory = access.dataDirectory();
                if (dataDirectory == null) {
                        notifyHud("Could not save Rewind");
                        return;
                }

                Instant savedAt = Instant.now();
                // Taken on the calling thread before the writer starts; the writer only ever
                // receives this snapshot, never the live buffer.
                RewindBuffer.Snapshot snapshot = current.buffer.snapshot(window());
                if (snapshot.isEmpty()) {
                        notifyHud("No Rewind history");
                        return;
                }
                Path directory = dataDirectory.toPath().resolve("neutron").resolve("rewind");

                SaveJob job = new SaveJob();
                Thread writer = new Thread(() -> job.save(directory, snapshot, savedAt), "neutron-rewind-save");
                // As a daemon thread, a pending write never keeps the JVM from exiting.
                writer.setDaemon(true);
                writer.setContextClassLoader(null);
                writer.start();
                pendingSave = job;
                showSaveResult = true;
        }

        private void finishSave() {
                // Returns while the writer is still running, because result stays null until save
                // assigns it.
                if (pendingSave == null || pendingSave.result == null) return;
                // If the module was disabled in the meantime, the result is dropped without a
                // notice.
                if (showSaveResult) notifyHud(pendingSave.result);
                pendingSave = null;
        }

        private void notifyHud(String text) {
                notice = text;
                noticeTime = System.nanoTime();
        }

        private long window() {
                return TimeUnit.SECONDS.toNanos(history.get().longValue());
        }

        @Override
        protected void onDisable() {
                capture = null;
                notice = null;
                showSaveResult = false;
        }

        @Override
        protected void drawHud(Renderer r, int width, int height, float partialTicks) {
                // For example, a notice set at time t is drawn until t plus three seconds and then
                // skipped.
                if (notice == null || System.nanoTime() - noticeTime >= NOTICE_DURATION) return;
                drawValues(r, width, height, r.value, display, color(), new HudFormat.Line[] {
                                display.row("", notice, "notice", notice)});
        }

        /**
         * Ties one buffer to the identities of the world and connection it was built for.
         */
        private static final class Capture {
                final Object world;
                final Object connection;
                final RewindBuffer buffer = new RewindBuffer(HISTORY_BUDGET, System::nanoTime);
                /**
                 * Volatile because onTick writes it and recordPacket reads it.
                 */
                volatile long window;

                Capture(Object world, Object connection, long window) {
                        this.world = world;
                        this.connection = connection;
                        this.window = window;
                }
        }

        private static final class SaveJob {
                /**
                 * Written once by the writer thread and polled by finishSave; volatile so the
                 * polling thread sees the write.
                 */
                volatile String result;

                void save(Path directory, RewindBuffer.Snapshot snapshot, Instant savedAt) {
                        try {
                                Path saved = RewindFile.save(directory, snapshot, savedAt);
                                result = "Rewind saved: " + saved.getFileName();
                        } catch (IOException | RuntimeException error) {
                                System.err.println("[Neutron] Could not save Rewind: " + error);
                                result = "Could not save Rewind";
                        }
                }
        }
}
