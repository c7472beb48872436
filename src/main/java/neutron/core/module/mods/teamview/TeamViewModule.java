/*
 * Draws colored markers over players who share the local player's scoreboard team or are in a
 * friends file, depending on the chosen source. Enabling the module, or changing the source while
 * it is enabled, reloads the friends set. Disabling empties the set and disposes the renderer.
 * Each draw pass classifies the eligible entities, keeps those that project and pass a sight
 * check, and hands all the markers to the renderer at once.
 */
package neutron.core.module.mods.teamview;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import neutron.core.features.teamview.Teammates;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;

/**
 * Marks visible teammates, taken from scoreboard teams, a friends list file, or both.
 */
public final class TeamViewModule extends Module {
	private static final String SCOREBOARD = "Scoreboard Teams";
	private static final String FRIENDS = "Friends List";
	private static final String BOTH = "Both";

	private final ModeSetting source = register(new ModeSetting("Teammate Source",
			new String[] {SCOREBOARD, FRIENDS, BOTH}, SCOREBOARD));
	private final ColorSetting teamColor = register(new ColorSetting("Team Color", 0x2BFF41));
	private final ColorSetting friendColor = register(new ColorSetting("Friend Color", 0xF6C634));
	private final BoolSetting name = register(new BoolSetting("Show Name", false));
	private final BoolSetting distance = register(new BoolSetting("Show Distance", false));
	private final RenderAccess.TeamView access;
	private Set<String> friends = Collections.emptySet();
	private TeamViewRenderer renderer;

	public TeamViewModule(GameAccess game, RenderAccess.TeamView access) {
		super(game, "Team View",
				"Mark visible teammates. For Friends List, put one username per line in neutron/teamview-friends.txt.",
				Category.RENDER);
		this.access = access;
		source.onChange(() -> { if (isEnabled()) loadFriends(); });
	}

	protected void onEnable() { loadFriends(); }

	private void loadFriends() {
		// The set is cleared first, so every early return or failed read leaves it empty.
		// Scoreboard mode always ends with an empty set.
		friends = Collections.emptySet();
		if (access == null || SCOREBOARD.equals(source.get())) return;
		File directory = access.dataDirectory();
		if (directory == null) return;
		Path file = directory.toPath().resolve("neutron").resolve("teamview-friends.txt");
		if (!Files.isRegularFile(file)) return;
		try (java.io.BufferedReader input = Files.newBufferedReader(file)) { friends = readFriends(input); }
		catch (IOException e) { System.err.println("[Neutron] Could not load Team View friends: " + e); }
	}

	protected void onDisable() {
		friends = Collections.emptySet();
		if (renderer != null) {
			// The finally drops the reference even if dispose throws, so the next draw builds a
			// fresh renderer.
			try { renderer.dispose(); }
			finally { renderer = null; }
		}
	}

	public void draw(float partialTicks) {
		Object level = access.world();
		Object local = access.player();
		Object viewer = access.viewer();
		if (level == null || local == null || viewer == null || access.guiHidden()) return;
		// Friends List mode ignores scoreboard teams by treating the local team as absent.
		Object localTeam = FRIENDS.equals(source.get()) ? null : access.team(local);
		// With no team and no friends nothing can match, so the frame is skipped before a renderer
		// is ever created.
		if (localTeam == null && friends.isEmpty()) return;
		if (renderer == null) renderer = new TeamViewRenderer(game);
		double[] viewMatrix = renderer.captureCamera();
		if (viewMatrix == null) return;
		RenderAccess.Vec camera = access.position(viewer, partialTicks);
		RenderAccess.Vec localPosition = viewer == local ? camera : access.position(local, partialTicks);
		List<TeamViewRenderer.Marker> markers = new ArrayList<>();
		for (Object entity : access.entities(level)) {
			if (!access.eligible(entity, local, viewer, camera)) continue;
			// With no local team, the entity's team is never looked up, and match can then only
			// report a friend.
			Object team = localTeam == null ? null : access.team(entity);
			String username = access.name(entity);
			Match match = match(localTeam, team, friends, username);
			if (match == Match.NONE) continue;
			RenderAccess.Vec p = access.position(entity, partialTicks);
			double x = p.x - camera.x, y = p.y - camera.y, z = p.z - camera.z;
			// The label sits 0.65 above the entity's height. The marker is dropped when this point
			// or the eye point projects to null, or when the sight check fails.
			TeamViewProjection.Point label = renderer.project(x, y + access.height(entity) + 0.65D, z);
			double eye = access.eyeHeight(entity);
			if (label == null || renderer.project(x, y + eye, z) == null
					|| !access.canSeePlayer(level, camera, viewMatrix, p, eye)) continue;
			int color = match == Match.TEAM ? teamColor.get() : friendColor.get();
			StringBuilder text = new StringBuilder(name.isOn() ? username : "");
			if (distance.isOn()) {
				double dx = localPosition.x - p.x, dy = localPosition.y - p.y, dz = localPosition.z - p.z;
				// Distance is measured from the local player rather than the camera and is
				// rounded. For example, an offset of 3, 0, 4 gives "5 m", or "name  5 m" when
				// names are shown.
				text.append(text.length() == 0 ? "" : "  ").append(Math.round(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz))))
						.append(" m");
			}
			markers.add(new TeamViewRenderer.Marker(label, color, text.toString()));
		}
		renderer.draw(markers);
	}

	enum Match { NONE, TEAM, FRIEND }
	static Set<String> readFriends(java.io.BufferedReader input) throws IOException {
		return neutron.core.features.teamview.Teammates.readFriends(input);
	}
	static Match match(Object localTeam, Object team, Set<String> friends, String name) {
		// A team match needs both teams to be non-null and the very same object. The result is
		// converted to the local Match by constant name, so both enums must keep identical names.
		return Match.valueOf(neutron.core.features.teamview.Teammates.match(
				localTeam != null && localTeam == team, friends, name).name());
	}
}
