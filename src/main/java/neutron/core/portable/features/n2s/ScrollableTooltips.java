/*
 * Supplies the same scrolling settings as a policy to a ScrollableTooltipAccess port, which does
 * the tooltip drawing. For each tooltip the port calls prepare to get the first visible line, then
 * x and y for placement, and forwards wheel deltas to wheel. prepare sets pinnedTop, which y then
 * reads, so prepare must come first. enable attaches the policy, and disable detaches it and
 * resets the state.
 */
package neutron.core.portable.features.n2s;

import java.util.List;

import neutron.core.ui.tooltip.TooltipScroll;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ScrollableTooltipAccess;

/** Scrollable Tooltips with availability keyed to the portable tooltip contract. */
final class ScrollableTooltips extends Feature
        implements ScrollableTooltipAccess.Policy {
    private final VersionAdapter adapter;
    private final TooltipScroll scroll = new TooltipScroll();
    private ScrollableTooltipAccess port;
    private boolean pinnedTop;

    ScrollableTooltips(VersionAdapter adapter) {
        super("Scrollable Tooltips", ScrollableTooltipAccess.class);
        this.adapter = adapter;
        define("Start at Top", true);
        define("Shift for Vertical Scroll", false);
        define("Tooltip Scale", 1);
        define("Free Scroll", false);
        define("Line Shift Mode", false);
    }

    @Override public void enable() {
        // enable requires the adapter to provide a port, while disable also works when enable
        // never ran.
        port = adapter.feature(ScrollableTooltipAccess.class).get();
        port.policy(this);
    }

    @Override public void disable() {
        if (port != null) port.policy(null);
        port = null;
        reset();
    }

    @Override public void detach() { disable(); }

    @Override public void tick() {
        if (port != null) port.checkHover();
    }

    @Override public void reset() {
        scroll.clear();
        pinnedTop = false;
    }

    @Override public float scale() {
        return number("Tooltip Scale", 0.25d, 2.5d, 0.05d);
    }

    @Override
    public int prepare(Object screen, Object hovered, Object stack, int count,
                       List<?> lines, int rows, int height) {
        scroll.bind(screen, hovered, stack, count, lines);
        boolean lineShift = on("Line Shift Mode");
        // pinnedTop is set only in line-shift mode, when the padded text is taller than the
        // viewport in unscaled units.
        pinnedTop = lineShift && TooltipScroll.textHeight(rows) + 8 > height / scale();
        return scroll.firstVisibleLine(rows, height / scale(), lineShift,
                on("Start at Top"), on("Free Scroll"));
    }

    @Override public boolean matches(Object screen, Object hovered, Object stack, int count) {
        return scroll.matches(screen, hovered, stack, count);
    }

    @Override public int x(int screenWidth, int textWidth, int defaultX) {
        return place(scroll.horizontal, screenWidth, textWidth, defaultX, on("Free Scroll"));
    }

    @Override public int y(int screenHeight, int textHeight, int defaultY) {
        if (pinnedTop) {
            scroll.vertical.clear();
            // Returns the fixed unscaled offset of 4 that place adds to every result, so a pinned
            // box starts at the top edge.
            return 4;
        }
        return place(scroll.vertical, screenHeight, textHeight, defaultY,
                on("Free Scroll") && !on("Line Shift Mode"));
    }

    /** Places the scaled box on one axis and maps the result back to unscaled text coordinates. */
    private int place(TooltipScroll.Axis axis, int viewport, int text, int preferred, boolean free) {
        float factor = scale();
        // Example at scale 2 with text 100 and preferred 20: the box is 108 * 2 = 216 and the
        // start is 16 * 2 = 32; if axis.place keeps 32, the result is round(32 / 2) + 4 = 20, the
        // preferred value again.
        float position = axis.place(viewport, (text + 8) * factor, (preferred - 4) * factor,
                on("Start at Top"), free);
        return Math.round(position / factor) + 4;
    }

    /** Return whether the wheel was consumed. */
    @Override public boolean wheel(double lines) {
        // A NaN, infinite or zero delta is rejected as not consumed.
        if (!Double.isFinite(lines) || lines == 0) return false;
        // Either of the two keys counts as shift, and it flips the axis setting exactly as in the
        // module.
        boolean shift = adapter.input().down(0x2A) || adapter.input().down(0x36);
        // Converts lines to wheel units at 120 per line and clamps the size to 1..1200 with the
        // sign kept: 0.5 gives 60, 0.001 rounds to 0 and rises to 1, and -20 caps at -1200.
        int direction = (int) Math.copySign(Math.max(1L,
                Math.min(1200L, Math.round(Math.abs(lines) * 120d))), lines);
        return scroll.scroll(direction, shift != on("Shift for Vertical Scroll"),
                on("Line Shift Mode"));
    }
}
