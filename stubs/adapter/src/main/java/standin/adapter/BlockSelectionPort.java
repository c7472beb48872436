/*
 * Stand-in version adapter, not a real one: the outline of the block the player looks at. Each
 * frame in a world the game finds the first block within reach (4.5 blocks) along the player's
 * look and outlines it: through the installed renderer, whose submitted style (outline colour and
 * width, fill colour) is drawn, or, with none or when it draws nothing, in the game's own thin dark
 * line. A newly submitted style prints a line.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.BlockSelectionAccess;
import standin.game.Hooks;
import standin.game.Terrain;

final class BlockSelectionPort extends Port implements BlockSelectionAccess, Hooks {
    private static final double REACH = 4.5, EYE = 1.62;
    private static final Style VANILLA = new Style(0x66000000, 1, 0);

    private Renderer renderer;
    private String drawn;

    BlockSelectionPort(StandInAdapter adapter) {
        super(adapter);
        listen(true);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        say(renderer == null ? "renderer removed" : "renderer installed");
    }

    /** The block the player looks at, or null. */
    private int[] target(LocalPlayer p, Terrain terrain) {
        double yaw = Math.toRadians(p.yaw), pitch = Math.toRadians(p.pitch);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double t = 0; t <= REACH; t += 0.01) {
            int x = (int) Math.floor(p.x + dx * t), y = (int) Math.floor(p.y + EYE + dy * t);
            int z = (int) Math.floor(p.z + dz * t);
            if (!terrain.air(x, y, z)) return new int[] {x, y, z};
        }
        return null;
    }

    @Override
    public void worldOverlay(BufferedImage frame) {
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        int[] block = target(mc.player, mc.level.terrain);
        if (block == null) return;
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean[] submitted = {false};
        Selection selection = style -> {
            draw(g, block, style);
            String line = String.format("outline %08x width %.1f fill %08x at %d %d %d", style.outlineArgb, style.width,
                    style.fillArgb, block[0], block[1], block[2]);
            if (!line.equals(drawn)) say(line);
            drawn = line;
            return submitted[0] = true;
        };
        if (renderer == null || !renderer.draw(selection) || !submitted[0]) {
            draw(g, block, VANILLA);
            drawn = null;
        }
        g.dispose();
    }

    private void draw(Graphics2D g, int[] b, Style style) {
        double e = 0.002;
        double[] min = {b[0] - e, b[1] - e, b[2] - e}, max = {b[0] + 1 + e, b[1] + 1 + e, b[2] + 1 + e};
        if (style.fillArgb >>> 24 != 0) {
            g.setColor(new Color(style.fillArgb, true));
            for (int axis = 0; axis < 3; axis++) {
                for (double side : new double[] {min[axis], max[axis]}) {
                    Path2D.Double face = new Path2D.Double();
                    for (int corner = 0; corner < 4; corner++) {
                        double[] at = {0, 0, 0};
                        at[axis] = side;
                        at[(axis + 1) % 3] = corner == 1 || corner == 2 ? max[(axis + 1) % 3] : min[(axis + 1) % 3];
                        at[(axis + 2) % 3] = corner >= 2 ? max[(axis + 2) % 3] : min[(axis + 2) % 3];
                        double[] p = mc.project(at[0], at[1], at[2]);
                        if (p == null) {
                            face = null;
                            break;
                        }
                        if (corner == 0) face.moveTo(p[0], p[1]);
                        else face.lineTo(p[0], p[1]);
                    }
                    if (face != null) g.fill(face);
                }
            }
        }
        WorldOverlayPort.box(mc, g, min[0], min[1], min[2], max[0], max[1], max[2], style.outlineArgb, style.width);
    }
}
