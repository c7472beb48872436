/*
 * Wraps a paint callback together with its natural size and draws it scaled into a tile. draw
 * works out one uniform scale and centring offset, pushes them as a single canvas transform, and
 * always pops it after the callback. placeholder builds a generic preview whose callback draws to
 * the canvas it was created with. drawInline frames a preview under a caption inside a body rect,
 * with inlineHeight as its vertical budget.
 */
package neutron.core.ui.hud;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.spi.Canvas;

/**
 * A self-drawing editor preview of a HUD element: one callback drawn at the element's own
 * top-left origin, fitted uniformly and centered inside a tile. A preview declares its natural
 * size itself.
 */
public final class HudPreview {

    /** Natural preview width, before the tile has scaled it to fit. */
    public final float width;
    /** Natural preview height, likewise. */
    public final float height;

    private final Runnable paint;

    public HudPreview(float width, float height, Runnable paint) {
        this.width = width;
        this.height = height;
        this.paint = paint;
    }

    /**
     * Paints this preview fitted uniformly and centered inside the given tile rect, through one
     * transform. Draws nothing when the fitted scale is not positive.
     */
    public void draw(Canvas canvas, float x, float y, float width, float height) {
        // Example: a 100x25 preview in a 200x100 tile gets scale min(2, 4) = 2, so it is drawn at
        // 200x50 and shifted down by 25 to centre it.
        float scale = Math.min(width / this.width, height / this.height);
        // The negated test also rejects NaN, which a zero natural size divided by a zero tile size
        // produces.
        if (!(scale > 0)) return;
        canvas.pushTransform(
                x + (width - this.width * scale) / 2f,
                y + (height - this.height * scale) / 2f,
                scale, scale, 0);
        // finally keeps push and pop balanced even when the callback throws.
        try {
            paint.run();
        } finally {
            canvas.popTransform();
        }
    }

    /**
     * The generic fallback preview: a plain rounded tile labelled with the element's name and an
     * "Example" tag. Takes the {@link Canvas} up front so it measures the label the same way it
     * draws it.
     */
    public static HudPreview placeholder(Canvas canvas, String name) {
        UiFont font = UiFont.LABEL;
        String label = name + " · " + "Example";
        // There is 10px of padding on each side, which is why the text is drawn at x 10.
        float width = canvas.textWidth(font.face, font.size, label) + 10 * 2;
        float height = 25f;
        // The callback draws on the captured canvas, so draw has to receive that same canvas for
        // its transform to apply.
        return new HudPreview(width, height, () -> {
            canvas.rounded(0, 0, width, height, 4, 0xB8101010);
            canvas.centeredTextY(font.face, font.size, label, 10, height / 2f, 0xFFAAAAAA);
        });
    }

    /** The widest the inline mockup gets. */
    private static final float INLINE_MAX_WIDTH = 280;

    /** The height {@link #drawInline} needs: the preview's height, capped at 60, plus room for the frame. */
    public float inlineHeight() {
        return Math.min(60, height) + 42;
    }

    /**
     * Draws this preview as a centered framed mockup inside {@code body}, at most 280px wide, with
     * an "Example" caption above it.
     */
    public void drawInline(UiFrame ui, PixelRect body) {
        // Example: a 25px-tall preview gives inlineHeight 67 and a 57px frame, which leaves a 30px
        // preview tile after the 23px top and 4px bottom margins.
        float side = inlineHeight() - 10;
        float width = Math.min(INLINE_MAX_WIDTH, body.width);
        float x = body.x + (body.width - width) / 2f;
        float right = x + width;

        ui.canvas.rounded(x, body.y, width, side, 6, 0xEE202B36);
        ui.canvas.ring(x, body.y, width, side, 6, 1, 0x14FFFFFF);
        ui.textCenteredY(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, "Example", width - 10 * 2), x + 10, body.y + 13, 0xFFAAAAAA);
        draw(ui.canvas, x + 10, body.y + 23, right - x - 10 * 2, side - 27);
    }
}
