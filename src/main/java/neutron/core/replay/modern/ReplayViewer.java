/*
 * Plays a chosen .nrp recording back into the game after the player returns to the menu, and lets
 * them scrub, mark, film and export it. enable arms a target file. Each tick, advance opens a
 * session from the recording's bootstrap records, then streams the later records up to the source
 * time that the clock and edit time track map to. seekTarget is the shared play-head override:
 * while it is non-negative, the source is held and records are fast-forwarded, and a backward jump
 * closes and reopens the whole stream. Export drives the same seek path one frame time at a time.
 */
package neutron.core.replay.modern;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import neutron.core.portable.input.KeyTable;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.FileEditStore;
import neutron.core.replay.edit.Marker;
import neutron.core.replay.edit.ReplayEdit;
import neutron.core.replay.export.ExportSettings;
import neutron.core.replay.feature.ReplayDecisions;
import neutron.core.replay.files.RecordingFiles;
import neutron.core.replay.format.v2.PhasedNrp;
import neutron.core.replay.playback.ReplayClock;
import neutron.core.replay.render.PathGeometry;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.port.ReplayCamera;
import neutron.spi.port.ReplayFrameCapture;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.WorldOverlay;

public final class ReplayViewer implements PortableModule {
    /**
     * Registers the module under its display name and ties it to the ReplayPlayback port that
     * supplies sessions.
     */
    public static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Replay Viewer", ReplayPlayback.class);
    /**
     * These constants are both setting keys and the labels shown for them; LATEST is the default
     * selection and can never equal a listed file name, because listed names always end in .nrp.
     */
    public static final String RECORDING = "Recording to play on disconnect", LATEST = "Latest recording";
    public static final String EXIT_KEY = "Exit Replay Key", PLAY_PAUSE = "Play/Pause Key";
    public static final String SPEED_UP = "Speed Up Key", SPEED_DOWN = "Speed Down Key";
    public static final String SEEK_BACK = "Seek Backward Key", SEEK_FORWARD = "Seek Forward Key";
    public static final String ADD_MARKER = "Add Marker Key", CAMERA_KEY = "Add Camera Keyframe Key", CAMERA_MODE = "Camera Mode Key";
    public static final String EDITOR_KEY = "Timeline Controls Key", ROSTER_KEY = "Player List Key";
    public static final String CENTER_KEY = "Open Replay Center Key";
    public static final String HUD_KEY = "Toggle HUD Key", VANILLA_HUD = "Hide Vanilla HUD in Replay";

    /**
     * Five seconds in nanoseconds, the unit used by the clock and by record times; the HUD labels
     * this step "seek 5s".
     */
    private static final long SEEK_STEP = 5_000_000_000L;
    /**
     * Fixed bindings that are not read from settings; the HUD describes them as PgUp/Dn and key()
     * sends them to seekMarker.
     */
    private static final int PREVIOUS_MARKER = 201, NEXT_MARKER = 209;

    /**
     * cycleCamera only rotates through RECORDED, PATH and FREE; SPECTATE is entered only through
     * follow.
     */
    private enum View { RECORDED, PATH, FREE, SPECTATE }
    /**
     * Persists confirmed export preferences; an IOException from it aborts confirmExport before
     * the settings are merged or export starts.
     */
    @FunctionalInterface
    public interface SaveExportOptions { void save(Map<String, Object> values) throws IOException; }

