/*
 * Scroll state of one item tooltip. bind ties the state to a screen, hovered slot, stack, stack
 * count and the tooltip's lines; any change of these drops the offsets, so a new item starts
 * unscrolled. Each Axis keeps a pixel offset that place adds to the box position, and the line
 * shift keeps the index of the first visible line. Wheel input arrives through scroll in wheel
 * units, 120 per notch.
 */
package neutron.core.ui.tooltip;

import java.util.List;

/** Scroll offsets of the tooltip currently bound to a hovered slot. */
public final class TooltipScroll {
    /** Pixels one wheel notch moves a box: one vanilla tooltip line. */
    private static final float STEP = 10;

    /** The offset along one screen axis. */
    public static final class Axis {
        private float offset;

        /**
         * Places a box of size on a viewport. A box that fits starts at preferred, kept on screen;
         * a taller or wider one starts at its top (or left) edge with top, else at its far edge as
         * the game places it. Without free, the scrolled position stays where the box still
         * covers the viewport's edge, and the offset is trimmed to that limit.
         */
        public float place(int viewport, float size, float preferred, boolean top, boolean free) {
            float room = viewport - size;
            float base = room < 0 ? (top ? 0 : room) : Math.max(0, Math.min(preferred, room));
            float position = base + offset;
            if (!free) {
                position = Math.max(Math.min(0, room), Math.min(Math.max(0, room), position));
                offset = position - base;
            }
            return position;
        }

        public void clear() {
            offset = 0;
        }
    }

    public final Axis horizontal = new Axis();
    public final Axis vertical = new Axis();
    private Object screen, hovered, stack;
    private int count;
    private List<?> text;
    /**
     * First visible line in line-shift mode; -1 until firstVisibleLine picks the starting line.
     */
    private int first = -1;

    /** Height of rows of tooltip text as the game lays them out: 8, plus 2 and 10 per extra row. */
    public static int textHeight(int rows) {
        return rows <= 0 ? 0 : 8 + (rows > 1 ? 2 + (rows - 1) * 10 : 0);
    }

    /** Binds to a tooltip; a different slot, stack, count or text starts unscrolled. */
    public void bind(Object screen, Object hovered, Object stack, int count, List<?> lines) {
        if (matches(screen, hovered, stack, count) && lines.equals(text)) return;
        clear();
        this.screen = screen;
        this.hovered = hovered;
        this.stack = stack;
        this.count = count;
        this.text = lines;
    }

    public void clear() {
        screen = hovered = stack = null;
        count = 0;
        text = null;
        first = -1;
        horizontal.clear();
        vertical.clear();
    }

    public boolean matches(Object screen, Object hovered, Object stack, int count) {
        return this.screen != null && this.screen == screen && this.hovered == hovered
                && this.stack == stack && this.count == count;
    }

    /**
     * Without line shifting every line shows. With it, the first line is kept between 0 and the
     * last start that still fills the height (any line with free); a tooltip starts at its first
     * line with top, else at its last start, matching the game's bottom-aligned overflow.
     */
    public int firstVisibleLine(int rows, float height, boolean lineShift, boolean top, boolean free) {
        if (!lineShift) {
            first = -1;
            return 0;
        }
        int fitting = 1;
        while (fitting < rows && textHeight(fitting + 1) + 8 <= height) fitting++;
        int last = Math.max(0, rows - (free ? 1 : fitting));
        if (first < 0) first = top ? 0 : last;
        first = Math.max(0, Math.min(last, first));
        return first;
    }

    /**
     * Moves the bound tooltip by a wheel delta: whole lines when shifting lines vertically, else
     * the chosen axis by one line's height per notch. Wheel up moves toward the top or left of the
     * text. Returns false when nothing is bound.
     */
    public boolean scroll(int direction, boolean sideways, boolean lineShift) {
        if (screen == null || direction == 0) return false;
        if (!sideways && lineShift) {
            int lines = Math.max(1, Math.round(Math.abs(direction) / 120f));
            first = Math.max(0, Math.max(0, first) - Integer.signum(direction) * lines);
        } else {
            (sideways ? horizontal : vertical).offset += direction / 120f * STEP;
        }
        return true;
    }
}
