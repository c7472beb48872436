/*
 * A HUD module whose text comes from a HUD package. The package feature builds one line from the
 * player's position and the frame rate, and that line is drawn as a single value.
 */
package neutron.core.portable.features.hud;

import neutron.core.packages.HudPackage;
import neutron.core.packages.PackageHudFeature;
import neutron.core.packages.PackageHudSettings;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.state.PlayerState;

/** HUD module driven by a HUD package. */
public final class PackageHud extends HudModule {
	private final HudFormat format = new HudFormat(this, "", "{label}{value}");
	private final PackageHudFeature feature;

	public PackageHud(GameAccess game, HudPackage spec) {
		super(game, spec.id, null, PackageHudFeature.ANCHOR, 24, 240);
		// The feature reads settings through the overriding setting below, so it sees package
		// defaults too.
		feature = new PackageHudFeature(spec, this::setting);
	}

	public void update(HudPackage next) { feature.update(next); }

	@Override
	Object setting(String key) {
		var value = super.setting(key); return value != null ? value : PackageHudSettings.defaultValue(key);
	}

	@Override
	void draw(Canvas canvas, Frame frame) {
		// Nothing is drawn without player state.
		PlayerState player = game.playerState(); if (player == null) return;
		var line = new HudFormat.Line(feature.line(player.x, player.y, player.z, game.fps()));
		drawSingleValue(canvas, frame, format, color(), line);
	}
}
