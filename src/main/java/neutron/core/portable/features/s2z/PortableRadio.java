/*
 * Plays an internet radio stream as a portable HUD panel showing the station status or song title.
 * Enabling or pressing the play/stop key starts a RadioPlayback from the URL setting. When that
 * setting is empty, it uses a URL file under the game directory found through the adapter's
 * PlaytimeAccess feature. Disabling stops the stream with a bounded wait. Each tick pushes the
 * volume into the playback, and each draw reads its status to size the panel and pick a scrolling
 * or ellipsized title. currentLabel and labelSince are shared between draw and drawScrollingTitle
 * so the scroll restarts when the text changes.
 */
package neutron.core.portable.features.s2z;

import java.nio.file.Path;
import java.util.function.Supplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.net.radio.RadioPlayback;
import neutron.core.net.radio.RadioStream;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlaytimeAccess;

/** Plays an internet radio stream and shows its status or song title. */
public final class PortableRadio extends Panel {
    /**
     * Read at each start, so the loader is fetched when playback begins rather than at
     * construction.
     */
    private final Supplier<ClassLoader> gameLoader;
    private final StringSetting streamUrl = register(new StringSetting(
        "Stream URL", "", 8192, false,
        "https://example.org/stream", RadioStream::validUrl, String::trim));
    private final NumberSetting volume = register(new NumberSetting("Volume", 0, 100, 1, 50));
    private final BoolSetting mute = register(new BoolSetting("Mute Radio", false));
    /**
     * Key code 0 means unbound and never matches in key.
     */
    private final KeybindSetting playStop = register(new KeybindSetting("Play/Stop Key", 0));
    private final BoolSetting showIdle = register(new BoolSetting("Show When Idle", false));
    private final BoolSetting scrollTitle = register(new BoolSetting("Song Scroll Animation", true));
    private final BoolSetting boldTitle = register(new BoolSetting("Bold Song Name", true));
    private final BoolSetting staticHeight = register(new BoolSetting("Static Background Height", true));
    private final NumberSetting backgroundHeight = register(new NumberSetting(
        "Background Height", 22, 64, 1, 24));
    private final HudFormat display = new HudFormat(this, "{label}: {value}", null, "Radio");
    /**
     * Null until the first start and again after disable.
     */
    private RadioPlayback playback;
    private String currentLabel = "";
    /**
     * System.nanoTime value from when currentLabel last changed; origin of the scroll phase.
     */
    private long labelSince;

    public PortableRadio(VersionAdapter adapter, Supplier<ClassLoader> gameLoader) {
        super(adapter, "Radio", HudLayout.Anchor.BOTTOM_LEFT, 24, -24, 4, 20, -1,
            Panel.Style.COUNTER);
        this.gameLoader = gameLoader;
        // Sets this panel's default vertical padding to 2.
        defaults.put("Padding Y", (double) 2);
    }

    @Override public void enable() { startPlayback(); }

    @Override public void disable() {
        // Cleared so the first label drawn after re-enabling scrolls from its start.
        currentLabel = "";
        if (playback != null) {
            // The wait is bounded by GAME_THREAD_JOIN_NANOS. The reference is dropped even if
            // shutdown has not finished, and that case is only logged.
            if (!playback.stopAndJoin(RadioPlayback.GAME_THREAD_JOIN_NANOS))
                System.err.println("[Neutron] Radio playback is still shutting down");
            playback = null;
        }
    }

    @Override public void key(int keyCode, boolean pressed, boolean repeat) {
        // Only a fresh press, not a repeat, counts, and only while in a world with no screen open,
        // so keys typed in menus never toggle playback.
        if (pressed && !repeat && !game.isScreenOpen() && game.isInWorld() && keyCode != 0
                && keyCode == playStop.get()) {
            if (playback != null && playback.isAlive()) playback.cancel();
            else startPlayback();
        }
    }

    @Override public void tick() {
        // Applied every tick so Volume and Mute changes take effect live.
        if (playback != null) playback.setVolume(outputVolume());
    }

