/*
 * Records game traffic into replay files by arming a ModernRecorder and closing it again through
 * stop. configure, key and tick all lead into the private arm and stop methods, which share the
 * recorder, pendingClose, target, manual and snapshotRecording fields. A recorder counts as armed
 * until started() reports that capture has begun, and tick closes it once ending() is true, then
 * re-arms it when auto start applies. If a close fails before the recorder reports closed, it is
 * kept in pendingClose so the next arm or stop retries it. status feeds the HUD and prefers a
 * recent notice over the recording indicator.
 */
package neutron.core.replay.modern;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import neutron.core.features.replay.CaptureLifecycle;
import neutron.core.module.config.ConfigPaths;
import neutron.core.portable.features.hud.ReplayCaptureHud;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.Host;
import neutron.spi.port.ReplayCaptureSelection;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

public final class ReplayCaptureModule implements PortableModule {
    public static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule(
            "Replay Mod", ReplayPacketTap.class);
    private final Host host;
    private final ReplayPacketTap tap;
    private final ReplayCaptureSelection selection;
    private final GameAccess game;
    private final ReplayCaptureHud hud;
    private final java.util.function.LongSupplier clock;
    /**
     * The open capture, or null when nothing is armed; pendingClose holds a recorder whose close
     * threw before it reported closed.
     */
    private ModernRecorder recorder;
    private ModernRecorder pendingClose;
    private Path target;
    private boolean enabled;
    private boolean autoStart;
    private boolean manual;
    private boolean indicator = true;
    private boolean notifications = true;
    private boolean snapshotRecording;
    private boolean singleplayer = true;
    private boolean servers = true;
    /**
     * This default applies when settings hold no numeric key; a binding of 0 is always treated as
     * unbound.
     */
    private int startStopKey = 67;
    private String notice;
    /**
     * Stored in clock units, which are nanoseconds with the default clock.
     */
    private long noticeAt;

    public ReplayCaptureModule(Host host, ReplayPacketTap tap, Runnable unusedStop) {
        // When the tap also implements ReplayCaptureSelection it becomes the selection; game stays
        // null, so the world checks in configure, arm and key are skipped.
        this(host, tap, tap instanceof ReplayCaptureSelection selected ? selected : null, null);
    }

    public ReplayCaptureModule(Host host, ReplayPacketTap tap,
                               ReplayCaptureSelection selection, GameAccess game) {
        this(host, tap, selection, game, System::nanoTime);
    }

    /**
     * Lets a clock be injected; the public constructors pass System::nanoTime.
     */
    ReplayCaptureModule(Host host, ReplayPacketTap tap, ReplayCaptureSelection selection,
                        GameAccess game, java.util.function.LongSupplier clock) {
        this.host = host;
        this.tap = tap;
        this.selection = selection;
        this.game = game;
        this.clock = clock;
        hud = new ReplayCaptureHud(game, this::status);
    }
    @Override public PortableModuleDescriptor descriptor() { return DESCRIPTOR; }
    @Override public boolean persistentSessionSettings() { return true; }
    @Override public List<HudPlacement> hudPlacements() { return hud.hudPlacements(); }
    @Override public void hud(Canvas canvas, Frame frame) { hud.hud(canvas, frame); }

    @Override public void configure(Map<String, Object> settings) {
        // The previous values are captured before they are overwritten, so the checks below can
        // detect a change.
        boolean previousAuto = autoStart;
        boolean previousSingleplayer = singleplayer;
        boolean previousServers = servers;
        startStopKey = settings.get("Start/Stop Key") instanceof Number key
                ? key.intValue() : 67;
        autoStart = flag(settings, "Auto Start Recording", false);
        indicator = flag(settings, "Indicator", true);
        notifications = flag(settings, "Notifications", true);
        singleplayer = flag(settings, "Record Singleplayer", true);
        servers = flag(settings, "Record Server", true);
        hud.configure(settings);
        // While the module is disabled, settings are only stored, and enable does any arming.
        if (!enabled) return;
        // With no game or no world, the capture counts as selected, so only an in-world mismatch
        // forces a started recording to restart.
        boolean selected = game == null || !game.isInWorld()
                || CaptureLifecycle.selected(game.isSingleplayer(), singleplayer, servers);
        boolean changed = previousSingleplayer != singleplayer || previousServers != servers;
        // Example: the recorder is armed but not started and Record Server flips from true to
        // false; changed is true and started is false, so restart is true and the recorder is
        // re-armed with the new filter.
        boolean restart = recorder != null && changed && (!recorder.started() || !selected);
        boolean wasManual = manual;
        // The second case drops a recorder that was armed automatically and is still waiting, once
        // auto start is switched off.
        if (restart || (recorder != null && !recorder.started() && previousAuto
                && !autoStart && !manual)) stop();
        // wasManual is read before stop, because stop resets manual to false.
        if (recorder == null && (autoStart || (restart && wasManual))) arm(wasManual);
    }

    private static boolean flag(Map<String, Object> settings, String name, boolean fallback) {
        Object value = settings.get(name);
        return value instanceof Boolean flag ? flag : fallback;
    }

