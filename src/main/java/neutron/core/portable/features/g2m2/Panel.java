/*
 * Base for HUD modules that draw a list of text rows inside a placed box. The constructor defines
 * shared placement, font, text and plate defaults, with different values for the Item Tracker and
 * the Minimap, then binds a HudPlacement to the current settings map. configure rebinds the
 * placement to each new map and seeds anchor and offset keys unless X or Y keys are already
 * present. lines lays the rows out in the placement, under one plate behind all rows or, for the
 * Item Tracker, one plate per row. label scales text opacity by the row opacity that lines sets
 * while drawing.
 */
package neutron.core.portable.features.g2m2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;

/**
 * HUD panel with shared placement, text format and background plate settings.
 */
abstract class Panel extends Feature {
    private final HudLayout.Anchor anchor;
    private final int x, y, percentX, percentY;
    /**
     * Rebuilt on every configure, so it always wraps the same map the readers use.
     */
    HudPlacement placement;
    final HudFormat format;
    private final boolean popups;

    Panel(VersionAdapter adapter, String name, String format,
            HudLayout.Anchor anchor, int x, int y, int percentX, int percentY,
            Class<?>... ports) {
        super(adapter, name, ports);
        define("Background Width", HudWidth.defaultValue(name));
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.percentX = percentX;
        this.percentY = percentY;

        // Item Tracker draws a separate plate behind each row.
        popups = name.equals("Item Tracker");
        boolean map = name.equals("Minimap");
        define("Color", 0xffffffff);
        define("Font", "Default");
        define("Text Scale", 1);
        define("Center Text Horizontally", HudText.centeredByDefault(name));
        define("Center Text Vertically", HudText.verticallyCenteredByDefault(name));

        define("Flip Label and Value", false);
        define("Text Opacity", 100);
        // The Item Tracker defaults to no shadow and no shared background, since each row gets its
        // own plate.
        define("Text Shadow", !popups);
        define("Scale", 1);
        // The minimap defaults to no padding, square corners, a border and a darker, more opaque
        // background.
        define("Padding X", map ? 0 : 8);
        define("Padding Y", map ? 0 : 5);
        define("Background", !popups);
        define("Background Color", map ? 0xff16191e : 0xff101010);
        define("Background Opacity", map ? 87.5d : 72.2d);
        define("Corner Radius", map ? 0 : 6);
        define("Border", map);
        define("Border Color", map ? 0xff000000 : 0xffffffff);
        define("Border Opacity", map ? 62.4d : 100.0d);
        define("Border Thickness", 1);
        define("Label", "");
        define("Show Label", true);
        define("Text Format", format);
        define("Separate Value Color", false);
        define("Value Color", 0xffffffff);
        // The default label is empty, so HudFormat.label shows each row's own label unless Label
        // is set.
        this.format = new HudFormat(this, "", format);
        // Binds against the empty pre-configure map; configure binds again later.
        bindPlacement();
    }

    private void bindPlacement() {
        placement = new HudPlacement(descriptor.name(), null, settings,
                anchor, x, y);
        placement.legacyPercent(percentX, percentY);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        // Reconfiguring with the same map instance does nothing, so the placement is not rebuilt.
        if (this.settings == settings) return;
        super.configure(settings);
        // Maps that already carry X or Y keys get no default anchor or offsets.
        if (!settings.containsKey("X") && !settings.containsKey("Y")) {
            settings.putIfAbsent("Anchor", anchor.label);
            settings.putIfAbsent("Offset X", x);
            settings.putIfAbsent("Offset Y", y);
        }
        bindPlacement();
    }

    @Override
    public final List<HudPlacement> hudPlacements() {
        return Collections.singletonList(placement);
    }

    final float textX(float x, float width, float drawn, float inset) {
        return HudText.centered(flag("Center Text Horizontally"), x, width, drawn, inset);
    }

    final float textY(float y, float height, float drawn, float inset) {
        return HudText.centered(flag("Center Text Vertically"), y, height, drawn, inset);
    }

