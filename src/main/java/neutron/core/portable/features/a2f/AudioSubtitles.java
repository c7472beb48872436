/*
 * Portable version of the Audio Subtitles HUD, driven by a SubtitleFeed. enable installs a
 * listener that puts each reported sound into a SubtitleHistory with a timestamp, and disable
 * removes the listener and reports a null world. tick and hud report the feed's current world
 * first. hud measures all rows, then gives placement.draw the total size and a callback that draws
 * the rows with 2px gaps, fades text in 3-second units and places each arrow left or right by
 * direction.
 */
package neutron.core.portable.features.a2f;

import java.util.ArrayList;
import java.util.List;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.SubtitleFeed;

/**
 * The Audio Subtitles HUD, written against {@link SubtitleFeed}.
 *
 * <p>Draws the most recent sounds in a small box at a chosen region of the
 * screen. Each row names the sound and, when known, a directional arrow.
 * Older entries fade out.
 *
 * <p>It subscribes to the feed only while enabled, and clears its history
 * when it is switched off.
 */
final class AudioSubtitles extends HudFeature {
    private final SubtitleFeed feed;
    private final SubtitleHistory history = new SubtitleHistory();

    AudioSubtitles(SubtitleFeed feed) {
        super("Audio Subtitles", SubtitleFeed.class, HudFeature.Plate.BYTE_COUNTER,
            HudLayout.Anchor.BOTTOM_RIGHT, -12, -32, 80, 80, 8, 5, true, "", "{label}{value}", 13);
        this.feed = feed;
        // These calls set this feature's defaults: no text shadow, background opacity 204 and
        // square corners.
        define("Text Shadow", false);
        define("Background Opacity", 204);
        define("Corner Radius", 0);
    }

    @Override public void enable() {
        // The feed supplies the id, the display name and the position; the world is reported
        // before the entry is added.
        feed.setListener((soundId, name, position) -> {
            history.updateWorld(feed.world());
            history.add(soundId, name, position, System.nanoTime());
        });
    }

    @Override public void disable() {
        // Passing null detaches the listener, so no sounds are recorded while the feature is off.
        feed.setListener(null);
        history.updateWorld(null);
    }

    @Override public void tick() {
        history.updateWorld(feed.world());
    }

    @Override public void hud(Canvas c, Frame f) {
        placement.clearMeasurement();
        history.updateWorld(feed.world());
        long now = System.nanoTime();
        // The active entries are copied into a list so the draw callback can read them by index.
        List<SubtitleHistory.Entry> entries = new ArrayList<>(history.active(now));
        if (entries.isEmpty()) return;
        double[] listener = feed.position();
        // Without a listener position no directions can be worked out, so nothing is drawn.
        if (listener == null) return;
        float yaw = feed.yaw();

        float arrowWidth = (float) Math.ceil(Math.max(width(c, "<"), width(c, ">")));
        float inset = padX() + arrowWidth + 4f;
        // The same cap applies as in the module: at most 260, the box width (unbounded by default)
        // or the pixel width divided by scale, minus both insets.
        float maxTextWidth = Math.min(260f,
            Math.min(placement.boxWidth(Float.POSITIVE_INFINITY), (float) (f.pixelWidth() / placement.scale()))
                - 2f * inset);
        Line[] titles = new Line[entries.size()];
        Line[] arrows = new Line[entries.size()];
        float widest = 0;
        for (int i = 0; i < titles.length; i++) {
            SubtitleHistory.Entry entry = entries.get(i);
            int direction = entry.direction(listener, yaw);
            String arrow = direction < 0 ? "<" : direction > 0 ? ">" : "";
            // Each arrow is its own Line in the "Color" colour so it can be drawn at the row edge
            // apart from the title.
            arrows[i] = new Line();
            arrows[i].add(arrow, color("Color"));
            titles[i] = format("", entry.name, entry.name, "direction", arrow, false, false);
            titles[i].fit(c, maxTextWidth);
            widest = Math.max(widest, titles[i].width(c));
        }
        float width = placement.layoutWidth((float) Math.ceil(widest) + 2f * inset);
        float rowHeight = lineHeight(c) + 2f * padY();

        // Total height is the row count times rowHeight plus a 2px gap, minus the last gap.
        placement.draw(c, f, width, entries.size() * (rowHeight + 2f) - 2f, () -> {
            for (int i = 0; i < titles.length; i++) {
                float y = i * (rowHeight + 2f);
                // The background is always drawn with rounded, using this radius even when it is
                // 0.
                float radius = number("Corner Radius", 0, 32, 1);
                if (on("Background"))
                    c.rounded(
                        0, y, width, rowHeight, radius,
                        alpha(color("Background Color"), number("Background Opacity", 0, 255, 1) / 255f));
                if (on("Border"))
                    c.ring(
                        0, y, width, rowHeight, radius, number("Border Thickness", 0.5, 3, 0.5),
                        alpha(color("Border Color"), number("Border Opacity", 0, 255, 1) / 255f));
                SubtitleHistory.Entry entry = entries.get(i);
                // At 1.5 s old the fade is 1 - 0.7 * 0.5 = 0.65.
                float fade = 1f - 0.70f * (now - entry.time) / 3_000_000_000f;
                // The title is placed within the area between the two insets.
                titles[i].draw(c, textX(inset, width - 2f * inset, titles[i].width(c), inset),
                    textY(y, rowHeight, lineHeight(c), y + padY()), fade);
                boolean left = entry.direction(listener, yaw) < 0;
                // Every non-negative direction uses the right slot, and for zero the arrow line
                // holds an empty string.
                arrows[i].draw(c, left ? padX() : width - padX() - arrowWidth, y + padY(), fade);
            }
        });
    }
}
