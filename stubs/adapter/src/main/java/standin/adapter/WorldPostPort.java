/*
 * Stand-in version adapter, not a real one: post-processing of the stand-in's world layer. Each
 * world frame runs the added per-frame effects, which set this frame's parameters, then applies
 * them to the world layer before the HUD and any screen are drawn over it: a box blur of the given
 * radius in pixels, the saturation (1 keeps the colours, 0 is grey) followed by the row-major 4x4
 * colour matrix when one is given (colours 0 to 1, bias in the fourth column), and the overlay
 * colour at its opacity, weighted towards the edges by DamageVignette.edgeWeight. A parameter is
 * printed when it changes (to two decimals). The inputs are the open screen, its kind by the
 * screen's title and the player's health over the maximum.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import neutron.core.render.DamageVignette;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;
import standin.game.Hooks;

final class WorldPostPort extends Port implements WorldPostEffects, WorldPostFrames, WorldPostInputs, Hooks {
    private final List<Runnable> effects = new ArrayList<>();
    private float blur, saturation = 1;
    private float[] matrix;
    private int overlay;
    private float opacity;
    private String blurShown, colorShown, overlayShown;

    WorldPostPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void add(Runnable hooked) {
        effects.add(hooked);
        listen(true);
    }

    @Override
    public void remove(Runnable hooked) {
        effects.remove(hooked);
        listen(!effects.isEmpty());
    }

    @Override
    public void menuBlend(float blend, int predecessors) {
        say("menu blend " + blend + " after " + predecessors);
    }

    @Override
    public void blurWorld(float size) {
        blur = size;
        blurShown = shown(blurShown, String.format(Locale.ROOT, "blur %.2f", size));
    }

    @Override
    public void colorWorld(float saturation, float[] matrix) {
        this.saturation = saturation;
        this.matrix = matrix;
        colorShown = shown(colorShown, String.format(Locale.ROOT, "color saturation %.2f matrix %s", saturation,
                matrix == null ? "none" : Arrays.toString(matrix)));
    }

    @Override
    public void overlayWorld(int color, float shade, boolean enabled) {
        overlay = color;
        opacity = enabled ? shade : 0;
        overlayShown = shown(overlayShown, String.format(Locale.ROOT, "overlay %08x %.2f %s", color, shade, enabled));
    }

    private String shown(String before, String now) {
        if (!Objects.equals(before, now)) say(now);
        return now;
    }

    @Override public Object screen() { return mc.screen; }

    @Override public float healthFraction() { return mc.player == null ? 1 : mc.player.health / mc.player.maxHealth; }

    @Override
    public Menu kind(Object screen) {
        switch (((Screen) screen).title) {
            case "Game Menu": return Menu.PAUSE;
            case "Inventory": return Menu.INVENTORY;
            case "Chat": return Menu.CHAT;
            default: return Menu.OTHER;
        }
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        for (Runnable effect : List.copyOf(effects)) effect.run();
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
        int radius = Math.round(blur);
        if (radius > 0) {
            pixels = boxBlur(pixels, width, height, radius, 1, width);
            pixels = boxBlur(pixels, height, width, radius, width, 1);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float edge = opacity > 0 ? opacity * DamageVignette.edgeWeight((x - width / 2f) / (width / 2f),
                        (y - height / 2f) / (height / 2f)) : 0;
                pixels[y * width + x] = recolor(pixels[y * width + x], edge);
            }
        }
        frame.setRGB(0, 0, width, height, pixels, 0, width);
    }

    /** One pixel through the saturation, the matrix and the overlay at the given opacity. */
    private int recolor(int argb, float edge) {
        if (saturation == 1 && matrix == null && edge == 0) return argb;
        float[] c = {(argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f};
        float gray = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
        for (int i = 0; i < 3; i++) c[i] = gray + (c[i] - gray) * saturation;
        float[] out = c.clone();
        if (matrix != null) {
            for (int i = 0; i < 3; i++) out[i] = matrix[i * 4] * c[0] + matrix[i * 4 + 1] * c[1] + matrix[i * 4 + 2] * c[2] + matrix[i * 4 + 3];
        }
        int rgb = argb & 0xFF000000;
        for (int i = 0; i < 3; i++) {
            float tint = (overlay >> (16 - 8 * i) & 255) / 255f;
            rgb |= Math.round(255 * Math.max(0, Math.min(1, out[i] + (tint - out[i]) * edge))) << (16 - 8 * i);
        }
        return rgb;
    }

    /** A running-sum box blur along lines of a pixel array; step moves along a line, stride to the next. */
    private static int[] boxBlur(int[] in, int length, int lines, int radius, int step, int stride) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int[] sum = new int[4];
            int base = line * stride;
            for (int i = -radius; i <= radius; i++) add(sum, in[base + Math.max(0, Math.min(length - 1, i)) * step], 1);
            for (int i = 0; i < length; i++) {
                int n = 2 * radius + 1;
                out[base + i * step] = sum[0] / n << 24 | sum[1] / n << 16 | sum[2] / n << 8 | sum[3] / n;
                add(sum, in[base + Math.max(0, i - radius) * step], -1);
                add(sum, in[base + Math.min(length - 1, i + radius + 1) * step], 1);
            }
        }
        return out;
    }

    private static void add(int[] sum, int argb, int sign) {
        for (int i = 0; i < 4; i++) sum[i] += sign * (argb >>> (24 - 8 * i) & 255);
    }
}