    private final FileEditStore editStore = new FileEditStore();
    /**
     * Sidecar edits for the open recording; null until open() first loads them, and cleared again
     * by select and disable.
     */
    private ReplayEdit edit;
    /**
     * Cached copy of edit.markers(), refreshed after each successful save; the HUD count and
     * seekMarker read it.
     */
    private List<Marker> markers = Collections.emptyList();
    private final Host host;
    private final ReplayPlayback playback;
    private final Path library;
    private final BooleanSupplier atMenu;
    private final ReplayClock clock;
    private final Runnable stop;
    /**
     * Default binding codes; configure replaces each one only when its setting holds a Number.
     */
    private int exitKey = 68;
    private int pauseKey = 25;
    private int fasterKey = 200;
    private int slowerKey = 208;
    private int backKey = 203;
    private int forwardKey = 205;
    private int markerKey = 50;
    private int cameraKey = 37;
    private int cameraModeKey = 46;
    private int hudKey = 35;
    private View cameraMode = View.RECORDED;
    private ReplayFlight flight;
    /**
     * spectated is the player chosen through follow; observedSpectator is the last one logged, so
     * the spectate log line appears once per change.
     */
    private UUID spectated, observedSpectator;
    /**
     * cameraApplied records that the viewer has overridden the camera, so restoreView runs exactly
     * once when no mode applies; nativeHudHidden mirrors the last value sent to hideVanillaHud, so
     * the call is made only on a change.
     */
    private boolean cameraApplied, hideHud, hideVanillaHud, nativeHudHidden;
    private int editorKey = 41;
    private int rosterKey = 15;
    private int centerKey = 64;
    private InputBackend inputKeys;
    private ReplayEditor editor;
    /**
     * Background duration scan for the current target; null when none is running.
     */
    private FutureTask<Long> durationScan;
    /**
     * -1 means unknown and not yet scanned, -2 means the scan failed and must not be retried, and
     * any value from 0 up is the scanned source length.
     */
    private long sourceDuration = -1L;
    private int exportKey = 34;
    /**
     * Copy of the full settings map; export options and the "Export Along Camera Path" choice are
     * read from it.
     */
    private Map<String, Object> exportSettings = Collections.emptyMap();
    private ReplayExport export;
    private WorldOverlay pathOverlay;
    /**
     * pathPublished says the layer is currently on the overlay; pathDirty forces the geometry to
     * be rebuilt after a keyframe is added or edits are saved.
     */
    private boolean pathPublished, pathDirty = true;
    private static final String PATH_LAYER = "Replay Viewer camera path";
    /**
     * A null overlay disables path drawing entirely, because updatePath then only clears.
     */
    public void pathOverlay(WorldOverlay overlay) { pathOverlay = overlay; }
    /**
     * Idempotent: the overlay is touched only when a layer was actually published.
     */
    private void clearPath() {
        if (pathPublished) pathOverlay.clear(PATH_LAYER);
        pathPublished = false;
    }
    /**
     * The path is drawn only when an overlay, a session, edits with at least one keyframe, a
     * visible HUD and no running export are all present; otherwise any published layer is removed.
     * Geometry is rebuilt with 8 passed to rebuild, and only when the layer is dirty or absent, so
     * unchanged paths cost nothing per tick.
     */
    private void updatePath() {
        if (pathOverlay == null || session == null || edit == null || edit.cameraPath().size() == 0
                || hideHud || export != null) {
            clearPath();
            return;
        }
        if (pathDirty || !pathPublished) {
            PathGeometry geometry = new PathGeometry();
            geometry.rebuild(edit.cameraPath(), edit.interpolation(), 8);
            pathOverlay.publish(PATH_LAYER, geometry::record);
            pathPublished = true;
            pathDirty = false;
        }
    }
    /**
     * Export frame time for which a seek has already been issued; -1 means none. Comparing it with
     * export.timeNanos ensures each frame time is seeked once, and that the frame is prepared and
     * requested only after that seek has finished.
     */
    private long exportFrameTime = -1L;
    /**
     * Play head and pause state saved when export starts; finishExport restores both and seeks
     * back to this time.
     */
    private long returnTime; private boolean returnPaused;
    private String selection = LATEST;
    /**
     * target is the file to play; exportOnOpen names a file whose export starts automatically as
     * soon as open() finishes on it.
     */
    private Path target, exportOnOpen;
    private DataInputStream input;
    private PhasedNrp.Reader reader;
    private ReplayPlayback.Session session, pendingClose;
    /**
     * Look-ahead record that has been read but not yet delivered, because it lies past the current
     * source time.
     */
    private PhasedNrp.Record next;
    private ReplayScheduler scheduler;
    /**
     * joinTime is the elapsedNanos of the BOOTSTRAP_END record, and every playback time is
     * relative to it; lastDelivered is the relative time of the newest record given to the
     * session.
     */
    private long joinTime, lastDelivered;
    /**
     * Set only when the reader returns null, which is what defines the seekable end of the
     * recording.
     */
    private boolean cleanEof;
    /**
     * -1 means no seek; a value from 0 up is the timeline time being caught up to while the source
     * is held.
     */
    private long seekTarget = -1L;
    /**
     * True when a backward jump in the time track, not the user, started the rewind; finishSeek
     * then leaves the clock where it already is.
     */
    private boolean automaticRewind;
    /**
     * Source time at the previous advance; a decrease triggers a rewind, and -1 after closeStream
     * means there is nothing to compare against.
     */
    private long previousSourceTime = -1L;
    private SaveExportOptions saveExportOptions;

    /**
     * stop is run to end the replay: on the exit key, on any playback error, when the recorded
     * connection ends, or when no target is armed.
     */
    public ReplayViewer(Host host, ReplayPlayback playback, Path library,
            BooleanSupplier atMenu, LongSupplier clock, Runnable stop) {
        this.host = host; this.playback = playback; this.library = library;
        this.atMenu = atMenu; this.clock = new ReplayClock(clock); this.stop = stop;
    }

    public PortableModuleDescriptor descriptor() { return DESCRIPTOR; }
    public boolean persistentSessionSettings() { return true; }

    /**
     * Stores the export-preference callback, then connects the editor as usual.
     */
    public ReplayEditor connectEditor(
            ScreenFactory screens, InputBackend keys, SaveExportOptions save) {
        saveExportOptions = save;
        return connectEditor(screens, keys);
    }

    /**
     * The input backend is kept for free-flight camera control; the editor created here is what
     * advance checks before opening a session.
     */
    public ReplayEditor connectEditor(ScreenFactory screens, InputBackend keys) {
        inputKeys = keys;
        return editor = new ReplayEditor(this, screens);
    }

