/*
 * Draws the boss bars in place of the host's own. enable installs this feature as the feed's
 * renderer and disable hands the bars back with null. Each bar is a name line above a 5px track
 * filled to its progress in Bar Color, stacked 4px apart inside one panel at the placement.
 */
package neutron.core.portable.features.a2f;

import java.util.List;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.BossFeed;

/** Bossbar — the boss bars as a movable, restyled HUD panel. */
final class Bossbar extends HudFeature implements BossFeed.Renderer {
    private static final float BAR_HEIGHT = 5, GAP = 4;
    private final BossFeed feed;

    Bossbar(BossFeed feed) {
        super("Bossbar", BossFeed.class, Plate.STANDARD, HudLayout.Anchor.TOP, 0, 12, 50, 2, 0, 0, false,
                "", "{value}", 13);
        this.feed = feed;
        // Names sit centred over their bars, as the host draws them.
        define("Center Text Horizontally", true);
        define("Bar Color", 0xFFFF55FF);
    }

    @Override public void enable() { feed.setRenderer(this); }

    @Override public void disable() { feed.setRenderer(null); }

    @Override public void draw(Canvas c, Frame frame, List<BossFeed.Bar> bars) {
        placement.clearMeasurement();
        if (bars.isEmpty()) return;
        // The panel is Background Width wide (182 by default, the host's bar width) and the track
        // fills it inside the padding.
        float width = placement.boxWidth(182), track = width - 2 * padX(), text = lineHeight(c);
        float row = text + 2 + BAR_HEIGHT;
        Line[] names = new Line[bars.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = format("", bars.get(i).name, null, null, null, false, false);
            names[i].fit(c, track);
        }
        float height = names.length * (row + GAP) - GAP + 2 * padY();
        panel(c, frame, width, height, () -> {
            int fill = color("Bar Color");
            for (int i = 0; i < names.length; i++) {
                float y = padY() + i * (row + GAP);
                names[i].draw(c, textX(0, width, names[i].width(c), padX()), y);
                // Progress outside 0–1 is clamped; the empty part of the track is the bar colour at
                // 30 percent.
                float progress = Math.max(0, Math.min(1, bars.get(i).progress));
                c.rect(padX(), y + text + 2, track, BAR_HEIGHT, alpha(fill, 0.3f));
                if (progress > 0) c.rect(padX(), y + text + 2, track * progress, BAR_HEIGHT, fill);
            }
        });
    }
}
