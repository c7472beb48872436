/*
 * ARGB helpers for HUD drawing: fade scales only the alpha byte by an opacity and keeps the RGB
 * bits, while mix interpolates each of the four bytes between two colors.
 */
package neutron.core.portable.features.hud;

import neutron.core.ui.theme.Theme;

final class HudColors {
	static final int TRACK = 0x24FFFFFF;
	static final int DANGER = 0xFFFF5555;
	private HudColors() {}
	static int fade(int color, float opacity) {
		return Theme.fade(color, opacity);
	}
	static int mix(int start, int end, float fraction) {
		return Theme.mix(start, end, fraction);
	}
}
