/*
 * Draws the left navigation rail for settings-style menus and works out where page content sits
 * beside it. The rail is a fixed 134-wide panel with a title, category rows that shrink to share
 * the height, and optional link rows pinned to the bottom under a divider. fits uses the same
 * constants as draw to tell callers whether the rail plus a minimum content size will fit. content
 * and settingsContent return the area to the right of the rail. footer instead draws the links as
 * a horizontal strip of buttons, for layouts without a rail.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Section navigation rail and shared page-content geometry for settings-style menu surfaces. */
public final class MenuRail {
    /**
     * Rail width; content begins this much plus GAP to the right of the body's left edge.
     */
    private static final int WIDTH = 134;
    private static final int GAP = 16;
    /**
     * Height reserved for the title above the first row.
     */
    private static final int HEADING = 36;
    private static final int ROW = 28;
    private static final int PAD = 8;
    /**
     * Smallest per-entry row height that fits will accept.
     */
    private static final int MIN_ROW = 21;
    private static final int LINK_ROW = 25;
    private static final int LINK_GAP = 12;

    public enum Link {
        INTERFACE("Interface"),
        VIDEO("Video settings"),
        COSMETICS("Cosmetics"),
        EMOTES("Emotes"),
        PROFILES("Profiles"),
        ACCOUNTS("Accounts");

        final String label;

        Link(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static boolean dedicatedModule(String name) {
            return COSMETICS.label.equals(name) || EMOTES.label.equals(name);
        }

        /**
         * Interface is always first and Accounts always last; the others keep enum order when
         * enabled.
         */
        public static List<Link> available(boolean video, boolean cosmetics,
                                           boolean emotes, boolean profiles) {
            List<Link> result = new ArrayList<>();
            result.add(INTERFACE);
            if (video) result.add(VIDEO);
            if (cosmetics) result.add(COSMETICS);
            if (emotes) result.add(EMOTES);
            if (profiles) result.add(PROFILES);
            result.add(ACCOUNTS);
            return result;
        }
    }

    private MenuRail() {}

    public static boolean fits(float width, float height, float contentMinimum, int entries) {
        return fits(width, height, contentMinimum, entries, 0);
    }

    public static boolean fits(float width, float height, float contentMinimum, int entries, int links) {
        // Example: 3 entries and 2 links need a height of 36 + 63 + 8 + (50 + 12) = 169, and a
        // width of 150 plus the content minimum.
        return width >= WIDTH + GAP + contentMinimum
                && height >= HEADING + MIN_ROW * entries + PAD + linkHeight(links);
    }

    public static PixelRect content(PixelRect body) {
        return new PixelRect(body.x + WIDTH + GAP, body.y,
                body.width - WIDTH - GAP, body.height);
    }

    /** Centers content at most 600 wide within the available space. */
    public static PixelRect settingsContent(PixelRect body, boolean rail) {
        PixelRect space = rail ? content(body) : body;
        float width = Math.min(600f, space.width);
        // Centres a column at most 600 wide, and narrower spaces use their full width.
        return new PixelRect(space.x + (space.width - width) / 2f, space.y, width, space.height);
    }

    public static PixelRect draw(UiFrame ui, UiTheme theme, PixelRect body, String title,
                                 List<String> entries, Predicate<String> active,
                                 BiConsumer<PixelRect, String> register,
                                 float mx, float my, float opacity) {
        // Draws with no links, so all the rail below the title goes to entries.
        return draw(ui, theme, body, title, entries, active, register, Collections.emptyList(),
                (bounds, label) -> {}, mx, my, opacity);
    }

