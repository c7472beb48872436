/*
 * Stand-in version adapter, not a real one: the sky. While a time policy or a weather style is
 * installed the world layer paints the sky itself: its brightness follows the sun angle the time
 * policy gives (else the world's day or night), and it is overcast while the weather style (else the
 * world) has rain, thunder or snow. The time asked for is printed when it changes.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import neutron.spi.port.SkyTimeAccess;
import neutron.spi.port.WeatherStyleAccess;
import standin.game.Hooks;

final class SkyTimePort extends Port implements SkyTimeAccess, Hooks {
    private static final int DAY = 0x78A7FF, NIGHT = 0x0B1026, OVERCAST = 0x6B7580;

    private Policy policy;
    private double shown = Double.NaN;

    SkyTimePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        this.policy = policy;
        shown = Double.NaN;
        follow();
    }

    /** Paints the sky while a time policy or a weather style is installed. */
    void follow() {
        listen(policy != null || weather().overcast() != null);
    }

    private WeatherStylePort weather() {
        return (WeatherStylePort) adapter.feature(WeatherStyleAccess.class).orElseThrow();
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        Policy time = policy;
        WeatherStylePort weather = weather();
        double brightness;
        if (time != null) {
            double angle = time.horizon(partialTicks);
            brightness = Math.max(0, Math.min(1, Math.cos(angle * 2 * Math.PI) * 2 + 0.5));
            if (time.ticks() != shown) say(String.format(java.util.Locale.ROOT, "time %.0f sun %.2f", time.ticks(), angle));
            shown = time.ticks();
        } else {
            brightness = mc.level.dayTime % 24000 < 13000 ? 1 : 0;
        }
        boolean overcast = weather.overcast() != null ? weather.overcast() : mc.level.raining;
        int color = mix(NIGHT, overcast ? OVERCAST : DAY, brightness);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight() / 2);
        g.dispose();
    }

    private static int mix(int from, int to, double t) {
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255, b = to >> shift & 255;
            rgb |= (int) Math.round(a + (b - a) * t) << shift;
        }
        return rgb;
    }
}
