/*
 * Lays out text with one shared render context, finds characters a font has no glyph for, and
 * draws glyph vectors from baked atlas textures. draw derives a font at a quality-scaled pixel
 * size and keys each inked glyph to a Page of sixteen consecutive codes. It gets that page's
 * texture from UiResources, baking it on demand, and fills a GlyphBatch that is flushed to the
 * sink whenever the page changes. bake packs a page's glyphs into a 4×4 grid of equal cells with
 * the coverage in alpha.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import neutron.core.ui.theme.Theme;

/**
 * Glyph rasterisation into atlas pages of sixteen glyphs each, plus the layout and missing-glyph helpers
 * the text drawing relies on.
 */
public final class FontAtlas {
    /** Shared AA + fractional-metrics context for every layout and draw that must agree on geometry. */
    static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    /**
     * A run of sixteen consecutive glyph codes of one rasterised font. Equal fonts with the same first glyph
     * share one page.
     */
    private static final class Page {
        private final Font font;
        private final int firstGlyph;

        Page(Font font, int firstGlyph) {
            this.font = font;
            this.firstGlyph = firstGlyph;
        }

        /**
         * Value equality lets the fresh Page that draw builds for each glyph find the cache entry
         * of an earlier equal one.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Page)) return false;
            Page page = (Page) other;
            return this.firstGlyph == page.firstGlyph && this.font.equals(page.font);
        }

        @Override
        public int hashCode() {
            return this.font.hashCode() * 31 + this.firstGlyph;
        }
    }

    private FontAtlas() {
    }

    /** Load a bundled TTF from {@code fonts/<face>.ttf} as a size-1 {@link Font}. */
    public static Font load(ClassLoader assets, String face) throws IOException, FontFormatException {
        String path = "fonts/" + face + ".ttf";
        try (InputStream stream = assets.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource, so this turns that into an
            // IOException before createFont sees the stream.
            if (stream == null) throw new IOException("Missing resource " + path);
            return Font.createFont(Font.TRUETYPE_FONT, stream);
        }
    }

    /** Reference strings whose ink is measured to centre text vertically. */
    public enum InkSample {
        /** Upper- and lower-case Latin carrying an ascender, x-height, descender, and capital. */
        LABEL("HXxgy"),
        /** The digits and punctuation every value readout draws on. */
        NUMBER("0123456789.%");

        private final String text;

        InkSample(String text) {
            this.text = text;
        }
    }

    /**
     * Vertical centre of the visible ink of {@code reference}, relative to the baseline. Falls back to the
     * middle of the ascent/descent box when the font cannot display the sample or it has no ink.
     */
    public static float inkCenter(Font font, FontRenderContext frc, InkSample reference) {
        String text = reference.text;
        if (font.canDisplayUpTo(text) < 0) {
            Rectangle2D ink = layout(font, frc, text.toCharArray()).getVisualBounds();
            // Visual bounds are baseline-relative with y pointing down, so the centre is negative
            // for ink above the baseline.
            if (!ink.isEmpty()) return (float) ink.getCenterY();
        }
        LineMetrics metrics = font.getLineMetrics(text, frc);
        // Example: ascent 0.8 and descent 0.2 give -0.3, which is above the baseline.
        return (metrics.getDescent() - metrics.getAscent()) / 2f;
    }

    static GlyphVector layout(Font font, String line) {
        return layout(font, CONTEXT, line.toCharArray());
    }

    public static GlyphVector layout(Font font, FontRenderContext frc, char[] run) {
        return font.layoutGlyphVector(frc, run, 0, run.length, 0);
    }

    /**
     * Character indices whose glyph the face has no outline for, or {@code null} when every glyph is present.
     * Glyph codes 65534 and 65535 are treated as present.
     */
    static BitSet missingCharacters(GlyphVector vector) {
        Font font = vector.getFont();
        int glyphCount = font.getNumGlyphs();
        BitSet missing = null;
        for (int i = 0; i < vector.getNumGlyphs(); i++) {
            int code = vector.getGlyphCode(i);
            // A code is absent when it is the missing-glyph code, or when it lies outside
            // 0..glyphCount-1 and is neither 65534 nor 65535.
            boolean absent = code == font.getMissingGlyphCode()
                    || (code != 65534 && code != 65535 && code != font.getMissingGlyphCode()
                    && (code < 0 || code >= glyphCount));
            if (absent) {
                // The set is allocated lazily, so a run with every glyph present allocates nothing
                // and yields null.
                if (missing == null) missing = new BitSet();
                missing.set(vector.getGlyphCharIndex(i));
            }
        }
        return missing;
    }

    /**
     * Whether the font itself draws {@code codePoint}, checked both through the plain glyph mapping and
     * through layout.
     */
    static boolean hasPhysicalGlyph(Font font, int codePoint) {
        if (!font.canDisplay(codePoint)) return false;
        char[] run = Character.toChars(codePoint);
        GlyphVector direct = font.createGlyphVector(CONTEXT, run);
        // Both the plain character-to-glyph mapping and full layout must give only present glyphs,
        // and layout must give at least one.
        if (missingCharacters(direct) != null) return false;
        GlyphVector laid = FontAtlas.layout(font, CONTEXT, run);
        return laid.getNumGlyphs() > 0 && missingCharacters(laid) == null;
    }

    /** Pen position after the last glyph. */
    public static float width(GlyphVector vector) {
        // Index numGlyphs is the position past the last glyph, so a trailing advance such as a
        // space is included.
        return (float) vector.getGlyphPosition(vector.getNumGlyphs()).getX();
    }

