/*
 * Defines the sink that receives UI draw calls, each tagged with a Pose (a 2x3 affine transform
 * held in doubles) and a Clip rectangle. Implementations must provide plain fills and texture
 * blits. Analytic fills and shadows are optional: by default they return false so the caller can
 * fall back, and native GUI drawing throws. Glyph batches are turned into one blit per quad. Poses
 * start from IDENTITY or fromGui, grow through thenLocal, and relativeTo re-expresses a pose in a
 * parent's space.
 */
package neutron.core.render;

import java.util.function.Consumer;

/** Sink for UI draw submissions, each carrying a pose and a clip. */
public interface UiSubmission {
    /** Accumulated affine map. */
    final class Pose {
        /**
         * Maps a point as x' = xx*x + xy*y + dx and y' = yx*x + yy*y + dy, which is the layout
         * thenLocal composes with.
         */
        private final double xx, xy, dx, yx, yy, dy;

        public Pose(double xx, double xy, double dx, double yx, double yy, double dy) {
            this.xx = xx; this.xy = xy; this.dx = dx; this.yx = yx; this.yy = yy; this.dy = dy;
        }

        public double xx() { return xx; }
        public double xy() { return xy; }
        public double dx() { return dx; }
        public double yx() { return yx; }
        public double yy() { return yy; }
        public double dy() { return dy; }

        /** Builds a pose from GUI values, scaling only the translation. */
        public static Pose fromGui(double xx, double xy, double dx, double yx, double yy, double dy, double scale) {
            // Only the translation is scaled; for example dx 10 with scale 2 becomes 20, while xx,
            // xy, yx and yy pass through unchanged.
            return new Pose(xx, xy, dx * scale, yx, yy, dy * scale);
        }

        /** Return this pose expressed in a parent's local space; a singular parent leaves it unchanged. */
        public Pose relativeTo(Pose parent) {
            // This is the determinant of the parent's linear part; zero means it has no inverse,
            // so the pose is returned as it is.
            double determinant = parent.xx * parent.yy - parent.xy * parent.yx;
            if (determinant == 0) return this;
            // Removes the parent's translation first and then applies the inverse linear part,
            // giving parent⁻¹·this. For example, an identity parent at (5,5) and this pose at
            // (8,3) give a pose translated by (3,-2).
            double x = dx - parent.dx;
            double y = dy - parent.dy;
            return new Pose(
                    (parent.yy * xx - parent.xy * yx) / determinant,
                    (parent.yy * xy - parent.xy * yy) / determinant,
                    (parent.yy * x - parent.xy * y) / determinant,
                    (parent.xx * yx - parent.yx * xx) / determinant,
                    (parent.xx * yy - parent.yx * xy) / determinant,
                    (parent.xx * y - parent.yx * x) / determinant);
        }

        /**
         * Returned by the default rootPose, so composition starts from no transform.
         */
        static final Pose IDENTITY = new Pose(1, 0, 0, 0, 1, 0);
        /** Compose an authored local matrix after the current pose. */
        Pose thenLocal(float x, float y, float sx, float sy, float degrees) {
            // Produces current·translate(x,y)·rotate(degrees)·scale(sx,sy). Points are therefore
            // scaled first, then rotated, then translated, and then mapped by the current pose.
            // The rotation columns are (c,s) and (-s,c), scaled by sx and sy.
            double a = Math.toRadians(degrees);
            double c = Math.cos(a), s = Math.sin(a);
            return new Pose(
                    (xx * c + xy * s) * sx, (xy * c - xx * s) * sy, xx * x + xy * y + dx,
                    (yx * c + yy * s) * sx, (yy * c - yx * s) * sy, yx * x + yy * y + dy);
        }
    }

    /** Scissor rectangle in GUI pixels. */
    final class Clip {
        private final int left, top, right, bottom;

        public Clip(int left, int top, int right, int bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }

        public int left() { return left; }
        public int top() { return top; }
        public int right() { return right; }
        public int bottom() { return bottom; }

        /**
         * Equality compares all four edges, and hashCode uses the same four fields, so equal clips
         * always hash alike.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Clip)) return false;
            Clip clip = (Clip)other;
            return left == clip.left && top == clip.top && right == clip.right && bottom == clip.bottom;
        }

        @Override public int hashCode() {
            // Integer overflow in this expression just wraps; it changes the spread of hash values
            // but not consistency with equals.
            return ((left * 31 + top) * 31 + right) * 31 + bottom;
        }
    }

    default Pose rootPose() { return Pose.IDENTITY; }

    /** @param draw receives the native GUI drawing object. Unsupported by default. */
    default void nativeGui(Pose pose, Clip clip, float x, float y, Consumer<Object> draw) {
        // Callers may use this only on submissions that override it; otherwise every call throws.
        throw new UnsupportedOperationException("Native GUI drawing unavailable");
    }

    void fill(Pose pose, Clip clip, float x, float y, float w, float h, int argb);

    /** Paint an analytic fill; returns false when this submission does not support it. */
    default boolean analyticFill(Pose pose, Clip clip, UiFill fill) {
        // Returning false tells the caller that nothing was painted, so it must draw the shape
        // some other way.
        return false;
    }

    /** Paint an analytic shadow; returns false when this submission does not support it. */
    default boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow) {
        return false;
    }

    /** Blit a texture region into a GUI rectangle, tinted by `argb`. */
    void blit(Pose pose, Clip clip, Object handle, int width, int height, int u, int v, int regionWidth, int regionHeight,
              float x, float y, float outputWidth, float outputHeight, int argb);

    /** Blits each glyph quad of the batch in order. */
    default void blitGlyphs(Pose pose, Clip clip, Object handle, int textureWidth, int textureHeight, GlyphBatch batch) {
        // Each quad's inkWidth and inkHeight become the source region and its width and height the
        // output size; the texture size is passed through unchanged on every blit.
        for (GlyphBatch.Quad glyph : batch) {
            blit(pose, clip, handle, textureWidth, textureHeight, glyph.u, glyph.v, glyph.inkWidth, glyph.inkHeight,
                    glyph.x, glyph.y, glyph.width, glyph.height, glyph.argb);
        }
    }
}
