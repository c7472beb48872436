/*
 * Builds the shared HUD modules from a version adapter and decides whether the locator bar may
 * join. It registers every accepted module with the session in list order and returns a read-only
 * list.
 */
package neutron.core.portable.features.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neutron.core.portable.session.PortableSession;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PotionDurationText;
import neutron.spi.port.TargetHudAccess;

/** Builds and registers the common HUD modules. */
public final class HudModules {
	private HudModules() {}

	public static List<HudModule> register(PortableSession session, VersionAdapter adapter) {
		var game = adapter.game();
		// Optional ports are passed as null when the adapter lacks them.
		List<HudModule> modules = new ArrayList<>(Arrays.asList(
				new KeystrokesModule(game, adapter.input()), new FpsModule(game), new CpsModule(game, adapter.input()),
				new ClockModule(game), new MemoryModule(game), new CoordinatesModule(game), new CompassModule(game),
				new ArmorStatusModule(game),
				new PotionEffectsModule(game, adapter.feature(PotionDurationText.class).orElse(null)),
				new TargetHudModule(game, adapter.feature(TargetHudAccess.class).orElse(null)),
				new PingModule(game), new ServerAddressModule(game)));

		// The locator bar needs marker sources and, outside 1.20.1 and 1.21.4, native suppression.
		var locator = new LocatorBarModule(adapter);
		// Without marker sources the module is rejected with a reason and never registered.
		if (!locator.hasMarkers()) session.reject("Locator Bar", "Missing waypoint and teammate marker sources");
		else {
			String release = session.releaseId();
			// Either listed release id alone is enough; otherwise the adapter must offer
			// suppression of the native bar.
			if ("1.20.1".equals(release) || "1.21.4".equals(release) || locator.canSuppressNative()) modules.add(locator);
			else session.reject("Locator Bar", "Missing native locator suppression hook");
		}
		modules.forEach(session::register);
		return Collections.unmodifiableList(modules);
	}
}
