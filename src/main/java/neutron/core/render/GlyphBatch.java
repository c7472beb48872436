/*
 * Holds quads for one atlas texture in insertion order; FontAtlas.draw fills it, passes it to a
 * sink, then clears and refills it for the next page.
 */
package neutron.core.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Glyph quads of one atlas page, accumulated for a single textured draw call.
 */
public final class GlyphBatch implements Iterable<GlyphBatch.Quad> {
    /**
     * x, y, width and height are in destination units; u and v are the top-left source texel, and
     * inkWidth by inkHeight is the source size in texels; argb is the tint.
     */
    public static final class Quad {
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final int u;
        public final int v;
        public final int inkWidth;
        public final int inkHeight;
        public final int argb;

        private Quad(float x, float y, float width, float height, int u, int v, int inkWidth,
                     int inkHeight, int argb) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.u = u;
            this.v = v;
            this.inkWidth = inkWidth;
            this.inkHeight = inkHeight;
            this.argb = argb;
        }
    }

    private final List<Quad> quads = new ArrayList<>();

    public void add(float x, float y, float width, float height, int u, int v, int inkWidth, int inkHeight, int argb) {
        this.quads.add(new Quad(x, y, width, height, u, v, inkWidth, inkHeight, argb));
    }

    public boolean isEmpty() {
        return this.quads.isEmpty();
    }

    /** Reuse the quad list after a run has been submitted to the backend. */
    void clear() {
        // The same instance goes to the sink for every page, so the sink must be done with it
        // before this runs.
        this.quads.clear();
    }

    @Override
    public Iterator<Quad> iterator() {
        return this.quads.iterator();
    }
}
