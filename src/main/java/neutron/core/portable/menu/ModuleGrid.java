/*
 * Lays out module cards in equal-width columns inside a body rectangle, scrolls them, and draws
 * each card with its icon, name, context line, Settings button, optional favourite star and enable
 * switch. Callers supply module data through Model, animation state through Motion and the scroll
 * offset through Scroll, and they receive clickable areas through Hits. draw computes the layout
 * and scroll range, then drawCard draws each card and registers its areas clipped to the body. The
 * scrollbar is drawn after the clip is popped, to the right of the body.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Draws and hit-tests a filtered module card grid with scroll support. */
public final class ModuleGrid
{
    /**
     * Switch track size, shared by drawSwitch and the switch hit area.
     */
    public static final int SWITCH_W = 36;
    public static final int SWITCH_H = 20;
    static final int CARD_HEIGHT = 86;

    private ModuleGrid() {}

    /**
     * Keyed animation store; drawCard keys its values by card id, so two cards share state only
     * when their module names match.
     */
    public interface Motion
    {
        float dt();
        boolean has(String key);
        void set(String key, float value);
        float approach(String key, float target, float speed);
    }

    public interface Scroll
    {
        /**
         * draw passes the scroll range and the frame time and uses the returned value as this
         * frame's scroll offset.
         */
        float update(float maximum, float dt);
    }

    public interface Model<T>
    {
        String name(T module);
        String glyph(T module);
        boolean enabled(T module);
        /**
         * The defaults give no category text, no unavailable reason and no favourites, so a
         * minimal model only supplies the name, glyph, enabled state and the two actions.
         */
        default String category(T module) { return ""; }
        default String unavailable(T module) { return null; }
        default boolean canFavorite() { return false; }
        default boolean favorite(T module) { return false; }
        default void toggleFavorite(T module) {}
        void toggle(T module);
        void settings(T module);
    }

    public interface Hits
    {
        /**
         * Each area carries two actions; drawCard passes the settings action as the second one for
         * every area.
         */
        void add(float x, float y, float w, float h, Runnable left, Runnable right);
    }

    public static <T> void draw(UiFrame frame, UiTheme theme, boolean classic, int onAccent,
                                List<T> filtered, Model<T> model, boolean queryEmpty,
                                PixelRect body, Motion anims, Scroll scroll,
                                Hits hits, float mx, float my, float e)
    {
        final float left = body.x;
        final float width = body.width;
        final float height = body.height;
        final float bodyTop = body.y;
        final float bodyBottom = bodyTop + height;
        final int gap = 10;
        // Cards are at least 166 wide with gaps of 10: a width of 520 gives 530 / 176 = 3 columns
        // of (520 - 20) / 3 ≈ 166.7 each, and a narrow body still gets one column.
        final int columns = Math.max(1, (int) ((width + gap) / (166 + gap)));
        final float cardW = (width - gap * (columns - 1)) / columns;
        final float cardH = CARD_HEIGHT;
        // Ceiling division: 7 modules in 3 columns take 3 rows.
        final int rows = (filtered.size() + columns - 1) / columns;
        // The scroll range is the content height minus the body height: 3 rows give 3 * 96 - 10 =
        // 278, so a 200-high body can scroll 78, and content that fits gives 0.
        final float maximum = Math.max(0.0F, rows * (cardH + gap) - gap - height);
        final float position = scroll.update(maximum, anims.dt());
        // The clip is widened by 2 on each side so the classic outer ring, drawn one pixel outside
        // each card, is not cut off; the finally block pops it even if drawing throws.
        frame.canvas.pushClip(left - 2.0F, bodyTop, width + 4.0F, height);
        try
        {
            if (filtered.isEmpty())
            {
                // queryEmpty picks between an empty category and a search with no hits.
                final String empty = queryEmpty ? "No modules in this category" : "No matching modules";
                frame.centeredText(UiFont.BODY, empty, new PixelRect(left, bodyTop, width,
                        Math.min(height, 104.0F)), Theme.fade(0xFFAAAAAA, e));
            }
            // Rows scrolled fully out of view are skipped: an offset of 100 with 96 per row starts
            // at row 1, which is item 3 with 3 columns.
            final int firstRow = (int) (position / (cardH + gap));
            for (int i = firstRow * columns; i < filtered.size(); i++)
            {
                final float cardY = bodyTop + (i / columns) * (cardH + gap) - position;
                // Card tops only grow with i, so the first card starting below the body ends the
                // loop.
                if (cardY >= bodyBottom) break;
                drawCard(frame, theme, classic, onAccent, model, hits, bodyTop, bodyBottom,
                        anims, filtered.get(i), left + (i % columns) * (cardW + gap),
                        cardY, cardW, cardH, mx, my, e);
            }
        }
        finally
        {
            frame.canvas.popClip();
        }
        drawScrollbar(frame.canvas, theme, classic, left + width + 10.0F, bodyTop,
                height, maximum, position, e);
    }

