/*
 * Hypixel chat helpers over the HypixelAnnouncements port. Its filter hides lobby join
 * announcements and notices the lines that close a game; the next tick then sends the Auto GG
 * message as an all-chat command, at most once per GG_INTERVAL and per connection. The filter may
 * run on a network thread, so it only reads and writes volatile fields that tick keeps up to date.
 */
package neutron.core.portable.features.g2m2;

import java.util.regex.Pattern;

import neutron.core.features.hypixelmod.HypixelText;
import neutron.spi.VersionAdapter;
import neutron.spi.port.HypixelAnnouncements;

/** Hides Hypixel lobby announcements and says GG when a game ends. */
final class HypixelMod extends Feature {
	/** "[MVP+] Steve joined the lobby!", also inside the ">>> ... <<<" banner of higher ranks. */
	private static final Pattern JOINED = Pattern.compile(".*\\S joined the lobby!.*");
	/** The summary lines Hypixel prints when a game is over. */
	private static final Pattern GAME_OVER = Pattern.compile(
			"(?:1st Killer - |Winner: |Winners: |Winning Team: ).*");
	private static final long GG_INTERVAL = 10_000_000_000L;
	private HypixelAnnouncements announcements;
	private volatile boolean active, hideJoins;
	private volatile boolean gameOver;
	private Object connection;
	private long lastGg;
	private boolean saidGg;

	HypixelMod(VersionAdapter adapter) {
		super(adapter, "Hypixel Mod", HypixelAnnouncements.class);
		define("Hide Lobby Joins", true);
		define("Auto GG", false);
		define("Auto GG Message", "gg");
	}

	@Override
	public void enable() {
		announcements = port(HypixelAnnouncements.class);
		tick();
		announcements.filter(this::hide);
	}

	/** True hides the line. Game-over lines are never hidden, only noticed. */
	private boolean hide(String text) {
		if (!active || text == null) return false;
		String line = HypixelText.clean(text).trim();
		if (GAME_OVER.matcher(line).matches()) {
			gameOver = true;
			return false;
		}
		return hideJoins && JOINED.matcher(line).matches();
	}

	@Override
	public void tick() {
		active = game.isInWorld() && HypixelText.isHypixel(game.serverAddress());
		hideJoins = flag("Hide Lobby Joins");
		Object current = announcements.connection();
		if (current != connection) {
			// A new connection may say GG again at once.
			connection = current;
			saidGg = false;
		}
		if (!gameOver) return;
		gameOver = false;
		long now = System.nanoTime();
		String message = string("Auto GG Message", 32).trim();
		if (active && flag("Auto GG") && !message.isEmpty() && (!saidGg || now - lastGg >= GG_INTERVAL)) {
			announcements.sendCommand("/ac " + message);
			saidGg = true;
			lastGg = now;
		}
	}

	@Override
	public void disable() {
		active = false;
		gameOver = false;
		if (announcements != null) announcements.filter(null);
	}
}
