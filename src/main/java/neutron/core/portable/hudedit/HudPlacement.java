/*
 * Stores a HUD part's position, scale and visibility in a shared settings map, under keys prefixed
 * by the part name, and turns them into screen bounds each frame. draw resolves the bounds, wraps
 * the caller's local drawing in a translate-and-scale transform, and records the local size so
 * editorBounds can reuse it. The editor writes new values through move, resetPosition and
 * setScale, and resolve reads them back. Legacy percentage and corner layouts apply only to the
 * unnamed top-level part, and only after legacyPercent or legacyCorner has been called. draw
 * rewrites such a layout as anchor plus offsets on the first frame it sees one.
 */
package neutron.core.portable.hudedit;

import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;

/** Resolves authored position and scale into frame-accurate draw transforms and edit bounds. */
public final class HudPlacement {
    /**
     * Scale range shared with SelectionPane, whose slider maps its track linearly across it.
     */
    static final double MIN_SCALE = 0.5;
    static final double MAX_SCALE = 2.0;

    public final String name;
    private final Map<String, Object> settings;
    private final String module;
    private final String prefix;
    private final HudLayout.Anchor defaultAnchor;
    private final float defaultX;
    private final float defaultY;
    /**
     * When set, supplies the Y offset for a BOTTOM-anchored part whose stored offsets still equal
     * the defaults.
     */
    private DoubleSupplier bottomClearance;
    private float localWidth;
    private float localHeight;
    public void defaultBottomClearance(DoubleSupplier pixels) {
        bottomClearance = pixels;
    }
    /**
     * Until bindModuleVisibility replaces them, module visibility lives in this local flag through
     * the two lambdas below.
     */
    private boolean standaloneEnabled = true;
    private BooleanSupplier moduleActive = () -> standaloneEnabled;
    private Consumer<Boolean> toggleModule = enabled -> standaloneEnabled = enabled;
    /**
     * Set by each completed draw and cleared when a draw is skipped, so editorBounds only reuses a
     * size from a part that actually drew.
     */
    private boolean measured;
    private Function<Canvas, HudPreview> preview;
    /**
     * Percentage migration is considered only after legacyPercent has supplied fallback
     * percentages.
     */
    private boolean percentMigration;
    private float percentX;
    private float percentY;
    /**
     * Stays null unless legacyCorner is called, which disables corner migration.
     */
    private ToIntFunction<HudLayout.Anchor> neighborHeight;

    public HudPlacement(
            String module,
            String part,
            Map<String, Object> settings,
            HudLayout.Anchor defaultAnchor,
            float defaultX,
            float defaultY) {
        this.module = module;
        // A null part means the top-level module: the prefix is empty and keys are unprefixed.
        // Part "Title" instead reads keys such as "Title Scale".
        this.name = part == null ? module : part;
        this.prefix = part == null ? "" : part + " ";
        this.settings = Objects.requireNonNull(settings);
        this.defaultAnchor = Objects.requireNonNull(defaultAnchor);
        this.defaultX = defaultX;
        this.defaultY = defaultY;
    }

    public void bindModuleVisibility(BooleanSupplier active, Consumer<Boolean> toggle) {
        this.moduleActive = active;
        this.toggleModule = toggle;
    }

    public boolean visible() {
        return moduleActive.getAsBoolean() && partEnabled();
    }

    private boolean partEnabled() {
        // A named part is shown unless its name key holds Boolean.FALSE, so a missing or
        // non-Boolean value counts as shown. The top-level part always passes here and depends on
        // moduleActive.
        return prefix.isEmpty() || !Boolean.FALSE.equals(settings.get(name));
    }

    public void setVisible(boolean visible) {
        // The top-level part toggles the whole module, while named parts store their own flag
        // under their name.
        if (prefix.isEmpty()) {
            toggleModule.accept(visible);
        } else {
            settings.put(name, visible);
        }
    }

