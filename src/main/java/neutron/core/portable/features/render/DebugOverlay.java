/*
 * Base for debug overlays that redraw one overlay layer on every tick while a player is in a
 * world. tick clears the layer through disable when the tracked world changes or the player
 * disappears, and does so before update draws for the new state.
 */
package neutron.core.portable.features.render;

import neutron.spi.GameAccess;
import neutron.spi.port.WorldOverlay;
import neutron.spi.state.PlayerState;

abstract class DebugOverlay extends RenderFeature {
	private final GameAccess game;
	protected final DebugWorldAccess access;
	protected final WorldOverlay overlay;
	protected final String layer;
	protected Object world;

	DebugOverlay(String name, String layer, GameAccess game, DebugWorldAccess access, WorldOverlay overlay) {
		super(name, DebugWorldAccess.class, WorldOverlay.class);
		this.game = game;
		this.access = access;
		this.overlay = overlay;
		this.layer = layer;
	}

	@Override
	public final void tick() {
		Object current = access.world();
		PlayerState player = current == null ? null : game.playerState();
		if (world != null && (world != current || player == null)) {
			disable();
		}
		if (player != null) {
			world = current;
			update(player);
		}
	}

	abstract void update(PlayerState player);

	@Override
	public void disable() {
		world = null;
		overlay.clear(layer);
	}
}
