/*
 * Stand-in version adapter, not a real one: motion blur over the stand-in's world layer. Each world
 * frame asks the installed blend for the weight of the previous frame (the world is the frame's
 * attachment) and mixes that much of the previous blended world layer into this one, before the
 * HUD is drawn over it. The last weight and the frames blended show in "state WorldFrameHistory".
 */
package standin.adapter;

import java.awt.image.BufferedImage;

import neutron.spi.port.WorldFrameHistory;
import standin.game.Hooks;

final class WorldFrameHistoryPort extends Port implements WorldFrameHistory, Hooks {
    private Blend blend;
    private int[] previous;
    private float weight;
    private long blended;

    WorldFrameHistoryPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void onWorldFrame(Blend next) {
        if (next == null) previous = null;
        blend = next;
        listen(next != null);
        say(next == null ? "blend off" : "blend on");
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
        weight = Math.max(0, Math.min(1, blend.weight(mc.level, System.nanoTime())));
        if (previous != null && previous.length == pixels.length && weight > 0) {
            for (int i = 0; i < pixels.length; i++) pixels[i] = mix(pixels[i], previous[i], weight);
            frame.setRGB(0, 0, width, height, pixels, 0, width);
            blended++;
        }
        previous = pixels;
    }

    @Override
    public String state() {
        return "blend=" + (blend != null) + " weight=" + weight + " blended=" + blended;
    }

    private static int mix(int now, int before, float weight) {
        int argb = now & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = now >> shift & 255, b = before >> shift & 255;
            argb |= Math.round(a + (b - a) * weight) << shift;
        }
        return argb;
    }
}