    /**
     * Lists regular .nrp files in the library without following symbolic links, newest
     * modification time first and then by name; a missing library directory yields an empty list.
     */
    List<Path> recordings() throws IOException {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(library)) try (DirectoryStream<Path> entries =
                Files.newDirectoryStream(library, "*.nrp")) {
            for (Path file : entries) if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                files.add(file);
        }
        files.sort(Comparator.comparingLong((Path f) -> f.toFile().lastModified()).reversed()
                .thenComparing(Path::getFileName));
        return files;
    }

    /**
     * Only the recording choice is extended. Files are re-sorted by path, so the menu is
     * alphabetical rather than newest-first, and a listing failure is logged and just the defaults
     * are returned.
     */
    public List<String> settingChoices(String key, List<String> defaults) {
        if (!RECORDING.equals(key)) return defaults;
        List<String> choices = new ArrayList<>(defaults);
        try {
            List<Path> files = recordings();
            Collections.sort(files);
            for (Path file : files) choices.add(file.getFileName().toString());
        } catch (IOException e) {
            host.log("Could not list replay recordings", e);
        }
        return choices;
    }

    /**
     * Each binding keeps its current value when its setting is absent or not a number. A changed
     * selection re-selects the target only while armed, not playing and not seeking; otherwise it
     * is stored and used at the next enable.
     */
    public void configure(Map<String, Object> settings) {
        exitKey = binding(settings, EXIT_KEY, exitKey);
        pauseKey = binding(settings, PLAY_PAUSE, pauseKey);
        fasterKey = binding(settings, SPEED_UP, fasterKey);
        slowerKey = binding(settings, SPEED_DOWN, slowerKey);
        backKey = binding(settings, SEEK_BACK, backKey);
        forwardKey = binding(settings, SEEK_FORWARD, forwardKey);
        markerKey = binding(settings, ADD_MARKER, markerKey);
        cameraKey = binding(settings, CAMERA_KEY, cameraKey);
        cameraModeKey = binding(settings, CAMERA_MODE, cameraModeKey);
        hudKey = binding(settings, HUD_KEY, hudKey);
        hideVanillaHud = Boolean.TRUE.equals(settings.get(VANILLA_HUD));
        editorKey = binding(settings, EDITOR_KEY, editorKey);
        rosterKey = binding(settings, ROSTER_KEY, rosterKey);
        centerKey = binding(settings, CENTER_KEY, centerKey);
        exportKey = binding(settings, "Export Replay Key", exportKey);
        exportSettings = new LinkedHashMap<>(settings);
        Object selected = settings.get(RECORDING);
        // Any non-string value, including a missing one, falls back to LATEST.
        String newSelection = selected instanceof String ? (String) selected : LATEST;
        if (!newSelection.equals(selection)) {
            selection = newSelection;
            if (target != null && session == null && seekTarget < 0L) selectTarget();
        }
    }

    private static int binding(Map<String, Object> settings, String key, int fallback) {
        Object value = settings.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * The viewer claims the camera exactly while a session is open.
     */
    public boolean ownsCamera() { return session != null; }

    /**
     * Refuses to arm while a replay is still open. A session left in pendingClose by a failed
     * close is closed again first.
     */
    public void enable() {
        if (session != null || input != null) throw new IllegalStateException("Previous replay still open");
        if (pendingClose != null) closeStream();
        selectTarget();
    }

    /**
     * An exact file-name match wins; otherwise the newest file is taken. Because the comparison is
     * >= over a newest-first list, ties go to the later entry: two files with equal times, a.nrp
     * then b.nrp, select b.nrp. With no files, target stays null and the next tick calls stop.
     */
    private void selectTarget() {
        try {
            List<Path> files = recordings();
            target = null;
            for (Path file : files)
                if (file.getFileName().toString().equals(selection)) { target = file; break; }
            if (target == null) { // Fall back to the newest file when the saved target disappeared.
            long latestModified = Long.MIN_VALUE;
            for (Path file : files) {
                long modified = Files.getLastModifiedTime(file).toMillis();
                if (modified >= latestModified) { latestModified = modified; target = file; }
            }
            }
            if (target == null) throw new IOException("No matching recording in " + library);
            host.log("Replay Viewer armed. Disconnect to play " + target);
        } catch (IOException e) {
            host.log("Could not select recording", e);
            this.target = null;
        }
    }

    /**
     * Phases are mapped by constant name, so a phase missing from ReplayPlayback.Phase makes
     * valueOf throw IllegalArgumentException and the tick stops playback.
     */
    private static ReplayPlayback.Frame frame(PhasedNrp.Record record) {
        return new ReplayPlayback.Frame(ReplayPlayback.Phase.valueOf(record.phase.name()),
                record.kind == PhasedNrp.Kind.REGISTRY, record.payload);
    }

    /**
     * Checks that the recording's protocol matches the running release, then stages every record
     * before BOOTSTRAP_END as the session's starting prefix. Staging is capped at 128 MiB,
     * counting each payload plus 22. Reaching EOF without BOOTSTRAP_END is an error. A scheduler
     * exists only when the session owns entity iterations.
     */
    private void open() throws Exception {
        input = new DataInputStream(new BufferedInputStream(Files.newInputStream(target)));
        reader = new PhasedNrp.Reader(input);
        String release = host.releaseId();
        reader.header.requireGame(ReplayCaptureModule.protocol(release), release);
        List<ReplayPlayback.Frame> prefix = new ArrayList<>();
        long bytes = 0L; PhasedNrp.Record record;
        while ((record = reader.next()) != null && record.kind != PhasedNrp.Kind.BOOTSTRAP_END) {
            bytes += record.payload.length + 22L;
            if (bytes > 128L * 1024L * 1024L) throw new IOException("Replay bootstrap exceeds staging limit");
            prefix.add(frame(record)); }
        if (record == null) throw new IOException("Missing replay join");
        joinTime = record.elapsedNanos;
        session = playback.open(release, reader.header.protocol, reader.header.properties, prefix);
        scheduler = session.ownEntityIterations() ? new ReplayScheduler() : null;
        lastDelivered = 0L; cleanEof = false;
        // Edits are loaded and the clock is reset only on a fresh open; a reopen caused by a
        // rewind keeps both, so the play head survives the restart.
        if (seekTarget < 0L) {
            try { edit = editStore.load(target); } catch (IOException failure) {
                // A bad sidecar must not prevent playing the immutable recording.
                host.log("Ignoring replay edits for " + target, failure); edit = new ReplayEdit();
            }
            markers = edit.markers();
            if (edit.timeTrack().size() > 0) requestDuration();
            clock.setSpeed(1.0); clock.reset();
        }
        host.log("Playing recording " + target);
        // Clearing exportOnOpen first stops a later rewind reopen from starting the export a
        // second time.
        if (target.equals(exportOnOpen)) { exportOnOpen = null; toggleExport(); }
    }

    /**
     * Returns false only when the recorded connection ends, which makes tick stop the replay; true
     * keeps it running. Before the player reaches the menu it just waits.
     */
    private boolean advance() throws Exception {
        if (session == null) {
            if (!atMenu.getAsBoolean()) return true;
            // The editor suppressed the fresh join screen; opening a session on
            // release would drop the replay world behind the library UI.
            if (editor != null && editor.open()) return true;
            open();
        }
        // A paused replay must not drain queued packets or complete live seeks.
        if (seekTarget < 0L && clock.isPaused()) {
            session.sourceHeld(true);
            return true;
        }
        // A pending seek overrides the clock, so seeks run regardless of the clock's own speed.
        long timelineTime = seekTarget >= 0L ? seekTarget : clock.tick();
        // With a time track, play stops at the editor duration: for a 60 s duration and a clock at
        // 61 s, the time is clamped to 60 s, the clock seeks there and pauses, and a pending seek
        // is clamped too.
        if (edit != null && edit.timeTrack().size() > 0) {
            requestDuration();
            long duration = duration();
            if (duration > 0L && timelineTime >= duration) {
                timelineTime = duration;
                clock.seek(duration);
                if (seekTarget >= 0L) seekTarget = duration;
                clock.setPaused(true);
            }
        }
        // Records already delivered past the wanted source time cannot be undone, so the stream is
        // closed and replayed from the bootstrap up to seekTarget. Example: lastDelivered at 40 s
        // and a seek mapping to 10 s forces a reopen.
        long elapsed = sourceTime(timelineTime);
        if (elapsed < lastDelivered || previousSourceTime >= 0L && elapsed < previousSourceTime) {
            if (editor != null) editor.beforeRewind();
            automaticRewind = seekTarget < 0L;
            seekTarget = timelineTime;
            closeStream();
            // Off the menu the session stays null, and the top of the next advance reopens it.
            if (!atMenu.getAsBoolean()) return true;
            open();
        }
        // The source is held while seeking or while the source time is not advancing, for example
        // on a flat stretch of the time track.
        session.sourceHeld(seekTarget >= 0L || elapsed <= previousSourceTime);
        previousSourceTime = elapsed;
        // Scheduler path: it pulls records through the callbacks below, with 256 passed as its
        // limit. done false means more work remains for the next tick. After EOF, limitTarget
        // clamps targets to lastDelivered so nothing runs past the last record.
        if (scheduler != null) {
            if (!session.ownEntityIterations()) {
                throw new IllegalStateException("Replay entity iteration ownership lost");
            }
            final boolean done;
            try {
                done = scheduler.advance(elapsed, 256, new ReplayScheduler.Source() {
                    public Long nextPacketTime() throws Exception {
                        if (next == null && !cleanEof) { // Cleanly reaching physical EOF, not a local limit, defines the seekable end.
                            next = reader.next(); if (next == null) cleanEof = true;
                        }
                        return next == null ? null : next.elapsedNanos - joinTime;
                    }
                    public long limitTarget(long target) { return cleanEof ? Math.min(target, lastDelivered) : target; }
                    public void deliverPacket() throws Exception {
                        session.accept(frame(next)); lastDelivered = next.elapsedNanos - joinTime; next = null;
                    }
                    public void tickEntities() throws Exception { session.tickEntities(); }
                });
            } catch (IOException disconnect) {
                // Only this exact message with no suppressed exceptions counts as the recording's
                // normal end; every other IOException propagates and stops playback with a log
                // entry.
                if ("Recorded connection ended".equals(disconnect.getMessage())
                        && disconnect.getSuppressed().length == 0) return false;
                throw disconnect;
            }
            if (!done) return true;
            if (cleanEof) return finishEof();
            finishSeek();
            return true;
        }
        // Plain path: delivers at most 256 records per tick. The first record later than the
        // wanted time stays in next and completes any seek. With elapsed at 10 s and records at
        // 9.9 s and 10.1 s, only the first is delivered. A seek needing more records continues on
        // the next tick.
        for (int frames = 0; frames < 256; frames++) {
            if (next == null) next = reader.next();
            if (next == null) { cleanEof = true; return finishEof(); }
            long at = next.elapsedNanos - joinTime;
            if (at > elapsed) { finishSeek(); return true; }
            try {
                session.accept(frame(next));
            } catch (IOException disconnect) {
                if ("Recorded connection ended".equals(disconnect.getMessage())
                        && disconnect.getSuppressed().length == 0) return false;
                throw disconnect;
            }
            lastDelivered = at;
            next = null;
        }
        return true;
    }

    // At physical EOF, clamp only the spatial play head. The full timeline may
    // intentionally extend visually past the last world tick.
    private boolean finishEof() throws Exception {
        if (reader.dropped() != 0L) host.log("Replay ended with dropped frames: " + reader.dropped());
        if (edit == null || edit.timeTrack().size() == 0) clock.seek(lastDelivered);
        clock.setPaused(true); session.sourceHeld(true);
        // A seek that runs into EOF is completed here instead of in finishSeek, so the timeline is
        // presented and the editor is notified either way.
        if (seekTarget >= 0L) {
            seekTarget = -1L; automaticRewind = false;
            session.presentTimeline();
            if (editor != null) editor.afterRewind();
        }
        return true;
    }

    /**
     * Ends a caught-up seek: moves the clock for user seeks, presents the timeline and notifies
     * the editor; it does nothing when no seek is pending.
     */
    private void finishSeek() throws Exception {
        if (seekTarget < 0L) return;
        // An automatic loop already installed the distinct timeline play head.
        if (!automaticRewind) clock.seek(seekTarget);
        automaticRewind = false;
        session.presentTimeline();
        seekTarget = -1L;
        if (editor != null) editor.afterRewind();
    }

    /**
     * A second call cancels a running export. Export needs an open session and a playback that can
     * capture frames; the play head and pause state are saved and the clock paused so that only
     * export seeks move time.
     */
    private void toggleExport() {
        if (export != null) { finishExport(null); return; }
        if (session == null || !(playback instanceof ReplayFrameCapture)) return;
        try {
            export = new ReplayExport((ReplayFrameCapture) playback, target, exportSettings);
            returnTime = playhead(); returnPaused = clock.isPaused(); clock.setPaused(true);
            exportFrameTime = -1L;
            host.log("Exporting replay to " + export.output());
        } catch (Exception failure) { host.log("Could not start replay export", failure); }
    }

    /**
     * Each new frame time is turned into a seek; tick then prepares the frame and hud requests it
     * once that seek has finished. Any failure ends the export and restores the saved play head.
     */
    private void updateExport() {
        try {
            export.poll();
            if (export.done()) { host.log("Exported replay to " + export.output()); finishExport(null); }
            else if (export.wantsFrame() && exportFrameTime != export.timeNanos()) {
                exportFrameTime = export.timeNanos(); seek(exportFrameTime);
            }
        } catch (Exception failure) { finishExport(failure); }
    }

    /**
     * Cancel always runs, even after a successful export. A cleanup error becomes the failure or
     * is added as suppressed, and the self-check avoids suppressing an exception into itself. The
     * clock and world are then returned to the saved play head.
     */
    private void finishExport(Throwable failure) {
        try { export.cancel(); } catch (RuntimeException | LinkageError cleanup) {
            if (failure == null) failure = cleanup; else if (failure != cleanup) failure.addSuppressed(cleanup);
        }
        export = null; clock.seek(returnTime); clock.setPaused(returnPaused); seek(returnTime);
        if (failure != null) host.log("Could not export replay", failure);
    }

    /**
     * The export update runs before advance, so a seek it requests is processed in the same tick.
     * A null target, a false advance or any exception falls through to stop.
     */
    public void tick() {
        if (export != null) updateExport();
        try {
            if (target != null && advance()) {
                applyCamera(); updatePath();
                // The frame is prepared only once no seek is pending and the seeked time is the
                // export's current frame time.
                if (export != null && export.wantsFrame() && seekTarget < 0L
                        && exportFrameTime == export.timeNanos()) try { export.prepareFrame(); } catch (Exception failure) { finishExport(failure); }
                return;
            }
        } catch (Exception failure) { host.log("Could not play recording " + target, failure); }
        stop.run();
    }

    /**
     * Releases, repeats and binding 0 are ignored. Exit, library and export keys work without a
     * session; every other key needs an open session and no running export.
     */
    public void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed || repeat || binding == 0) return;
        if (binding == exitKey) stop.run();
        else if (binding == centerKey && editor != null && export == null) editor.show(ReplayEditor.Page.LIBRARY);
        else if (binding == exportKey) toggleExport();
        else if (session != null && export == null) {
            if (binding == pauseKey) togglePause();
            else if (binding == fasterKey) clock.setSpeed(ReplayDecisions.keySpeed(clock.speed(), true));
            else if (binding == slowerKey) clock.setSpeed(ReplayDecisions.keySpeed(clock.speed(), false));
            else if (binding == backKey || binding == forwardKey) {
                // Backward seeks floor at 0. Forward seeks saturate instead of overflowing,
                // because min(base, MAX - step) + step can never exceed Long.MAX_VALUE.
                long seekBase = playhead();
                seek(binding == backKey ? Math.max(0L, seekBase - SEEK_STEP)
                        : Math.min(seekBase, Long.MAX_VALUE - SEEK_STEP) + SEEK_STEP);
            } else if (binding == markerKey && seekTarget < 0L) addMarker();
            else if (binding == cameraKey && seekTarget < 0L && session instanceof ReplayCamera) addCameraKey();
            else if (binding == cameraModeKey && session instanceof ReplayCamera) cycleCamera();
            else if (binding == editorKey && editor != null) editor.show(ReplayEditor.Page.TIMELINE);
            else if (binding == rosterKey && editor != null) editor.show(ReplayEditor.Page.PLAYERS);
            else if (binding == hudKey) hideHud = !hideHud;
            else if (binding == PREVIOUS_MARKER || binding == NEXT_MARKER) seekMarker(binding == NEXT_MARKER);
        }
    }

    /**
     * The keyframe is added to a JSON copy, and edit is replaced only after the save succeeds, so
     * a failed save leaves the path unchanged.
     */
    void addCameraKey() {
        if (edit == null) return;
        try {
            ReplayCamera.Pose pose = ((ReplayCamera) session).pose();
            ReplayEdit updated = ReplayEdit.fromJson(edit.toJson());
            updated.cameraPath().add(new CameraKeyframe(playhead(), pose.x, pose.y,
                    pose.z, pose.yaw, pose.pitch, pose.fov));
            editStore.save(target, updated); pathDirty = true; edit = updated;
        } catch (Exception failure) {
            host.log("Could not save replay camera keyframe", failure);
        }
    }

    /**
     * Skipped during seeks. Priority runs from a sampled camera path, to free flight, to
     * spectating; otherwise an earlier override is restored once.
     */
    private void applyCamera() throws Exception {
        if (!(session instanceof ReplayCamera) || seekTarget >= 0L) return;
        ReplayCamera camera = (ReplayCamera) session;
        boolean hide = hideHud || hideVanillaHud || export != null;
        if (nativeHudHidden != hide) { camera.hideVanillaHud(hide); nativeHudHidden = hide; }
        // During export the chosen camera mode is ignored, and the path is followed unless the
        // setting is explicitly false.
        boolean followPath = export == null ? cameraMode == View.PATH
                : !Boolean.FALSE.equals(exportSettings.get("Export Along Camera Path"));
        CameraKeyframe sampled = followPath && edit != null
                ? edit.cameraPath().sample(clock.timeNanos(), edit.interpolation()) : null;
        if (sampled != null) {
            camera.applyPose(new ReplayCamera.Pose(sampled.x, sampled.y, sampled.z,
                    sampled.yaw, sampled.pitch, sampled.fov));
            cameraApplied = true;
        } else if (export == null && cameraMode == View.FREE) {
            ReplayCamera.Pose player = camera.playerPose();
            if (flight == null) flight = new ReplayFlight(camera.pose(), player);
            // While the editor screen is open, flight gets no input backend, so keys typed into
            // the editor do not move the camera.
            camera.applyPose(flight.step(player, editor != null && editor.open() ? null : inputKeys));
            cameraApplied = true;
        } else if (export == null && cameraMode == View.SPECTATE && spectated != null
                && camera.spectate(spectated)) {
            if (!spectated.equals(observedSpectator)) {
                observedSpectator = spectated;
                host.log("Spectating replay player "
                        + camera.players().get(spectated) + " (" + spectated + ")");
            }
            cameraApplied = true;
        } else if (cameraApplied) { camera.restoreView(); cameraApplied = false; }
    }

    /**
     * SPECTATE also leads back to RECORDED. Clearing flight makes the next FREE mode start from
     * the current pose.
     */
    void cycleCamera() {
        flight = null; observedSpectator = null;
        cameraMode = cameraMode == View.RECORDED ? View.PATH
                : cameraMode == View.PATH ? View.FREE : View.RECORDED;
    }

    double speed() { return clock.speed(); }
    /**
     * Steps along a fixed ladder and wraps at the ends. From 1.2, faster gives 1.5 and slower
     * gives 1.0; from 5.0, faster wraps to 0.1, and from 0.1, slower wraps to 5.0.
     */
    void stepSpeed(boolean faster) {
        double[] values = {0.1, 0.25, 0.5, 1.0, 1.5, 2.0, 3.0, 5.0};
        double current = clock.speed();
        for (int i = 0; i < values.length; i++) {
            double candidate = values[faster ? i : values.length - 1 - i];
            if (faster ? candidate > current : candidate < current) {
                clock.setSpeed(candidate);
                return;
            }
        }
        clock.setSpeed(values[faster ? 0 : values.length - 1]);
    }
    void fasterFlight(double amount) { if (flight != null) flight.speed(amount); }
    Map<UUID, String> players() throws Exception {
        return session instanceof ReplayCamera
                ? ((ReplayCamera) session).players() : Collections.emptyMap();
    }
    /**
     * Switches straight to spectating and clears flight and the logged spectator, so the change is
     * applied and logged on the next tick.
     */
    void follow(UUID player) { spectated = player; observedSpectator = null; cameraMode = View.SPECTATE; flight = null; }
    boolean playing() { return session != null; }
    boolean paused() { return clock.isPaused(); }
    /**
     * The tick brings the clock up to date first. Pausing during an automatic rewind becomes a
     * user seek to the current time, which freezes there. Resuming after EOF restarts from 0 on a
     * fresh stream, and resuming at the editor duration also seeks to 0.
     */
    void togglePause() {
        clock.tick();
        // Pausing an automatic rewind freezes the visible past state immediately.
        if (!clock.isPaused() && automaticRewind) seek(clock.timeNanos());
        if (clock.isPaused() && cleanEof) {
            if (editor != null) editor.beforeRewind();
            seek(0L); closeStream(); cleanEof = false;
        }
        long duration = clock.isPaused() ? duration() : -1L;
        if (duration > 0L && ReplayDecisions.atEnd(clock.timeNanos(), duration)) seek(0L);
        clock.setPaused(!clock.isPaused());
    }
    boolean closesPage(ReplayEditor.Page page, int key) {
        return key == editorKey && page == ReplayEditor.Page.TIMELINE
                || key == rosterKey && page == ReplayEditor.Page.PLAYERS
                || key == centerKey && page == ReplayEditor.Page.LIBRARY;
    }
    /**
     * Runs at most one scan per target on a daemon thread; a known or failed duration is never
     * rescanned. The path is captured so a later target change does not affect the scan.
     */
    void requestDuration() {
        if (target == null || durationScan != null || sourceDuration != -1L) return;
        final Path recording = target;
        durationScan = new FutureTask<>(() -> ReplayTimeline.duration(recording, false));
        Thread worker = new Thread(durationScan, "Neutron-ReplayTimeline");
        worker.setDaemon(true); worker.start();
    }
    /**
     * Collects a finished scan result. A known duration is mapped through the edits to the editor
     * timeline; otherwise the -1 or -2 marker is returned, and callers treat anything up to 0 as
     * unknown.
     */
    long duration() {
        if (durationScan != null && durationScan.isDone()) {
            try { sourceDuration = durationScan.get(); }
            catch (Exception failure) {
                sourceDuration = -2L;
                host.log("Could not read recording duration", failure);
            }
            durationScan = null;
        }
        return sourceDuration >= 0L && edit != null
                ? ReplayDecisions.editorDuration(sourceDuration, edit) : sourceDuration;
    }
    /**
     * Cancels any running scan so the next target gets a fresh one.
     */
    private void resetDuration() {
        if (durationScan != null) durationScan.cancel(true);
        durationScan = null;
        sourceDuration = -1L;
    }
    Path recording() { return target; }
    ReplayEdit edits() { return edit; }
    /**
     * Negative times clamp to 0. A user seek clears automaticRewind, so finishSeek moves the clock
     * to the target.
     */
    void seek(long value) {
        automaticRewind = false;
        seekTarget = Math.max(0L, value);
    }
    /**
     * Maps timeline time to recording time through the edit's time track; without edits the two
     * are equal.
     */
    private long sourceTime(long timelineTime) {
        return edit == null ? timelineTime : edit.timeTrack().sample(timelineTime);
    }
    void saveEdits() throws IOException {
        // Saving refreshes the marker cache as well.
        pathDirty = true; // Imported sidecars may replace coordinates under stable ids.
        editStore.save(target, edit); markers = edit.markers();
    }

    /**
     * Refuses to rename the file being played. When the current target is renamed, both target and
     * selection follow it.
     */
    Path rename(Path file, String name) throws IOException {
        requireInactive(file);
        Path renamed = new RecordingFiles(library).rename(file, name);
        if (file.equals(target)) {
            target = renamed;
            selection = renamed.getFileName().toString();
        }
        return renamed;
    }

    /**
     * Deleting the armed target re-selects, which falls back to the newest remaining file.
     */
    void delete(Path file) throws IOException {
        requireInactive(file);
        new RecordingFiles(library).delete(file);
        if (file.equals(target)) selectTarget();
    }

    /**
     * Compares absolute normalized paths, so relative and absolute forms of the same file match.
     */
    private void requireInactive(Path file) throws IOException {
        if (session != null && target.toAbsolutePath().normalize()
                .equals(file.toAbsolutePath().normalize()))
            throw new IOException("Close the replay first");
    }

    ExportSettings exportOptions() { return ReplayExport.options(exportSettings); }

    /**
     * Preferences are saved first, so a save failure aborts before any setting changes. They are
     * then merged into a fresh copy and the export begins.
     */
    void confirmExport(Path file, ExportSettings draft) throws IOException {
        Map<String, Object> values = ReplayExport.preferences(
                draft.confirmed(exportOptions().ffmpegTemplate));
        if (saveExportOptions != null) saveExportOptions.save(values);
        exportSettings = new LinkedHashMap<>(exportSettings);
        exportSettings.putAll(values);
        exportFile(file);
    }

    boolean supportsExport() { return playback instanceof ReplayFrameCapture; }

    /**
     * If this file is already playing, export starts at once. Otherwise the file is selected and
     * exportOnOpen makes open() start the export after the next menu-time open.
     */
    void exportFile(Path file) {
        if (session != null && file.equals(target)) {
            editor.close();
            toggleExport();
        } else {
            select(file);
            exportOnOpen = file;
        }
    }

    /**
     * Tears down the session and every per-recording state, so the next advance at the menu opens
     * the new file from the start with freshly loaded edits.
     */
    void select(Path file) {
        if (editor != null) editor.close();
        closeStream();
        edit = null;
        markers = Collections.emptyList();
        cameraMode = View.RECORDED;
        flight = null;
        spectated = null;
        resetDuration();
        target = file;
        seekTarget = -1L;
        automaticRewind = false;
        selection = file.getFileName().toString();
    }
    /**
     * A pending seek target counts as the play head; otherwise the clock is ticked to its current
     * time.
     */
    long playhead() { return seekTarget >= 0L ? seekTarget : clock.tick(); }
    /**
     * The marker is built from the play head and the current count. If saving fails it is removed
     * again, so the edit and the cache stay in step.
     */
    void addMarker() {
        if (edit == null) return;
        Marker marker = ReplayDecisions.marker(playhead(), markers.size());
        edit.addMarker(marker);
        try { editStore.save(target, edit); markers = edit.markers(); }
        catch (IOException failure) {
            edit.removeMarker(marker);
            host.log("Could not save replay marker", failure);
        }
    }

    /**
     * Markers are scanned in list order. Next seeks to the first marker after the play head;
     * previous keeps the last earlier one it meets. With markers at 10 s, 20 s and 30 s and the
     * play head at 25 s, next gives 30 s and previous ends on 20 s.
     */
    private void seekMarker(boolean next) {
        if (edit == null) return;
        long time = playhead();
        for (Marker marker : markers) {
            if (next && marker.timeNanos > time) { seek(marker.timeNanos); break; }
            if (!next && marker.timeNanos < time) seek(marker.timeNanos);
        }
    }

    public boolean ownsHud() { return export != null; }

    /**
     * During export, only the captured frame is requested, once its seek has finished. Otherwise a
     * panel is drawn sized to its widest line. Time shows as minutes:seconds, so 125 s reads
     * "2:05".
     */
    public void hud(Canvas canvas, Frame frame) {
        if (session == null) return;
        if (export != null) {
            if (seekTarget < 0L && export.wantsFrame()
                    && exportFrameTime == export.timeNanos()) {
                try { export.requestFrame(); }
                catch (Exception failure) { finishExport(failure); }
            }
            return;
        }
        if (hideHud) return;
        long displayNanos = seekTarget >= 0L ? seekTarget : clock.timeNanos();
        long seconds = displayNanos / 1_000_000_000L;
        String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        String top = (clock.isPaused() ? "Replay paused" : "Replay") + "  "
                + time + "  " + clock.speed() + "x";
        String controls = KeyTable.displayName(pauseKey) + " play/pause   "
                + KeyTable.displayName(slowerKey) + "/"
                + KeyTable.displayName(fasterKey) + " speed   "
                + KeyTable.displayName(exitKey) + " exit";
        float panelWidth = Math.max(canvas.textWidth("medium", 14, top),
                canvas.textWidth("regular", 12, controls));
        String timeline = KeyTable.displayName(backKey) + "/"
                + KeyTable.displayName(forwardKey) + " seek 5s   "
                + KeyTable.displayName(markerKey) + " mark   PgUp/Dn markers ("
                + markers.size() + ")";
        if (playback instanceof ReplayFrameCapture) timeline += "   "
                + KeyTable.displayName(exportKey) + " export";
        panelWidth = Math.max(panelWidth, canvas.textWidth("regular", 12, timeline));
        String camera = "";
        if (session instanceof ReplayCamera) {
            camera = KeyTable.displayName(cameraKey) + " keyframe ("
                    + (edit == null ? 0 : edit.cameraPath().size()) + ")   "
                    + KeyTable.displayName(cameraModeKey) + " camera: "
                    + cameraMode.name().toLowerCase(Locale.ROOT);
            panelWidth = Math.max(panelWidth, canvas.textWidth("regular", 12, camera));
        }
        // The panel grows by one row when the camera line is present; rows sit at 10, 29, 44 and
        // 59.
        canvas.rect(6, 6, panelWidth + 12, camera.isEmpty() ? 56 : 71, 0xC0202020);
        canvas.text("medium", 14, top, 12, 10, 0xFFFFFFFF, -1);
        canvas.text("regular", 12, controls, 12, 29, 0xFFFFFFFF, -1);
        canvas.text("regular", 12, timeline, 12, 44, 0xFFFFFFFF, -1);
        if (!camera.isEmpty()) canvas.text("regular", 12, camera, 12, 59, 0xFFFFFFFF, -1);
    }

    /**
     * try-with-resources closes the input even when the session close fails. The session is parked
     * in pendingClose first, so a failed close stays there for enable to retry. The finally block
     * clears all stream and camera state in every case.
     */
    private void closeStream() {
        clearPath();
        try (DataInputStream owned = input) {
            if (session != null) pendingClose = session;
            if (pendingClose != null) pendingClose.close();
            pendingClose = null;
        } catch (Exception e) {
            throw new IllegalStateException("Could not close replay", e);
        } finally {
            session = null;
            input = null;
            reader = null;
            next = null;
            scheduler = null;
            previousSourceTime = -1L;
            observedSpectator = null;
            cameraApplied = false;
            nativeHudHidden = false;
        }
    }

    /**
     * The export is cancelled and the stream closed first, and the nested finally blocks reset all
     * state even if closing throws. Because target becomes null, a later tick calls stop until
     * enable arms a file again.
     */
    public void disable() {
        try {
            if (export != null) try { export.cancel(); } catch (RuntimeException | LinkageError failure) {
                host.log("Could not close replay export", failure);
            } finally { export = null; }
            closeStream(); } finally { edit = null; if (editor != null) editor.close(); resetDuration();
            flight = null; spectated = null; cameraMode = View.RECORDED; hideHud = false;
            markers = Collections.emptyList(); seekTarget = -1L; automaticRewind = false; target = null; exportOnOpen = null; }
    }

    /**
     * Detaching tears down exactly as disable does.
     */
    public void detach() { disable(); }
}
