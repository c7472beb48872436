/*
 * Portable version of the markers feature, built on the WorldMarkers port instead of module
 * settings objects. Settings are defined by name, with colors carrying an opaque alpha byte.
 * enable fetches the port and registers draw as its draw callback; disable clears the store and
 * unregisters it. Key and pointer input place or remove markers at the port's target. tick and
 * draw prune the store before the port is refreshed or labels are emitted.
 */
package neutron.core.portable.features.g2m2;

import java.util.List;

import neutron.core.features.markers.MarkerStore;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldMarkers;
import neutron.spi.state.PlayerState;

/** Temporary local world labels with distance text. */
final class Markers extends Feature {
	private final MarkerStore store = new MarkerStore();
	private WorldMarkers markers;

	Markers(final VersionAdapter version) {
		super(version, "Markers", WorldMarkers.class);
		define("Place Marker", 34);
		define("Marker Type", "Normal");
		define("Visible Duration", 20);
		define("Ding Volume", 0.5);
		define("Middle Click Remove", true);
		define("Chat Notify", false);
		define("Scale", 1);
		define("Animate Marker", true);
		define("Compact Mode", false);
		define("Text Shadow", true);
		define("Background", false);
		define("Background Color", 0xFF000000);
		define("Marker Color", 0xFFAEE1FC);
		define("Danger Marker Color", 0xFFFF4200);
		define("Info Marker Color", 0xFF349EEB);
		define("Interest Marker Color", 0xFFFFAA00);
	}

	@Override
	public void enable() {
		markers = port(WorldMarkers.class);
		markers.onDraw(this::draw);
	}

	@Override
	public void key(final int key, final boolean pressed, final boolean repeat) {
		// Skips releases, key repeats and key code 0, so holding the key places only one marker.
		if (!pressed || repeat || key == 0 || key != binding("Place Marker")
				|| !canTarget())
			return;
		final WorldMarkers.Point hit = markers.target();
		if (hit == null || !Double.isFinite(hit.x) || !Double.isFinite(hit.y)
				|| !Double.isFinite(hit.z))
			return;
		String type = string("Marker Type", 16);
		// Any other string becomes Normal, so stored labels always match one of the color branches
		// in markerColor.
		if (!"Danger".equals(type) && !"Info".equals(type) && !"Interest".equals(type))
			type = "Normal";
		store.place(markers.world(), hit, type, System.nanoTime(),
				(int) number("Visible Duration", 5.0, 120.0, 1.0));
		final float volume = number("Ding Volume", 0.0, 1.0, 0.05);
		if (volume > 0)
			markers.ding(volume);
		if (flag("Chat Notify"))
			markers.localMessage(type + " marker placed.");
	}

	@Override
	public void pointer(final float x, final float y, final int button, final boolean pressed) {
		if (button != 2 || !pressed || !flag("Middle Click Remove") || !canTarget())
			return;
		final WorldMarkers.Point hit = markers.target();
		if (hit != null)
			store.removeNear(markers.world(), hit.x, hit.y, hit.z, System.nanoTime());
	}

	private boolean canTarget() {
		// A null world is rejected here, so input can never reach the store with no world and wipe
		// its markers.
		return !game.isScreenOpen() && markers.focused() && markers.world() != null;
	}

	@Override
	public void tick() {
		final long time = System.nanoTime();
		store.active(markers.world(), time);
		markers.refresh();
	}

	private void draw() {
		final long time = System.nanoTime();
		final List<MarkerStore.Marker> active = store.active(markers.world(), time);
		if (active.isEmpty())
			return;
		final PlayerState player = game.playerState();
		if (player == null)
			return;
		for (final MarkerStore.Marker marker : active) {
			final float appearance = flag("Animate Marker")
					? Math.min(1f, (time - marker.created) / 180_000_000f) : 1f;
			// Compact mode puts the label and distance on one line separated by two spaces, e.g.
			// "Danger  12 m".
			final String text = marker.label + (flag("Compact Mode") ? "  " : "\n")
					+ marker.distance(player.x, player.y, player.z) + " m";
			final int background = flag("Background")
					? alpha(color("Background Color"), appearance * 64f / 255f) : 0;
			markers.label(marker.hit, text, alpha(markerColor(marker.label), appearance),
					number("Scale", 0.5, 2.0, 0.05), flag("Text Shadow"), background);
		}
	}

	private int markerColor(final String type) {
		switch (type) {
		case "Danger": return color("Danger Marker Color");
		case "Info": return color("Info Marker Color");
		case "Interest": return color("Interest Marker Color");
		default: return color("Marker Color");
		}
	}

	@Override
	public void disable() {
		store.clear();
		if (markers != null)
			markers.onDraw(null);
	}
}
