/*
 * Turns a Hypixel player response into a display name plus a bracketed level and Bed Wars suffix,
 * and turns rate-limit headers into a wait time. parse rejects any response whose success flag,
 * name or echoed UUID does not match the request. The helpers map missing or malformed fields to
 * empty maps or -1, so each stat can drop out on its own. Result pairs the stats, or null, with
 * the backoff the lookup applies.
 */
package neutron.core.features.hypixelstats;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

/** Bounded host-neutral parser and upstream quota interpretation for Hypixel player stats. */
public final class HypixelStatsApi {
	private static final Pattern PLAYER_NAME = Pattern.compile("[a-zA-Z0-9_]{1,16}");

	public static final class Stats {
		public final String name;
		public final String suffix;

		public Stats(String name, String suffix) {
			this.name = name;
			this.suffix = suffix;
		}
	}

	public static final class Result {
		public static final Result MISSING = new Result(null, 0L);

		public final Stats stats;
		public final long backoffNanos;

		public Result(Stats stats, long backoffNanos) {
			this.stats = stats;
			this.backoffNanos = backoffNanos;
		}
	}

	private HypixelStatsApi() {
	}

	/**
	 * Rate-limited or forbidden responses wait at least 60 seconds; otherwise an exhausted quota
	 * waits until reset but at least 3, e.g. remaining "0" with reset "10" gives 10, and with no
	 * reset gives 3.
	 */
	public static long backoffSeconds(int status, String remaining, String reset, String retryAfter) {
		if (status == 429 || status == 403) {
			return Math.max(60L, Math.max(seconds(reset), seconds(retryAfter)));
		}
		return "0".equals(remaining) ? Math.max(3L, seconds(reset)) : 0L;
	}

	/**
	 * Missing or non-numeric values count as 0, and large ones are capped at one hour.
	 */
	private static long seconds(String value) {
		try {
			return value == null ? 0L : Math.min(3600L, Long.parseLong(value.trim()));
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}

	public static Stats parse(String json, UUID requested) throws Json.ParseException {
		return parse(object(Json.parse(json)), requested);
	}

	public static Stats parse(Map<?, ?> root, UUID requested) {
		Map<?, ?> player = object(root.get("player"));
		Object name = player.get("displayname");
		Object returned = player.get("uuid");
		// UUIDs are compared without dashes and ignoring case, so a response for another player is
		// rejected.
		if (!Boolean.TRUE.equals(root.get("success")) || !(name instanceof String)
				|| !PLAYER_NAME.matcher((String) name).matches() || !(returned instanceof String)
				|| !requested.toString().replace("-", "")
						.equalsIgnoreCase(((String) returned).replace("-", ""))) {
			return null;
		}

		double experience = nonnegative(player.get("networkExp"));
		double bedStars = nonnegative(object(player.get("achievements")).get("bedwars_level"));
		// A missing networkExp counts as level 1, but a present invalid one yields -1 through
		// networkLevel.
		int level = player.containsKey("networkExp") ? networkLevel(experience) : 1;
		// Fractional or oversized star counts become -1 rather than being rounded.
		int bedWars = bedStars <= Integer.MAX_VALUE && bedStars == Math.floor(bedStars) ? (int) bedStars : -1;
		if (level < 0 && bedWars < 0) {
			return null;
		}

		String levelText = level >= 0 ? "L" + level : "";
		String bedWarsText = bedWars >= 0 ? "BW" + bedWars : "";
		String divider = level >= 0 && bedWars >= 0 ? " | " : "";
		return new Stats((String) name, " \u00a77[" + levelText + divider + bedWarsText + "]");
	}

	public static int networkLevel(double experience) {
		// 0 experience gives sqrt(12.25) - 2.5 = 1, and 10000 gives sqrt(20.25) - 2.5 = 2;
		// fractions are truncated.
		double level = Math.sqrt(12.25 + experience / 1250.0) - 2.5;
		return experience >= 0.0 && level <= Integer.MAX_VALUE ? (int) level : -1;
	}

	private static Map<?, ?> object(Object value) {
		return value instanceof Map ? (Map<?, ?>) value : Collections.<Object, Object>emptyMap();
	}

	private static double nonnegative(Object value) {
		// Non-numbers, NaN, infinities and negatives all become -1.
		double number = value instanceof Number ? ((Number) value).doubleValue() : -1.0;
		return Double.isFinite(number) && number >= 0.0 ? number : -1.0;
	}
}
