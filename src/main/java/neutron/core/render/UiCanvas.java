/*
 * Turns UI drawing calls into commands for a UiSubmission backend, keeping a stack of poses and a
 * stack of integer clip rectangles whose tops go with every command. Shapes first try the
 * backend's analytic fill or shadow. Otherwise they fall back to a mask texture baked and cached
 * by UiResources. Text goes either to the game's own renderer through the native GUI context, or
 * to UiResources, which shapes it and hands glyph batches back through the glyph sink. Push and
 * pop calls must balance, and finish must be called when the draw callback ends, after which every
 * call throws.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.font.LineMetrics;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameText;

// High-level UI drawing on top of a backend-specific submission strategy.
public final class UiCanvas implements Canvas {
    private UiSubmission strategy;
    private UiResources resources;
    private GameText gameText;
    /**
     * Bound once so each text draw reuses one sink; glyph batches are submitted with whatever pose
     * and clip are on top when they arrive.
     */
    private final UiResources.GlyphSink glyphSink = this::glyphs;
    /**
     * While active, both stacks always keep their root entry, because popTransform and popClip
     * refuse to remove the last one.
     */
    private final Deque<UiSubmission.Pose> poses = new ArrayDeque<>();
    private final Deque<UiSubmission.Clip> clips = new ArrayDeque<>();

    public UiCanvas(Frame frame, UiSubmission strategy, UiResources resources) {
        this(frame, strategy, resources, null);
    }

    public UiCanvas(Frame frame, UiSubmission strategy, UiResources resources, GameText gameText) {
        this.strategy = strategy;
        this.gameText = gameText;
        this.resources = resources;
        poses.push(strategy.rootPose());
        // The root clip is the whole frame in pixels, with negative frame sizes clamped to zero,
        // so the clip can be empty but never inverted.
        clips.push(new UiSubmission.Clip(0, 0, Math.max(0, frame.pixelWidth()), Math.max(0, frame.pixelHeight())));
    }

    // Drops all references so the canvas cannot be used after the draw callback.
    public void finish() {
        // Nulling the strategy is what active() checks, so any later draw throws
        // IllegalStateException.
        strategy = null;
        resources = null;
        gameText = null;
        poses.clear();
        clips.clear();
    }

    private void active() {
        if (strategy == null) throw new IllegalStateException("Draw callback has ended");
    }

    /**
     * Common gate for every draw: it passes only for a positive finite size, a tint with nonzero
     * alpha and a non-empty current clip, so a tint of 0x00ffffff or a draw inside a zero-size
     * clip never reaches the backend.
     */
    private boolean drawable(float w, float h, int tint) {
        active();
        UiSubmission.Clip c = clips.element();
        return w > 0f && h > 0f && Float.isFinite(w) && Float.isFinite(h) && (tint >>> 24) != 0
            && c.left() < c.right() && c.top() < c.bottom();
    }

    @Override public void pushTransform(float dx, float dy, float sx, float sy, float degrees) {
        // The new pose is the current top composed with the local translate, scale and rotation,
        // so nested transforms accumulate.
        active(); poses.push(poses.element().thenLocal(dx, dy, sx, sy, degrees));
    }

    @Override public void popTransform() {
        active(); if (poses.size() <= 1) throw new IllegalStateException("Transform stack underflow"); poses.pop();
    }

    /**
     * Pushes the intersection of the parent clip with the pixel-aligned bounding box of the
     * rectangle mapped through the current pose.
     */
    @Override public void pushClip(float x, float y, float w, float h) {
        active(); UiSubmission.Clip parent = clips.element();
        // A non-positive size pushes an empty clip rather than returning, so the caller's popClip
        // still balances and drawable rejects everything drawn inside.
        if (w <= 0f || h <= 0f) { clips.push(new UiSubmission.Clip(0, 0, 0, 0)); return; }
        UiSubmission.Pose p = poses.element(); double ox = p.xx() * x + p.xy() * y + p.dx(), oy = p.yx() * x + p.yy() * y + p.dy();
        // Each edge takes the origin plus only the negative parts (left, top) or positive parts
        // (right, bottom) of the two transformed side vectors, which bounds the box under rotation
        // or flipping; with pose scale 2 and dx 10, x 5 and w 20 give ox 20, left 20 and right 60
        // before intersecting.
        int left = Math.max(parent.left(), edge(ox + Math.min(0, p.xx() * w) + Math.min(0, p.xy() * h)));
        int right = Math.min(parent.right(), edge(ox + Math.max(0, p.xx() * w) + Math.max(0, p.xy() * h)));
        int top = Math.max(parent.top(), edge(oy + Math.min(0, p.yx() * w) + Math.min(0, p.yy() * h)));
        int bottom = Math.min(parent.bottom(), edge(oy + Math.max(0, p.yx() * w) + Math.max(0, p.yy() * h)));
        // When the box lies outside the parent, right can fall below left; the clamp makes the
        // clip empty instead of inverted.
        clips.push(new UiSubmission.Clip(left, top, Math.max(left, right), Math.max(top, bottom)));
    }

    /**
     * Rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
     */
    private static int edge(double value) { return (int) Math.floor(value + 0.5); }

    @Override public void popClip() {
        active(); if (clips.size() <= 1) throw new IllegalStateException("Clip stack underflow"); clips.pop();
    }

    public void nativeGui(float x, float y, Consumer<Object> draw) {
        // The fixed 16 by 16 opaque arguments only satisfy drawable's size and alpha test, so this
        // really checks that the canvas is active and the clip is not empty.
        if (drawable(16f, 16f, 0xffffffff)) strategy.nativeGui(poses.element(), clips.element(), x, y, draw);
    }

    @Override public void rect(float x, float y, float w, float h, int argb) {
        if (drawable(w, h, argb)) strategy.fill(poses.element(), clips.element(), x, y, w, h, argb);
    }

    @Override public void rounded(float x, float y, float w, float h, float radius, int argb) {
        mask(ShapeMask.Kind.ROUNDED, x, y, w, h, radius, 0f, argb);
    }

    @Override public void ring(float x, float y, float w, float h, float radius, float width, int argb) {
        active();
        // active() runs first so a zero or negative stroke width still throws after finish instead
        // of silently doing nothing.
        if (width > 0f) mask(ShapeMask.Kind.RING, x, y, w, h, radius, width, argb);
    }

    @Override public void shadow(float x, float y, float w, float h, float blur, float alpha) {
        active();
        // The analytic shadow is tried only with positive blur and alpha; when the backend
        // declines, the mask fallback below runs.
        if (blur > 0f && alpha > 0f && drawable(w, h, 0xff000000) && strategy.analyticShadow(
            poses.element(), clips.element(), new UiShadow(x, y, w, h, blur, alpha))) return;
        // Alpha is clamped to 0..1 and scaled into the top byte of black, so 0.5 gives
        // round(127.5) = 128, that is 0x80000000.
        int argb = Math.round(255 * Math.min(1f, Math.max(0f, alpha))) << 24;
        if (!drawable(w, h, argb)) return;
        // Without blur the shadow is a plain rectangle; otherwise the mask grows by twice the blur
        // on each side to leave room for the falloff.
        if (blur <= 0f) rect(x, y, w, h, argb);
        else mask(ShapeMask.Kind.SHADOW, x - 2f * blur, y - 2f * blur, w + 4f * blur, h + 4f * blur, blur, 0f, argb);
    }

    @Override public void hueStrip(float x, float y, float w, float h, int opacity) {
        // Opacity is clamped to 0..255 and becomes the alpha of a white tint, which leaves the hue
        // colours unchanged; a radius of half the shorter side rounds the ends fully.
        int tint = (Math.min(255, Math.max(0, opacity)) << 24) | 0xffffff;
        mask(ShapeMask.Kind.HUE, x, y, w, h, Math.min(w, h) / 2f, 0f, tint);
    }

    /**
     * Largest length of the pose's two basis vectors, used as the raster resolution for masks and
     * glyphs; an unrotated uniform scale of 2 gives 2.
     */
    private float scale() {
        UiSubmission.Pose p = poses.element();
        return (float) Math.max(Math.hypot(p.xx(), p.yx()), Math.hypot(p.xy(), p.yy()));
    }

    /**
     * Tries an analytic fill for every kind except SHADOW; if the command rounds away to nothing
     * or the backend declines, it blits a cached mask texture stretched over the rectangle.
     */
    private void mask(ShapeMask.Kind kind, float x, float y, float w, float h, float radius, float stroke, int tint) {
        if (!drawable(w, h, tint)) return;
        if (kind != ShapeMask.Kind.SHADOW) {
            // The analytic hue fill keeps the caller's alpha but takes its colour from the theme's
            // accent at 0; its large radius is clamped by UiFill to half the shorter rounded side.
            int analyticTint = kind == ShapeMask.Kind.HUE
                ? ((tint & 0xff000000) | (Theme.accentAt(0f) & 0xffffff)) : tint;
            float analyticRadius = kind == ShapeMask.Kind.HUE ? 999f : radius;
            UiFill command = new UiFill(x, y, w, h, analyticRadius, analyticTint,
                kind == ShapeMask.Kind.HUE, kind == ShapeMask.Kind.RING, stroke);
            if (command.drawable() && strategy.analyticFill(poses.element(), clips.element(), command)) return;
        }
        // The mask path clamps the radius to between 0 and half the shorter side; the mask object
        // is the cache key, and mask::bake runs only on a cache miss.
        radius = Math.max(0f, Math.min(Math.min(w, h) / 2f, radius));
        ShapeMask mask = ShapeMask.of(kind, w, h, radius, stroke, scale());
        fullBlit(resources.texture(mask, mask::bake), x, y, w, h, tint);
    }

    @Override public float textWidth(String face, float size, String text) {
        active();
        // Native faces are measured by the game's text renderer and scaled by the same factor used
        // when drawing them.
        if (nativeFace(face)) return gameText.width(text) * GameText.scale(size);
        return resources.textWidth(resources.font(face, size), text);
    }

    @Override public float lineHeight(String face, float size) {
        active();
        // A fixed height wins over both font metrics and the native size.
        float layoutHeight = referenceLineHeight(face, size);
        if (layoutHeight > 0f) return layoutHeight;
        if (nativeFace(face)) return size;
        // Measured from the line metrics of "Ag" at the requested size.
        return resources.font(face, size).getLineMetrics("Ag", FontAtlas.CONTEXT).getHeight();
    }

    // Fixed line heights for known face and size pairs; 0 when no fixed height applies.
    private static float referenceLineHeight(String face, float size) {
        if ("bold".equals(face) && size == 20f) return 30f;
        if ("medium".equals(face) && size == 14f) return 21f;
        if ("medium".equals(face) && size == 13f) return 20f;
        if ("mono".equals(face) && size == 12f) return 18f;
        // These two faces scale with size: 12 gives 18 for hud-mono, and 16 gives 22 for
        // tile-name.
        if ("hud-mono".equals(face)) return size * 18f / 12f;
        if ("tile-name".equals(face)) return size * 22f / 16f;
        return 0f;
    }

    @Override public void text(String face, float size, String text, float x, float y,
                               int from, int to) {
        // A null ink sample means y is the top of the line rather than a vertical center; the
        // native shadow is always on here.
        drawText(face, size, text, x, y, from, to, null, true);
    }

    @Override public void centeredTextY(String face, float size, String text, float x,
                                        float centerY, int argb) {
        drawText(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.LABEL, true);
    }

    @Override public void centeredNumberY(String face, float size, String text, float x,
                                          float centerY, int argb) {
        drawText(face, size, text, x, centerY, argb, argb, FontAtlas.InkSample.NUMBER, true);
    }

    @Override public void text(String face, float size, String text, float x, float y,
                               int from, int to, int shadowArgb) {
        // Bundled and system faces delegate to the Canvas default; for the game font only the
        // shadow's alpha matters, switching the game's own shadow on or off.
        if (!nativeFace(face)) Canvas.super.text(face, size, text, x, y, from, to, shadowArgb);
        else drawText(face, size, text, x, y, from, to, null, (shadowArgb >>> 24) != 0);
    }

    @Override public void centeredNumberY(String face, float size, String text, float x,
                                          float centerY, int argb, int shadowArgb) {
        if (!nativeFace(face)) {
            Canvas.super.centeredNumberY(face, size, text, x, centerY, argb, shadowArgb);
        } else {
            drawText(face, size, text, x, centerY, argb, argb,
                FontAtlas.InkSample.NUMBER, (shadowArgb >>> 24) != 0);
        }
    }

    private void drawText(String face, float size, String text, float x, float y,
                          int from, int to, FontAtlas.InkSample center, boolean nativeShadow) {
        // The alpha test runs on from | to, so text is skipped only when both colours are fully
        // transparent; empty strings are skipped too.
        if (!drawable(1, 1, from | to) || text.isEmpty()) return;
        if (nativeFace(face)) {
            float factor = GameText.scale(size);
            float line = referenceLineHeight(face, size);
            // Without a sample, the scaled native glyph box is centered in the taller of the fixed
            // line height and the size; with one, y is taken as the center and shifted up by a
            // fixed amount in scaled units.
            float top = center == null ? y + (Math.max(line, size) - 9f * factor) / 2f : y - 4f * factor;
            // Translating to the text origin and scaling by the factor lets the game draw at 0,0
            // in its own units.
            UiSubmission.Pose pose = poses.element().thenLocal(x, top, factor, factor, 0f);
            // The game's own text renderer draws through the strategy's native GUI context.
            strategy.nativeGui(pose, clips.element(), 0f, 0f,
                graphics -> gameText.draw(graphics, text, from, nativeShadow));
            return;
        }
        Font font = resources.font(face, size);
        float line = referenceLineHeight(face, size);
        // Pixel snapping applies only to faces with a fixed line height drawn under a pose whose
        // scale is exactly 1.
        boolean snap = line > 0f && scale() == 1f;
        float baseline;
        // Centered text subtracts the sample's cached ink center from y.
        if (center != null) baseline = y - resources.inkCenter(font, center);
        else {
            LineMetrics metrics = font.getLineMetrics("Ag", FontAtlas.CONTEXT);
            baseline = snap ? Math.round(y) + Math.round((line
                + (float) Math.ceil(metrics.getAscent()) - (float) Math.ceil(metrics.getDescent())) / 2f)
            : y + metrics.getAscent();
        }
        if (snap) x = Math.round(x);
        resources.drawText(glyphSink, font, text, x, baseline, scale(), from, to, snap);
    }

    private boolean nativeFace(String face) {
        // Game-font drawing needs a GameText, which only the four-argument constructor supplies.
        return gameText != null && resources.usesGameFont(face);
    }

    @Override public void image(String asset, float x, float y, float w, float h, int tint) {
        if (!drawable(w, h, tint)) return;
        UiResources.Texture texture = resources.image(asset);
        // A null texture, such as a cosmetic image still pending, draws nothing now; misses are
        // not cached, so a later call loads it again.
        if (texture != null) fullBlit(texture, x, y, w, h, tint);
    }

    // Draws a region of a texture owned by the game, untinted, bypassing the UI texture cache.
    public void gameTexture(Object id, int tw, int th, int u, int v, int sw, int sh,
                            float x, float y, float w, float h) {
        if (drawable(w, h, 0xffffffff))
            strategy.blit(poses.element(), clips.element(), id, tw, th, u, v, sw, sh, x, y, w, h, 0xffffffff);
    }

    private void glyphs(Object handle, int width, int height, GlyphBatch batch) {
        // Called back by UiResources.drawText through glyphSink.
        strategy.blitGlyphs(poses.element(), clips.element(), handle, width, height, batch);
    }

    private void fullBlit(UiResources.Texture t, float x, float y, float w, float h, int tint) {
        // The source rectangle is the whole texture.
        blit(t, 0, 0, t.width(), t.height(), x, y, w, h, tint);
    }

    void blit(UiResources.Texture t, int u, int v, int sw, int sh, float x, float y, float w, float h, int tint) {
        strategy.blit(poses.element(), clips.element(), t.handle(), t.width(), t.height(), u, v, sw, sh, x, y, w, h, tint);
    }
}
