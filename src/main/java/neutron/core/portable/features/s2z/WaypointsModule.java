/*
 * Keeps waypoints per server and dimension in <save directory>/waypoints.json through WaypointStore
 * and labels them in the world. A key adds a waypoint at the player's feet, another deletes the
 * nearest one, and a death adds a death waypoint where the player died, keeping only the newest
 * few. Each tick follows the world: a new world handle or scope reloads the list, which the HUD
 * pass labels and visibleWaypoints hands to the minimap for the same world. Disabling pauses the
 * store's writer after its queued edits.
 */
package neutron.core.portable.features.s2z;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WaypointAccess;
import neutron.spi.state.PlayerState;

/** Saved world positions with labels and death markers. */
public final class WaypointsModule extends Feature {
    private final KeybindSetting addKey = register(new KeybindSetting("Add Waypoint Key", 48));
    private final KeybindSetting deleteKey = register(new KeybindSetting("Delete Nearest Key", 0));
    private final BoolSetting deaths = register(new BoolSetting("Death Waypoints", true));
    private final NumberSetting maxDeaths = register(new NumberSetting("Max Death Waypoints", 0, 10, 1, 3));
    private final ColorSetting color = register(new ColorSetting("Color", 0x55FFFF));
    private final ColorSetting deathColor = register(new ColorSetting("Death Color", 0xFF5555));
    private final BoolSetting distance = register(new BoolSetting("Show Distance", true));
    private final BoolSetting seeThrough = register(new BoolSetting("See Through Walls", true));
    private final NumberSetting scale = register(new NumberSetting("Label Scale", 0.5, 2, 0.05, 1));

    private WaypointStore store;
    /** The world handle and scope the cached points belong to; null world while none is loaded. */
    private Object world;
    private String scope;
    private List<Waypoint> points = Collections.emptyList();
    private boolean alive;

    /** A store call that returns the scope's list after its edit. */
    private interface Edit {
        List<Waypoint> run() throws IOException;
    }

    WaypointsModule(VersionAdapter adapter) {
        super(adapter, "Waypoints", WaypointAccess.class);
    }

    /** The waypoints of the given world while it is the one loaded here, else none. */
    public List<Waypoint> visibleWaypoints(Object world) {
        return world != null && world == this.world ? Collections.unmodifiableList(points)
                : Collections.emptyList();
    }

    /** The server (or singleplayer) and dimension the player's waypoints are filed under. */
    public static String scope(GameAccess game, PlayerState player) {
        return (game.isSingleplayer() ? "singleplayer" : String.valueOf(game.serverAddress()))
                + "/" + player.dimension;
    }

    private void edit(Edit edit) {
        try {
            points = edit.run();
        } catch (IOException failure) {
            System.err.println("[Neutron] Could not change waypoints: " + failure.getMessage());
        }
    }

    @Override public void tick() {
        WaypointAccess access = port(WaypointAccess.class);
        Object current = game.isInWorld() ? access.world() : null;
        PlayerState player = current == null ? null : game.playerState();
        if (player == null || store == null && !open(access)) {
            world = null;
            points = Collections.emptyList();
            return;
        }
        String next = scope(game, player);
        if (current != world || !next.equals(scope)) {
            world = current;
            scope = next;
            alive = access.alive();
            points = Collections.emptyList();
            edit(() -> store.load(next));
        }
        boolean now = access.alive();
        if (alive && !now && deaths.isOn()) {
            edit(() -> store.add(next, player.x, player.y, player.z, true, maxDeaths.get().intValue()));
        }
        alive = now;
    }

    private boolean open(WaypointAccess access) {
        Path directory = access.saveDirectory();
        if (directory != null) store = WaypointStore.forFile(directory.resolve("waypoints.json"));
        return store != null;
    }

    @Override public void key(int binding, boolean pressed, boolean repeat) {
        if (!pressed || repeat || binding == 0 || world == null
                || !port(WaypointAccess.class).focused()) return;
        PlayerState player = game.playerState();
        if (player == null) return;
        String at = scope;
        if (binding == addKey.get()) {
            edit(() -> store.add(at, player.x, player.y, player.z, false, 0));
        } else if (binding == deleteKey.get()) {
            List<Waypoint> shown = points;
            edit(() -> store.deleteNearest(at, shown, player.x, player.y, player.z));
        }
    }

    @Override public void hud(Canvas canvas, Frame frame) {
        WaypointAccess access = port(WaypointAccess.class);
        PlayerState player = game.playerState();
        if (world == null || points.isEmpty() || player == null || !access.canDraw()) return;
        boolean through = seeThrough.isOn();
        access.withHud(canvas, frame, () -> {
            for (Waypoint point : points) {
                if (!access.projects(point.x, point.y, point.z, through)) continue;
                String text = (point.death ? "Death " : "Waypoint ") + point.number;
                if (distance.isOn()) text += " (" + Math.round(Math.sqrt(
                        point.distanceSquared(player.x, player.y, player.z))) + " m)";
                // The label faces the camera and is lifted one block above the floor block the
                // waypoint stands on.
                access.label(point.x, point.y, point.z, text,
                        point.death ? deathColor.get() : color.get(), scale.getFloat(), true,
                        through, true, (int) Math.floor(point.y), true, 1);
            }
        });
    }

    @Override public void disable() {
        // The paused writer still saves the queued edits; the next tick reopens the store.
        if (store != null) store.pause();
        store = null;
        world = null;
        points = Collections.emptyList();
    }
}
