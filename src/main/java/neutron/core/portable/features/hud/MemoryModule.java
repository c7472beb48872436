/*
 * Draws a HUD box with the current heap usage text and an optional usage bar. Settings are looked
 * up by name through flag, each with a default of true. Drawing runs as a callback passed to
 * placement.draw, and only after the box size has been worked out.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HeapUsage;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Heap usage text with an accent progress bar. */
public final class MemoryModule extends HudModule {

    private final HudFormat display = new HudFormat(this, "Mem", "{label} {value}");

    public MemoryModule(GameAccess game) {
        super(game, "Memory", "Top Right", -18, 190, 88, 30);
    }

    @Override
    void draw(Canvas canvas, Frame frame) {
        HudFont valueFont = font(canvas, UiFont.VALUE);
        HeapUsage memory = HeapUsage.current();
        HudFormat.Line text = display.line(memory.text(flag("Show Max", true)));
        float localWidth = valueBoxWidth();
        HudFormat.Line line = text.ellipsis(valueFont, localWidth - 2.0F * (padX() + borderInset()));
        // With the bar on, the height grows by 4: a 2 gap below the text plus the 2-high track.
        float localHeight = 2.0F * padY() + valueFont.drawHeight + (flag("Bar", true) ? 4.0F : 0.0F);
        placement.draw(canvas, frame, localWidth, localHeight, () -> {
            plate(canvas, localWidth, localHeight);
            display.draw(canvas, valueFont, line,
                    textX(0.0F, localWidth, line.width(valueFont), padX() + borderInset()),
                    textY(0.0F, localHeight, valueFont.drawHeight, padY()), color());
            if (flag("Bar", true)) {
                float filled = memory.fraction();
                float trackY = padY() + valueFont.drawHeight + 2.0F;
                float trackWidth = localWidth - 2.0F * padX();
                canvas.rounded(padX(), trackY, trackWidth, 2.0F, 1.0F, 0x24FFFFFF);
                // At zero fill only the track is drawn. Otherwise the fill is at least 1 wide and
                // blends toward red with weight filled * 0.8, for example 0.4 at half usage.
                if (filled > 0.0F) {
                    canvas.rounded(padX(), trackY, Math.max(1.0F, trackWidth * filled), 2.0F, 1.0F,
                            HudColors.mix(accent(), 0xFFFF5555, filled * 0.8F));
                }
            }
        });
    }
}
