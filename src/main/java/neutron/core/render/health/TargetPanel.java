/*
 * Lays out a target HUD panel: a face square on the left, then a title line with the health
 * reading below it. width and height measure the panel, and draw paints it. Because the panel is
 * itself a Painter, HealthDisplay draws straight into it; rect and heart go to the canvas and
 * access, while subclasses supply text, text width, title and centeredReading.
 */
package neutron.core.render.health;

import neutron.spi.Canvas;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

/** Target HUD panel layout and drawing. */
public abstract class TargetPanel implements HealthDisplay.Painter {
    /**
     * draw compares targets by reference, so only this exact instance gets the placeholder face.
     */
    public static final TargetHudAccess.Target EXAMPLE =
            new TargetHudAccess.Target(null, null, "Example player", 13, 20, 2);

    private final Canvas canvas;
    private final TargetHudAccess access;
    private final TargetHudAccess.Target target;
    private final HealthIndicatorAccess.Label label;
    private final int barColor;
    private final HealthDisplay.Animation animation;
    private final float padX, padY, titleWidth, lineHeight;
    private static final int FACE = 26, GAP = 4;

    public TargetPanel(Canvas canvas, TargetHudAccess access, TargetHudAccess.Target target,
                       HealthIndicatorAccess.Label label, int barColor, HealthDisplay.Animation animation,
                       float padX, float padY, float titleWidth, float lineHeight) {
        this.canvas = canvas; this.access = access; this.target = target; this.label = label;
        this.barColor = barColor; this.animation = animation; this.padX = padX; this.padY = padY;
        this.titleWidth = titleWidth; this.lineHeight = lineHeight;
    }

    /**
     * The reading is at least one line tall, but a heart grid can be taller.
     */
    private float readingHeight() { return label == null ? lineHeight : Math.max(lineHeight, HealthDisplay.height(label)); }
    private float readingWidth() { return label == null ? width("Health unknown") : HealthDisplay.width(label, this); }
    /**
     * For example, padX 4, title width 60 and reading width 80 give 8+26+4+80 = 118.
     */
    public float width() { return padX * 2 + FACE + GAP + Math.max(titleWidth, readingWidth()); }
    /**
     * The taller of the face and the title plus a 2-pixel gap plus the reading sets the height.
     */
    public float height() { return padY * 2 + Math.max(FACE, lineHeight + 2 + readingHeight()); }

    public void draw(float width, float height, boolean centerX, boolean centerY) {
        // The face is always centred vertically in the given height, whatever centerY is.
        float faceY = (height - FACE) / 2;
        if (target == EXAMPLE) {
            // Placeholder face for the example target.
            canvas.rounded(padX, faceY, FACE, FACE, 4, 0xff3b4d60);
            canvas.rounded(padX + 9, faceY + 4, 8, 8, 4, 0xffbdcad6);
            canvas.rounded(padX + 5, faceY + 14, 16, 8, 4, 0xffbdcad6);
        } else access.face(canvas, target.skin, padX, faceY, FACE);

        float textLeft = padX + FACE + GAP, textSpace = width - textLeft - padX;
        // With centerY, the title-and-reading block is centred; otherwise it starts at the top
        // padding.
        float y = centerY ? (height - lineHeight - 2 - readingHeight()) / 2 : padY;
        title(textLeft + (centerX ? (textSpace - titleWidth) / 2 : 0), y);
        // The reading is centred on its own width, independently of the title.
        float x = textLeft + (centerX ? (textSpace - readingWidth()) / 2 : 0);
        y += lineHeight + 2;
        if (label == null) {
            text("Health unknown", x, y, 0xffc7c7c7);
        } else if (HealthDisplay.SMOOTH.equals(label.style)) {
            // The bar is centred on the middle of the reading row and filled with barColor rather
            // than the label tint. Its text is placed with centeredReading, not top-aligned as in
            // HealthDisplay.draw.
            float center = y + readingHeight() / 2;
            HealthDisplay.drawBar(label, this, x, center - HealthDisplay.height(label) / 2, animation, barColor);
            if (!label.text.isEmpty()) centeredReading(label.text, HealthDisplay.afterBar(x), center, label.color);
        } else HealthDisplay.draw(label, this, x, y, animation);
    }

    /** Draws the panel title at the given position. */
    public abstract void title(float x, float y);

    /** Vertically centre a text line at the supplied middle. */
    public abstract void centeredReading(String text, float x, float y, int color);

    @Override public void rect(float x, float y, float w, float h, int color) { canvas.rect(x, y, w, h, color); }
    @Override public void heart(HealthIndicatorAccess.Heart h, float x, float y) { access.heart(canvas, h, x, y); }
}
