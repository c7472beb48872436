/*
 * Connects the shared MarkerStore to the module's settings, input and render hooks. A key press
 * places a marker at the current target and may play a sound or post a chat line. removeAtTarget
 * deletes the nearest marker under the cursor. onTick and draw both call store.active, so markers
 * expire and world changes are applied even while nothing is drawn. Drawing is handed to a lazily
 * created MarkerRenderer, which receives this module so it can read the package-visible settings
 * and color().
 */
package neutron.core.module.mods.markers;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.features.markers.MarkerStore;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.port.WorldMarkers;

public final class MarkersModule extends Module {
	private final KeybindSetting place = register(new KeybindSetting("Place Marker", 34));
	private final ModeSetting type = register(new ModeSetting("Marker Type",
			new String[] { "Normal", "Danger", "Info", "Interest" }, "Normal"));
	private final NumberSetting duration = register(new NumberSetting("Visible Duration", 5, 120, 1, 20));
	private final NumberSetting dingVolume = register(new NumberSetting("Ding Volume", 0, 1, 0.05, 0.5));
	private final BoolSetting middleClickRemove = register(new BoolSetting("Middle Click Remove", true));
	private final BoolSetting chatNotify = register(new BoolSetting("Chat Notify", false));
	/**
	 * The package-private settings from here to backgroundColor are read by MarkerRenderer.
	 */
	final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 2, 0.05, 1));
	final BoolSetting animate = register(new BoolSetting("Animate Marker", true));
	final BoolSetting compact = register(new BoolSetting("Compact Mode", false));
	final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
	final BoolSetting background = register(new BoolSetting("Background", false));
	final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0x000000));
	private final ColorSetting normalColor = register(new ColorSetting("Marker Color", 0xAEE1FC));
	private final ColorSetting dangerColor = register(new ColorSetting("Danger Marker Color", 0xFF4200));
	private final ColorSetting infoColor = register(new ColorSetting("Info Marker Color", 0x349EEB));
	private final ColorSetting interestColor = register(new ColorSetting("Interest Marker Color", 0xFFAA00));
	private final RenderAccess.Markers access;
	private final RenderAccess.KillSounds ding;
	private final Consumer<String> chat;
	private final MarkerStore store = new MarkerStore();
	private MarkerRenderer renderer;

	public MarkersModule(final GameAccess game, final RenderAccess.Markers access,
			final RenderAccess.KillSounds ding, final Consumer<String> chat) {
		super(game, "Markers", "Mark the spot you're looking at with a temporary local label.", Category.WORLD);
		this.access = access;
		this.ding = ding;
		this.chat = chat;
	}

	@Override
	public void onKeyPressed(final int keyCode) {
		// Ignores the press while a screen is open or the game window is unfocused, so typing in
		// menus cannot place markers.
		if (keyCode != place.get() || game.isScreenOpen() || !access.focused())
			return;
		final Object world = access.world();
		final WorldMarkers.Point point = access.target();
		if (point == null)
			return;
		// A single timestamp is used for both the marker's creation time and the sound call, so
		// they agree.
		final long time = System.nanoTime();
		final String label = type.get();
		// The duration setting ranges from 5 to 120, so the int cast keeps whole seconds.
		store.place(world, point, label, time, duration.get().intValue());
		// A volume of 0 skips the sound call entirely instead of playing it silently.
		if (ding != null && dingVolume.getFloat() > 0)
			ding.play("note.pling", dingVolume.getFloat(), 1f, time);
		if (chat != null && chatNotify.isOn())
			chat.accept(label + " marker placed.");
	}

	/**
	 * Returns true only when a marker was actually removed; it returns false when the setting is
	 * off, input is blocked, there is no target or nothing was near.
	 */
	public boolean removeAtTarget() {
		if (!middleClickRemove.isOn() || game.isScreenOpen() || !access.focused())
			return false;
		final WorldMarkers.Point point = access.target();
		return point != null && store.removeNear(access.world(), point.x, point.y, point.z, System.nanoTime());
	}

	@Override
	public void onTick() {
		final long time = System.nanoTime();
		// The returned list is ignored; the call is made only for its pruning and world-change
		// side effects.
		store.active(access.world(), time);
		if (ding != null)
			ding.pruneSounds(time);
	}

	@Override
	public void draw(final float partialTicks) {
		final long time = System.nanoTime();
		final List<MarkerStore.Marker> markers = store.active(access.world(), time);
		if (markers.isEmpty())
			return;
		final RenderAccess.Vec origin = access.origin(partialTicks);
		final RenderAccess.Vec player = access.playerPosition(partialTicks);
		if (origin == null || player == null)
			return;
		// The renderer is built on first draw and dropped on disable, so a re-enabled module
		// builds a new one.
		if (renderer == null)
			renderer = new MarkerRenderer(game);
		renderer.draw(markers, origin, player, time, this);
	}

	/**
	 * Any type outside the three named ones uses the normal color.
	 */
	int color(final String type) {
		switch (type) {
		case "Danger": return dangerColor.get();
		case "Info": return infoColor.get();
		case "Interest": return interestColor.get();
		default: return normalColor.get();
		}
	}

	@Override
	protected void onDisable() {
		store.clear();
		// The finally block makes sure the renderer is still disposed and cleared if stopping
		// sounds throws.
		try {
			if (ding != null)
				ding.stopSounds();
		} finally {
			if (renderer != null) {
				renderer.dispose();
				renderer = null;
			}
		}
	}
}
