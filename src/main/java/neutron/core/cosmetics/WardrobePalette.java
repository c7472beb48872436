/*
 * The tint rail under the wardrobe cards: a row of equal swatches drawn left to right, and the
 * swatch under a 0..1 fraction of the same rail. draw and pick read the same table, so the colour
 * picked at a point is the colour drawn there.
 */
package neutron.core.cosmetics;

/** Fixed palette of outfit tints. */
public final class WardrobePalette {
    private static final int[] COLORS = {
        0xFFFFFF, 0xB0B0B0, 0x404040, 0x101010, 0xD83A3A, 0xE8872E, 0xF2D43B, 0x5DBB4A,
        0x2FA8A0, 0x3A78D8, 0x7A4FD0, 0xD85AA8, 0x7A5232
    };

    /** Receives one filled rectangle. */
    public interface Sink {
        void rect(float x, float y, float width, float height, int argb);
    }

    private WardrobePalette() {}

    public static void draw(Sink sink, float x, float y, float width, float height) {
        float swatch = width / COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            sink.rect(x + i * swatch, y, swatch, height, 0xFF000000 | COLORS[i]);
        }
    }

    /** Opaque colour at a fraction of the rail; 0 is the first swatch and 1 the last. */
    public static int pick(float fraction) {
        int index = (int) (Math.max(0, Math.min(1, fraction)) * COLORS.length);
        return 0xFF000000 | COLORS[Math.min(COLORS.length - 1, index)];
    }
}
