/*
 * Builds the same Saturation pane for the portable UI from a FoodValues port, with the rows
 * formatted by FoodReadout. The toggles are settings defined by name in the constructor and read
 * back by name in draw. Unlike the module version, it lays out the box itself. Height is the text
 * height of all rows plus padding above and below, and width comes from the placement. Each row is
 * cut with an ellipsis to the inner width and drawn top-down inside the plate.
 */
package neutron.core.portable.features.n2s;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.saturation.FoodReadout;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.FoodValues;

/** Current saturation and the held food's yield. */
final class Saturation extends Panel {

    private final FoodValues access;

    Saturation(FoodValues access) {
        super("Saturation", FoodValues.class, Plate.STANDARD, HudLayout.Anchor.LEFT, 24, 240, 4, 72,
                8, 5, 0xFFFFC600, "{label} {value}");
        this.access = access;
        // on() looks settings up by these exact strings, so a rename here must also be made in
        // draw.
        define("Show Saturation", true);
        define("Show Held Item Hunger", true);
        define("Show Held Item Saturation", true);
    }

    @Override void draw(Canvas r, Frame s) {
        List<HudFormat.Line> lines = new ArrayList<>(3);
        String placeholder = "";
        if (on("Show Saturation")) {
            // A non-finite saturation makes FoodReadout return null, which skips this row.
            String v = FoodReadout.saturation(access.saturation());
            if (v != null) lines.add(format.row("Saturation", v,
                    "saturation", v, "hunger", placeholder, "heldSaturation", placeholder));
        }
        if (on("Show Held Item Hunger") || on("Show Held Item Saturation")) {
            FoodValues.HeldFood f = access.heldFood();
            if (f != null) {
                if (on("Show Held Item Hunger")) {
                    String v = FoodReadout.hunger(f.hunger);
                    lines.add(format.row("Held Hunger", v, "saturation", placeholder, "hunger", v, "heldSaturation", placeholder));
                }
                if (on("Show Held Item Saturation")) {
                    String v = FoodReadout.heldSaturation(f.saturation);
                    lines.add(format.row("Held Saturation", v, "saturation", placeholder, "hunger", placeholder, "heldSaturation", v));
                }
            }
        }
        if (lines.isEmpty()) return;
        HudFont value = font(r, UiFont.VALUE);
        // The width is fixed by the placement, not the text, so long rows get truncated rather
        // than widening the box.
        float w = placement.boxWidth(0), h = lineHeight(value, lines.size()) + 2 * padY();
        placement.draw(r, s, w, h, () -> {
            plate(r, w, h);
            float y = textY(0, h, lineHeight(value, lines.size()), padY());
            for (HudFormat.Line l : lines) {
                // The ellipsis limit is the box width minus the horizontal padding on both sides.
                HudFormat.Line fit = l.ellipsis(value, w - 2 * padX());
                format.draw(r, value, fit, textX(0, w, fit.width(value), padX()), y, color());
                // Each row moves down by the font's draw height plus a two-pixel gap.
                y += value.drawHeight + 2;
            }
        });
    }
}