    /** Returns the configured fixed background width, or the automatic width when fixed width is off. */
    public float boxWidth(float automatic) {
        Object fixed = settings.get("Static Background Width");
        // When the key is absent or not a Boolean, fixed width is on for every module except "View
        // Angles".
        boolean useFixedWidth = fixed instanceof Boolean
                ? (Boolean) fixed
                : !"View Angles".equals(module);
        if (!useFixedWidth) {
            return automatic;
        }
        // Width is clamped between the module's minimum and 320, then rounded to whole pixels.
        return (float) number(
                "Background Width",
                HudWidth.defaultValue(module),
                HudWidth.minimum(module),
                320.0,
                1.0);
    }

    public float layoutWidth(float natural) {
        // Never returns less than the natural width, so a narrower fixed box cannot shrink the
        // layout.
        return Math.max(natural, boxWidth(natural));
    }

    /** Declares a retired percentage position to migrate from. */
    public void legacyPercent(float x, float y) {
        percentMigration = true;
        percentX = x;
        percentY = y;
    }

    /** Declares a retired named-corner position to migrate from. */
    public void legacyCorner(ToIntFunction<HudLayout.Anchor> neighborHeight) {
        this.neighborHeight = Objects.requireNonNull(neighborHeight);
    }

    private double number(String key, double fallback, double min, double max, double step) {
        Object value = settings.get(key);
        // A non-number, NaN or infinite stored value falls back, and the fallback is clamped and
        // quantized as well.
        double n = value instanceof Number ? ((Number) value).doubleValue() : fallback;
        return quantize(Double.isFinite(n) ? n : fallback, min, max, step);
    }

    private static double quantize(double n, double min, double max, double step) {
        n = Math.max(min, Math.min(max, n));
        // Rounds to the nearest step above min. For example, 1.37 with min 0.5 and step 0.05 gives
        // 0.87/0.05 = 17.4, which rounds to 17, giving about 1.35.
        return min + Math.round((n - min) / step) * step;
    }

    public HudLayout.Anchor anchor() {
        // A non-String value yields the default anchor; a String label is resolved with the
        // default passed as its fallback.
        Object value = settings.get(prefix + "Anchor");
        return value instanceof String
                ? HudLayout.Anchor.fromLabel((String) value, defaultAnchor)
                : defaultAnchor;
    }

    double defaultScale() {
        return 1;
    }

    /** A user-local size multiplier that preserves the part's exact anchor. */
    public double scale() {
        return number(
                prefix + "Scale",
                defaultScale(),
                MIN_SCALE,
                MAX_SCALE,
                0.05);
    }

    boolean setScale(double value) {
        double next = quantize(value, MIN_SCALE, MAX_SCALE, 0.05);
        // Compares after quantizing, so a change smaller than one step writes nothing and returns
        // false.
        if (next == scale()) {
            return false;
        }
        settings.put(prefix + "Scale", next);
        return true;
    }

    /** Covers every retired top-level placement shape; named parts have no legacy layout. */
    private boolean oldLayout() {
        // True only for the top-level part while none of the anchor-and-offset keys exist; any
        // write by move or resetPosition ends it.
        return prefix.isEmpty()
                && !(settings.get("Anchor") instanceof String)
                && !settings.containsKey("Offset X")
                && !settings.containsKey("Offset Y");
    }

    /** Either stored axis selects the percentage model. */
    private boolean oldPercent() {
        return oldLayout()
                && percentMigration
                && (settings.get("X") instanceof Number || settings.get("Y") instanceof Number);
    }

    /** A stored top-level corner label; centered anchors are not corners. */
    private HudLayout.Anchor oldCorner() {
        Object position = settings.get("Position");
        if (!oldLayout()
                || neighborHeight == null
                || !(position instanceof String)) {
            return null;
        }
        HudLayout.Anchor corner = HudLayout.Anchor.fromLabel((String) position, null);
        // Labels whose anchor sits at 0.5 on either axis are rejected, so edge-centered and
        // centered labels never migrate as corners.
        return corner != null && corner.x != 0.5F && corner.y != 0.5F
                ? corner : null;
    }

