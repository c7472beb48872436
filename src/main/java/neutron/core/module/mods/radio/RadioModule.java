/*
 * Plays an internet radio stream as a HUD element and draws its status or song title in a panel.
 * Enabling the module or pressing the play/stop key starts a RadioPlayback built from the URL
 * setting or the game's URL file. Disabling stops it and waits a bounded time for it to finish.
 * Each tick pushes the current volume into the playback, and each frame reads its status to size
 * and draw the panel. currentLabel and labelSince are shared between drawHud and
 * drawScrollingTitle, so the scroll animation restarts whenever the shown text changes.
 */
package neutron.core.module.mods.radio;

import java.nio.file.Path;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.net.radio.RadioPlayback;
import neutron.core.net.radio.RadioStream;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class RadioModule extends HudElement {
    /**
     * Values are trimmed and checked by RadioStream.validUrl; when the value is empty,
     * startPlayback relies on the game's URL file instead.
     */
    private final StringSetting streamUrl = register(new StringSetting(
        "Stream URL", "", 8192, false,
        "https://example.org/stream", RadioStream::validUrl, String::trim));
    /**
     * Percent from 0 to 100, which outputVolume turns into a gain from 0 to 1.
     */
    private final NumberSetting volume = register(new NumberSetting(
        "Volume", 0, 100, 1, 50));
    private final BoolSetting mute = register(new BoolSetting("Mute Radio", false));
    /**
     * Key code 0 means unbound, and onKeyPressed ignores it so no key toggles playback.
     */
    private final KeybindSetting playStop = register(new KeybindSetting(
        "Play/Stop Key", 0));
    private final BoolSetting showIdle = register(new BoolSetting("Show When Idle", false));
    private final BoolSetting scrollTitle = register(new BoolSetting("Song Scroll Animation", true));
    private final BoolSetting boldTitle = register(new BoolSetting("Bold Song Name", true));
    private final BoolSetting staticHeight = register(new BoolSetting("Static Background Height", true));
    /**
     * Used only when Static Background Height is on, as a minimum panel height between 22 and 64.
     */
    private final NumberSetting backgroundHeight = register(new NumberSetting(
        "Background Height", 22, 64, 1, 24));
    private final HudFormat display = new HudFormat(this, style, "Radio", "{label}: {value}",
        "Station status or song title: {label}, {value}, {status}");
    /**
     * Null until the first start and again after disable; a finished or cancelled playback stays
     * here until startPlayback replaces it.
     */
    private RadioPlayback playback;
    private String currentLabel = "";
    /**
     * System.nanoTime value from when currentLabel last changed; the scroll phase is measured from
     * it.
     */
    private long labelSince;

    public RadioModule(GameAccess game) {
        super(game, "Radio",
            "Play an internet radio stream. An empty URL uses neutron/radio-url.txt in the game directory.",
            Category.HUD, 4, 20, HudLayout.Anchor.BOTTOM_LEFT, 24, -24, -1, HudStyle.Panel.COUNTER, 8, 2);
        registerStaticWidth(true);
    }

    @Override protected void onEnable() { startPlayback(); }

    @Override protected void onDisable() {
        // Cleared so the first label drawn after re-enabling counts as new and scrolls from its
        // start.
        currentLabel = "";
        if (playback != null) {
            // Waits at most GAME_THREAD_JOIN_NANOS so the game thread is not held. The reference
            // is dropped either way, and a late shutdown is only logged.
            if (!playback.stopAndJoin(RadioPlayback.GAME_THREAD_JOIN_NANOS))
                System.err.println("[Neutron] Radio playback is still shutting down");
            playback = null;
        }
    }

    @Override public void onKeyPressed(int keyCode) {
        if (keyCode == 0 || keyCode != playStop.get()) return;
        // An alive playback is cancelled, otherwise a new one starts, so a single key toggles
        // playback.
        if (playback != null && playback.isAlive()) playback.cancel();
        else startPlayback();
    }

    @Override public void onTick() {
        // Sent every tick so changes to Volume or Mute apply while the stream plays.
        if (playback != null) playback.setVolume(outputVolume());
    }

    @Override protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        String status = playback == null ? "" : playback.status();
        // An empty status counts as idle. The panel is hidden unless Show When Idle is on, and the
        // label is cleared so a later title scrolls from the start.
        if (status.isEmpty() && !showIdle.isOn()) {
            currentLabel = "";
            return;
        }
        status = status.isEmpty() ? "Stopped" : status;
        HudFormat.Line line = display.row("Radio", status, "status", status);
        String text = line.text();
        boolean playing = playback != null && playback.isPlaying();
        // Semibold is used only while playing with Bold Song Name on; the width measured next
        // depends on this choice.
        HudFont font = style.font(r, playing && boldTitle.isOn() ? r.semibold : r.caption);
        float textWidth = line.width(font);
        // Width is capped at 300 before placement, so long titles overflow the text area and fall
        // to scrolling or an ellipsis.
        float panelWidth = placement.boxWidth(Math.min(300, textWidth + 2 * style.padX()));
        float naturalHeight = font.drawHeight + 2 * style.padY();
        // For example, a drawHeight of 9 with padding 2 gives 13, so the default background height
        // of 24 wins. With the setting off, the panel hugs the text.
        float panelHeight = staticHeight.isOn() ? Math.max(naturalHeight, backgroundHeight.getFloat())
                                                : naturalHeight;
        long now = System.nanoTime();
        // Restart the scroll animation whenever the shown label changes.
        if (!currentLabel.equals(text)) {
            currentLabel = text;
            labelSince = now;
        }
        placement.begin(width, height, panelWidth, panelHeight);
        // The finally makes placement.end run even on the early return below.
        try {
            plate(r, panelWidth, panelHeight);
            float y = style.textY(0, panelHeight, font.drawHeight, style.padY());
            float available = panelWidth - 2 * style.padX();
            if (available <= 0) return;
            // Scrolling needs all three conditions; the last argument is the width hidden beyond
            // the text area.
            if (playing && scrollTitle.isOn() && textWidth > available)
                drawScrollingTitle(r, font, line, y, available, textWidth - available, now);
            else {
                HudFormat.Line fitted = line.ellipsis(font, available);
                display.draw(r, font, fitted,
                    style.textX(0, panelWidth, fitted.width(font), style.padX()), y, color());
            }
        } finally {
            placement.end();
        }
    }

    // Scrolls back and forth at a fixed speed, holding about a second at each end.
    private void drawScrollingTitle(Renderer r, HudFont font, HudFormat.Line line,
                                    float y, float width, float overflow, long now) {
        final float speed = 30;
        float travelSeconds = overflow / speed;
        // Seconds since the label changed, wrapped to a cycle of 2 * travelSeconds + 2. For an
        // overflow of 60, travelSeconds is 2 and the cycle is 6 s. From phase 0 to 1 the distance
        // is negative and clamps to 0, from 1 to 3 it rises from 0 to 60, from 3 to 4 it clamps at
        // 60, and from 4 to 6 it falls back to 0.
        float phase = (now - labelSince) / 1_000_000_000f % (2 * travelSeconds + 2);
        float distance = speed * Math.min(phase - 1, 2 * travelSeconds + 2 - phase);
        float offset = Math.max(0, Math.min(overflow, distance));
        // Clipped to the text area so the shifted line does not draw over the padding.
        r.pushScissor(style.padX(), y, width, font.drawHeight);
        try {
            display.draw(r, font, line, style.padX() - offset, y, color());
        } finally {
            r.popScissor();
        }
    }

    private void startPlayback() {
        // Nothing starts without game access, since the URL file comes from it.
        if (game == null) return;
        // Prevents a second stream while one is still alive.
        if (playback != null && playback.isAlive()) return;
        Path urlFile = game.radioUrlFile();
        String url = streamUrl.get();
        // Needs either a URL or a fallback file. The file is passed even when a URL is set.
        if (url.isEmpty() && urlFile == null) return;
        // The game's class loader is the parent of the loader that holds this class.
        ClassLoader gameLoader = RadioModule.class.getClassLoader().getParent();
        // Built with the current output volume so it starts at the right level before the next
        // tick.
        playback = new RadioPlayback(url, urlFile, gameLoader, outputVolume());
        playback.start();
    }
    /**
     * Mute gives 0 without changing the stored volume; otherwise 50 becomes 0.5.
     */
    private float outputVolume() { return mute.isOn() ? 0f : volume.getFloat() / 100f; }
}
