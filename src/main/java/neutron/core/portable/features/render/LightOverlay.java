/*
 * Marks the same spawnable surfaces as the module version, but it takes its settings from pushed
 * maps and emits lines through a world overlay layer instead of calling GL directly. configure
 * caches the settings. update rescans on a countdown and publishes geometry again whenever it
 * rescans or the player has moved. chunk adapts each loaded chunk to the scanner's Chunk
 * interface.
 */
package neutron.core.portable.features.render;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.world.LightOverlayScan;
import neutron.spi.GameAccess;
import neutron.spi.port.WorldOverlay;
import neutron.spi.state.PlayerState;

/** Portable light overlay: marks spawnable dark surfaces through the world overlay. */
final class LightOverlay extends DebugOverlay {
    private boolean sky, bright, gradient;
    private int radius, interval, remaining, darkColor, skyColor, brightColor;
    private float width;
    private double lastX, lastY, lastZ;
    private List<LightOverlayScan.Marker> markers = Collections.emptyList();

    LightOverlay(GameAccess game, DebugWorldAccess access, WorldOverlay overlay) {
        super("Light Overlay", "neutron:light_overlay", game, access, overlay);
    }

    @Override
    public void configure(Map<String, Object> values) {
        radius = (int) number(values, "Radius (Blocks)", 4, 32, 1, 16);
        interval = (int) number(values, "Update Interval (Ticks)", 1, 60, 1, 20);
        sky = flag(values, "Distinguish Skylight", true);
        bright = flag(values, "Show Block-Lit Surfaces", false);
        width = (float) number(values, "Cross Thickness", 0.5, 5, 0.5, 2);
        darkColor = color(values, "Dark Color", 0xff4040);
        skyColor = color(values, "Skylight Color", 0xffc040);
        brightColor = color(values, "Bright Color", 0x40FF66);
        gradient = flag(values, "Dynamic Color", false);
        // Forces a rescan on the next update, so new settings take effect at once.
        remaining = 0;
    }

    @Override
    void update(PlayerState player) {
        if (--remaining <= 0) {
            // top is reported as every chunk's highest surface. For a world with minY -64 and
            // height 384, top is 318 and the scan receives minimum + 1 = -63.
            int minimum = access.minY(world), top = minimum + access.height(world) - 2;
            markers = LightOverlayScan.scan((chunkX, chunkZ) -> chunk(chunkX, chunkZ, top), player.x, player.y, player.z,
                    radius, bright, minimum + 1, 0);
            remaining = interval;
        } else if (lastX == player.x && lastY == player.y && lastZ == player.z) {
            return;
        }
        overlay.publish(layer, geometry -> {
            for (LightOverlayScan.Marker marker : markers) {
                // The squared radius trims markers the player has moved away from since the scan.
                if (!marker.within(player.x, player.y, player.z, radius * radius)) continue;
                // SKY_LIT is tested without checking sky. When sky is off, the chunk adapter
                // instead reports zero skylight to the scan.
                int color = marker.kind == LightOverlayScan.Kind.SKY_LIT ? skyColor : gradient ? mix(marker.light)
                        : marker.kind == LightOverlayScan.Kind.BRIGHT ? brightColor : darkColor;
                double y = marker.y + 0.004;
                geometry.line(marker.x + 0.15, y, marker.z + 0.15, marker.x + 0.85, y, marker.z + 0.85, color, width);
                geometry.line(marker.x + 0.15, y, marker.z + 0.85, marker.x + 0.85, y, marker.z + 0.15, color, width);
            }
        });
        // Recorded after publishing, so the next tick can detect a player who has not moved.
        lastX = player.x; lastY = player.y; lastZ = player.z;
    }

    private LightOverlayScan.Chunk chunk(int chunkX, int chunkZ, int top) {
        Object loaded = access.loadedChunk(world, chunkX, chunkZ);
        // Returns null instead of an adapter when the chunk is not loaded.
        if (loaded == null) return null;
        return new LightOverlayScan.Chunk() {
            @Override public int highestSurface() { return top; }
            @Override public boolean isAir(int x, int y, int z) { return access.air(world, x, y, z); }
            // A surface at y can spawn when the block below it, at y - 1, is a valid floor.
            @Override public boolean canSpawn(int x, int y, int z) { return access.spawnFloor(world, x, y - 1, z); }
            @Override public int blockLight(int x, int y, int z) { return access.light(world, x, y, z, false); }
            @Override public int skyLight(int x, int y, int z) { return sky ? access.light(world, x, y, z, true) : 0; }
        };
    }

    /** Opaque blend of the dark and bright colors by light level 0..15. */
    private int mix(int light) {
        // The alpha byte is set to 0xff up front. The loop fills only the three colour channels,
        // rounding as (dark*(15-light) + bright*light + 7) / 15.
        int color = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int dark = darkColor >> shift & 255, bright = brightColor >> shift & 255;
            color |= (dark * (15 - light) + bright * light + 7) / 15 << shift;
        }
        return color;
    }

    /**
     * Setting remaining to zero makes the first update after re-enabling rescan at once.
     */
    @Override public void disable() { super.disable(); markers = Collections.emptyList(); remaining = 0; }
}