    public static PixelRect draw(UiFrame ui, UiTheme theme, PixelRect body, String title,
                                 List<String> entries, Predicate<String> active,
                                 BiConsumer<PixelRect, String> register, List<Link> links,
                                 BiConsumer<PixelRect, Link> registerLink,
                                 float mx, float my, float opacity) {
        Canvas c = ui.canvas;
        c.rounded(body.x, body.y, WIDTH, body.height, theme.tileRadius,
                Theme.fade(theme.window, opacity));
        c.ring(body.x, body.y, WIDTH, body.height, theme.tileRadius, 1f,
                Theme.fade(theme.border, opacity));
        ui.textCenteredY(UiFont.SEMIBOLD, title, body.x + 14f, body.y + 20f,
                Theme.fade(0xFFAAAAAA, opacity));
        // Rows are 28 high at most; otherwise the space left after the title, padding and links is
        // shared equally. For example, 200 tall with 2 links and 5 entries gives (200-36-8-62)/5 =
        // 18.8. Using at least 1 as the divisor avoids dividing by zero when there are no entries.
        float rowHeight = Math.min(ROW, (body.height - HEADING - PAD - linkHeight(links.size()))
                / Math.max(1, entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i);
            // Each row leaves 3 pixels of spacing below it.
            PixelRect row = new PixelRect(body.x + PAD, body.y + HEADING + i * rowHeight,
                    WIDTH - PAD * 2, rowHeight - 3f);
            // A null entry becomes the "All modules" row and is passed as null to active and
            // register.
            row(ui, theme, row, label == null ? "All modules" : label, active.test(label),
                    mx, my, opacity);
            register.accept(row, label);
        }
        // Links stack from the bottom padding, so they stay pinned to the foot of the rail.
        float linkTop = body.y + body.height - PAD - links.size() * LINK_ROW;
        if (!links.isEmpty()) {
            // The divider sits in the middle of the gap above the first link.
            c.rect(body.x + PAD, linkTop - LINK_GAP / 2f, WIDTH - PAD * 2, 1f,
                    Theme.fade(theme.border, opacity));
        }
        for (Link link : links) {
            PixelRect bounds = new PixelRect(body.x + PAD, linkTop,
                    WIDTH - PAD * 2, LINK_ROW - 2f);
            row(ui, theme, bounds, link.label, false, mx, my, opacity);
            registerLink.accept(bounds, link);
            linkTop += LINK_ROW;
        }
        // Returns the area beside the rail so that callers can draw the page next.
        return content(body);
    }

    private static int linkHeight(int links) {
        // No links take no space; otherwise each link row counts plus one gap for the divider.
        return links == 0 ? 0 : links * LINK_ROW + LINK_GAP;
    }

    private static void row(UiFrame ui, UiTheme theme, PixelRect row, String name,
                            boolean current, float mx, float my, float opacity) {
        Canvas c = ui.canvas;
        // The active row gets an accent tint and a hovered row gets a faint white wash.
        if (current || row.contains(mx, my)) {
            int shade = current ? Theme.alpha(theme.accent, 0.16f) : 0x0AFFFFFF;
            c.rounded(row.x, row.y, row.width, row.height, 6f, Theme.fade(shade, opacity));
        }
        if (current) {
            // A thin accent bar on the left edge marks the active row.
            c.rounded(row.x + 2f, row.y + 6f, 2f, row.height - 12f, 1f,
                    Theme.fade(theme.accent, opacity));
        }
        ui.textCenteredY(UiFont.LABEL, ui.ellipsis(UiFont.LABEL, name, row.width - 16f), row.x + 12f,
                row.y + row.height / 2f,
                Theme.fade(current ? theme.accent : 0xFFFFFFFF, opacity));
    }

    public static float footer(UiFrame ui, UiTheme theme, PixelRect body, List<Link> links,
                               BiConsumer<PixelRect, Link> register, float mx, float my,
                               float opacity) {
        float y = body.y + body.height - 30f;
        // Buttons are equal width with 6-pixel gaps; for example, 400 wide with 4 links gives
        // (400-18)/4 = 95.5 each.
        float width = (body.width - (links.size() - 1) * 6) / links.size();
        float x = body.x;
        for (Link link : links) {
            PixelRect bounds = new PixelRect(x, y, width, 30f);
            ui.canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6f,
                    Theme.fade(theme.tile, opacity));
            ui.canvas.ring(bounds.x, bounds.y, bounds.width, bounds.height, 6f, 1f,
                    Theme.fade(theme.border, opacity));
            // Below 100 pixels of width, the Video link shortens its label.
            String name = width < 100 && link == Link.VIDEO ? "Video" : link.label;
            row(ui, theme, bounds, name, false, mx, my, opacity);
            register.accept(bounds, link);
            x += width + 6f;
        }
        // Returns a y 10 pixels above the strip, for laying out content above it.
        return y - 10f;
    }
}
