/*
 * ARGB helpers for HUD drawing: fade scales only the alpha byte by an opacity and keeps the RGB
 * bits, while mix interpolates each of the four bytes between two colors.
 */
package neutron.core.portable.features.hud;

final class HudColors {
	static final int TRACK = 0x24FFFFFF;
	static final int DANGER = 0xFFFF5555;
	private HudColors() {}
	static int fade(int color, float opacity) {
		return Math.round((color >>> 24) * opacity) << 24 | color & 0xFFFFFF;
	}
	static int mix(int start, int end, float fraction) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = start >>> shift & 255, b = end >>> shift & 255;
			result |= Math.round(a + (b - a) * fraction) << shift;
		}
		return result;
	}
}
