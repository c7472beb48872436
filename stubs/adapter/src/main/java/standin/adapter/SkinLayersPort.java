/*
 * Stand-in version adapter, not a real one: SkinLayers. The stand-in player wears a plain grey
 * 64x64 skin (every texel opaque, outer layers shown). While a Source is installed, the first world
 * frame after it was installed or invalidated asks it for the six outer-layer meshes of that skin,
 * counts each one's vertices and prints them: "[SkinLayers] HAT vertices=N" (0 when the Source
 * builds none or refuses the player).
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import neutron.spi.port.SkinLayers;
import standin.game.Hooks;

final class SkinLayersPort extends Port implements SkinLayers, Hooks {
    private static final double MAX_SIZE = 0.5;

    private Source source;
    private boolean built;

    SkinLayersPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setSource(Source next) {
        listen(next != null);
        source = next;
        built = false;
        say("source " + (next == null ? "none" : "installed"));
    }

    @Override
    public void invalidate() {
        built = false;
        say("invalidate");
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        if (built || source == null) return;
        built = true;
        boolean accepted = source.accepts(false, true, MAX_SIZE);
        byte[] png = skin();
        for (Part part : Part.values()) {
            Geometry geometry = accepted ? source.mesh(part, png, false, true, false, MAX_SIZE) : null;
            int[] vertices = new int[1];
            if (geometry != null) geometry.emit((x, y, z, u, v, nx, ny, nz, colour, textured) -> vertices[0]++);
            say(part + " vertices=" + vertices[0]);
        }
    }

    /** The stand-in player's skin: 64x64, every texel opaque grey. */
    private static byte[] skin() {
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) skin.setRGB(x, y, 0xFF808080);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(skin, "png", png);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return png.toByteArray();
    }
}
