/*
 * Mirrors ReachDisplayModule for the portable layer. It listens for melee observations while
 * enabled and stores each reported eye-to-box distance with the current world. Settings are
 * declared by name in the constructor and read by name during draw, with their ranges supplied at
 * each read. Drawing follows the same format, fit, measure and plate steps, with the actual
 * painting done inside a callback given to placement.drawBox.
 */
package neutron.core.portable.features.n2s;

import java.util.UUID;

import neutron.core.features.reachdisplay.ReachReading;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MeleeObservation;

/** Draws the last attack distance measured between the local eye and the attacked hit box. */
final class ReachDisplay extends Panel implements MeleeObservation.Listener {
    private final MeleeObservation access;
    private final ReachReading last = new ReachReading();

    ReachDisplay(MeleeObservation access) {
        super("Reach Display", MeleeObservation.class, Panel.Plate.COUNTER, HudLayout.Anchor.LEFT,
                24, 140, 4, 74, 5, 2, -1, "{label}{value}");
        this.access = access;
        // Each name here must match the string later passed to on, number or color in draw, or the
        // lookup will not find this setting.
        define("Decimals", 2);
        define("Timeout (s)", 5);
        define("Reverse Order", false);
        define("Hide Zero", false);
        define("Brackets", true);
        define("Bracket Color", -1);
        define("Static Background Width", true);
        define("Static Background Height", true);
        define("Background Height", 26);
    }

    /**
     * The listener is added on enable and removed in disable, so attacks only count while the
     * panel is active.
     */
    @Override public void enable() { access.addListener(this); }
    @Override public void attacked(UUID target, double eyeX, double eyeY, double eyeZ,
                                   double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // The world is read when the callback fires rather than taken from the event. A null world
        // makes record ignore the sample.
        last.record(access.world(), System.nanoTime(),
                ReachReading.distance(eyeX, eyeY, eyeZ, minX, minY, minZ, maxX, maxY, maxZ));
    }
    @Override public void tick() { last.clearIfWorldChanged(access.world()); }
    /**
     * Clearing on disable means re-enabling starts with no reading instead of a stale one.
     */
    @Override public void disable() { access.removeListener(this); last.clear(); }

    void draw(Canvas r, Frame frame) {
        // The 0.5–30 s timeout is scaled by the float constant 1E09F, so 5 s becomes 5e9 ns after
        // widening.
        double distance = last.current(access.world(), System.nanoTime(), (long) (number("Timeout (s)", 0.5, 30.0, 0.5) * 1E09F));
        if (distance == 0d && on("Hide Zero")) return;
        boolean reversed = on("Reverse Order");
        String combined = ReachReading.format(distance, (int) number("Decimals", 0, 4, 1), reversed);
        int separator = combined.indexOf(' ');
        String value = reversed ? combined.substring(separator + 1) : combined.substring(0, separator);
        HudFormat.Line line = format.row("", combined, new String[] {"distance", value, "unit", "blocks"});
        HudFont font = font(r, UiFont.VALUE);
        boolean showBrackets = on("Brackets");
        float openWidth = showBrackets ? font.width("[") : 0;
        // Only padding is subtracted here, with no border inset, before removing the bracket
        // widths.
        float maxText = placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * padX()
                - openWidth - (showBrackets ? font.width("]") : 0);
        HudFormat.Line fitted = line.ellipsis(font, maxText);
        float text = fitted.width(font);
        float contentWidth = openWidth + text + (showBrackets ? font.width("]") : 0);
        float panelWidth = contentWidth + 2 * padX();
        float panelHeight = font.drawHeight + 2 * padY();
        if (framed()) {
            panelHeight = on("Static Background Height") ? Math.max(panelHeight, number("Background Height", 22, 48, 1)) : panelHeight;
        }
        float w = placement.layoutWidth(panelWidth);
        float h = panelHeight;
        // Painting happens inside this callback, and placement.drawBox handles positioning around
        // it.
        placement.drawBox(r, frame, w, h, () -> {
            plate(r, w, h);
            float textStart = textX(0, w, contentWidth, padX());
            float y = textY(0, h, font.drawHeight, padY());
            if (showBrackets) {
                label(r, font, "[", textStart, y, color("Bracket Color"));
                label(r, font, "]", textStart + openWidth + text, y, color("Bracket Color"));
            }
            format.draw(r, font, fitted, textStart + openWidth, y,
                    Double.isNaN(distance) ? alpha(color(), 0.65f) : color());
        });
    }
}