    /**
     * Draw every inked glyph of {@code vector} from the atlas, flushing one batch per atlas page change. When
     * {@code left} and {@code right} differ, the tint is mixed by the glyph's pen position across
     * {@code runWidth}.
     */
    static void draw(UiResources.GlyphSink sink, UiResources resources, GlyphVector vector, float originX, float baseline,
                     float penOffset, float runWidth, float quality, int left, int right, boolean snap) {
        Font base = vector.getFont();
        // The atlas pixel size is the layout size times quality, rounded and clamped to 1..128;
        // size 9 at quality 2 gives 18.
        float pagePx = Math.max(1, Math.min(128, Math.round(base.getSize2D() * quality)));
        Font font = base.deriveFont(pagePx);
        // grid converts atlas pixels back to layout units: 9 / 18 = 0.5, so 18 ink pixels span 9
        // units.
        float grid = base.getSize2D() / pagePx;
        GlyphBatch batch = new GlyphBatch();
        Page active = null;
        UiResources.Texture texture = null;
        for (int i = 0; i < vector.getNumGlyphs(); i++) {
            int glyph = vector.getGlyphCode(i);
            // Codes outside the derived font's range are skipped and never reach a page.
            if (glyph < 0 || glyph >= font.getNumGlyphs()) continue;
            Rectangle ink = glyph(font, CONTEXT, glyph).getGlyphPixelBounds(0, CONTEXT, 0f, 0f);
            // Inkless glyphs such as spaces add no quad and do not switch pages.
            if (ink.isEmpty()) continue;
            int tile = glyph % 16;
            // Example: glyph 37 gives tile 5 on the page that starts at glyph 32.
            Page page = new Page(font, glyph - tile);
            if (!page.equals(active)) {
                // The previous page's quads must be drawn before clear empties the shared batch;
                // the new texture is baked only on a cache miss.
                if (texture != null) sink.draw(texture.handle(), texture.width(), texture.height(), batch);
                batch.clear();
                texture = resources.texture(page, () -> bake(page));
                active = page;
            }
            Point2D pen = vector.getGlyphPosition(i);
            float glyphPenX = penOffset + (float) pen.getX();
            // Each glyph's tint is taken at its pen fraction of runWidth; a non-positive runWidth
            // uses fraction 0.
            int argb = left == right ? left
                    : Theme.mix(left, right, runWidth > 0f ? glyphPenX / runWidth : 0f);
            // snap rounds only the pen x, while the ink offset scaled by grid stays fractional.
            // The source texels assume the texture is the baked 4×4 grid: tile 5 maps to column 1
            // and row 1, and the +1 skips the packer's one-pixel start.
            batch.add(originX + (snap ? Math.round(glyphPenX) : glyphPenX) + ink.x * grid, baseline + (float) pen.getY() + ink.y * grid,
                    ink.width * grid, ink.height * grid,
                    tile % 4 * (texture.width() / 4) + 1, tile / 4 * (texture.height() / 4) + 1,
                    ink.width, ink.height, argb);
        }
        if (texture != null) sink.draw(texture.handle(), texture.width(), texture.height(), batch);
    }

    /** A glyph identified by its glyph code rather than by a character. */
    public static GlyphVector glyph(Font font, FontRenderContext frc, int glyph) {
        return font.createGlyphVector(frc, new int[]{glyph});
    }

    /** AA + fractional-metrics text hints on a graphics context. */
    public static void antialiased(Graphics2D context) {
        context.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        context.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Rasterise up to sixteen glyphs of {@code page} into a 4×4 grid of equal cells. */
    private static BufferedImage bake(Page page) {
        // The last page of a font can hold fewer than sixteen glyphs.
        int count = Math.min(16, page.font.getNumGlyphs() - page.firstGlyph);
        GlyphVector[] glyphs = new GlyphVector[count];
        Rectangle[] bounds = new Rectangle[count];
        int cellW = 2;
        int cellH = 2;
        for (int i = 0; i < count; i++) {
            glyphs[i] = glyph(page.font, CONTEXT, page.firstGlyph + i);
            bounds[i] = glyphs[i].getGlyphPixelBounds(0, CONTEXT, 0f, 0f);
            // Each cell is the largest ink plus 2 and at least 2×2, so every glyph fits any cell
            // with a clear gap of at least two pixels before the next one.
            cellW = Math.max(cellW, bounds[i].width + 2);
            cellH = Math.max(cellH, bounds[i].height + 2);
        }
        BufferedImage page2 = new BufferedImage(4 * cellW, 4 * cellH,
                BufferedImage.TYPE_INT_ARGB);
        // The limits are one past the image size because placement starts at 1: four cells placed
        // from x=1 end at exactly 4 × cellW + 1.
        GlyphPacking packing = new GlyphPacking(page2.getWidth() + 1, page2.getHeight() + 1);
        Graphics2D g = page2.createGraphics();
        try {
            FontAtlas.antialiased(g);
            g.setColor(Color.WHITE);
            for (int i = 0; i < count; i++) {
                // Sixteen equal cells fill four shelves exactly, so place never returns null here,
                // and its row-major order matches the tile % 4 and tile / 4 lookup in draw.
                Point origin = packing.place(cellW, cellH);
                // Shifting by the ink bounds puts each glyph's ink top-left at the cell origin,
                // which is where draw's u and v point.
                g.drawGlyphVector(glyphs[i], origin.x - bounds[i].x, origin.y - bounds[i].y);
            }
        } finally {
            g.dispose();
        }
        // The drawn ink is the coverage; the colour is a decision made at draw time.
        int[] argb = ((DataBufferInt) page2.getRaster().getDataBuffer()).getData();
        // Alpha keeps the coverage while RGB is forced to white, fully transparent pixels
        // included.
        for (int i = 0; i < argb.length; i++) argb[i] |= 0x00FF_FFFF;
        return page2;
    }
}
