/*
 * Port-based variant of the tab stats feature: enable obtains the HypixelTabStats port, builds a
 * lookup whose fetcher turns the port's response into a Result, and installs suffix as the tab
 * decorator. tick decides whether the feature is active and passes an empty token when it is not,
 * which clears the lookup's cache. suffix returns an empty string whenever no decoration applies.
 */
package neutron.core.portable.features.g2m2;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import neutron.core.features.hypixelmod.HypixelText;
import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.features.hypixelstats.HypixelStatsLookup;
import neutron.spi.VersionAdapter;
import neutron.spi.port.HypixelTabStats;

final class HypixelStats extends Feature {
	/**
	 * Between 1 and 128 printable ASCII characters without spaces.
	 */
	private static final Pattern KEY = Pattern.compile("[!-~]{1,128}");
	private static final Pattern SEPARATORS = Pattern.compile("[^A-Za-z0-9_]+");
	private HypixelTabStats tab;
	private HypixelStatsLookup lookup;
	/**
	 * Volatile, so suffix calls see the latest value written by tick and disable.
	 */
	private volatile boolean active;

	HypixelStats(VersionAdapter version) {
		super(version, "Hypixel Stats", new Class<?>[] { HypixelTabStats.class });
		define("API Key", "");
	}

	@Override
	public void enable() {
		tab = port(HypixelTabStats.class);
		if (lookup == null) {
			HypixelTabStats transport = tab;
			lookup = new HypixelStatsLookup((id, token) -> {
				HypixelTabStats.Response body = transport.fetch(id, token);
				if (body == null) return HypixelStatsApi.Result.MISSING;
				// A null body still yields a cached miss; backoff is clamped to 0 to 3600 seconds
				// before conversion.
				return new HypixelStatsApi.Result(
						body.body == null ? null : HypixelStatsApi.parse(body.body, id),
						TimeUnit.SECONDS.toNanos(Math.max(0L,
								Math.min(3600L, body.backoffSeconds))));
			});
		}
		tick();
		TabDecorations.set(tab, this, this::suffix);
	}

	@Override
	public void tick() {
		String token = string("API Key", 128).trim();
		active = KEY.matcher(token).matches() && game.isInWorld()
				&& HypixelText.isHypixel(game.serverAddress());
		// An empty token makes canRequest false and, on the change, invalidates the cache.
		lookup.tick(active ? token : "", System.nanoTime());
	}

	private String suffix(UUID id, String profileName, String visibleName, boolean visible) {
		if (!active || id == null || id.version() != 4 || profileName == null
				|| visibleName == null) {
			return "";
		}
		for (String part : SEPARATORS.split(HypixelText.clean(visibleName))) {
			// The first part equal to the profile name decides the result; only rows reported
			// visible request.
			if (part.isEmpty() || !part.equalsIgnoreCase(profileName)) continue;
			if (visible) lookup.request(id);
			HypixelStatsApi.Stats stats = lookup.cached(id);
			return stats != null && stats.name.equalsIgnoreCase(profileName) ? stats.suffix : "";
		}
		return "";
	}

	@Override
	public void disable() {
		active = false;
		// The lookup is kept for the next enable, but its cache is cleared and any running fetch
		// discarded.
		if (lookup != null) lookup.invalidate();
		if (tab != null) TabDecorations.set(tab, this, null);
	}
}
