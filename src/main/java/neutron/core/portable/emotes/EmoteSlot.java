/*
 * Names the three wheel sectors and maps a pointer position to one of them.
 */
package neutron.core.portable.emotes;

public enum EmoteSlot {
    BEACON_ARC("beacon_arc", "Beacon Arc"),
    POCKET_PULSE("pocket_pulse", "Pocket Pulse"),
    TIDE_STEP("tide_step", "Tide Step");

    public final String id;
    public final String title;

    EmoteSlot(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static float radius(int width, int height) {
        return Math.min(165, Math.min(width, height) * 0.42F);
    }

    /**
     * Sectors start at the top and run clockwise in screen coordinates. The ARC/2 shift centres
     * each one, so a point straight above centre gives (pi/3+2pi)/ARC=3.5, which is sector 0.
     * Points inside 29% of the radius or beyond it give null.
     */
    public static EmoteSlot hit(float x, float y, int width, int height) {
        if (width <= 0 || height <= 0 || !Float.isFinite(x) || !Float.isFinite(y)) return null;
        float dx = x - width * 0.5F;
        float dy = y - height * 0.5F;
        double radius = Math.hypot(dx, dy);
        float outer = radius(width, height);
        if (radius <= outer * 0.29 || radius > outer) return null;
        double angle = Math.atan2(dy, dx) + Math.PI / 2 + ARC / 2;
        return SECTORS[(int) Math.floor((angle + Math.PI * 2) / ARC) % SECTORS.length];
    }

    private static final EmoteSlot[] SECTORS = values();
    private static final double ARC = Math.PI * 2 / SECTORS.length;
}
