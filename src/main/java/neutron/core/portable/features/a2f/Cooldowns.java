/*
 * Times item cooldowns from the use events of an ItemUseFeed. A use of an item with a known
 * cooldown starts (or restarts) its timer; the HUD lists the running timers, one row per item,
 * oldest first, and drops each when it ends. Timers are cleared when the feed's session object
 * changes or the feature is disabled.
 */
package neutron.core.portable.features.a2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ItemUseFeed;

/** Cooldowns — remaining cooldown time of recently used items. */
final class Cooldowns extends HudFeature {
    /** Cooldown after use, in ticks of 50 ms, of the items the game gives one. */
    private static final Map<String, Integer> TICKS = Map.of("minecraft:ender_pearl", 20,
            "minecraft:chorus_fruit", 20, "minecraft:wind_charge", 10, "minecraft:goat_horn", 140);
    private final ItemUseFeed feed;
    /** End time in System.nanoTime units per item id, in the order the timers started. */
    private final Map<String, Long> ends = new LinkedHashMap<>();
    private Object session;

    Cooldowns(ItemUseFeed feed) {
        super("Cooldowns", ItemUseFeed.class, Plate.STANDARD, HudLayout.Anchor.TOP_LEFT, 24, 120, 4, 30, 8, 5,
                true, "", "{name} {value}", 13);
        this.feed = feed;
    }

    @Override public void enable() { feed.setUseListener(this::used); }

    @Override public void disable() {
        feed.setUseListener(null);
        ends.clear();
    }

    @Override public void tick() { sync(); }

    private void sync() {
        Object current = feed.session();
        if (current != session) { session = current; ends.clear(); }
    }

    private void used(String id) {
        sync();
        Integer ticks = TICKS.get(id);
        if (ticks == null) return;
        // Removing first moves a restarted timer to the end.
        ends.remove(id);
        ends.put(id, System.nanoTime() + ticks * 50_000_000L);
    }

    @Override public void hud(Canvas c, Frame f) {
        placement.clearMeasurement();
        sync();
        long now = System.nanoTime();
        ends.values().removeIf(end -> end <= now);
        if (ends.isEmpty()) return;
        List<Line> rows = new ArrayList<>();
        float widest = 0;
        for (Map.Entry<String, Long> timer : ends.entrySet()) {
            // Remaining time in tenths of a second, e.g. 0.75 s left shows "0.8s".
            String left = String.format(Locale.ROOT, "%.1fs", (timer.getValue() - now) / 1e9);
            Line row = format("", left, SubtitleHistory.label(timer.getKey()), null, null, false, false);
            row.fit(c, placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * padX());
            rows.add(row);
            widest = Math.max(widest, row.width(c));
        }
        float text = lineHeight(c), width = placement.layoutWidth((float) Math.ceil(widest) + 2 * padX());
        float height = rows.size() * (text + 2) - 2 + 2 * padY();
        panel(c, f, width, height, () -> {
            for (int i = 0; i < rows.size(); i++)
                rows.get(i).draw(c, textX(0, width, rows.get(i).width(c), padX()), padY() + i * (text + 2));
        });
    }
}
