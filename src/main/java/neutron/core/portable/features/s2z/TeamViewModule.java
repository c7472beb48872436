/*
 * Publishes Team View markers to a world overlay through ports, using the same source modes and
 * friends file as the renderer-based module. The enabled flag lets configure reload friends only
 * when the source changes on an enabled feature. Each hud call republishes the overlay callback,
 * which asks the port for visible players and emits one billboard per team or friend match.
 */
package neutron.core.portable.features.s2z;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import neutron.core.features.teamview.Teammates;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.TeamViewAccess;
import neutron.spi.port.WorldOverlay;

final class TeamViewModule extends Feature {
	private static final String SCOREBOARD = "Scoreboard Teams";
	private static final String FRIENDS = "Friends List";
	private static final String BOTH = "Both";
	private final ModeSetting source = register(new ModeSetting("Teammate Source", new String[] {SCOREBOARD, FRIENDS, BOTH}, SCOREBOARD));
	private final ColorSetting teamColor = register(new ColorSetting("Team Color", 0x2BFF41));
	private final ColorSetting friendColor = register(new ColorSetting("Friend Color", 0xF6C634));
	private final BoolSetting name = register(new BoolSetting("Show Name", false));
	private final BoolSetting distance = register(new BoolSetting("Show Distance", false));
	private Set<String> friends = Collections.emptySet();
	private boolean enabled;

	TeamViewModule(VersionAdapter adapter) {
		super(adapter, "Team View", TeamViewAccess.class, WorldOverlay.class, PlaytimeAccess.class);
	}

	@Override public void configure(Map<String, Object> settings) {
		String previous = source.get();
		super.configure(settings);
		// The source is read before and after super.configure to detect a change. Settings applied
		// while disabled are picked up when enable loads the friends.
		if (enabled && !previous.equals(source.get())) loadFriends();
	}

	public void enable() {
		loadFriends();
		enabled = true;
	}

	public void disable() {
		enabled = false;
		friends = Collections.emptySet();
		// Removes what hud published under the same "Team View" key.
		port(WorldOverlay.class).clear("Team View");
	}

	private void loadFriends() {
		friends = Collections.emptySet();
		Path dir = port(PlaytimeAccess.class).gameDirectory();
		// A missing game directory or Scoreboard mode leaves the set empty, as cleared just above.
		if (dir == null || SCOREBOARD.equals(source.get())) return;
		Path file = dir.resolve("neutron/teamview-friends.txt");
		if (!Files.isRegularFile(file)) return;
		try (java.io.BufferedReader input = Files.newBufferedReader(file)) { friends = readFriends(input); }
		catch (IOException e) { System.err.println("[Neutron] Could not read Team View friends: " + e); }
	}

	public void hud(Canvas canvas, Frame frame) {
		port(WorldOverlay.class).publish("Team View", geometry -> {
			if (!game.isInWorld()) return;
			port(TeamViewAccess.class).visible(frame.partialTicks(), (playerName, teammate, meters, x, y, z) -> {
				// In Friends List mode the port's teammate flag is ignored. In Scoreboard mode
				// friends is empty, so only TEAM or NONE can result.
				Teammates.Match match = Teammates.match(teammate && !FRIENDS.equals(source.get()), friends, playerName);
				if (match == Teammates.Match.NONE) return;
				boolean team = match == Teammates.Match.TEAM;
				StringBuilder label = new StringBuilder(name.isOn() ? playerName : "");
				// The port already supplies meters, which are rounded here, so 12.6 shows as "13
				// m".
				if (distance.isOn()) label.append(label.length() == 0 ? "" : "  ").append(Math.round(meters)).append(" m");
				// The glyph always comes first; with name and distance both on, the text is the
				// glyph, a space, the name, two spaces, then the distance.
				geometry.billboard(label.length() == 0 ? "\u25bc" : "\u25bc " + label, x, y, z,
						team ? teamColor.get() : friendColor.get());
			});
		});
	}

	static Set<String> readFriends(java.io.BufferedReader input) throws IOException {
		return Teammates.readFriends(input);
	}
}
