/*
 * Turns a remaining TNT fuse into a label string and a color. The text shows seconds with one
 * decimal, and the color fades as the fuse runs down. Both renderers call read once for each
 * visible fuse on each frame.
 */
package neutron.core.features.tntcountdown;

import neutron.core.ui.theme.Theme;

/** One TNT fuse reading with both its label text and its color. */
public final class FuseCountdown {

    public final String text;
    public final int color;

    private FuseCountdown(String text, int color) {
        this.text = text;
        this.color = color;
    }

    /**
     * Reads a fuse. The text rounds up to tenths of a second; the color is blended between red and
     * the base color by the fraction of the fuse still remaining (unless a static color is
     * requested, then {@code baseColor} is returned unchanged).
     *
     * @param fuse raw fuse ticks remaining
     * @param offset fuse-offset value added to the raw fuse
     * @param partialTick the frame's partial tick, kept so redraws advance smoothly
     * @param baseColor the configured color
     * @param staticColor whether to skip the red blend
     */
    public static FuseCountdown read(int fuse, int offset, float partialTick, int baseColor,
                                     boolean staticColor) {
        // Subtracting partialTick makes the count fall smoothly between ticks, and clamping at
        // zero stops a negative reading when the offset or partial tick passes the fuse.
        float remaining = Math.max(0.0f, (float) fuse + offset - partialTick);
        // Two ticks make one tenth of a second, and rounding up means the label shows 0.0 only
        // when nothing is left; for example, 37.5 ticks gives 18.75, which rounds up to 19.
        long tenths = (long) Math.ceil(remaining / 2.0);
        // Whole seconds and the single decimal digit come from the tenths count, so 19 becomes
        // "1.9 s".
        String text = (tenths / 10L) + "." + (tenths % 10L) + " s";
        // The fuse length is taken as 80 ticks plus the offset, with a floor of 1 so an offset of
        // -80 cannot divide by zero; fuse 40 with offset 0 gives 0.5.
        float fraction = remaining / Math.max(1, 80 + offset);
        int color = staticColor ? baseColor : Theme.mix(0xFFFF0000, baseColor, fraction);
        return new FuseCountdown(text, color);
    }
}
