/*
 * Coordinates the replay viewer: listing, renaming and deleting recordings in a library under the
 * game data directory, opening one into an EditorPlayback with a local session, ticking playback,
 * spectating and camera, routing replay-screen drawing and input to either the center UI or the
 * HUD and roster, and running video exports through one ExportPipeline. The playback, edit,
 * activeFile, camera, spectate, roster and hud fields are set together at the end of activate and
 * cleared together in closePlayback. The changingWorld flag is raised around every step that may
 * change the world or close screens, so replayScreenClosed ignores closes caused by them. Opening
 * a replay from inside a world goes through armReplay, after which onTick waits for the integrated
 * server to shut down before opening it.
 */
package neutron.core.module.mods.replayview;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.replay.camera.CameraController;
import neutron.core.replay.camera.CameraHost;
import neutron.core.replay.camera.CameraMode;
import neutron.core.replay.camera.SpectateController;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.EditStore;
import neutron.core.replay.edit.FileEditStore;
import neutron.core.replay.edit.Interpolation;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.export.ExportPipeline;
import neutron.core.replay.export.ExportProgressListener;
import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.export.FfmpegSink;
import neutron.core.replay.export.FrameCapture;
import neutron.core.replay.export.FrameSink;
import neutron.core.replay.export.PngSequenceSink;
import neutron.core.replay.feature.ReplayDecisions;
import neutron.core.replay.format.ReplayEntry;
import neutron.core.replay.format.ReplayLibrary;
import neutron.core.replay.format.ReplayMeta;
import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.playback.DefaultReplayPlayer;
import neutron.core.replay.playback.PlaybackListener;
import neutron.core.replay.playback.ReplayPlayer;
import neutron.core.replay.render.PathRenderer;
import neutron.core.replay.session.LocalReplaySession;
import neutron.core.replay.spi.GameBridge;
import neutron.core.replay.spi.ReplaySession;
import neutron.core.replay.ui.ExportDialog;
import neutron.core.replay.ui.PlayerListOverlay;
import neutron.core.replay.ui.ReplayCenter;
import neutron.core.replay.ui.ReplayCenterActions;
import neutron.core.replay.ui.ReplayHud;
import neutron.core.replay.ui.ReplayHudActions;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Owns playback, editing and export of replays. */
public final class ReplayViewerModule extends Module implements ReplayCenterActions, ReplayHudActions,
        CameraHost, ExportDialog.ExportActions {
    /**
     * onKeyPressed tests a key against these bindings in declaration order and acts on the first
     * match, so if two bindings share a key only the earlier one fires; the center key is tested
     * before the in-replay check and so also works outside a replay.
     */
    public final KeybindSetting openCenterKey = register(new KeybindSetting("Open Replay Center Key", Keyboard.KEY_F6));
    public final KeybindSetting playPauseKey = register(new KeybindSetting("Play/Pause Key", Keyboard.KEY_P));
    public final KeybindSetting seekBackKey = register(new KeybindSetting("Seek Backward Key", Keyboard.KEY_LEFT));
    public final KeybindSetting seekForwardKey = register(new KeybindSetting("Seek Forward Key", Keyboard.KEY_RIGHT));
    public final KeybindSetting speedUpKey = register(new KeybindSetting("Speed Up Key", Keyboard.KEY_UP));
    public final KeybindSetting speedDownKey = register(new KeybindSetting("Speed Down Key", Keyboard.KEY_DOWN));
    public final KeybindSetting markerKey = register(new KeybindSetting("Add Marker Key", Keyboard.KEY_M));
    public final KeybindSetting cameraKeyKey = register(new KeybindSetting("Add Camera Keyframe Key", Keyboard.KEY_K));
    public final KeybindSetting hudKey = register(new KeybindSetting("Toggle HUD Key", Keyboard.KEY_H));
    public final KeybindSetting exitKey = register(new KeybindSetting("Exit Replay Key", Keyboard.KEY_F10));
    public final KeybindSetting playerListKey = register(new KeybindSetting("Player List Key", Keyboard.KEY_TAB));
    public final KeybindSetting cameraModeKey = register(new KeybindSetting("Camera Mode Key", Keyboard.KEY_C));
    public final KeybindSetting editorKey = register(new KeybindSetting("Timeline Controls Key", Keyboard.KEY_GRAVE));
    /**
     * Read by hideVanillaHud together with the runtime hidden flag and frame capture.
     */
    public final BoolSetting hideHud = register(new BoolSetting("Hide Vanilla HUD in Replay", false));
    /**
     * exportSettings splits each entry on "x" and parses both halves, so every mode must have the
     * form WIDTHxHEIGHT; applyExportSettings writes values back in the same form.
     */
    public final ModeSetting exportResolution = register(new ModeSetting("Export Resolution", new String[]{"1280x720", "1920x1080", "2560x1440", "3840x2160"}, "1920x1080"));
    public final ModeSetting exportFps = register(new ModeSetting("Export FPS", new String[]{"24", "30", "60", "120"}, "60"));
    /**
     * exportSettings maps only the exact text "PNG Sequence" to the PNG codec; every other value
     * becomes H.264 MP4.
     */
    public final ModeSetting exportCodec = register(new ModeSetting("Export Codec", new String[]{"H.264 MP4", "PNG Sequence"}, "H.264 MP4"));
    /**
     * Passed unchanged to export as ffmpegTemplate; applyExportSettings rejects templates longer
     * than the 512-character limit or containing control characters.
     */
    public final StringSetting ffmpegCommand = register(new StringSetting("ffmpeg Command",
            "ffmpeg -y -f rawvideo -pix_fmt rgba -s {width}x{height} -r {fps} -i pipe: -c:v libx264 -pix_fmt yuv420p -crf 18 {output}", 512));
    public final StringSetting exportDirectory = register(new StringSetting("Export Directory", "", 256));
    /**
     * Honoured only when the edit has at least one camera keyframe; otherwise export holds the
     * pose captured at start.
     */
    public final BoolSetting useCameraPath = register(new BoolSetting("Export Along Camera Path", true));

    /**
     * May be null; public entry points check it before use, and listReplays returns an empty list
     * instead.
     */
    private final GameBridge bridge;
    private final Consumer<String> log;
    /**
     * Loads and saves the ReplayEdit kept beside each replay file; a failed load falls back to an
     * empty edit rather than refusing the replay.
     */
    private final EditStore store = new FileEditStore();
    /**
     * One underlying player reused for every replay. It outlives closePlayback, because a closed
     * recording can still have a pending exit that onTick keeps ticking and activate finishes
     * before a new open.
     */
    private final DefaultReplayPlayer recording = new DefaultReplayPlayer();
    private final ExportPipeline exporter = new ExportPipeline();
    /**
     * Rebuilt from the edit's camera path and interpolation whenever the edit changes, and drawn
     * in renderWorld.
     */
    private final PathRenderer pathRenderer = new PathRenderer();

    /**
     * Non-null only between a successful activate and closePlayback; inReplay additionally
     * requires that its state is not CLOSED.
     */
    private EditorPlayback playback;
    private ReplayEdit edit;
    /**
     * Always absolute and normalized, so the equality checks in requireInactive, activate and
     * startExport match however the caller wrote the path.
     */
    private Path activeFile;
    private Path armedFile;
    private Object armedServer;
    /**
     * Zero means the shutdown timer has not started; onTick stamps it on the first tick that sees
     * WAITING.
     */
    private long shutdownWaitStarted;
    /**
     * Fifteen seconds in nanoseconds.
     */
    private static final long SHUTDOWN_TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * Shown through replayNotice; cleared whenever a replay is armed or opened directly.
     */
    private String armFailure = "";
    /**
     * Set when the center opens over a playing replay, so leaveCenter can resume playback.
     */
    private boolean resumeAfterCenter;
    private CameraController camera;
    private SpectateController spectate;
    private PlayerListOverlay roster;
    private ReplayHud hud;
    private ReplayCenter center;
    private Renderer renderer;
    /**
     * changingWorld marks steps that may close the replay screen as a side effect; hidden is the
     * user's HUD toggle; dirty marks an edit not yet saved.
     */
    private boolean showRoster, hidden, dirty, changingWorld;
    /**
     * -1 means no drag; set when the HUD accepts a click and cleared on any release.
     */
    private int dragButton = -1;
    /**
     * The replay targeted by the export dialog; startExport does nothing while it is null.
     */
    private Path exportFile;
    /**
     * Shared by report and the export progress listener, and shown through exportStatus.
     */
    private String status = "";
    /**
     * Kept only in memory, not as registered settings; exportSettings copies them out and
     * applyExportSettings stores them back.
     */
    private int startFrame, endFrame = -1;
    /**
     * Passed to each new center, HUD and dialog, so a style set through setMenuPreferences applies
     * only to UIs created afterwards.
     */
    private MenuStyle style = new MenuStyle();
    private Runnable saveSettings;

    /**
     * Stores dependencies only; no replay state exists until activate succeeds.
     */
    public ReplayViewerModule(GameAccess game, GameBridge bridge, Consumer<String> log) {
        super(game, "Replay Viewer", "Watch and edit recordings, build camera paths and export video.", Category.MISC);
        this.bridge = bridge;
        this.log = log;
    }

    /**
     * saveSettings runs at the end of applyExportSettings and may stay null, in which case nothing
     * is persisted.
     */
    public void setMenuPreferences(MenuStyle style, Runnable saveSettings) {
        this.style = style;
        this.saveSettings = saveSettings;
    }

    /**
     * Clears the armed state first so a later onTick cannot open a queued replay; exitReplay runs
     * inside try so the screen close and renderer disposal happen even if it throws.
     */
    protected void onDisable() {
        armedFile = null;
        armedServer = null;
        shutdownWaitStarted = 0L;
        try {
            exitReplay();
        } finally {
            if (bridge != null && bridge.isReplayScreenOpen()) bridge.closeScreen();
            center = null;
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
        }
    }

    /**
     * Enabling the module can fail and leave it disabled, in which case nothing opens; the center
     * also never opens during an export.
     */
    public void openReplayCenter() {
        if (!isPackageInstalled() || bridge == null) return;
        if (!isEnabled()) {
            setEnabled(true);
            if (!isEnabled()) return;
        }
        if (isExportRunning()) return;
        // Pauses only when no center is open yet, so reopening over an open center does not
        // overwrite resumeAfterCenter with false from the already paused state.
        if (inReplay() && center == null) {
            resumeAfterCenter = playback.state() == ReplayPlayer.State.PLAYING;
            playback.pause();
        }
        center = new ReplayCenter(this, style);
        center.onOpen();
        // Roster and drag state are reset so input under the center is not routed to them.
        showRoster = false;
        dragButton = -1;
        ensureScreen();
    }

    /**
     * Opens the replay screen only if it is not already open, so callers can use it freely.
     */
    private void ensureScreen() {
        if (!bridge.isReplayScreenOpen()) bridge.openReplayScreen();
    }

    /**
     * Builds a new library rooted at the data directory's neutron/replays folder on every call.
     */
    private ReplayLibrary library() {
        return ReplayLibrary.at(bridge.dataDirectory().toPath().resolve("neutron/replays"));
    }

    public List<ReplayEntry> listReplays() throws IOException {
        return bridge == null ? Collections.emptyList() : library().list();
    }

    public ReplayMeta metaOf(Path file) throws IOException {
        return library().readMeta(file);
    }

    public String playerName() {
        String name = game == null ? null : game.playerName();
        return name == null ? "" : name;
    }

    public void refresh() {
    }

    /**
     * Compares the normalized path with activeFile, so renaming or deleting the replay being
     * watched is refused; with no active replay nothing matches.
     */
    private void requireInactive(Path file) throws IOException {
        if (file.toAbsolutePath().normalize().equals(activeFile)) throw new IOException("Close the replay first");
    }

    public Path renameReplay(Path file, String name) throws IOException {
        requireInactive(file);
        return library().rename(file, name);
    }

    public void deleteReplay(Path file) throws IOException {
        requireInactive(file);
        library().delete(file);
    }

    /**
     * Queues a replay to open once the current world has been left and the integrated
     * server has shut down.
     */
    public void armReplay(Path file) {
        // The caller must be in a world and not in a replay. Nothing here leaves the world; onTick
        // acts only once the bridge reports no world.
        if (bridge == null || !bridge.isInWorld() || inReplay())
            throw new IllegalStateException("Join a world before arming a recording");
        armFailure = "";
        armedFile = file.toAbsolutePath().normalize();
        // Captured now, while the server still exists, so onTick can later ask the bridge about
        // this server's shutdown.
        armedServer = bridge.captureServerShutdown();
        shutdownWaitStarted = 0;
        report("Replay Viewer armed: " + armedFile.getFileName());
        leaveCenter();
        if (bridge.isReplayScreenOpen()) bridge.closeScreen();
    }

    /**
     * Clears any armed state so a queued replay cannot open on top of this one. If activate
     * throws, leaveCenter is skipped and the center stays open.
     */
    public void openReplay(Path file) {
        armedFile = null;
        armedServer = null;
        shutdownWaitStarted = 0L;
        armFailure = "";
        if (!isEnabled()) setEnabled(true);
        activate(file);
        leaveCenter();
        hidden = false;
        ensureScreen();
    }

    /**
     * Opens the file as the active replay, replacing any current one, and throws
     * IllegalStateException on every failure.
     */
    private void activate(Path file) {
        Path target = file.toAbsolutePath().normalize();
        if (isExportRunning()) throw new IllegalStateException("An export is running");
        // Reopening the replay already playing is a no-op.
        if (target.equals(activeFile) && inReplay()) return;

        // A previous replay's pending exit is completed first, so the isInWorld check below sees
        // the state after it.
        if (recording.hasPendingExit()) {
            changingWorld = true;
            try {
                recording.finishPendingExit();
            } finally {
                changingWorld = false;
            }
        }
        // A live world blocks opening only outside a replay; while replaying, the current replay
        // is torn down by closePlayback below.
        if (bridge == null || (!inReplay() && bridge.isInWorld()))
            throw new IllegalStateException("Disconnect before opening a replay");

        ReplayEdit loaded;
        try {
            loaded = store.load(target);
        } catch (IOException e) {
            report("Ignoring replay edits for " + target + ": " + e.getMessage());
            loaded = new ReplayEdit();
        }
        final ReplayReader reader;
        try {
            // The reader is opened before the current playback is torn down, so a file that cannot
            // be opened leaves the current replay running.
            reader = library().open(target);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open replay: " + e.getMessage(), e);
        }

        // Kept raised across teardown, session creation and open, so screen closes caused by the
        // world change do not reset the center.
        changingWorld = true;
        try {
            LocalReplaySession session;
            try {
                // Saves dirty edits of the previous replay before it is closed.
                closePlayback();
                recording.finishPendingExit();
                session = new LocalReplaySession(bridge);
            } catch (Exception | LinkageError e) {
                try {
                    reader.close();
                } catch (IOException failure) {
                    e.addSuppressed(failure);
                }
                throw e;
            }
            // The listener only forwards errors to report; state, time and finish are picked up by
            // polling in onTick.
            playback = new EditorPlayback(recording, loaded);
            playback.open(reader, session, new PlaybackListener() {
                public void onStateChanged(ReplayPlayer.State state) {
                }

                public void onTimeChanged(long time) {
                }

                public void onFinished() {
                }

                public void onError(Throwable error) {
                    report(error.toString());
                }
            });
            // A failed open shows up as CLOSED rather than an exception; it is turned into one so
            // the catch below cleans up.
            if (playback.state() == ReplayPlayer.State.CLOSED)
                throw new IOException("Could not load replay");
            // Fields are assigned only after a successful open, so inReplay and the controllers
            // never refer to a half-opened replay.
            activeFile = target;
            edit = loaded;
            camera = new CameraController(bridge, this);
            spectate = new SpectateController(bridge, session, camera);
            roster = new PlayerListOverlay(spectate);
            hud = new ReplayHud(this, style);
            // Places the camera at editor time zero and builds the path preview for the loaded
            // edit.
            camera.applyAt(0);
            rebuildPath();
        } catch (Exception | LinkageError e) {
            // Also clears any state left by the replay that was torn down above, then reopens the
            // screen if the center is showing.
            closePlayback();
            if (center != null) ensureScreen();
            throw new IllegalStateException("Unable to open replay: " + e.getMessage(), e);
        } finally {
            changingWorld = false;
        }
    }

    /**
     * The nested finally blocks ensure recording.close runs and every field is reset even if
     * saving or closing the camera throws; saveEdit itself reports and swallows IOException.
     */
    private void closePlayback() {
        try {
            if (dirty) saveEdit();
            if (camera != null) camera.close();
        } finally {
            try {
                recording.close();
            } finally {
                camera = null;
                playback = null;
                spectate = null;
                roster = null;
                hud = null;
                edit = null;
                activeFile = null;
                resumeAfterCenter = false;
                hidden = false;
                dirty = false;
                showRoster = false;
                dragButton = -1;
            }
        }
    }

    /**
     * Cancels any export, closes the screen only when a replay was active, and tears down
     * playback.
     */
    public void exitReplay() {
        changingWorld = true;
        try {
            exporter.cancel();
            if (activeFile != null && bridge.isReplayScreenOpen()) bridge.closeScreen();
            closePlayback();
        } finally {
            changingWorld = false;
        }
        // If the recording is still exiting or the screen is open, the center is shown; onTick
        // finishes the pending exit.
        if (isEnabled() && bridge != null && (recording.hasPendingExit() || bridge.isReplayScreenOpen()))
            openReplayCenter();
    }

    /**
     * Works in three phases: waiting for an armed replay, finishing a pending exit when no
     * playback exists, and ticking an active replay or export.
     */
    public void onTick() {
        // Runs only once the world is gone and no world change is in progress.
        if (armedFile != null && bridge != null && bridge.world() == null
                && !bridge.isInWorld() && !changingWorld) {
            GameBridge.ShutdownState shutdown = bridge.serverShutdownState(armedServer);
            // While WAITING, the first tick starts the timer and later ticks return until fifteen
            // seconds pass; after that the code falls through to the failure branch, reporting
            // "timed out".
            if (shutdown == GameBridge.ShutdownState.WAITING) {
                long now = System.nanoTime();
                if (shutdownWaitStarted == 0L) shutdownWaitStarted = now;
                if (now - shutdownWaitStarted < SHUTDOWN_TIMEOUT_NANOS) return;
            }
            // Any state other than READY, including WAITING after the timeout, drops the armed
            // replay and records the failure.
            if (shutdown != GameBridge.ShutdownState.READY) {
                armedFile = null;
                armedServer = null;
                shutdownWaitStarted = 0L;
                armFailure = "Unable to open armed replay: integrated server shutdown "
                        + (shutdown == GameBridge.ShutdownState.WAITING ? "timed out" : "could not be verified");
                report(armFailure);
                return;
            }
            // The integrated server has shut down; open the queued replay.
            Path target = armedFile;
            // Cleared before opening, so a failing open is reported once and not retried every
            // tick.
            armedFile = null;
            try {
                openReplay(target);
            } catch (RuntimeException | LinkageError failure) {
                armFailure = "Unable to open armed replay: " + failure.getMessage();
                report(armFailure);
            }
            return;
        }
        // Without playback only a pending exit needs ticks; when it finishes with the screen open,
        // the center is shown.
        if (playback == null) {
            if (!recording.hasPendingExit()) return;
            changingWorld = true;
            try {
                recording.tick();
                if (!recording.hasPendingExit() && bridge.isReplayScreenOpen()) openReplayCenter();
            } finally {
                changingWorld = false;
            }
            return;
        }
        // Recorded before ticking, because ticking may change the world and close the screen; it
        // is reopened only if it was open before.
        boolean hadScreen = bridge.isReplayScreenOpen();
        changingWorld = true;
        try {
            // During an export the exporter drives playback, so the player, spectator and camera
            // are not ticked here.
            if (isExportRunning()) exporter.tick();
            else if (inReplay()) {
                playback.tick();
                // Checked again because playback.tick may end the replay.
                if (inReplay()) {
                    spectate.tick();
                    camera.tick(1f);
                }
            }
            // The replay ended on its own; clean up and return to the center.
            if (playback != null && !inReplay()) {
                closePlayback();
                openReplayCenter();
            } else if (hadScreen && (inReplay() || center != null))
                ensureScreen();
        } finally {
            changingWorld = false;
        }
    }

    // playback control
    public void togglePause() {
        if (!inReplay()) return;
        // Resuming a replay paused at its end first rewinds to zero, so play restarts from the
        // beginning.
        if (playback.state() == ReplayPlayer.State.PAUSED && editorTimeNanos() == editorDurationNanos()) seekTo(0);
        playback.togglePause();
    }

    /**
     * Seeking can rebuild the world, so the flag is raised and the screen reopened if it was open
     * before.
     */
    public void seekTo(long time) {
        if (!inReplay()) return;
        boolean hadScreen = bridge.isReplayScreenOpen();
        changingWorld = true;
        try {
            playback.seekTo(time);
            if (inReplay()) {
                // Spectate runs before the camera so a spectated target is updated before the
                // camera pose is applied.
                spectate.tick();
                camera.applyAt(editorTimeNanos());   // the editor timeline positions the camera, not packet time
                if (hadScreen) ensureScreen();
            }
        } finally {
            changingWorld = false;
        }
    }

    public void setSpeed(double speed) {
        if (inReplay()) playback.setSpeed(speed);
    }

    /**
     * Both editor times read zero with no playback.
     */
    public long editorTimeNanos() {
        return playback == null ? 0 : playback.timeNanos();
    }

    public long editorDurationNanos() {
        return playback == null ? 0 : playback.durationNanos();
    }

    /**
     * Duration of the underlying recording; editor time maps to recording time through the edit's
     * time track, so the two durations can differ.
     */
    public long recordingDurationNanos() {
        return recording.durationNanos();
    }

    // marker and keyframe editing
    public void addMarkerAtCurrentTime() {
        if (!inReplay()) return;
        // The marker is built from the current editor time and the current marker count.
        edit.addMarker(ReplayDecisions.marker(editorTimeNanos(), edit.markers().size()));
        editChanged();
    }

    public void addCameraKeyframeAtCurrentPose() {
        if (!inReplay()) return;
        // Records the camera's current position, rotation and game FOV at the current editor time.
        edit.cameraPath().add(cameraKey());
        editChanged();
    }

    /**
     * Used both for new keyframes and for the fixed pose held during export.
     */
    private CameraKeyframe cameraKey() {
        return new CameraKeyframe(editorTimeNanos(), camera.x(), camera.y(), camera.z(),
                camera.yaw(), camera.pitch(), gameFov());
    }

    public void removeCameraKeyframeNearest() {
        // Removes the keyframe nearest the current time within a 500_000_000 ns (half-second)
        // window; nothing is saved if none lies that close.
        if (inReplay() && edit.cameraPath().removeNearest(editorTimeNanos(), 500_000_000L)) editChanged();
    }

    /**
     * Saves at once, rebuilds the path preview and reseeks to the current time so playback and
     * camera reflect the changed edit.
     */
    public void editChanged() {
        if (!inReplay()) return;
        dirty = true;
        saveEdit();
        rebuildPath();
        seekTo(editorTimeNanos());
    }

    /**
     * dirty is cleared only when the save succeeds.
     */
    private void saveEdit() {
        try {
            store.save(activeFile, edit);
            dirty = false;
        } catch (IOException e) {
            report("Unable to save replay edit: " + e.getMessage());
        }
    }

    private void rebuildPath() {
        pathRenderer.rebuild(edit.cameraPath(), edit.interpolation(), 8);
    }

    /**
     * Sets the visible status and forwards the message to the log when one is set.
     */
    private void report(String message) {
        status = message;
        if (log != null) log.accept(message);
    }

    // state accessors

    public String replayNotice() {
        return armFailure;
    }

    public GameBridge bridge() {
        return bridge;
    }

    public boolean inReplay() {
        return playback != null && playback.state() != ReplayPlayer.State.CLOSED;
    }

    public ReplayPlayer player() {
        return playback;
    }

    public ReplayPlayer replay() {
        return playback;
    }

    public ReplayEdit edit() {
        return edit;
    }

    public CameraController camera() {
        return camera;
    }

    /**
     * The session's player object, or null when no session exists.
     */
    public Object cameraCarrier() {
        return session() == null ? null : session().player();
    }

    /** Session of the underlying recording player; may be null. */
    public ReplaySession session() {
        return recording.session();
    }

    /**
     * Null when no replay is open.
     */
    public CameraPath path() {
        return edit == null ? null : edit.cameraPath();
    }

    public Interpolation interpolation() {
        return edit.interpolation();
    }

    // camera host

    public float gameFov() {
        return bridge.fov();
    }

    public void setGameFov(float fov) {
        bridge.setFov(fov);
    }

    /**
     * All four conditions must hold; the CameraHost default is consulted last.
     */
    @Override
    public boolean cameraInputEnabled() {
        // no camera input while exporting or while any menu is open
        return !isExportRunning() && center == null && (game == null || !game.isScreenOpen())
                && CameraHost.super.cameraInputEnabled();
    }

    public boolean isHudHidden() {
        return hidden;
    }

    public void setHudHidden(boolean value) {
        hidden = value;
    }

    // hooks

    public boolean hideVanillaHud() {
        // During frame capture the vanilla HUD is always hidden so it does not appear in exported
        // frames.
        return inReplay() && (hideHud.isOn() || hidden || FrameCapture.isCapturing());
    }

    /**
     * In PATH mode the camera is placed at the render-time position each frame, which moves it
     * between ticks; during export the exporter's timeline places it instead.
     */
    public void updateRenderCamera() {
        if (inReplay() && camera != null && camera.mode() == CameraMode.PATH && !isExportRunning()
                && !FrameCapture.isCapturing())
            camera.applyAt(playback.renderTimeNanos());
    }

    public void renderWorld(float partialTicks) {
        // The preview is drawn relative to the camera position and kept out of exports.
        if (inReplay() && !hidden && !isExportRunning() && !FrameCapture.isCapturing())
            pathRenderer.draw(camera.x(), camera.y(), camera.z());
    }

    public void onKeyPressed(int key) {
        // KEY_NONE is ignored so unbound settings never match, and keys are ignored during an
        // export.
        if (key == Keyboard.KEY_NONE || isExportRunning()) return;
        if (key == openCenterKey.get()) {
            openReplayCenter();
            return;
        }
        if (!inReplay()) return;
        if (key == playPauseKey.get()) togglePause();
        else if (key == seekBackKey.get()) seekTo(editorTimeNanos() - 5_000_000_000L);
        else if (key == seekForwardKey.get()) seekTo(editorTimeNanos() + 5_000_000_000L);
        else if (key == speedUpKey.get()) setSpeed(ReplayDecisions.keySpeed(playback.speed(), true));
        else if (key == speedDownKey.get()) setSpeed(ReplayDecisions.keySpeed(playback.speed(), false));
        else if (key == markerKey.get()) addMarkerAtCurrentTime();
        else if (key == cameraKeyKey.get()) addCameraKeyframeAtCurrentPose();
        else if (key == hudKey.get()) setHudHidden(!hidden);
        else if (key == exitKey.get()) exitReplay();
        else if (key == playerListKey.get()) {
            showRoster = !showRoster;
            // Opens the screen so replayScreenDraw can draw the roster.
            if (showRoster) ensureScreen();
        } else if (key == cameraModeKey.get()) camera.cycleMode();
        else if (key == editorKey.get()) {
            // Toggles the replay screen; opening it also reveals a hidden HUD.
            if (bridge.isReplayScreenOpen()) bridge.closeScreen();
            else {
                hidden = false;
                ensureScreen();
            }
        }
    }

    public void onRenderHud(Renderer r, int width, int height, float partialTicks) {
        // Draws only while the replay screen is closed; with it open, replayScreenDraw draws the
        // HUD instead.
        if (!inReplay() || hidden || bridge.isReplayScreenOpen() || FrameCapture.isCapturing()) return;
        hud.render(r, width, height, partialTicks);
    }

    // replay screen hooks

    public void replayScreenDraw(int mouseX, int mouseY, int width, int height, float partialTicks) {
        if (FrameCapture.isCapturing() || bridge == null) return;
        int[] fb = bridge.framebufferSize();
        // Zero sizes are rejected before they can be used as divisors below.
        if (width <= 0 || height <= 0 || fb[0] <= 0 || fb[1] <= 0) return;
        // Mouse positions are scaled from screen units to framebuffer pixels; for example width
        // 960 with a 1920-pixel framebuffer turns mouseX 100 into 200.
        int x = mouseX * fb[0] / width;
        int y = mouseY * fb[1] / height;
        // Created on first draw and disposed in onDisable.
        if (renderer == null) renderer = new Renderer(new Theme(), game.gameText());
        renderer.init();
        renderer.textFamily(game.textFamily());
        renderer.begin(fb[0], fb[1]);
        try {
            // An open center takes the whole screen; the HUD and roster draw only without it.
            if (center != null) center.render(renderer, x, y, fb[0], fb[1], partialTicks);
            else if (inReplay()) {
                if (!hidden) {
                    if (dragButton >= 0) hud.mouseDragged(x, y, dragButton);
                    hud.render(renderer, fb[0], fb[1], partialTicks);
                }
                if (showRoster) {
                    // On a 1920-pixel framebuffer the roster is 260 wide at x = 1920 - 260 - 8 =
                    // 1652, eight pixels from the right edge, and at most 320 tall.
                    int w = Math.min(260, fb[0] - 16);
                    roster.layout(fb[0] - w - 8, 8f, w, Math.min(320, fb[1] - 16));
                    roster.render(renderer, x, y, partialTicks);
                }
            }
        } finally {
            // end runs in finally so a render failure cannot leave the renderer begun.
            renderer.end();
        }
    }

    private int[] pixelPoint(int x, int y) {
        int[] gui = bridge.scaledSize();
        int[] fb = bridge.framebufferSize();
        // Scales GUI coordinates to framebuffer pixels, with Math.max guarding against a zero
        // size; a 960x540 GUI on a 1920x1080 framebuffer maps (10, 20) to (20, 40).
        return new int[]{x * fb[0] / Math.max(1, gui[0]), y * fb[1] / Math.max(1, gui[1])};
    }

    /**
     * The center takes every click; otherwise the roster gets first refusal, and a click the HUD
     * accepts starts a drag with that button.
     */
    public void replayScreenMouseClicked(int x, int y, int button) {
        if (FrameCapture.isCapturing()) return;
        int[] p = pixelPoint(x, y);
        if (center != null) {
            center.mouseClicked(p[0], p[1], button);
            return;
        }
        if (!inReplay()) return;
        if (showRoster && roster.mouseClicked(p[0], p[1], button)) return;
        if (!hidden && hud.mouseClicked(p[0], p[1], button)) dragButton = button;
    }

    public void replayScreenMouseReleased(int x, int y, int button) {
        if (FrameCapture.isCapturing()) return;
        int[] p = pixelPoint(x, y);
        if (center != null) center.mouseReleased(p[0], p[1], button);
        else if (inReplay()) {
            hud.mouseReleased(p[0], p[1], button);
        }
        // Any release ends a drag, whichever UI received it.
        dragButton = -1;
    }

    public void replayScreenMouseInput(int width, int height) {
        if (FrameCapture.isCapturing() || !Mouse.isCreated()) return;
        int delta = Mouse.getEventDWheel();
        if (delta == 0) return;
        int x = Mouse.getEventX();
        // The LWJGL event origin is the bottom-left corner, so y is flipped; with a 1080-pixel
        // framebuffer eventY 0 becomes 1079.
        int y = bridge.framebufferSize()[1] - Mouse.getEventY() - 1;
        if (center != null) center.mouseScrolled(x, y, delta);
        else if (inReplay() && !(showRoster && roster.mouseScrolled(x, y, delta)) && !hidden) hud.mouseScrolled(x, y, delta);
    }

    /**
     * Returns true when the screen should close. Escape closes the roster before the screen, and
     * keys the HUD does not consume fall through to onKeyPressed so bindings work with the screen
     * open.
     */
    public boolean replayScreenKeyTyped(char character, int key) {
        if (FrameCapture.isCapturing()) return false;
        if (center != null) {
            boolean close = center.keyTyped(character, key);
            if (close && center.overlay() != null) {    // an open overlay closes first; the center stays open
                center.overlay().onClose();
                center.setOverlay(null);
                exportFile = null;
                return false;
            }
            return close;
        }
        // Outside a replay with no center there is nothing to show, so the screen closes.
        if (!inReplay()) return true;
        if (key == Keyboard.KEY_ESCAPE) {
            if (!showRoster) return true;
            showRoster = false;
            return false;
        }
        if (!hidden && hud.keyTyped(character, key)) return false;
        onKeyPressed(key);
        return false;
    }

    public void replayScreenClosed() {
        // Closes caused by a world change are ignored; otherwise the user closed the screen, so
        // the center is left and playback resumed if it was paused for it.
        if (changingWorld) return;
        leaveCenter();
        showRoster = false;
        dragButton = -1;
    }

    /** Leaves the center UI and resumes playback if opening the center paused it. */
    private void leaveCenter() {
        // Playback resumes only if the replay is still open.
        if (center != null) center.onClose();
        center = null;
        if (resumeAfterCenter && inReplay()) playback.play();
        resumeAfterCenter = false;
    }

    /** Renders a freshly opened replay center into the given renderer. */
    public void renderPreviewCenter(Renderer r, int width, int height) {
        // A separate instance that is never stored, so the live center is untouched; the mouse is
        // placed at -1, -1.
        ReplayCenter preview = new ReplayCenter(this, style);
        preview.onOpen();
        preview.render(r, -1, -1, width, height, 0f);
    }

    // export

    public void openExportDialog(Path file) {
        // Only available from the center; the dialog becomes its overlay, and closing the overlay
        // by key clears exportFile.
        if (center == null || isExportRunning()) return;
        exportFile = file;
        status = "";
        ExportDialog dialog = new ExportDialog(this, style);
        center.setOverlay(dialog);
        dialog.onOpen();
    }

    public ExportSettings exportSettings() {
        // Built fresh from the settings on each call; "1920x1080" and "60" give width 1920, height
        // 1080 and fps 60.
        ExportSettings settings = new ExportSettings();
        String[] dimensions = exportResolution.get().split("x");
        settings.width = Integer.parseInt(dimensions[0]);
        settings.height = Integer.parseInt(dimensions[1]);
        settings.fps = Integer.parseInt(exportFps.get());
        settings.codec = "PNG Sequence".equals(exportCodec.get()) ? ExportSettings.Codec.PNG_SEQUENCE : ExportSettings.Codec.H264_MP4;
        settings.ffmpegTemplate = ffmpegCommand.get();
        settings.outputDirectory = exportDirectory.get();
        settings.useCameraPath = useCameraPath.isOn();
        settings.startFrame = startFrame;
        settings.endFrame = endFrame;
        return settings;
    }

    /** Validates export settings, stores them including the frame range, and saves the module settings. */
    public void applyExportSettings(ExportSettings settings) {
        // All checks run before any setting is written, so rejected input changes nothing; control
        // characters include line breaks and tabs.
        settings.validate();
        if (settings.ffmpegTemplate.length() > ffmpegCommand.getMaxLength()
                || settings.outputDirectory == null
                || settings.outputDirectory.length() > exportDirectory.getMaxLength()
                || settings.ffmpegTemplate.codePoints().anyMatch(Character::isISOControl)
                || settings.outputDirectory.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Command or output directory contains invalid text");
        exportResolution.set(settings.width + "x" + settings.height);
        exportFps.set(Integer.toString(settings.fps));
        exportCodec.set(settings.codec == ExportSettings.Codec.PNG_SEQUENCE ? "PNG Sequence" : "H.264 MP4");
        ffmpegCommand.set(settings.ffmpegTemplate);
        exportDirectory.set(settings.outputDirectory);
        useCameraPath.set(settings.useCameraPath);
        startFrame = settings.startFrame;
        endFrame = settings.endFrame;
        // Persists the module settings when a saver was supplied.
        if (saveSettings != null) saveSettings.run();
    }

    public ExportSettings settings() {
        return exportSettings();
    }

    public void applySettings(ExportSettings settings) {
        applyExportSettings(settings);
    }

    public Path replayFile() {
        return exportFile;
    }

    public String exportStatus() {
        return status;
    }

    public boolean isExportRunning() {
        return exporter.isRunning();
    }

    public void cancelExport() {
        // The flag keeps the screen reopen from resetting the center.
        if (!isExportRunning()) return;
        changingWorld = true;
        try {
            exporter.cancel();
            if (center != null) ensureScreen();
        } finally {
            changingWorld = false;
        }
    }

    public void startExport() {
        if (exportFile == null || isExportRunning()) return;
        // Whether to resume is captured before activate, which may switch to a different replay.
        boolean resume = inReplay() && playback.state() == ReplayPlayer.State.PLAYING;
        // Exporting a replay other than the open one opens it just for the export and closes it
        // afterwards.
        boolean temporary = !exportFile.toAbsolutePath().normalize().equals(activeFile);
        try {
            // Settings, sink and output path are resolved before activate, so bad settings fail
            // before any replay is switched.
            ExportSettings options = exportSettings();
            FrameSink sink = FfmpegSink.select(options);
            boolean png = (Object) sink instanceof PngSequenceSink;
            Path output = options.outputPath(bridge.dataDirectory().toPath(), exportFile, png);
            activate(exportFile);
            playback.pause();
            ensureScreen();
            configureExportCamera(options);
            String format = png ? "PNG" : "MP4";
            final long started = System.nanoTime();
            status = "Starting " + format + " export";
            exporter.start(options, output, recording, new FrameCapture(bridge), sink, new ExportProgressListener() {
                public void onProgress(int done, int total, String message) {
                    long elapsed = (System.nanoTime() - started) / 1_000_000_000L;
                    // The estimate is elapsed seconds times remaining frames over finished frames;
                    // 10 s with 100 of 400 done gives 10 * 300 / 100 = 30 s. Math.max avoids
                    // dividing by zero before the first frame.
                    status = format + "  " + message + "  (" + (elapsed * (total - done) / Math.max(1, done)) + "s remaining)";
                }

                public void onFinished(Path result, boolean success, String error) {
                    report(success ? "Saved " + result : error);
                    // A temporary session is closed; otherwise playback resumes if it was playing
                    // before.
                    if (temporary) finishTemporarySession();
                    else if (resume && inReplay()) playback.play();
                }
            });
        } catch (Exception e) {
            report("Export failed: " + e.getMessage());
            // The activeFile check confirms activate got as far as switching to the temporary
            // replay before it is closed.
            if (temporary && inReplay() && exportFile.toAbsolutePath().normalize().equals(activeFile))
                finishTemporarySession();
            else if (resume && inReplay()) playback.play();
        }
    }

    private void finishTemporarySession() {
        // The previous value is restored rather than cleared, so a caller that already raised the
        // flag, such as onTick, keeps it raised.
        boolean previous = changingWorld;
        changingWorld = true;
        try {
            closePlayback();
            if (center != null && isEnabled()) ensureScreen();
        } finally {
            changingWorld = previous;
        }
    }

    private void configureExportCamera(ExportSettings options) {
        // The mode and pose are captured before export so restoreCamera can return to them.
        CameraMode original = camera.mode();
        CameraKeyframe pose = cameraKey();
        // Follows the path only when enabled and the path has keyframes; otherwise every frame
        // uses the captured pose.
        boolean follow = options.useCameraPath && path().size() > 0;
        exporter.setTimeline(new ExportPipeline.Timeline() {
            public long recordingTimeNanos(long editorTime) {
                // Maps each editor time to recording time through the edit's time track.
                return edit.timeTrack().sample(editorTime);
            }

            public long durationNanos(long recording) {
                return editorDurationNanos();
            }

            public void placeCamera(long editorTime) {
                if (follow) {
                    camera.setMode(CameraMode.PATH);
                    camera.applyAt(editorTime);
                } else {
                    // SPECTATE is swapped for FREE so the captured pose, not the spectated entity,
                    // places the camera.
                    if (original == CameraMode.SPECTATE) camera.setMode(CameraMode.FREE);
                    camera.applyPose(pose.x, pose.y, pose.z, pose.yaw, pose.pitch);
                    setGameFov(pose.fov);
                }
            }

            public void restoreCamera() {
                // Ticks spectate after restoring the mode, then reapplies the pose and the current
                // editor time and restores the FOV.
                camera.setMode(original);
                spectate.tick();
                camera.applyPose(pose.x, pose.y, pose.z, pose.yaw, pose.pitch);
                camera.applyAt(editorTimeNanos());
                setGameFov(pose.fov);
            }
        });
    }

}