    private static <T> void drawCard(UiFrame frame, UiTheme theme, boolean classic, int onAccent,
                                     Model<T> model, Hits hits, float bodyTop, float bodyBottom,
                                     Motion anims, T module, float left, float top, float width,
                                     float height, float mx, float my, float e)
    {
        final String id = "tile:" + model.name(module);
        final float radius = theme.tileRadius;
        // Hover also requires the pointer to be inside the body, so a card partly scrolled out of
        // view is not hovered through its clipped region.
        final boolean over = my >= bodyTop && my < bodyBottom && mx >= left && mx < left + width
                && my >= top && my < top + height;
        final float hover = hover(anims, id, over);
        final String unavailable = model.unavailable(module);
        // An unavailable module animates its switch to off even when it is enabled.
        final float enabled = anims.approach("switch:" + id,
                unavailable == null && model.enabled(module) ? 1 : 0, 20);
        final Canvas r = frame.canvas;
        if (classic)
        {
            r.ring(left - 1, top - 1, width + 2, height + 2, radius + 1, 2,
                    Theme.fade(Theme.alpha(theme.accent, 0.14F), e * enabled));
            final int fill = Theme.mix(theme.tile, theme.accent, 0.045F * enabled);
            r.rounded(left, top, width, height, radius, Theme.fade(Theme.mix(fill, 0xFFFFFFFF, 0.05F * hover), e));
            final int border = Theme.mix(theme.border, theme.accent, 0.78F * enabled);
            r.ring(left, top, width, height, radius, 1, Theme.fade(border, e));
        }
        else
        {
            r.rounded(left, top, width, height, radius, Theme.fade(theme.tile, e));
            r.rounded(left, top, width, height, radius, Theme.fade(0x0AFFFFFF, e * hover));
            r.ring(left, top, width, height, radius, 1, Theme.fade(theme.border, e));
        }
        final PixelRect icon = new PixelRect(left + 10, top + 9, 33, 33);
        r.rounded(icon.x, icon.y, icon.width, icon.height, 6, Theme.fade(Theme.alpha(theme.accent, 0.12F), e));
        frame.centeredText(UiFont.CARD_ICON, model.glyph(module), icon, Theme.fade(theme.accent, e));
        final float textX = left + 51;
        final float textWidth = width - 58;
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, model.name(module), textWidth),
                textX, top + 18.5F, Theme.fade(0xFFFFFFFF, e));
        // The unavailable reason replaces the category line.
        final String context = unavailable == null ? model.category(module) : unavailable;
        frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, context, textWidth),
                textX, top + 35, Theme.fade(0xFFAAAAAA, e));
        if (width > 18) r.rect(left + 9, top + 49, width - 18, 1, Theme.fade(theme.border, e));
        final Runnable settings = () -> model.settings(module);
        final float switchX = left + width - SWITCH_W - 10;
        final float switchY = top + 57;
        // The Settings button is at most 74 wide and shrinks with the card to leave room for the
        // switch and, when present, the star. A 120-wide card with favourites gets 28, and one 92
        // wide or less hides the button.
        final float settingsW = Math.min(74.0F, Math.max(0.0F, width - (model.canFavorite() ? 92.0F : 56.0F)));
        final PixelRect action = new PixelRect(left + 9, top + 54, settingsW, 27.0F);
        if (settingsW > 0.0F)
        {
            if (action.contains(mx, my))
            {
                r.rounded(action.x, action.y, action.width, action.height, 6,
                        Theme.fade(0x0AFFFFFF, e));
            }
            frame.centeredLabel(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, "Settings", settingsW - 8.0F),
                    action, Theme.fade(0xFFFFFFFF, e));
        }
        if (model.canFavorite())
        {
            final PixelRect favorite = new PixelRect(switchX - 32, top + 54, 25, 27);
            drawFavorite(frame, favorite, theme, model.favorite(module), favorite.contains(mx, my), e);
            // The star's second action opens settings, like every other area on the card.
            clippedHit(hits, bodyTop, bodyBottom, favorite.x, favorite.y,
                    favorite.width, favorite.height, () -> model.toggleFavorite(module), settings);
        }
        if (unavailable == null)
        {
            drawSwitch(r, theme, classic, onAccent, switchX, switchY, enabled, e);
            // The switch hit area extends 4 beyond the track on every side.
            clippedHit(hits, bodyTop, bodyBottom, switchX - 4, switchY - 4,
                    SWITCH_W + 8, SWITCH_H + 8, () -> model.toggle(module), settings);
        }
        // The whole-card area is registered last and opens settings with either action.
        clippedHit(hits, bodyTop, bodyBottom, left, top, width, height, settings, settings);
    }

    private static float hover(Motion anims, String part, boolean over)
    {
        final String key = "hover:" + part;
        // Seeds the key at 0 when it is absent, so a new card starts unhovered.
        if (!anims.has(key)) anims.set(key, 0);
        return anims.approach(key, over ? 1 : 0, 22);
    }

    private static void clippedHit(Hits hits, float bodyTop, float bodyBottom, float x,
                                   float y, float w, float h, Runnable left, Runnable right)
    {
        // Hit areas are trimmed to the body, so the scrolled-out part of a card cannot be clicked:
        // an 86-high card starting 30 above the body keeps its lower 56.
        final float start = Math.max(y, bodyTop);
        final float end = Math.min(y + h, bodyBottom);
        if (start < end) hits.add(x, start, w, end - start, left, right);
    }

    public static void drawSwitch(Canvas r, UiTheme theme, boolean classic, int onAccent,
                                  float x, float y, float amount, float e)
    {
        final int offTrack = classic ? 0x24FFFFFF : 0xFF495360;
        final int onTrack = classic ? theme.accent
                : Theme.mix(theme.accent, 0xFF000000, 0.18F);
        // In classic style the knob blends toward onAccent as the switch turns on.
        final int knob = classic ? Theme.mix(0xFFFFFFFF, onAccent, amount) : 0xFFFFFFFF;
        r.rounded(x, y, SWITCH_W, SWITCH_H, 999,
                Theme.fade(Theme.mix(offTrack, onTrack, amount), e));
        // The 14-wide knob starts 3 in and travels 16, so at amount 1 it sits 3 from the right
        // edge of the 36-wide track.
        r.rounded(x + 3 + 16 * amount, y + 3, 14, 14, 999, Theme.fade(knob, e));
    }

    static void drawFavorite(UiFrame frame, PixelRect bounds, UiTheme theme,
                             boolean selected, boolean hovered, float opacity)
    {
        // The background appears only when hovered or selected, and selected uses the accent tint.
        if (hovered || selected)
        {
            frame.canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6,
                    Theme.fade(selected ? Theme.alpha(theme.accent, 0.16F)
                            : 0x0AFFFFFF, opacity));
        }
        frame.centeredText(UiFont.ACTION_ICON, "\uf005", bounds,
                Theme.fade(selected ? theme.accent : 0xFFAAAAAA, opacity));
    }
    public static void drawScrollbar(Canvas r, UiTheme theme, boolean classic, float x,
                                     float bodyTop, float height, float maximum,
                                     float position, float e)
    {
        // Nothing is drawn when there is nothing to scroll or the body is shorter than the minimum
        // thumb.
        if (maximum <= 0.0F || height < 12.0F) return;
        // Thumb length is the visible share of the content, at least 12: a height of 200 and a
        // range of 78 give 40000 / 278 ≈ 144.
        final float thumb = Math.max(12.0F, height * height / (height + maximum));
        final float width = classic ? 2.0F : 3.0F;
        r.rounded(x, bodyTop, width, height, width / 2, Theme.fade(0x14FFFFFF, e));
        // The thumb's top moves across the free track (height - thumb) in proportion to position /
        // maximum.
        r.rounded(x, bodyTop + (height - thumb) * position / maximum, width, thumb,
                width / 2, Theme.fade(classic ? 0xFFAAAAAA : theme.accent, e));
    }
}
