/*
 * Describes a shape by kind, size, radius, stroke and sample counts, and bakes it into an ARGB
 * image with the coverage in alpha. ROUNDED uses antialiased coverage of a rounded-rectangle
 * signed distance, and RING multiplies that by the inverse coverage of an inset shape. HUE adds a
 * hue sweep to the rounded coverage, and SHADOW multiplies two separable logistic falloffs.
 * Equality over every field lets equal masks share a cached texture.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Cacheable alpha mask for rounded rectangles, rings, hue strips and soft shadows. Masks with equal shape
 * and sample size are equal, so they can share one texture.
 */
final class ShapeMask {
    enum Kind {
        ROUNDED,
        RING,
        HUE,
        SHADOW
    }

    private final Kind kind;
    private final float width;
    private final float height;
    private final float radius;
    private final float stroke;
    private final int cols;
    private final int rows;

    private ShapeMask(Kind kind, float width, float height, float radius, float stroke, int cols, int rows) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.stroke = stroke;
        this.cols = cols;
        this.rows = rows;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ShapeMask)) return false;
        ShapeMask mask = (ShapeMask) other;
        return this.kind == mask.kind && this.cols == mask.cols && this.rows == mask.rows
                && Float.compare(this.width, mask.width) == 0 && Float.compare(this.height, mask.height) == 0
                && Float.compare(this.radius, mask.radius) == 0 && Float.compare(this.stroke, mask.stroke) == 0;
    }

    @Override
    public int hashCode() {
        int hash = this.kind.hashCode();
        hash = hash * 31 + Float.hashCode(this.width);
        hash = hash * 31 + Float.hashCode(this.height);
        hash = hash * 31 + Float.hashCode(this.radius);
        hash = hash * 31 + Float.hashCode(this.stroke);
        return (hash * 31 + this.cols) * 31 + this.rows;
    }

    /** A mask sampled at {@code scale} texels per unit, clamped to 1..1024 samples per axis. */
    static ShapeMask of(Kind kind, float w, float h, float radius, float stroke, float scale) {
        // Example: width 100 at scale 1.5 gives 150 columns; width 0 still gives 1.
        return new ShapeMask(kind, w, h, radius, stroke, samples(w, scale), samples(h, scale));
    }

    private static int samples(float extent, float scale) {
        return Math.max(1, Math.min(1024, (int) Math.ceil(extent * scale)));
    }

    /** Non-premultiplied ARGB image with the coverage in the alpha channel. */
    BufferedImage bake() {
        BufferedImage image = new BufferedImage(this.cols, this.rows, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        if (this.kind == Kind.SHADOW) {
            double[] horizontal = new double[this.cols];
            // The shadow is separable, so the horizontal terms are computed once per column; every
            // kind samples at texel centres.
            for (int i = 0; i < this.cols; i++) horizontal[i] = shadowAxis((i + 0.5) * this.width / this.cols, this.width);
            for (int j = 0; j < this.rows; j++) {
                double vertical = shadowAxis((j + 0.5) * this.height / this.rows, this.height);
                for (int i = 0; i < this.cols; i++)
                    pixels[j * this.cols + i] = (int) Math.round(255.0 * horizontal[i] * vertical) << 24 | 0xFFFFFF;
            }
            return image;
        }
        // aa is one texel in shape units on the finer axis; the 0.001 floor keeps zero-size shapes
        // from dividing by zero.
        double aa = Math.max(0.001, Math.min(this.width / this.cols, this.height / this.rows));
        for (int j = 0; j < this.rows; j++) {
            double y = (j + 0.5) * this.height / this.rows;
            for (int i = 0; i < this.cols; i++) {
                double x = (i + 0.5) * this.width / this.cols;
                // Symmetry lets the distance be evaluated in one quadrant, relative to the centre.
                double dx = Math.abs(x - this.width / 2.0f), dy = Math.abs(y - this.height / 2.0f);
                double coverage = cover(distance(dx, dy, this.width / 2.0f, this.height / 2.0f, this.radius), aa);
                // The inner shape is subtracted only while stroke is under half the shorter side,
                // so a thicker stroke leaves a filled rounded rectangle; the inner radius is
                // clamped at 0.
                if (this.kind == Kind.RING && this.stroke < Math.min(this.width, this.height) / 2.0f)
                    coverage *= 1.0 - cover(distance(dx, dy, this.width / 2.0f - this.stroke, this.height / 2.0f - this.stroke,
                            Math.max(0.0f, this.radius - this.stroke)), aa);
                // The hue sweeps from 0 at the left edge towards 1 at the right.
                int rgb = this.kind == Kind.HUE ? Color.HSBtoRGB((float) (x / this.width), 1.0f, 1.0f)
                        : 0xFFFFFF;
                pixels[j * this.cols + i] = (int) Math.round(255.0 * coverage) << 24 | rgb & 0xFFFFFF;
            }
        }
        return image;
    }

    private double shadowAxis(double p, double extent) {
        // Two logistic edges sit 2r in from each side; with k = 3.404 / r, each edge rises from
        // about 0.03 to 0.97 between r before and r after its centre.
        double margin = 2.0f * this.radius, k = 3.404 / this.radius;
        return 1.0 / (1.0 + Math.exp((margin - p) * k)) - 1.0 / (1.0 + Math.exp((extent - margin - p) * k));
    }

    /** Signed distance to a rounded rectangle, from a point given relative to its centre. */
    private static double distance(double x, double y, double halfW, double halfH, double r) {
        double qx = x - halfW + r, qy = y - halfH + r;
        // The result is negative inside and zero on the edge. Example: half sizes 10 and 5 with r
        // 2, taken at the centre, give qx -8 and qy -3, so 0 - 3 - 2 = -5.
        return Math.hypot(Math.max(0.0, qx), Math.max(0.0, qy)) + Math.min(0.0, Math.max(qx, qy)) - r;
    }

    private static double cover(double dist, double aa) {
        // Coverage is 0.5 on the edge, 1 half a texel inside and 0 half a texel outside.
        return Math.max(0.0, Math.min(1.0, 0.5 - dist / aa));
    }
}
