/*
 * Resolves font roles to bundled, system or game fonts, and shapes strings into glyph runs that
 * switch to a system fallback face wherever the primary font lacks a glyph. It also uploads images
 * and baked masks as textures through a TextureStore. Shaped layouts, ink centers and textures
 * live in access-ordered LinkedHashMaps, so the first key is always the least recently used and is
 * evicted first when a limit is reached. UiCanvas asks here for fonts, widths and textures, and
 * drawText passes each run to FontAtlas, which delivers glyph batches back through a GlyphSink.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.CosmeticAssets;

// Fonts, text layouts and textures for the UI, with bounded caches so large or changing
// inputs cannot retain an unbounded amount of memory.
public final class UiResources {
    /**
     * Caps on cached layouts, on the string length that may be cached at all, and on ink centers
     * kept per sample.
     */
    private static final int MAX_TEXT_LAYOUTS = 512; private static final int MAX_CACHED_TEXT = 256; private static final int MAX_LABEL_METRICS = 64;
    private final ClassLoader assets;
    private final TextureStore store;

    /**
     * An uploaded texture's store handle with its pixel size; area is computed in long so large
     * sizes cannot overflow int.
     */
    static final class Texture {
        private final Object handle;
        private final int width;
        private final int height;

        Texture(Object handle, int width, int height) {
            this.handle = handle;
            this.width = width;
            this.height = height;
        }

        Object handle() { return handle; }
        int width() { return width; }
        int height() { return height; }
        long area() { return (long) width * height; }
    }
    /**
     * Bundled fonts by face name, loaded once and derived to the requested size on each call.
     */
    private final Map<String, Font> faces = new HashMap<>();
    /**
     * A role maps to null when the selected family has no face, so containsKey separates a cached
     * miss from an unseen role.
     */
    private final Map<String, Font> systemFaces = new HashMap<>();
    private String family = "Neutron";
    // Bounded per-sample cache of ink centers.
    private final Map<FontAtlas.InkSample, Map<Font, Float>> inkCenters = new EnumMap<>(FontAtlas.InkSample.class);
    // Cache key for shaped text: the exact font and string.
    private static final class TextKey {
        private final Font font; private final String text;
        TextKey(Font font, String text) { this.font = font; this.text = text; }
        @Override public boolean equals(Object o) { return o instanceof TextKey k && font.equals(k.font) && text.equals(k.text); }
        @Override public int hashCode() { return 31 * font.hashCode() + text.hashCode(); }
    }
    private final Map<TextKey, TextLayout> textLayouts = new LinkedHashMap<>(64, .75f, true);
    // Uploaded textures in access order; the oldest are retired to stay within the count and pixel limits.
    private final LinkedHashMap<Object, Texture> textures = new LinkedHashMap<>(64, .75f, true);
    /**
     * Sum of the areas of all textures in the map, kept in step by texture and retireNext.
     */
    private long pixels;

    // Fallback face per code point (a null value caches a miss) and derived fonts per face and size.
    private final Map<Integer, Font> fallbackFaces = new HashMap<>();
    private final Map<Font, Map<Float, Font>> fallbackSizes = new HashMap<>();

    /**
     * Set the first time the system font catalog is seen ready, so the layout cache is flushed
     * only once.
     */
    private boolean fallbackCatalogReady;
    Font fallback(Font primary, int codePoint) {
        // Until the catalog is ready the primary font is returned and nothing is cached, so the
        // code point is looked up again later.
        if (!SystemFonts.facesReady()) return primary;
        if (!fallbackFaces.containsKey(codePoint)) {
            Font selected = null;
            // The first installed physical face with a real glyph wins, so the result follows the
            // catalog's order.
            for (Font candidate : SystemFonts.installedFaces()) {
                if (SystemFonts.isPhysical(candidate) && FontAtlas.hasPhysicalGlyph(candidate, codePoint)) {
                    selected = candidate; break;
                }
            }
            fallbackFaces.put(codePoint, selected);
        }
        Font selected = fallbackFaces.get(codePoint);
        // A hit derives the fallback face once per primary size and reuses it, for example one
        // derived font at 14 and another at 20.
        return selected == null ? primary : fallbackSizes.computeIfAbsent(selected,
            face -> new HashMap<>()).computeIfAbsent(primary.getSize2D(), size -> selected.deriveFont(size));
    }

    public UiResources(ClassLoader assets, TextureStore store) {
        this.assets = assets;
        this.store = store;
    }

    Font font(String face, float size) {
        // NaN, infinite, zero and negative sizes are rejected before any lookup.
        if (!Float.isFinite(size) || size <= 0f) throw new IllegalArgumentException("Invalid font size");
        Font selected = systemFace(face);
        // A system face takes precedence; otherwise the bundled face is loaded lazily, and an
        // unknown face name throws from loadFont without anything being stored.
        return (selected == null ? faces.computeIfAbsent(face, this::loadFont) : selected).deriveFont(size);
    }

    // The selected text family; changing it drops the cached system faces.
    public String textFamily() { return family; }

    public void textFamily(String name) {
        // Setting the current name again keeps the cached faces.
        if (Objects.equals(name, family)) return;
        family = name; systemFaces.clear();
    }

    // Whether the role is drawn with the game's own font.
    public boolean usesGameFont(String role) { return "Minecraft".equals(family) && customizable(role); }

    /**
     * The icons and mono roles always use the bundled fonts, whatever family is selected.
     */
    private static boolean customizable(String role) {
        return !"icons".equals(role) && !"mono".equals(role);
    }

    private Font systemFace(String role) {
        // The bundled and game families use no system face; bold and tile-name request the
        // family's bold style, and all other roles plain.
        if ("Neutron".equals(family) || "Minecraft".equals(family) || !customizable(role)) return null;
        if (!systemFaces.containsKey(role)) {
            Font base = SystemFonts.face(family, "bold".equals(role) || "tile-name".equals(role)
                                                                       ? Font.BOLD : Font.PLAIN);
            systemFaces.put(role, base == null ? null : withKerning(base));
        }
        return systemFaces.get(role);
    }

    // The selected system family's face for the role, or null when a bundled or game font applies.
    public Font selectedFont(String role, float size) {
        Font selected = systemFace(role);
        return selected == null ? null : selected.deriveFont(size);
    }

    public float inkCenter(Font font, FontAtlas.InkSample sample) {
        // Each sample gets its own access-ordered map; at the limit the least recently used font
        // is evicted before the new center is stored.
        Map<Font, Float> centers = inkCenters.computeIfAbsent(sample, ignored -> new LinkedHashMap<>(16, .75f, true));
        Float cached = centers.get(font);
        if (cached != null) return cached;
        if (centers.size() >= MAX_LABEL_METRICS) centers.remove(centers.keySet().iterator().next());
        float midpoint = FontAtlas.inkCenter(font, FontAtlas.CONTEXT, sample); centers.put(font, midpoint); return midpoint;
    }

    static final class TextLayout {
        final List<GlyphVector> runs; final float width;
        /**
         * The width is the summed advance of all runs.
         */
        TextLayout(List<GlyphVector> runs) { this.runs = runs; float advance = 0; for (GlyphVector run : runs) advance += FontAtlas.width(run); this.width = advance; }
    }

    TextLayout textLayout(Font primary, String text) {
        // A catalog may arrive after an early label miss. Its cached notdef-derived layouts are
        // then stale, so drop them once and recompute with the new fallback chain.
        if (!fallbackCatalogReady && SystemFonts.facesReady()) { fallbackCatalogReady = true; textLayouts.clear(); }
        // Strings longer than the cache limit are shaped on every call and never stored, so one
        // long string cannot evict many short ones.
        if (text.length() > MAX_CACHED_TEXT) return new TextLayout(shape(primary, text));
        TextKey key = new TextKey(primary, text);
        TextLayout cached = textLayouts.get(key);
        if (cached != null) return cached;
        // Evicts the least recently used layout before inserting, keeping the map at the limit.
        if (textLayouts.size() >= MAX_TEXT_LAYOUTS) textLayouts.remove(textLayouts.keySet().iterator().next());
        TextLayout layout = new TextLayout(shape(primary, text)); textLayouts.put(key, layout); return layout;
    }

    public float textWidth(Font font, String text) { return textLayout(font, text).width; }

    // Draws each shaped run at its accumulated advance.
    public void drawText(GlyphSink sink, Font font, String text, float x, float baseline,
                         float rasterScale, int from, int to, boolean snap) {
        TextLayout layout = textLayout(font, text);
        float offset = 0; for (GlyphVector run : layout.runs) {
            // Each run gets its starting offset along with the full layout width and the from and
            // to colours.
            FontAtlas.draw(sink, this, run, x, baseline, offset, layout.width, rasterScale, from, to, snap);
            offset += FontAtlas.width(run);
        }
    }

    // Splits the text into runs, switching to a fallback font where the primary has no glyph.
    private List<GlyphVector> shape(Font primary, String text) {
        GlyphVector line = FontAtlas.layout(primary, text);
        BitSet missing = FontAtlas.missingCharacters(line);
        // Fast path: when the layout has no missing glyphs and canDisplayUpTo reports every
        // character displayable, the result is a single run in the primary font.
        if (missing == null && primary.canDisplayUpTo(text) < 0) return Collections.singletonList(line);
        List<GlyphVector> runs = new ArrayList<>(); Font current = primary; int start = 0;
        for (int i = 0; i < text.length();) {
            int cp = text.codePointAt(i);
            // missing is indexed by char position; a code point also falls back when the primary
            // reports it cannot display it.
            boolean needsFallback = missing != null && missing.get(i) || !primary.canDisplay(cp);
            Font next = needsFallback ? fallback(primary, cp) : primary;
            // A new run starts only when the chosen font changes, so "a", a fallback-only symbol
            // and "b" yield three runs, while text wholly in the primary yields one.
            if (!next.equals(current)) {
                if (start < i) runs.add(FontAtlas.layout(current, text.substring(start, i)));
                current = next; start = i;
            } i += Character.charCount(cp);
        }
        // The last run is always added, covering the text from the final font switch to the end.
        runs.add(FontAtlas.layout(current, text.substring(start)));
        return runs;
    }

    private Font loadFont(String face) {
        // Several faces share one bundled file; any other name throws.
        String name = switch (face) { case "regular" -> "Figtree-Regular"; case "medium" -> "Figtree-Medium";
            case "bold" -> "Figtree-ExtraBold"; case "tile-name" -> "Figtree-SemiBold";
            case "mono", "key", "hud-mono" -> "JetBrainsMono-Regular"; case "icons" -> "fa-solid-900";
            default -> throw new IllegalArgumentException("Unknown font face " + face); };
        // Read or format failures of a bundled font surface as IllegalStateException naming the
        // file.
        try { return withKerning(FontAtlas.load(assets, name)); }
        catch (IOException | FontFormatException e) { throw new IllegalStateException("Cannot load bundled font " + name, e); }
    }

    /**
     * Returns a derived font with kerning on; both bundled and system faces pass through it.
     */
    private static Font withKerning(Font font) {
        Map<TextAttribute, Object> attributes = new HashMap<>();
        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        return font.deriveFont(attributes);
    }

    private InputStream open(String path) throws IOException {
        // getResourceAsStream returns null for a missing path; turning that into an IOException
        // lets callers handle both failures the same way.
        InputStream stream = assets.getResourceAsStream(path);
        if (stream == null) throw new IOException("Missing resource " + path);
        return stream;
    }

    private static final class HostedImages {
        // Cosmetic assets first, then bundled resources; null while the asset is still pending.
        static InputStream open(String key, UiResources resources) throws IOException {
            try { InputStream stream = CosmeticAssets.open("/" + key);
                    // A null stream from CosmeticAssets falls back to the bundled resource with
                    // the same key.
                    return stream != null ? stream : resources.open(key);
            } catch (CosmeticAssets.Pending pending) { return null; }
        }
    }

    Texture image(String path) {
        // A leading slash is dropped so "/a.png" and "a.png" share one cache entry.
        String key = path.startsWith("/") ? path.substring(1) : path;
        return texture(key, () -> {
            // Keys under cosmetics/ open through HostedImages; try-with-resources accepts a null
            // stream and skips closing it.
            try (InputStream source = key.startsWith("cosmetics/")
                ? HostedImages.open(key, this) : open(key)) {
                // A pending asset yields null, which texture does not cache, so a later call tries
                // again.
                if (source == null) return null;
                BufferedImage image = ImageIO.read(source);
                // ImageIO.read returns null when no reader recognizes the data.
                if (image == null) throw new IOException("Unsupported image format");
                return image;
            } catch (IOException e) { throw new IllegalArgumentException("Cannot decode image " + key, e); }
        });
    }

    Texture texture(Object key, Supplier<BufferedImage> bake) {
        Texture cached = textures.get(key); if (cached != null) return cached;
        // Bake before retiring older entries; an exception must never poison the existing cache.
        BufferedImage image = bake.get(); if (image == null) return null;
        long area = (long) image.getWidth() * image.getHeight();
        Iterator<Texture> oldest = textures.values().iterator();
        while (oldest.hasNext() && (textures.size() >= 256 || pixels + area > 4194304L)) retireNext(oldest);
        // Uploading happens after eviction; a null handle from the store throws before anything is
        // recorded.
        Texture uploaded = new Texture(Objects.requireNonNull(store.upload(image), "null texture handle"), image.getWidth(), image.getHeight());
        textures.put(key, uploaded); pixels += area; return uploaded;
    }

    private void retireNext(Iterator<Texture> entries) {
        // Retires the handle in the store, removes the entry through the iterator so the ongoing
        // iteration stays valid, and subtracts its area.
        Texture entry = entries.next(); store.retire(entry.handle()); entries.remove(); pixels -= entry.area();
    }

    public void clear() {
        // Every texture is retired in the store, not only dropped from the map; the selected
        // family and the per-code-point fallback choices are kept.
        Iterator<Texture> entries = textures.values().iterator(); while (entries.hasNext()) retireNext(entries);
        faces.clear();
        systemFaces.clear();
        inkCenters.clear();
        textLayouts.clear();
        fallbackSizes.clear();
    }

    @FunctionalInterface
    public interface GlyphSink { void draw(Object texture, int width, int height, GlyphBatch batch); }
}
