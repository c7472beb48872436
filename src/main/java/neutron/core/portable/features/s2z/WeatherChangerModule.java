/*
 * Overrides the weather the game draws through a WeatherStyleAccess policy installed while
 * enabled. Clear draws none; Rain and Thunder draw rain even in cold biomes, Snow draws snow even
 * in warm ones, each at the chosen strength, and the precipitation is tinted with Color (white
 * keeps the game's look).
 */
package neutron.core.portable.features.s2z;

import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WeatherStyleAccess;

/** Client-side weather. */
final class WeatherChangerModule extends Feature implements WeatherStyleAccess.Policy {
    private final ModeSetting weather = register(new ModeSetting("Weather",
            new String[] {"Clear", "Rain", "Thunder", "Snow"}, "Clear"));
    private final NumberSetting strength = register(new NumberSetting("Strength", 0, 1, 0.05, 1));
    private final ColorSetting tint = register(new ColorSetting("Color", 0xFFFFFF));

    WeatherChangerModule(VersionAdapter adapter) {
        super(adapter, "Weather Changer", WeatherStyleAccess.class);
    }

    @Override public void enable() { port(WeatherStyleAccess.class).policy(this); }

    @Override public void disable() { port(WeatherStyleAccess.class).policy(null); }

    @Override public String mode() { return weather.get(); }

    /** The strength for the asked kind: snow only in Snow mode, rain only in Rain and Thunder. */
    @Override public float strength(boolean snow) {
        String mode = weather.get();
        return "Clear".equals(mode) || snow != "Snow".equals(mode) ? 0 : strength.getFloat();
    }

    @Override public int tint() { return tint.get(); }
}
