/*
 * Lays out the Interface page as a vertical stack in a scrollable body. The stack is a menu-window
 * row with a reset button, the scale setting, a preset row, the other settings and then the
 * developer panel. contentHeight must add up the same rows and gaps that draw steps through, or
 * scrolling would stop early or late. All widgets are drawn through Controls, so the frontend
 * supplies the visuals and this class supplies only the geometry.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.function.ToIntFunction;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

/** Core-owned Interface page layout and panel chrome shared by Neutron frontends. */
public final class InterfacePage {
    public static final String RESET_WINDOW = "Reset window";

    private static final float TOOL_ROW = 48f;
    private static final float ROW_GAP = 8f;

    private InterfacePage() {
    }

    public static PixelRect body(PixelRect window, float bottom) {
        // The body is at most 600 wide, with 20-pixel margins on each side, centred, and starts 60
        // below the window top. For example, a 500-wide window gives a 460-wide body.
        float width = Math.max(0f, Math.min(600f, window.width - 40f));
        float top = window.y + 60f;
        return new PixelRect(window.x + (window.width - width) / 2f, top, width, Math.max(0f, bottom - top));
    }

    public static <S> float contentHeight(S scale, List<S> settings, ToIntFunction<S> height,
                                          DeveloperSettings developer, float width) {
        // This counts two tool rows and the scale row, plus three gaps: one after each tool row
        // and one after scale.
        float total = TOOL_ROW * 2f + height.applyAsInt(scale) + ROW_GAP * 3f;
        for (S setting : settings) total += height.applyAsInt(setting) + ROW_GAP;
        return total + developer.height(width);
    }

    public static <S> void draw(UiFrame frame, PixelRect body, float scroll, String preset, int textColor,
                                S scale, List<S> settings, ToIntFunction<S> height, Runnable resetWindow,
                                DeveloperSettings developer, Controls<S> controls) {
        // Clipping to the body cuts rows that are partly scrolled out at its edge.
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            float right = body.x + body.width;
            if (visible(body, y, TOOL_ROW)) {
                controls.plate(new PixelRect(body.x, y, body.width, TOOL_ROW));
                // The reset button takes at most 148 pixels or 55% of the width, and the title
                // gets the rest minus margins.
                float buttonWidth = Math.min(148f, body.width * 0.55f);
                frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, "Menu window", body.width - buttonWidth - 36f),
                        body.x + 14f, y + 24f, textColor);
                controls.action(RESET_WINDOW, new PixelRect(right - buttonWidth - 14f, y + 10f, buttonWidth, 28f),
                        false, resetWindow);
            }
            y += TOOL_ROW + ROW_GAP;

            int scaleHeight = height.applyAsInt(scale);
            settingRow(body, y, scaleHeight, scale, controls);
            y += scaleHeight + ROW_GAP;

            if (visible(body, y, TOOL_ROW)) {
                controls.plate(new PixelRect(body.x, y, body.width, TOOL_ROW));
                String label = "Custom".equals(preset) ? "Preset \u00b7 Custom" : "Preset";
                UiFont font = UiFont.BODY;
                frame.text(font, frame.ellipsis(font, label, body.width - 188f), body.x + 14f,
                        y + (TOOL_ROW - frame.canvas.lineHeight(font.face, font.size)) / 2f, textColor);
                // The two 72-wide preset buttons are right-aligned with a 6-pixel gap between them
                // (right-164 to right-92, then right-86).
                controls.preset("Modern", new PixelRect(right - 164f, y + 10f, 72f, 28f), "Modern".equals(preset));
                controls.preset("Classic", new PixelRect(right - 86f, y + 10f, 72f, 28f), "Classic".equals(preset));
            }
            y += TOOL_ROW + ROW_GAP;

            for (S setting : settings) {
                // Once a row would start below the body, no later row can be visible. This also
                // leaves y too low for the developer panel to draw.
                if (y >= body.y + body.height) break;
                int h = height.applyAsInt(setting);
                settingRow(body, y, h, setting, controls);
                y += h + ROW_GAP;
            }

            float developerHeight = developer.height(body.width);
            // The panel is drawn only when it has height and overlaps the body vertically.
            if (developerHeight > 0f && y < body.y + body.height && y + developerHeight > body.y) {
                PixelRect box = new PixelRect(body.x, y, body.width, developerHeight);
                controls.plate(box);
                // Developer buttons use the same action control as the reset button.
                developer.draw(frame, box, textColor, controls::action);
            }
        });
    }

    /**
     * True when any part of the span lies inside the body vertically.
     */
    private static boolean visible(PixelRect body, float y, float height) {
        return y + height > body.y && y < body.y + body.height;
    }

    private static <S> void settingRow(PixelRect body, float y, int height, S setting, Controls<S> controls) {
        if (!visible(body, y, height)) return;
        controls.plate(new PixelRect(body.x, y, body.width, height));
        // The plate spans the full width, while the setting itself is inset 14 pixels on each
        // side.
        controls.setting(setting, new PixelRect(body.x + 14f, y, Math.max(0f, body.width - 28f), height));
    }

    public interface Controls<S> {
        void plate(PixelRect box);
        void preset(String label, PixelRect bounds, boolean selected);
        void setting(S setting, PixelRect bounds);
        void action(String label, PixelRect bounds, boolean selected, Runnable action);
    }
}
