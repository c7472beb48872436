/*
 * A bar with markers for saved waypoints and visible teammates across the half circle in front
 * of the player, placed by LocatorProjection and faded with distance, under the facing label.
 * Waypoints are reread from the Waypoints save file once a second for the current server and
 * dimension; teammates are asked of the adapter on every draw. While enabled it asks the adapter
 * to hide the game's own locator bar, when the adapter can.
 */
package neutron.core.portable.features.hud;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.locator.LocatorProjection;
import neutron.core.portable.features.s2z.WaypointStore;
import neutron.core.portable.features.s2z.WaypointsModule;
import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.LocatorBarAccess;
import neutron.spi.port.LocatorTeammates;
import neutron.spi.port.WaypointAccess;
import neutron.spi.state.PlayerState;

/** Waypoint and teammate directions along a horizontal bar. */
public final class LocatorBarModule extends HudModule {
    private static final float MARKER = 5;
    /** Any of the three ports may be missing; HudModules decides from them whether to register. */
    private final LocatorTeammates teammates;
    private final WaypointAccess waypoints;
    private final LocatorBarAccess bar;
    private List<Waypoint> points = Collections.emptyList();
    /** Ticks until the next reread; zero rereads on the next tick. */
    private int reload;

    public LocatorBarModule(VersionAdapter adapter) {
        super(adapter.game(), "Locator Bar", "Bottom", 0, -60);
        teammates = adapter.feature(LocatorTeammates.class).orElse(null);
        waypoints = adapter.feature(WaypointAccess.class).orElse(null);
        bar = adapter.feature(LocatorBarAccess.class).orElse(null);
    }

    /** Whether any marker source exists. */
    boolean hasMarkers() { return teammates != null || waypoints != null; }

    /** Whether the adapter can hide the game's own locator bar. */
    boolean canSuppressNative() { return bar != null; }

    @Override public void enable() {
        reload = 0;
        if (bar != null) bar.suppress(true);
    }

    @Override public void disable() {
        if (bar != null) bar.suppress(false);
        points = Collections.emptyList();
    }

    @Override public void tick() {
        if (waypoints == null || --reload > 0) return;
        reload = 20;
        points = savedWaypoints();
    }

    /** The saved waypoints of the current server and dimension, filed as the Waypoints module files them. */
    private List<Waypoint> savedWaypoints() {
        PlayerState player = game.isInWorld() ? game.playerState() : null;
        Path directory = player == null ? null : waypoints.saveDirectory();
        if (directory == null) return Collections.emptyList();
        try {
            return WaypointStore.loadSaved(directory.resolve("waypoints.json"), WaypointsModule.scope(game, player));
        } catch (IOException unreadable) {
            return Collections.emptyList();
        }
    }

    @Override void draw(Canvas canvas, Frame frame) {
        PlayerState self = game.playerState();
        if (self == null) return;
        List<Marker> markers = new ArrayList<>();
        if (flag("Waypoints", true)) {
            int color = color("Waypoint Color", 0xFF55FFFF);
            for (Waypoint point : points) marker(markers, self, point.x, point.z, Math.sqrt(point.distanceSquared(self.x, self.y, self.z)), color);
        }
        if (teammates != null && flag("Teammates", true)) {
            int color = color("Teammate Color", 0xFF2BFF41);
            teammates.visible(frame.partialTicks(), (x, y, z) -> marker(markers, self, x, z,
                    Math.sqrt((x - self.x) * (x - self.x) + (y - self.y) * (y - self.y) + (z - self.z) * (z - self.z)), color));
        }
        HudFont font = font(canvas, UiFont.KEY);
        boolean direction = flag("Direction", true);
        String facing = LocatorProjection.direction(self.yaw, flag("Axis Labels", false));
        float width = valueBoxWidth(), inset = padX() + borderInset();
        float barY = padY() + (direction ? font.drawHeight + 2 : 0), height = barY + MARKER + padY();
        placement.draw(canvas, frame, width, height, () -> {
            plate(canvas, width, height);
            float track = width - 2 * inset;
            if (direction) label(canvas, font, facing, inset + (track - font.width(facing)) / 2, padY(), color());
            canvas.rounded(inset, barY + 2, track, 1, 0.5f, HudColors.TRACK);
            // The centre tick marks straight ahead.
            canvas.rect(inset + track / 2 - 0.5f, barY, 1, MARKER, HudColors.fade(accent(), 0.9f));
            for (Marker marker : markers) {
                canvas.rounded(inset + marker.offset * track - MARKER / 2, barY, MARKER, MARKER, MARKER / 2, marker.argb);
            }
        });
    }

    /** Adds a marker for a point in front of the player; points behind or underfoot are skipped. */
    private static void marker(List<Marker> markers, PlayerState self, double x, double z, double distance, int color) {
        float offset = LocatorProjection.offset(x - self.x, z - self.z, self.yaw);
        if (!Float.isNaN(offset)) markers.add(new Marker(offset, HudColors.fade(color, LocatorProjection.opacity(distance))));
    }

    /** A marker's place along the bar, 0 at the left end and 1 at the right, and its faded colour. */
    private static final class Marker {
        final float offset;
        final int argb;
        Marker(float offset, int argb) { this.offset = offset; this.argb = argb; }
    }
}
