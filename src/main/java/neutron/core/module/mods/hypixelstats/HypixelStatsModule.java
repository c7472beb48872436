/*
 * Adds Hypixel stats to tab list names when a key is set and the player is in a world on a Hypixel
 * address. onTick recomputes active, creates the lookup on first need and feeds it the key and
 * time. tabName appends any cached suffix and, while a request is allowed, remembers its row; a
 * following visibleTabRow call for the same entry object then requests that player, so only rows
 * reported visible trigger fetches. Every call clears the remembered row so it never carries
 * across rows or ticks.
 */
package neutron.core.module.mods.hypixelstats;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.features.hypixelstats.HypixelStatsApi;
import neutron.core.features.hypixelstats.HypixelStatsLookup;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.StringSetting;

/**
 * Host-neutral tab stats using one 3-second worker interval and a 5-minute negative cache.
 */
public final class HypixelStatsModule extends Module {
	private static final Pattern HYPIXEL_HOST = Pattern
			.compile("(?:[a-z0-9-]+\\.)*hypixel\\.net\\.?(?::[0-9]{1,5})?");
	private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");
	private static final Pattern NAME_SEPARATOR = Pattern.compile("[^a-zA-Z0-9_]+");
	/**
	 * Printable ASCII without spaces.
	 */
	private static final Pattern KEY = Pattern.compile("[!-~]*");

	private final StringSetting apiKey = register(new StringSetting("API Key", "", 128, true,
			"Enter API key", value -> KEY.matcher(value).matches(), String::trim));
	private final RenderAccess.HypixelStats access;
	private HypixelStatsLookup lookup;
	private boolean active;
	private Object lookupRow;
	private UUID lookupId;

	public HypixelStatsModule(GameAccess game, RenderAccess.HypixelStats access) {
		super(game, "Hypixel Stats", "Show public tab stats. Requires a Hypixel API key.",
				Category.RENDER);
		this.access = access;
	}

	@Override
	public void onTick() {
		String token = apiKey.get();
		clearLookupRow();
		active = !token.isEmpty() && game.isInWorld() && isHypixel(game.serverAddress());

		if (active && lookup == null) lookup = new HypixelStatsLookup(HypixelStatsHttp::fetch);
		// Ticked even when inactive, so clearing the key invalidates the cache through the token
		// change.
		if (lookup != null) lookup.tick(token, System.nanoTime());
	}

	@Override
	protected void onDisable() {
		active = false;
		clearLookupRow();
		if (lookup != null) lookup.invalidate();
	}

	public void visibleTabRow(Object entry) {
		if (lookupRow != null && lookupRow == entry)
			lookup.request(lookupId);
		clearLookupRow();
	}

	public String tabName(String vanillaName, Object entry) {
		clearLookupRow();
		// Skips all work while requests are blocked and nothing is cached.
		if (!active || vanillaName == null || !lookup.canRequest() && !lookup.hasReadings())
			return vanillaName;
		Object profile = access.profile(entry);
		if (profile == null) return vanillaName;
		UUID id = access.id(profile);
		// Only version 4 UUIDs are looked up.
		if (id == null || id.version() != 4) return vanillaName;
		String name = access.name(profile);
		HypixelStatsApi.Stats stats = lookup.cached(id);
		boolean request = lookup.canRequest();
		// The row must show the profile name as a whole word after formatting is removed.
		if ((!request && stats == null) || name == null || !containsName(vanillaName, name))
			return vanillaName;
		if (request) {
			lookupRow = entry;
			lookupId = id;
		}
		// The returned display name must still match the profile name, or no suffix is shown.
		return stats != null && stats.name.equalsIgnoreCase(name)
				? vanillaName + stats.suffix
				: vanillaName;
	}

	private void clearLookupRow() {
		lookupRow = null;
		lookupId = null;
	}

	static boolean isHypixel(String address) {
		return address != null && HYPIXEL_HOST.matcher(address.trim().toLowerCase(Locale.ROOT)).matches();
	}

	static boolean containsName(String name, String playerName) {
		// "§a[MVP] Steve" loses its code and splits into "", "MVP" and "Steve".
		for (String part : NAME_SEPARATOR.split(FORMATTING.matcher(name).replaceAll("")))
			if (part.equalsIgnoreCase(playerName)) return true;
		return false;
	}
}
