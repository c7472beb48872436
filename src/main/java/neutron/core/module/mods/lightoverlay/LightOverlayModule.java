/*
 * Scans loaded chunks around the player for surfaces where mobs can spawn, on a schedule driven by
 * ticks, and draws an X on each one with immediate-mode GL. onTick owns the scan. It caches both
 * the marker list and every input that shaped it, so draw only reads that cache. draw filters the
 * cache again each frame against the live player position and the current settings, because the
 * player moves between scans.
 */
package neutron.core.module.mods.lightoverlay;

import java.util.Collections;
import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.world.LightOverlayScan;

import org.lwjgl.opengl.GL11;

/** Marks nearby low-light surfaces where hostile mobs can spawn. */
public final class LightOverlayModule extends Module {
    private final NumberSetting radius = register(new NumberSetting("Radius (Blocks)", 4, 32, 1, 16));
    private final NumberSetting interval = register(new NumberSetting("Update Interval (Ticks)", 1, 60, 1, 20));
    private final BoolSetting distinguishSky = register(new BoolSetting("Distinguish Skylight", true));
    private final BoolSetting showBright = register(new BoolSetting("Show Block-Lit Surfaces", false));
    private final NumberSetting thickness = register(new NumberSetting("Cross Thickness", 0.5, 5, 0.5, 2));
    private final ColorSetting darkColor = register(new ColorSetting("Dark Color", 0xff4040));
    private final ColorSetting skyColor = register(new ColorSetting("Skylight Color", 0xffc040));
    private final ColorSetting brightColor = register(new ColorSetting("Bright Color", 0x40FF66));
    private final BoolSetting dynamicColor = register(new BoolSetting("Dynamic Color", false));

    private final RenderAccess.LightOverlay access;
    /**
     * Result of the last scan. It is replaced rather than changed in place, and it is emptied on
     * disable so draw has nothing to render.
     */
    private List<LightOverlayScan.Marker> markers = Collections.emptyList();
    /**
     * Identity of the world the markers belong to. It is compared by reference in both onTick and
     * draw, and null forces the next tick to rescan.
     */
    private Object scannedWorld;
    private int scannedRadius;
    private int scannedInterval;
    /**
     * Ticks left until the next periodic rescan. It is only decremented when no scan input
     * changed, because the || chain stops before reaching it.
     */
    private int ticksRemaining;
    private boolean scannedSky;
    private boolean scannedBright;

    public LightOverlayModule(GameAccess game, RenderAccess.LightOverlay access) {
        super(game, "Light Overlay", "Mark nearby surfaces where darkness can allow hostile mobs to spawn",
                Category.WORLD);
        this.access = access;
    }

    @Override
    public void onTick() {
        Object world = access.world();
        RenderAccess.Vec player = access.playerPosition();
        if (world == null || player == null) {
            // Without a world or player, the cached markers would refer to stale positions, so
            // they are dropped in the same way as on disable.
            onDisable();
            return;
        }
        int range = radius.get().intValue();
        int delay = interval.get().intValue();
        boolean sky = distinguishSky.isOn(), bright = showBright.isOn();
        // Rescan when any scan input changed or the update interval has elapsed
        if (scannedWorld != world || scannedRadius != range || scannedInterval != delay ||
                scannedSky != sky || scannedBright != bright || --ticksRemaining <= 0) {
            markers = LightOverlayScan.scan(access.chunks(world, sky), player.x, player.y, player.z,
                    range, bright);
            scannedWorld = world;
            scannedRadius = range;
            scannedInterval = delay;
            scannedSky = sky;
            scannedBright = bright;
            // With an interval of 20, the counter counts 19, 18, ... down to 0, so the test fires
            // again on the 20th tick after this one.
            ticksRemaining = delay;
        }
    }

    @Override
    protected void onDisable() {
        markers = Collections.emptyList();
        scannedWorld = null;
        // Zero, together with the null world, guarantees a fresh scan on the first tick after
        // re-enabling.
        ticksRemaining = 0;
    }

