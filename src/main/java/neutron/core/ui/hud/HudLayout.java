/*
 * Positions HUD elements on screen and keeps them there. resolve turns a stored anchor plus pixel
 * offset into a rectangle, and offsetX and offsetY invert it so a dragged rectangle can be saved
 * back against any anchor. nearest picks the anchor that needs the smallest offset, and
 * fromPercent places an element from screen percentages instead. snap runs one AxisSnap per axis,
 * over the screen targets first and then the other elements' edges. clampOrigin is the one
 * on-screen rule shared by Bounds.onScreen and snapping.
 */
package neutron.core.ui.hud;

import java.util.Collection;

/**
 * HUD placement.
 *
 * <p>An element is placed at an anchor (the nine screen-edge and centre points), keeping a pixel
 * offset from it.</p>
 */
public final class HudLayout {

    public static final double DEFAULT_SCALE = 1;

    /** An anchor point on the screen. */
    public enum Anchor {
        /**
         * Each anchor's fractions scale the free space (screen minus element size), so 0 puts the
         * element's near edge on the screen edge, 1 its far edge, and 0.5 centres it.
         */
        TOP_LEFT("Top Left", 0, 0), TOP("Top", 0.5f, 0), TOP_RIGHT("Top Right", 1, 0),
        LEFT("Left", 0, 0.5f), CENTER("Center", 0.5f, 0.5f), RIGHT("Right", 1, 0.5f),
        BOTTOM_LEFT("Bottom Left", 0, 1), BOTTOM("Bottom", 0.5f, 1), BOTTOM_RIGHT("Bottom Right", 1, 1);

        /** Human name, also what the persisted setting stores. */
        public final String label;
        /** Horizontal position of the anchor, from the screen's left edge (0) to its right (1). */
        public final float x;
        /** Vertical position of the anchor, from the screen's top edge (0) to its bottom (1). */
        public final float y;

        Anchor(String label, float x, float y) {
            this.label = label;
            this.x = x;
            this.y = y;
        }

        /** The anchor with the given label, or {@code fallback} if no anchor of that name exists. */
        public static Anchor fromLabel(String label, Anchor fallback) {
            // Matching is exact and case-sensitive; a null or unknown label yields fallback.
            for (Anchor anchor : values()) if (anchor.label.equals(label)) return anchor;
            return fallback;
        }
    }

    /** The element's on-screen rectangle: top-left corner plus size. */
    public static final class Bounds {
        public final float x, y, width, height;

        public Bounds(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width  = width;
            this.height = height;
        }

        /**
         * Moves the rectangle but keeps its size; clamping and snapping build their results this
         * way.
         */
        public Bounds at(float x, float y) {
            return new Bounds(x, y, width, height);
        }

        /** Whether point {@code (mx, my)} lies inside this rectangle. */
        public boolean contains(float mx, float my) {
            // The far edges are excluded, so a point at exactly x + width or y + height is
            // outside.
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }

        /** This rectangle clamped on-screen. */
        public Bounds onScreen(int screenWidth, int screenHeight) {
            // Each axis is clamped on its own through clampOrigin, so an element larger than the
            // screen can keep a negative origin.
            return at(clampOrigin(x, screenWidth, width), clampOrigin(y, screenHeight, height));
        }
    }

    /** Result of snapping a dragged rectangle: its snapped bounds plus any guides to draw. */
    public static final class Snap {
        public final Bounds bounds;
        /** X of the vertical guide to draw, or {@link Float#NaN} when not aligned to anything. */
        public final float guideX;
        /** Y of the horizontal guide to draw, or {@link Float#NaN} when not aligned to anything. */
        public final float guideY;

        Snap(Bounds bounds, float guideX, float guideY) {
            this.bounds = bounds;
            this.guideX = guideX;
            this.guideY = guideY;
        }
    }

    private HudLayout() {
    }

    /** Place a {@code width x height} element at {@code anchor} plus the offset ({@code dx}, {@code dy}). */
    public static Bounds resolve(
            Anchor anchor, float dx, float dy, int screenWidth, int screenHeight, float width, float height) {
        // Example: RIGHT on an 800px screen with a 100px element and dx -10 gives round(1 * 700 -
        // 10) = 690; CENTER with dx 0 gives 350. Rounding puts elements on whole pixels.
        return new Bounds(
                Math.round(anchor.x * (screenWidth - width) + dx),
                Math.round(anchor.y * (screenHeight - height) + dy),
                width,
                height);
    }

    /** The {@code dx} offset that places {@code bounds} at {@code anchor} on the current screen. */
    public static float offsetX(Anchor anchor, Bounds bounds, int screenWidth) {
        // Inverse of resolve, without its rounding: with RIGHT, an 800px screen and a 100px
        // element at x 690, this returns -10.
        return bounds.x - anchor.x * (screenWidth - bounds.width);
    }

    /** The {@code dy} offset that places {@code bounds} at {@code anchor} on the current screen. */
    public static float offsetY(Anchor anchor, Bounds bounds, int screenHeight) {
        return bounds.y - anchor.y * (screenHeight - bounds.height);
    }

