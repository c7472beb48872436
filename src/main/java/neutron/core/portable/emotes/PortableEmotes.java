/*
 * The "Emotes" module. While it is active, its wheel key (a keyboard key, or a mouse button through
 * pointer) opens an EmoteWheelScreen as the CLICK_GUI screen, and the session routes that screen to
 * wheel() for as long as it returns the wheel. Picking a sector plays that emote on the local
 * player: the LocalEmotes sampler poses the player each frame and the presence consumer is handed
 * the EmotePlayback, then null once it ends. A module owning the camera prevents the start and
 * stops a running emote, as do the emote running out and the player leaving the spot, world,
 * session or mount captured at the start. Escape, a miss, the wheel key again or closing the
 * screen dismiss the wheel without playing.
 */
package neutron.core.portable.emotes;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.module.config.StoredBinding;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.LocalEmotes;

/** The emote wheel and local emote playback. */
public final class PortableEmotes implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Emotes", LocalEmotes.class);
    /** The wheel key setting and its default, N. */
    static final String WHEEL_KEY = "Wheel Key";
    static final int DEFAULT_WHEEL_KEY = 49;

    private final LocalEmotes emotes;
    private final ScreenFactory screens;
    private final BooleanSupplier screenOpen, cameraOwned;
    private final LongSupplier nanoTime;
    private final Consumer<EmotePlayback> presence;
    private int wheelKey = DEFAULT_WHEEL_KEY;
    /** Non-null exactly while the wheel is the CLICK_GUI screen. */
    private EmoteWheelScreen wheel;
    private EmotePlayback playback;
    private LocalEmotes.Origin origin;

    public PortableEmotes(LocalEmotes emotes, ScreenFactory screens, BooleanSupplier screenOpen,
            BooleanSupplier cameraOwned, LongSupplier nanoTime, Consumer<EmotePlayback> presence) {
        this.emotes = emotes;
        this.screens = screens;
        this.screenOpen = screenOpen;
        this.cameraOwned = cameraOwned;
        this.nanoTime = nanoTime;
        this.presence = presence;
    }

    @Override public PortableModuleDescriptor descriptor() { return DESCRIPTOR; }

    @Override public void configure(Map<String, Object> settings) {
        wheelKey = new StoredBinding(settings, WHEEL_KEY, DEFAULT_WHEEL_KEY).value();
    }

    @Override public void enable() { emotes.remoteEnabled(true); }

    @Override public void disable() {
        dismiss();
        stop();
        emotes.remoteEnabled(false);
    }

    /** The wheel while it is up, else null so the menu gets the CLICK_GUI screen. */
    public SessionScreen wheel() { return wheel; }

    /**
     * Gameplay keys reach this while active; while the wheel is up the session sends every key and
     * button here before the wheel sees it.
     */
    @Override public void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed || repeat || binding == 0 || binding != wheelKey) return;
        if (wheel != null) dismiss();
        else open();
    }

    /** Mouse buttons outside screens use the same code space as the wheel key. */
    @Override public void pointer(float x, float y, int button, boolean pressed) { key(-100 + button, pressed, false); }

    /** The CLICK_GUI screen went away while it was the wheel. */
    public void closed() {
        if (wheel != null) wheel.closed(ScreenKind.CLICK_GUI);
        wheel = null;
    }

    @Override public void tick() {
        // A wheel whose screen is gone without a closed call must not hide the menu.
        if (wheel != null && !screens.isCurrent(ScreenKind.CLICK_GUI)) closed();
        if (playback != null && (!playback.active(nanoTime.getAsLong()) || cameraOwned.getAsBoolean()
                || !origin.matches(emotes.capture()))) stop();
    }

    private void open() {
        if (screenOpen.getAsBoolean()) return;
        wheel = new EmoteWheelScreen(this::choose);
        screens.open(ScreenKind.CLICK_GUI);
        if (!screens.isCurrent(ScreenKind.CLICK_GUI)) wheel = null;
    }

    /** Closes the wheel without playing; the host's closed call then clears it. */
    private void dismiss() {
        if (wheel == null) return;
        wheel.release();
        screens.closeIfCurrent(ScreenKind.CLICK_GUI);
        wheel = null;
    }

    /** The wheel's single answer: a sector, or null for cancel. */
    private void choose(EmoteSlot slot) {
        if (slot != null) play(Emote.byId(slot.id));
        dismiss();
    }

    private void play(Emote emote) {
        if (emote == null || cameraOwned.getAsBoolean()) return;
        LocalEmotes.Origin start = emotes.capture();
        if (start == null) return;
        origin = start;
        EmotePlayback started = new EmotePlayback(emote, nanoTime.getAsLong());
        playback = started;
        emotes.sampler(() -> started.emote.sample(nanoTime.getAsLong() - started.startNanos));
        presence.accept(started);
    }

    private void stop() {
        if (playback == null) return;
        playback = null;
        origin = null;
        emotes.sampler(null);
        presence.accept(null);
    }
}
