/*
 * Scales each colour channel of a minimap pixel by a brightness derived from its height and the
 * heights of its west and north neighbours.
 */
package neutron.core.portable.minimap;

public final class MinimapShading {
    private MinimapShading() {}

    public static int shade(int rgb, int height, int west, int north) {
        int slope = west - height + (height - north) * 2;
        // Height 64, west 64, north 60 gives slope 8 and brightness 263, so a channel of 200
        // becomes 191; brightness stays 190 to 275 for non-negative heights.
        int brightness = 230 + Math.min(20, height / 8) + Math.max(-40, Math.min(25, slope * 6));
        return 0xff000000 | (rgb >> 16 & 255) * brightness / 275 << 16
                | (rgb >> 8 & 255) * brightness / 275 << 8
                | (rgb & 255) * brightness / 275;
    }
}