    public static int protocol(String release) {
        return switch (release) {
            case "1.20.1" -> 763;
            case "1.21.4" -> 769;
            case "1.21.11" -> 774;
            case "26.1", "26.1.1", "26.1.2" -> 775;
            case "26.2" -> 776;
            case "26.3" -> 777;
            default -> throw new IllegalArgumentException("Unknown replay release " + release);
        };
    }

    @Override public void enable() {
        if (recorder != null) throw new IllegalStateException("Previous recording still open");
        enabled = true;
        notice = null;
        if (autoStart) arm(false);
    }

    private void arm(boolean requestedManually) {
        // A recorder left by a failed close is retried first; if it fails again, the exception
        // escapes and arming is abandoned.
        if (pendingClose != null) stop();
        if (!singleplayer && !servers) return;
        // Without a selection port the raw tap cannot filter by connection type, so only the case
        // with both types enabled can record.
        if (selection == null && (!singleplayer || !servers)) {
            notifyUser("Replay connection selection unavailable");
            return;
        }
        try {
            String release = host.releaseId();
            Path directory = Files.createDirectories(ConfigPaths.defaultRoot()
                    .resolve("replays").resolve(release));
            target = directory.resolve(UUID.randomUUID() + ".nrp");
            // A current-world snapshot is only tried for manual requests made while in a world.
            boolean inWorld = requestedManually && game != null && game.isInWorld();
            ReplayPacketTap current = inWorld && tap instanceof ReplayWorldSnapshot snapshot
                    ? snapshot.currentWorld(singleplayer, servers) : null;
            ReplayPacketTap source = current != null ? current
                    : selection == null ? tap : selection.select(singleplayer, servers);
            // protocol throws for an unknown release, and the catch below wraps that error.
            recorder = ModernRecorder.open(target, protocol(release), release, source);
            manual = requestedManually;
            snapshotRecording = current != null;
            host.log((current == null ? "Replay armed for next join: "
                    : "Replay starting from current world: ") + target);
            if (inWorld && current == null) {
                notifyUser("Replay waiting for next join; current-world capture unavailable");
            }
        } catch (Exception e) { throw new IllegalStateException("Could not arm replay capture", e); }
    }

    @Override public boolean claimsGameplayKey(int binding) {
        return binding != 0 && binding == startStopKey;
    }

    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        // Only a fresh press of the bound key counts; releases and auto-repeat are ignored.
        if (!enabled || !pressed || repeat || binding == 0 || binding != startStopKey) return;
        if (game != null && !game.isInWorld()) return;
        if (CaptureLifecycle.toggleRequested(true, recorder != null)) arm(true);
        else if (!recorder.started() && !manual && game != null && game.isInWorld()
                && tap instanceof ReplayWorldSnapshot snapshot
                && snapshot.currentWorld(singleplayer, servers) != null) {
            stop();
            arm(true);
        }
        else {
            // Otherwise the current recording ends, and auto start arms a new one for the next
            // join.
            stop();
            if (autoStart) arm(false);
        }
    }

    @Override
    public void tick() {
        // Movement is sampled only while a recording is active and not ending.
        if (recorder != null && recorder.started() && !recorder.ending()
                && tap instanceof ReplayWorldSnapshot snapshot) snapshot.sampleMovement();
        // A recording that is ending is closed in the same tick, and the next one is armed when
        // CaptureLifecycle.shouldAutoArm allows it.
        if (recorder != null && recorder.ending()) {
            stop();
            if (CaptureLifecycle.shouldAutoArm(enabled, autoStart)) arm(false);
        }
    }

    private void notifyUser(String text) {
        notice = text;
        noticeAt = clock.getAsLong();
        host.log(text);
    }

    private String status() {
        // With the default clock the window is 3 seconds: a notice set at t=0 shows until t
        // reaches 3_000_000_000.
        if (notifications && notice != null && clock.getAsLong() - noticeAt < 3_000_000_000L)
            return notice;
        return indicator && recorder != null && recorder.started() && !recorder.ending()
                ? "Recording replay" : null;
    }

    private void stop() {
        ModernRecorder closing = recorder != null ? recorder : pendingClose;
        if (closing == null) return;
        // Read before closing, so the saved message only follows a recording that actually
        // captured data.
        boolean started = closing.started();
        try {
            closing.close();
            if (started && Files.isRegularFile(target)) notifyUser("Replay saved: " + target);
        }
        catch (Exception e) {
            // If the recorder still reports open, it is parked for a retry and the error is
            // rethrown; the finally block still clears recorder.
            if (!closing.closed()) {
                pendingClose = closing;
                throw new IllegalStateException("Could not close replay capture", e);
            }
            // The close completed with an error, and failure is only reported when data was
            // expected.
            if (started || snapshotRecording) {
                notifyUser("Replay save failed");
                host.log("Replay capture ended with an error: " + target, e);
            }
        }
        finally {
            recorder = null;
            manual = false;
            // pendingClose and snapshotRecording are cleared only once the close has taken effect,
            // so a failed close is retried later.
            if (closing.closed()) {
                pendingClose = null;
                snapshotRecording = false;
            }
        }
    }

    /**
     * enabled is cleared before stop so nothing re-arms, and notice is cleared afterwards, which
     * drops any saved message that stop set.
     */
    @Override public void disable() { enabled = false; stop(); notice = null; }
    @Override public void detach() { disable(); }
}