    boolean needsLegacyMigration() {
        return oldPercent() || oldCorner() != null;
    }

    /** Screen bounds for the given local size, honoring legacy placements until migrated. */
    HudLayout.Bounds resolve(int w, int h, float localW, float localH) {
        // Sizes are rounded up to whole pixels for the returned bounds, while the legacy paths
        // position with the unrounded scaled size.
        float scale = (float) scale();
        float scaledW = localW * scale;
        float scaledH = localH * scale;
        float width = (float) Math.ceil(scaledW);
        float height = (float) Math.ceil(scaledH);

        /* X or Y alone may be legacy; the other axis falls back to its declared percentage. */
        if (oldPercent()) {
            // Stored percentages are clamped to 0..100 in half-percent steps, and a missing axis
            // uses the declared percentX or percentY.
            HudLayout.Bounds old = HudLayout.fromPercent(
                    (float) number("X", percentX, 0, 100, 0.5),
                    (float) number("Y", percentY, 0, 100, 0.5),
                    w,
                    h,
                    scaledW,
                    scaledH);
            return new HudLayout.Bounds(old.x, old.y, width, height);
        }
        HudLayout.Anchor corner = oldCorner();
        if (corner != null) {
            int neighbor = neighborHeight.applyAsInt(corner);
            // Leaves a 10-pixel margin, plus the neighbor's height and 4 more when one is present.
            // For example, a neighbor height of 20 gives 10 + 24 = 34.
            int inset = 10 + (neighbor > 0 ? neighbor + 4 : 0);
            // Offsets point inward: +10 from a left edge or -10 from a right edge, and +inset from
            // the top or -inset from the bottom.
            HudLayout.Bounds old = HudLayout.resolve(
                    corner,
                    corner.x == 0.0F ? 10.0F : -10.0F,
                    corner.y == 0.0F ? (float) inset : -inset,
                    w,
                    h,
                    scaledW,
                    scaledH).onScreen(w, h);
            return new HudLayout.Bounds(old.x, old.y, width, height);
        }
        float x = (float) number(
                prefix + "Offset X", defaultX, -16384.0, 16384.0, 0.5);
        float y = (float) number(
                prefix + "Offset Y", defaultY, -16384.0, 16384.0, 0.5);
        // Applied only while both offsets are still exactly the defaults, so any user-set position
        // overrides the clearance. The value is negated to match the negative inward offsets used
        // for bottom edges.
        if (bottomClearance != null && anchor() == HudLayout.Anchor.BOTTOM && x == defaultX && y == defaultY) {
            y = (float) -bottomClearance.getAsDouble();
        }
        return HudLayout.resolve(anchor(), x, y, w, h, width, height).onScreen(w, h);
    }

    /** Normalizes and saves a reference and its anchored offsets from arbitrary rectangle bounds. */
    void move(HudLayout.Anchor anchor, HudLayout.Bounds bounds, int w, int h) {
        // Must run before the new keys are written, because writing Anchor or Offset makes
        // oldLayout false and the legacy keys would no longer be detected for removal.
        clearLegacyPosition();
        settings.put(prefix + "Anchor", anchor.label);
        // Offsets are clamped to ±16384 in half-pixel steps, the same range and step resolve uses
        // when reading them.
        settings.put(
                prefix + "Offset X",
                quantize(
                        HudLayout.offsetX(anchor, bounds, w),
                        -16384.0,
                        16384.0,
                        0.5));
        settings.put(
                prefix + "Offset Y",
                quantize(
                        HudLayout.offsetY(anchor, bounds, h),
                        -16384.0,
                        16384.0,
                        0.5));
    }