    @Override
    public void draw(float partialTicks) {
        // After a world change, frames are skipped until the next tick rescans, so markers from
        // the old world are never drawn.
        if (markers.isEmpty() || scannedWorld != access.world()) {
            return;
        }
        RenderAccess.Vec player = access.playerPosition();
        RenderAccess.Vec camera = access.cameraPosition(partialTicks);
        if (player != null && camera != null) {
            drawMarkers(markers, player, camera);
        }
    }

    private void drawMarkers(List<LightOverlayScan.Marker> markers, RenderAccess.Vec player, RenderAccess.Vec camera) {
        // Radius squared, the form within takes as its limit. It trims markers from the last scan
        // against where the player stands now.
        double limit = radius.getDouble() * radius.getDouble();
        boolean bright = showBright.isOn(), sky = distinguishSky.isOn(), gradient = dynamicColor.isOn();
        int dark = darkColor.get(), daylight = skyColor.get(), lit = brightColor.get();
        int program = GlStateGuard.beginUntextured();
        try {
            GL11.glDisable(GL11.GL_LIGHTING); GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_BLEND); GL11.glDisable(GL11.GL_LINE_SMOOTH);
            // The LEQUAL depth test keeps crosses hidden behind terrain, while the disabled depth
            // mask stops the crosses from writing depth themselves.
            GL11.glEnable(GL11.GL_DEPTH_TEST); GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(false); GL11.glLineWidth(thickness.getFloat());
            GL11.glBegin(GL11.GL_LINES);
            // The inner finally closes the glBegin block before GlStateGuard.end restores state,
            // so an exception in the loop never leaves GL inside glBegin.
            try {
                for (LightOverlayScan.Marker marker : markers) {
                    // Block-lit markers are skipped whenever that setting is off, even if the last
                    // scan produced them.
                    if ((bright || marker.kind != LightOverlayScan.Kind.BRIGHT) &&
                            marker.within(player.x, player.y, player.z, limit)) {
                        // The skylight colour wins when distinguishing is on. Otherwise the
                        // gradient overrides the choice by kind, so with Dynamic Color on, dark
                        // and bright markers differ only by their light level.
                        int color = marker.kind == LightOverlayScan.Kind.SKY_LIT && sky ? daylight
                                : gradient ? mix(dark, lit, marker.light)
                                : marker.kind == LightOverlayScan.Kind.BRIGHT ? lit : dark;
                        // The byte casts keep only the low eight bits of each shifted value, which
                        // picks out red, green and blue.
                        GL11.glColor3ub((byte) (color >> 16), (byte) (color >> 8), (byte) color);
                        // Lift slightly above the surface to avoid z-fighting
                        cross(marker.x - camera.x, marker.y + 0.004 - camera.y, marker.z - camera.z);
                    }
                }
            } finally {
                GL11.glEnd();
            }
        } finally {
            GlStateGuard.end(program);
        }
    }

    /**
     * Draws two diagonals across the unit square at (x, z), inset 0.15 from each edge, as four
     * GL_LINES vertices. Callers pass coordinates relative to the camera.
     */
    private static void cross(double x, double y, double z) {
        GL11.glVertex3d(x + 0.15, y, z + 0.15); GL11.glVertex3d(x + 0.85, y, z + 0.85);
        GL11.glVertex3d(x + 0.15, y, z + 0.85); GL11.glVertex3d(x + 0.85, y, z + 0.15);
    }

    /** Blends each RGB channel from dark to bright by light level 0..15, rounded. */
    private static int mix(int dark, int bright, int light) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int low = dark >> shift & 255, high = bright >> shift & 255;
            // Adding 7 rounds the division by 15 to the nearest integer. For example, red blending
            // 0xff to 0x40 at light 5 gives (255*10 + 64*5 + 7) / 15 = 2877 / 15 = 191. The top
            // byte stays zero.
            color |= (low * (15 - light) + high * light + 7) / 15 << shift;
        }
        return color;
    }
}
