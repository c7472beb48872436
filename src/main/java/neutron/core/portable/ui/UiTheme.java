/*
 * Defines the colours and corner radii for list-page surfaces, shared as static constants plus two
 * prebuilt palettes. Both palettes use DEFAULT_ACCENT; MODERN rounds windows more (14 vs 10) and
 * tiles less (9 vs 10).
 */
package neutron.core.portable.ui;

/**
 * The list-page visual theme: window/tile surfaces, corner radii and the
 * accent. Two palettes exist: {@link #MODERN} and {@link #CLASSIC}.
 */
public final class UiTheme {
    public static final int TEXT = 0xffffffff;
    public static final int TEXT_DIM = 0xffaaaaaa;
    public static final int CONTROL = 0xee202b36;
    public static final int HUD_PLATE = 0xb8101010;
    public static final int CONTROL_RADIUS = 6;
    public static final int HUD_MARGIN = 10;
    /** The default accent (ARGB). */
    public static final int DEFAULT_ACCENT = 0xff57e9ff;

    public static final UiTheme MODERN = new UiTheme(
            0x38101823, 0xd4111820, 0xa3303b48, 0x33ccdae8, 14f, 9f, DEFAULT_ACCENT);
    public static final UiTheme CLASSIC = new UiTheme(
            0x73000000, 0xff101010, 0xff202020, 0x14ffffff, 10f, 10f, DEFAULT_ACCENT);

    public final int scrim;
    public final int window;
    /**
     * UiFrame.tile fills with tile and outlines with border, both at tileRadius.
     */
    public final int tile;
    public final int border;
    public final float windowRadius;
    public final float tileRadius;
    public final int accent;

    /**
     * Values are stored exactly as given and not validated; colours are ARGB ints.
     */
    public UiTheme(int scrim, int window, int tile, int border, float windowRadius, float tileRadius, int accent) {
        this.scrim = scrim;
        this.window = window;
        this.tile = tile;
        this.border = border;
        this.windowRadius = windowRadius;
        this.tileRadius = tileRadius;
        this.accent = accent;
    }
}