    /**
     * Place from a position stored as a percentage of the screen instead of in pixels. The element
     * is kept on-screen with a 4px margin.
     */
    public static Bounds fromPercent(
            float percentX, float percentY, int screenWidth, int screenHeight, float width, float height) {
        // The percentages give the top-left corner, not an anchor point. Example: 50% of 800 with
        // a 100px width gives 400, inside [4, 696]. With less than 8px spare, maxX drops below 4
        // and the outer max pins the origin at 4.
        float maxX = screenWidth - width - 4;
        float maxY = screenHeight - height - 4;
        return new Bounds(
                Math.round(Math.max(4, Math.min(screenWidth * percentX / 100f, maxX))),
                Math.round(Math.max(4, Math.min(screenHeight * percentY / 100f, maxY))),
                width,
                height);
    }

    /** The anchor needing the smallest offset to place {@code bounds}, preferring the centre on ties. */
    public static Anchor nearest(Bounds bounds, int screenWidth, int screenHeight) {
        // Because the starting distance is infinite, the first anchor always replaces this
        // starting value.
        Anchor best = Anchor.CENTER;
        float bestDistance = Float.POSITIVE_INFINITY;
        for (Anchor anchor : Anchor.values()) {
            float dx = offsetX(anchor, bounds, screenWidth);
            float dy = offsetY(anchor, bounds, screenHeight);
            // The squared distance is enough to compare candidates, so no square root is needed.
            float distance = dx * dx + dy * dy;
            // CENTER is fifth in the enum. It replaces an equal earlier anchor, and later anchors
            // need a strictly smaller distance, so any tie involving CENTER resolves to it; other
            // ties keep the earlier enum entry.
            if (distance < bestDistance || (distance == bestDistance && anchor == Anchor.CENTER)) {
                bestDistance = distance;
                best = anchor;
            }
        }
        return best;
    }

    /**
     * Snap {@code bounds} toward the screen edges and centre lines, and the edges of {@code others}.
     * Each axis independently picks the closest target within {@code threshold} pixels whose
     * snapped position stays on-screen; otherwise that axis keeps its position.
     */
    public static Snap snap(Bounds bounds, int screenWidth, int screenHeight, Collection<Bounds> others, float threshold) {
        AxisSnap axisX = new AxisSnap(bounds.x, bounds.width, screenWidth, threshold);
        AxisSnap axisY = new AxisSnap(bounds.y, bounds.height, screenHeight, threshold);

        // Screen targets are offered first, so at equal distance a screen edge or centre line wins
        // over another element's edge.
        axisX.consider(0, 0);
        axisX.consider(screenWidth / 2f, 0.5f);
        axisX.consider(screenWidth, 1);
        axisY.consider(0, 0);
        axisY.consider(screenHeight / 2f, 0.5f);
        axisY.consider(screenHeight, 1);

        // Each edge of another element is tried against both the start and the end edge of the
        // dragged element, so elements can either abut or line up.
        for (Bounds other : others) {
            axisX.considerEdge(other.x);
            axisX.considerEdge(other.x + other.width);
            axisY.considerEdge(other.y);
            axisY.considerEdge(other.y + other.height);
        }
        // A guide stays NaN on an axis that found no target, which is how Snap reports that
        // nothing was aligned.
        return new Snap(bounds.at(axisX.origin, axisY.origin), axisX.guide, axisY.guide);
    }

    /** {@code origin} held on-screen along one axis. */
    private static float clampOrigin(float origin, int screen, float size) {
        // Flooring keeps the far limit on a whole pixel. Example: screen 800 and size 100 give the
        // range [0, 700]; size 900 gives max -100 and the range [-100, 0], so an oversized element
        // can only sit between covering the start and covering the end.
        float max = (float) Math.floor(screen - size);
        return Math.max(Math.min(0, max), Math.min(origin, Math.max(0, max)));
    }

    /** Accumulates the closest snap candidate independently for one axis. */
    private static final class AxisSnap {
        /**
         * start is the unsnapped origin; origin, distance and guide hold the best candidate so
         * far, and distance starts at the threshold.
         */
        final float start;
        final float size;
        final int screen;
        float origin;
        float distance;
        float guide = Float.NaN;

        AxisSnap(float start, float size, int screen, float threshold) {
            this.start    = start;
            this.origin   = start;
            this.size     = size;
            this.screen   = screen;
            this.distance = threshold;
        }

        /** Consider aligning one point ({@code anchor}: 0 = start edge, 0.5 = middle, 1 = end edge) to {@code target}. */
        void consider(float target, float anchor) {
            // Example: centring a 100px element on target 400 uses anchor 0.5, which gives snapped
            // 350.
            float snapped = Math.round(target - size * anchor);
            float delta = Math.abs(snapped - start);
            // A candidate exactly at the threshold is still accepted while nothing has been chosen
            // yet.
            if (delta > distance) return;
            if (!Float.isNaN(guide) && delta >= distance) return; // keep the earlier alignment when tied
            // A candidate that clampOrigin would move lies partly off-screen, so it is ignored and
            // the previous choice stays.
            if (snapped != clampOrigin(snapped, screen, size)) return;

            origin = snapped;
            distance = delta;
            guide = target;
        }

        /** Consider aligning either edge to the given boundary {@code value}. */
        void considerEdge(float value) {
            consider(value, 0);
            consider(value, 1);
        }
    }
}
