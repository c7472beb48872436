/*
 * Stand-in version adapter, not a real one: the RenderBackend of the stand-in game. Each frame the
 * core draws with its own UiCanvas over a Java2D submission into the frame the game is composing,
 * so the project's font, glyph and shape code draws it. Textures are the uploaded images
 * themselves, and the "Minecraft" text family is a plain 8-pixel Java2D face standing for the
 * game's font.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import neutron.core.render.TextureStore;
import neutron.core.render.UiCanvas;
import neutron.core.render.UiResources;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;
import neutron.spi.RenderBackend;

final class StandInRender implements RenderBackend, TextureStore, GameText {
    private static final Font GAME_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 8);
    private static final Graphics2D MEASURE =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private final Minecraft mc;
    private final UiResources resources = new UiResources(UiResources.class.getClassLoader(), this);
    private Java2DSubmission submission;

    StandInRender(Minecraft mc) {
        this.mc = mc;
    }

    /** The frame facts of an image the game composes. */
    Frame frame(BufferedImage image, float partialTicks) {
        int guiWidth = (int) Math.ceil(image.getWidth() / mc.guiScaleX());
        int guiHeight = (int) Math.ceil(image.getHeight() / mc.guiScaleY());
        return new Frame() {
            @Override public int pixelWidth() { return image.getWidth(); }
            @Override public int pixelHeight() { return image.getHeight(); }
            @Override public int guiWidth() { return guiWidth; }
            @Override public int guiHeight() { return guiHeight; }
            @Override public float partialTicks() { return partialTicks; }
        };
    }

    /** Lets the core paint into a frame the game is composing; what the painter answers. */
    boolean paint(BufferedImage image, BiPredicate<Canvas, Frame> painter) {
        Frame frame = frame(image, 0f);
        Canvas canvas = begin(frame);
        try {
            return painter.test(canvas, frame);
        } finally {
            end(canvas);
        }
    }

    @Override
    public Canvas begin(Frame frame) {
        submission = new Java2DSubmission(mc.frame);
        return new UiCanvas(frame, submission, resources, this);
    }

    @Override
    public void end(Canvas canvas) {
        ((UiCanvas) canvas).finish();
        submission.dispose();
    }

    @Override
    public void textFamily(String family) {
        if (!family.equals(resources.textFamily())) System.out.println("[RenderBackend] text family " + family);
        resources.textFamily(family);
    }

    @Override
    public void invalidateResources() {
        resources.clear();
    }

    @Override
    public void close() {
        resources.clear();
    }

    @Override
    public Object upload(BufferedImage image) {
        return image;
    }

    @Override
    public void retire(Object handle) {
    }

    @Override
    public float width(String text) {
        return MEASURE.getFontMetrics(GAME_FONT).stringWidth(text);
    }

    @Override
    public void draw(Object graphics, String text, int argb, boolean shadow) {
        Graphics2D g = (Graphics2D) graphics;
        g.setFont(GAME_FONT);
        int ascent = g.getFontMetrics().getAscent();
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
            g.drawString(text, 1, ascent + 1);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, 0, ascent);
    }
}
