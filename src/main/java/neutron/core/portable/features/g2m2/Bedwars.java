/*
 * Counts kills, final kills and broken beds per player during a Bed Wars game on Hypixel and adds
 * them to the players' tab rows. A game is recognised by the sidebar title; each tick the recent
 * chat messages not seen before are matched against the kill and bed destruction lines, and a new
 * sidebar world, leaving the game or leaving Hypixel starts the counts again. The tab decoration
 * is shared with Hypixel Stats through TabDecorations.
 */
package neutron.core.portable.features.g2m2;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.features.hypixelmod.HypixelText;
import neutron.spi.VersionAdapter;
import neutron.spi.port.HypixelMessages;
import neutron.spi.port.HypixelSidebar;
import neutron.spi.port.HypixelTabRows;

/** Per-game Bed Wars kill, final kill and bed counts in the tab list. */
final class Bedwars extends Feature {
	private static final int KILLS = 0, FINALS = 1, BEDS = 2;
	/**
	 * "Steve was knocked into the void by Alex. FINAL KILL!": the victim first, the killer after
	 * the last "by". Player chat has a colon after the name, so it never matches.
	 */
	private static final Pattern KILL = Pattern.compile(
			"([A-Za-z0-9_]{1,16}) [^:]* by ([A-Za-z0-9_]{1,16})\\.( FINAL KILL!)?");
	/** "BED DESTRUCTION > Red Bed was destroyed by Alex!" */
	private static final Pattern BED = Pattern.compile(
			"BED DESTRUCTION > [^:]* by ([A-Za-z0-9_]{1,16})!");
	private HypixelSidebar sidebar;
	private HypixelMessages messages;
	private HypixelTabRows tab;
	/**
	 * Lower-case player name to {kills, finals, beds}. Each array is replaced, never changed, so
	 * tab rows drawn on another thread read whole counts.
	 */
	private final Map<String, int[]> counts = new ConcurrentHashMap<>();
	private Set<HypixelMessages.Message> seen = Collections.emptySet();
	/** The sidebar world of the game being counted, or null outside a game. */
	private Object round;
	private volatile boolean playing;

	Bedwars(VersionAdapter adapter) {
		super(adapter, "Hypixel Bedwars", HypixelSidebar.class, HypixelMessages.class,
				HypixelTabRows.class);
	}

	@Override
	public void enable() {
		sidebar = port(HypixelSidebar.class);
		messages = port(HypixelMessages.class);
		tab = port(HypixelTabRows.class);
		// Messages already in chat when the module starts are not counted.
		List<HypixelMessages.Message> recent = messages.recent();
		seen = recent == null ? Collections.emptySet() : identities(recent);
		TabDecorations.set(tab, this, this::suffix);
	}

	@Override
	public void tick() {
		boolean now = game.isInWorld() && HypixelText.isHypixel(game.serverAddress())
				&& title().contains("BED WARS");
		Object world = now ? sidebar.world() : null;
		if (world != round) {
			counts.clear();
			round = world;
		}
		playing = now;
		List<HypixelMessages.Message> recent = messages.recent();
		if (recent == null) recent = Collections.emptyList();
		if (now) {
			for (HypixelMessages.Message message : recent) {
				if (!seen.contains(message)) count(HypixelText.clean(message.text).trim());
			}
		}
		seen = identities(recent);
	}

	private String title() {
		String title = sidebar.title();
		return title == null ? "" : HypixelText.clean(title).toUpperCase(Locale.ROOT);
	}

	private void count(String line) {
		Matcher kill = KILL.matcher(line);
		if (kill.matches()) {
			add(kill.group(2), kill.group(3) != null ? FINALS : KILLS);
			return;
		}
		Matcher bed = BED.matcher(line);
		if (bed.matches()) add(bed.group(1), BEDS);
	}

	private void add(String player, int kind) {
		counts.compute(player.toLowerCase(Locale.ROOT), (name, old) -> {
			int[] next = old == null ? new int[3] : old.clone();
			next[kind]++;
			return next;
		});
	}

	/** " §7[K3 | F1 | B0]" after a player with any count in this game, else nothing. */
	private String suffix(UUID id, String name, String display, boolean badge) {
		if (!playing || name == null) return "";
		int[] count = counts.get(name.toLowerCase(Locale.ROOT));
		if (count == null) return "";
		return " \u00a77[K" + count[KILLS] + " | F" + count[FINALS] + " | B" + count[BEDS] + "]";
	}

	private static Set<HypixelMessages.Message> identities(List<HypixelMessages.Message> list) {
		Set<HypixelMessages.Message> set = Collections.newSetFromMap(new IdentityHashMap<>());
		set.addAll(list);
		return set;
	}

	@Override
	public void disable() {
		playing = false;
		counts.clear();
		round = null;
		if (tab != null) TabDecorations.set(tab, this, null);
	}
}