    HudFont font(Canvas canvas, UiFont base) {
        String name = string("Font", 24);
        if ("Sans".equals(name)) base = UiFont.CAPTION;
        if ("Monospace".equals(name)) base = UiFont.VALUE;
        if ("Semibold".equals(name)) base = UiFont.SEMIBOLD;
        // Text Scale snaps to 0.05 steps between 0.5 and 2. An unknown font name keeps the
        // caller's base font.
        return new HudFont(canvas, base, (float) number("Text Scale", 0.5, 2.0, 0.05));
    }

    void label(Canvas canvas, HudFont font, String text, float x, float y, int color) {
        label(canvas, font, text, x, y, color, flag("Text Shadow"));
    }

    void label(Canvas canvas, HudFont font, String text, float x, float y, int color,
            boolean shadow) {
        // The text opacity setting is scaled by the opacity of the row being drawn.
        float own = (float) number("Text Opacity", 0.0, 100.0, 1.0) / 100f;
        // Example: Text Opacity 80 in a row at opacity 0.5 draws text at 0.4 of its alpha and the
        // shadow at round(102 * 0.4) = 41.
        float opacity = own * rowOpacity;
        int shadowColor = shadow ? alpha(0x66000000, opacity) : 0;
        int textColor = alpha(color, opacity);
        canvas.text(font.face, font.size, text, x, y, textColor, textColor, shadowColor);
    }

    /**
     * Set by lines for each row while it draws. The finally block resets it to 1, so later labels
     * are not faded by the last row.
     */
    private float rowOpacity = 1f;

    void lines(Canvas canvas, Frame frame, List<HudFormat.Line> rowLines,
            List<Float> opacities) {
        // An empty list places and draws nothing.
        if (rowLines.isEmpty()) return;
        float padX = (float) number("Padding X", 0.0, 32.0, 1.0);
        float padY = (float) number("Padding Y", 0.0, 32.0, 1.0);
        HudFont font = font(canvas, UiFont.CAPTION);
        float width = placement.boxWidth(0);
        // Example: draw height 9 and Padding Y 5 put rows 11 apart, or 21 apart with per-row
        // plates, since each plate adds its own padding.
        float rowHeight = font.drawHeight + 2f + (popups ? 2f * padY : 0f);
        float totalHeight = font.drawHeight + 2f * padY
                + (rowLines.size() - 1) * rowHeight;
        placement.draw(canvas, frame, width, totalHeight, () -> {
            if (!popups) plate(canvas, 0, width, totalHeight, 1f);
            try {
                for (int i = 0; i < rowLines.size(); i++) {
                    // A null opacity list draws every row fully opaque; otherwise it needs one
                    // entry per row.
                    rowOpacity = opacities == null ? 1f : opacities.get(i);
                    float offset = i * rowHeight;
                    if (popups) {
                        plate(canvas, offset, width, font.drawHeight + 2f * padY, rowOpacity);
                    }
                    HudFormat.Line line =
                            rowLines.get(i).ellipsis(font, width - 2f * padX);
                    float textY = popups
                            ? textY(offset, font.drawHeight + 2f * padY,
                                    font.drawHeight, padY + offset)
                            : textY(0, totalHeight, totalHeight - 2f * padY, padY)
                                    + offset;
                    format.draw(canvas, font, line, textX(0, width, line.width(font), padX),
                            textY, color("Color"));
                }
            } finally {
                rowOpacity = 1f;
            }
        });
    }

    void plate(Canvas canvas, float y, float width, float height, float opacity) {
        float radius = (float) number("Corner Radius", 0.0, 32.0, 1.0);
        // Background and border share the corner radius, and the plate opacity multiplies each of
        // their own opacity settings.
        if (flag("Background")) {
            int color = alpha(color("Background Color"),
                    opacity * (float) number("Background Opacity", 0.0, 100.0, 0.1) / 100f);
            canvas.rounded(0, y, width, height, radius, color);
        }
        if (flag("Border")) {
            int color = alpha(color("Border Color"),
                    opacity * (float) number("Border Opacity", 0.0, 100.0, 0.1) / 100f);
            canvas.ring(0, y, width, height, radius,
                    (float) number("Border Thickness", 0.5, 6.0, 0.5), color);
        }
    }
}
