/*
 * Counts the time spent connected, per server (the peer address, or "singleplayer"), and shows the
 * stored total of the current server plus this run's time. Each tick adds the time since the
 * previous tick to the server it was spent on. The deltas go to a PlaytimeStore file under the
 * game directory: the first tick loads the stored totals, later flushes run once a minute and when
 * the server changes, and disable hands over the last batch with retire.
 */
package neutron.core.portable.features.n2s;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.PlaytimeAccess;

/** Play time on the current server. */
final class Playtime extends Panel {
    private static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toNanos(1);

    private final GameAccess game;
    private final PlaytimeAccess access;
    private PlaytimeStore store;
    /** Milliseconds counted this run per server, saved or not. */
    private final Map<String, Long> session = new HashMap<>();
    /** Milliseconds not yet handed to the store. */
    private final Map<String, Long> unsaved = new HashMap<>();
    private String key;
    /** nanoTime of the last counted tick; zero while nothing is counted. */
    private long last;
    private long flushed;

    Playtime(GameAccess game, PlaytimeAccess access) {
        super("Playtime", PlaytimeAccess.class, Plate.STANDARD, HudLayout.Anchor.TOP_LEFT, 24, 160,
                4, 30, 8, 5, -1, "{label} {value}");
        this.game = game;
        this.access = access;
    }

    /** The server being played on, or null while not connected. */
    private String server() {
        if (access.connection() == null || !game.isInWorld()) return null;
        return game.isSingleplayer() ? "singleplayer" : access.peerAddress();
    }

    private void count(long now) {
        if (key == null || last == 0) return;
        long millis = TimeUnit.NANOSECONDS.toMillis(now - last);
        last += TimeUnit.MILLISECONDS.toNanos(millis);
        session.merge(key, millis, Long::sum);
        unsaved.merge(key, millis, Long::sum);
    }

    @Override public void tick() {
        long now = System.nanoTime();
        count(now);
        String next = server();
        boolean moved = next == null ? key != null : !next.equals(key);
        key = next;
        last = next == null ? 0 : moved ? now : last;
        if (store == null) {
            Path directory = access.gameDirectory();
            if (directory == null) return;
            store = new PlaytimeStore(directory.resolve("neutron").resolve("playtime.json"));
        }
        if (flushed == 0 || moved || now - flushed >= FLUSH_INTERVAL) {
            store.flush(unsaved);
            unsaved.clear();
            flushed = now;
        }
    }

    @Override public void disable() {
        count(System.nanoTime());
        if (store != null) store.retire(unsaved);
        unsaved.clear();
        key = null;
        last = 0;
        flushed = 0;
    }

    /** The stored total of the current server plus this run's time, or -1 while not connected. */
    long totalMillis() {
        if (key == null) return -1;
        Long previous = store == null ? null : store.previousMillis(key);
        return (previous == null ? 0 : previous) + session.getOrDefault(key, 0L);
    }

    static String clock(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    @Override void draw(Canvas r, Frame frame) {
        long millis = totalMillis();
        if (millis < 0) return;
        String value = clock(millis);
        HudFont font = font(r, UiFont.VALUE);
        HudFormat.Line line = format.row("Playtime", value, "time", value);
        float w = placement.layoutWidth(line.width(font) + 2 * padX()), h = font.drawHeight + 2 * padY();
        placement.draw(r, frame, w, h, () -> {
            plate(r, w, h);
            HudFormat.Line fit = line.ellipsis(font, w - 2 * padX());
            format.draw(r, font, fit, textX(0, w, fit.width(font), padX()),
                    textY(0, h, font.drawHeight, padY()), color());
        });
    }
}