    void resetPosition() {
        clearLegacyPosition();
        settings.put(prefix + "Anchor", defaultAnchor.label);
        // Stored as doubles, so number reads them like any other numeric value.
        settings.put(prefix + "Offset X", (double) defaultX);
        settings.put(prefix + "Offset Y", (double) defaultY);
    }

    private void clearLegacyPosition() {
        // Percentage takes precedence over corner, in the same order resolve checks them.
        if (oldPercent()) {
            settings.remove("X");
            settings.remove("Y");
        } else if (oldCorner() != null) {
            settings.remove("Position");
        }
    }

    public void clearMeasurement() {
        measured = false;
    }

    public boolean measured() {
        return measured;
    }

    /** Installs the part's sample preview. */
    public void preview(Function<Canvas, HudPreview> preview) {
        this.preview = preview;
    }

    /** Returns the installed sample, or a placeholder when none is installed. */
    public HudPreview example(Canvas canvas) {
        return preview == null ? HudPreview.placeholder(canvas, name) : preview.apply(canvas);
    }

    /** Prefers the last measured size, then the example's proportions, then a small placeholder box. */
    HudLayout.Bounds editorBounds(int w, int h, HudPreview example) {
        // A measured size is in local units, and resolve applies scale to it. Without one, the
        // example's aspect ratio is kept: a 100x40 example with a box width of 150 yields 150x60.
        if (measured) {
            return resolve(w, h, localWidth, localHeight);
        }
        if (example == null) {
            return resolve(w, h, boxWidth(25), 25);
        }
        float width = boxWidth(example.width);
        return resolve(w, h, width, example.height * width / example.width);
    }

    /** Draws and measures a part scaled to fit its background box width. */
    public boolean drawBox(
            Canvas canvas, Frame frame, float width, float height, Runnable drawLocal) {
        float target = boxWidth(width);
        // Content is stretched to fill the box. A width of 100 with a target of 150 gives fit 1.5,
        // so a height of 40 becomes 60. Zero width keeps fit 1, and the inner draw then rejects
        // it.
        float fit = width > 0 ? target / width : 1;
        return draw(canvas, frame, target, height * fit, fit, drawLocal);
    }

    /** Draws and measures content; returns true after completing a legacy migration. */
    public boolean draw(Canvas canvas, Frame frame, float width, float height, Runnable drawLocal) {
        return draw(canvas, frame, width, height, 1, drawLocal);
    }

    private boolean draw(
            Canvas canvas, Frame frame, float width, float height, float fit, Runnable drawLocal) {
        int w = frame.pixelWidth();
        int h = frame.pixelHeight();
        // A skipped draw clears the measurement, so the editor falls back to example-based bounds.
        if (!partEnabled() || w <= 0 || h <= 0 || width <= 0 || height <= 0
                || !Float.isFinite(width) || !Float.isFinite(height)) {
            clearMeasurement();
            return false;
        }

        HudLayout.Bounds bounds = resolve(w, h, width, height);
        // Legacy state is captured before move rewrites the settings that these checks read.
        HudLayout.Anchor corner = oldCorner();
        boolean migrate = oldPercent() || corner != null;
        float scale = (float) scale() * fit;
        canvas.pushTransform(bounds.x, bounds.y, scale, scale, 0);
        // The finally block keeps the canvas transform stack balanced even if drawLocal throws.
        try {
            drawLocal.run();
        } finally {
            canvas.popTransform();
        }
        measured = true;
        // Unscaled local size is kept, so a later scale change is applied fresh by resolve.
        localWidth = width;
        localHeight = height;
        if (migrate) {
            // A corner layout keeps its corner as the anchor, while a percentage layout takes the
            // anchor nearest the bounds just drawn. Either way, offsets are derived from those
            // bounds.
            move(corner != null ? corner : HudLayout.nearest(bounds, w, h), bounds, w, h);
        }
        // True only on the frame that performed the migration; afterwards oldLayout is false.
        return migrate;
    }
}