    @Override void draw(Canvas r, Frame frame) {
        String status = playback == null ? "" : playback.status();
        // An empty status counts as idle. The panel is hidden unless Show When Idle is on, and the
        // label is reset so a later title scrolls from its start.
        if (status.isEmpty() && !showIdle.isOn()) {
            currentLabel = "";
            return;
        }
        status = status.isEmpty() ? "Stopped" : status;
        HudFormat.Line line = display.row("Radio", status, "status", status);
        // The plain text compared with currentLabel to detect a new label.
        String text = String.join("", line.parts);
        boolean playing = playback != null && playback.isPlaying();
        HudFont font = font(r, playing && boldTitle.isOn() ? UiFont.SEMIBOLD : UiFont.CAPTION);
        float textWidth = line.width(font);
        // The 300 cap makes long titles overflow, which leads to scrolling or an ellipsis.
        float panelWidth = placement.boxWidth(Math.min(300, textWidth + 2 * paddingX.getFloat()));
        float naturalHeight = font.drawHeight + 2 * paddingY.getFloat();
        // With a drawHeight of 9 and padding 2 the natural height is 13, so the default 24 is used
        // while Static Background Height is on.
        float panelHeight = staticHeight.isOn() ? Math.max(naturalHeight, backgroundHeight.getFloat())
                                                : naturalHeight;
        long now = System.nanoTime();
        // Restart the scroll animation whenever the shown label changes.
        if (!currentLabel.equals(text)) {
            currentLabel = text;
            labelSince = now;
        }
        // Drawing happens inside placed, so the return below only leaves this lambda.
        placed(r, frame, panelWidth, panelHeight, () -> {
            plate(r, panelWidth, panelHeight, false);
            float y = textY(0, panelHeight, font.drawHeight, paddingY.getFloat());
            float available = panelWidth - 2 * paddingX.getFloat();
            if (available <= 0) return;
            // Scrolls only while playing with the setting on and text wider than the area;
            // otherwise the line is ellipsized to fit.
            if (playing && scrollTitle.isOn() && textWidth > available)
                drawScrollingTitle(r, font, line, y, available, textWidth - available, now);
            else {
                HudFormat.Line fitted = line.ellipsis(font, available);
                display.draw(r, font, fitted,
                    textX(0, panelWidth, fitted.width(font), paddingX.getFloat()), y, color());
            }
        });
    }

    // Scrolls back and forth at a fixed speed, holding about a second at each end.
    private void drawScrollingTitle(Canvas r, HudFont font, HudFormat.Line line,
                                    float y, float width, float overflow, long now) {
        final float speed = 30;
        float travelSeconds = overflow / speed;
        // For an overflow of 30, travelSeconds is 1 and the cycle is 4 s. The offset holds at 0
        // from 0 to 1, rises to 30 by 2, holds at 30 until 3, and falls back to 0 by 4.
        float phase = (now - labelSince) / 1_000_000_000f % (2 * travelSeconds + 2);
        float distance = speed * Math.min(phase - 1, 2 * travelSeconds + 2 - phase);
        float offset = Math.max(0, Math.min(overflow, distance));
        // Clips to the text area so the shifted line stays out of the padding.
        r.pushClip(paddingX.getFloat(), y, width, font.drawHeight);
        try {
            display.draw(r, font, line, paddingX.getFloat() - offset, y, color());
        } finally {
            r.popClip();
        }
    }

    private void startPlayback() {
        // Prevents starting a second stream while one is alive.
        if (playback != null && playback.isAlive()) return;
        String url = streamUrl.get();
        // An empty URL falls back to the URL file in the game directory, when one is known.
        Path urlFile = url.isEmpty()
            ? adapter.feature(PlaytimeAccess.class).map(PlaytimeAccess::gameDirectory)
                .map(dir -> dir.resolve("neutron/radio-url.txt")).orElse(null)
            : null;
        // Nothing starts when there is neither a URL nor a known game directory.
        if (url.isEmpty() && urlFile == null) return;
        // Created with the loader supplied now and the current output volume.
        playback = RadioPlayback.modern(url, urlFile, gameLoader.get(), outputVolume());
        playback.start();
    }
    /**
     * Mute gives 0 and keeps the stored volume; otherwise 50 becomes 0.5.
     */
    private float outputVolume() { return mute.isOn() ? 0 : volume.getFloat() / 100f; }
}
