/*
 * Stand-in version adapter, not a real one: the precipitation drawn over the world. While a
 * weather style is installed the world layer draws its rain (streaks) or snow (flakes) at the
 * strengths it gives instead of the world's weather, tinted with its colour (white keeps the
 * game's colours); the sky (SkyTimePort) is overcast while either falls. The style is printed when
 * it changes.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.WeatherStyleAccess;
import standin.game.Hooks;

final class WeatherStylePort extends Port implements WeatherStyleAccess, Hooks {
    private static final int RAIN = 0x7F9FFF, SNOW = 0xFFFFFF, DROPS = 300;

    private Policy policy;
    private String shown;

    WeatherStylePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
        shown = null;
        listen(policy != null);
        ((SkyTimePort) adapter.feature(SkyTimeAccess.class).orElseThrow()).follow();
    }

    /** Whether the installed style makes the sky overcast; null without a style. */
    Boolean overcast() {
        Policy style = policy;
        return style == null ? null : style.strength(false) > 0 || style.strength(true) > 0;
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        Policy style = policy;
        float rain = style.strength(false), snow = style.strength(true);
        int tint = style.tint();
        String now = "weather " + style.mode() + " rain " + rain + " snow " + snow + " tint " + Integer.toHexString(tint & 0xFFFFFF);
        if (!now.equals(shown)) say(now);
        shown = now;
        Random random = new Random(mc.ticks);
        Graphics2D g = frame.createGraphics();
        for (int i = 0; i < DROPS; i++) {
            int x = random.nextInt(frame.getWidth()), y = random.nextInt(frame.getHeight());
            if (i < DROPS * rain) {
                g.setColor(new Color(multiply(RAIN, tint) | 0xB0000000, true));
                g.drawLine(x, y, x - 2, y + 12);
            } else if (i < DROPS * snow) {
                g.setColor(new Color(multiply(SNOW, tint) | 0xE0000000, true));
                g.fillOval(x, y, 4, 4);
            }
        }
        g.dispose();
    }

    private static int multiply(int rgb, int tint) {
        int out = 0;
        for (int shift = 0; shift < 24; shift += 8) out |= (rgb >> shift & 255) * (tint >> shift & 255) / 255 << shift;
        return out;
    }
}
