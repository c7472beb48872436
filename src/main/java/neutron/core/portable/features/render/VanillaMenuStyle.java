/*
 * Paints vanilla menu parts through a MenuStyleAccess port in the colours of the current UiTheme.
 * configure reads five flags from a settings map, enable registers this as the port's painter, and
 * disable unregisters it and drops hover state. draw rejects disabled parts and empty geometry,
 * works out an eased hover amount for buttons and labels, then draws inside a transform scaled by
 * the GUI scale, so shapes are given in local GUI units. It returns false for any part it leaves
 * undrawn.
 */
package neutron.core.portable.features.render;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import neutron.core.features.menustyle.MenuLabels;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MenuStyleAccess;

/** Draws supported vanilla controls with the current Neutron theme. */
final class VanillaMenuStyle extends RenderFeature implements MenuStyleAccess.Painter {
    private static final String LABEL_FACE = "tile-name";
    private final MenuStyleAccess port;
    private final Supplier<UiTheme> theme;
    private final Map<Object, Hover> hovers = new WeakHashMap<>();
    /**
     * Being plain booleans, these flags are false until configure runs, so before that accepts
     * refuses every part.
     */
    private boolean buttons, backgrounds, lists, fields, font;

    VanillaMenuStyle(MenuStyleAccess port, Supplier<UiTheme> theme) {
        super("Menu Style", MenuStyleAccess.class);
        this.port = port;
        this.theme = theme;
    }

    @Override public void configure(Map<String, Object> v) {
        buttons = flag(v, "Buttons", true);
        backgrounds = flag(v, "Backgrounds", true);
        lists = flag(v, "Lists", true);
        fields = flag(v, "Text Fields", true);
        font = flag(v, "Use Neutron Font", true);
    }

    @Override public void enable() { port.setPainter(this); }

    @Override public void disable() { port.setPainter(null); hovers.clear(); }

    @Override public boolean accepts(MenuStyleAccess.Part part) {
        return switch (part) {
            case BUTTON, KNOB -> buttons;
            case LABEL -> buttons && font;
            case BACKGROUND, SCRIM -> backgrounds;
            case LIST, STRIP -> lists;
            // Every remaining part, including the FIELD variants, follows the Text Fields flag.
            default -> fields;
        };
    }

    @Override public boolean draw(Canvas c, Frame frame, MenuStyleAccess.Part part,
                                  Object control, int x, int y, int w, int h,
                                  float scale, boolean active, boolean hovered,
                                  float focus, String label) {
        // A control or frame with zero or negative size is refused before any hover entry is made
        // or a transform is pushed.
        if (!accepts(part) || w <= 0 || h <= 0
                || frame.guiWidth() <= 0 || frame.guiHeight() <= 0 || frame.pixelWidth() <= 0 || frame.pixelHeight() <= 0) {
            return false;
        }
        UiTheme t = theme.get();
        // Corner radius is half the theme tile radius, so tileRadius 8 gives 4.
        float r = t.tileRadius * 0.5f;
        // Hover rises only while the control is both active and hovered, so a disabled button
        // under the cursor fades out.
        float hover = part == MenuStyleAccess.Part.BUTTON || part == MenuStyleAccess.Part.LABEL
                ? hovers.computeIfAbsent(control, k -> new Hover()).update(active && hovered) : 0f;
        // The translation is premultiplied by scale, so the control's corner becomes the local
        // origin, and the finally block pops the transform even on the early label returns.
        c.pushTransform(x * scale, y * scale, scale, scale, 0f);
        try {
        switch (part) {
            case BACKGROUND, STRIP -> c.rect(0, 0, w, h,
                    Theme.mix(0xFF101010, t.window | 0xFF000000, Theme.a(t.window)));
            case SCRIM -> c.rect(0, 0, w, h, t.scrim);
            case BUTTON -> {
                // Hover mixes in up to 0.13 of the accent colour, and focus is applied to both the
                // fill and the ring.
                int fill = active ? t.tile : Theme.fade(t.tile, 0.55f);
                fill = Theme.mix(fill, t.accent, hover * 0.13f);
                c.rounded(0, 0, w, h, r, Theme.fade(fill, focus));
                // Ring width is the larger of 1/scale and 0.6, so scale 1 gives 1 and scale 2
                // gives 0.6.
                c.ring(0, 0, w, h, r, Math.max(1f / scale, 0.6f),
                        Theme.fade(Theme.mix(t.border, t.accent, hover * 0.8f), focus));
            }
            case LABEL -> {
                if (!MenuLabels.supported(label)) return false;
                float size = 10.4f;
                float labelWidth = c.textWidth(LABEL_FACE, size, label);
                // A label wider than the control minus 4 units is not drawn, and false is returned
                // before any text is emitted.
                if (labelWidth > w - 4) return false;
                int lc = Theme.fade(active ? Theme.mix(0xFFFFFFFF, t.accent, hover * 0.35f)
                        : 0xFFAAAAAA, focus);
                // Centred on measured width and line height, so w 200 with a label width of 40
                // starts the text at x 80.
                c.text(LABEL_FACE, size, label, (w - labelWidth) / 2f,
                        ((h - c.lineHeight(LABEL_FACE, size)) / 2f), lc, lc);
            }
            // The knob is a 2-unit bar running from h-4 to h-2.
            case KNOB -> c.rounded(0, h - 4, w, 2, 1, Theme.fade(t.accent, focus));
            case LIST -> c.rect(0, 0, w, h, t.tile);
            case FIELD, FIELD_OUTER, FIELD_INNER -> {
                // FIELD draws fill and ring, FIELD_OUTER only the ring, and FIELD_INNER only the
                // fill.
                if (part != MenuStyleAccess.Part.FIELD_OUTER) c.rounded(0, 0, w, h, r, t.tile);
                if (part != MenuStyleAccess.Part.FIELD_INNER)
                    c.ring(0, 0, w, h, r, Math.max(1f / scale, 0.6f),
                            hovered ? t.accent : t.border);
            }
        }
        return true;
        } finally {
            c.popTransform();
        }
    }

    private static final class Hover {
        long last; float amount;
        float update(boolean over) {
            long now = System.nanoTime();
            // The first call yields step 0, and a single clamp then keeps amount between 0 and 1
            // in both directions.
            float step = last == 0 ? 0 : Math.min(1f, (now - last) / 120_000_000f);
            last = now;
            amount = Math.max(0, Math.min(1f, amount + (over ? step : -step)));
            return amount;
        }
    }
}
