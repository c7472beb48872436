/*
 * Fixes the time of day the sky is drawn at through a SkyTimeAccess policy installed while
 * enabled. ticks is the chosen time, and horizon is the sun's angle for it as the game computes it:
 * the day fraction shifted by a quarter and eased toward the cosine curve.
 */
package neutron.core.portable.features.s2z;

import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.SkyTimeAccess;

/** A fixed sky time. */
final class TimeChangerModule extends Feature implements SkyTimeAccess.Policy {
    private final NumberSetting time = register(new NumberSetting("Time", 0, 24000, 100, 6000));

    TimeChangerModule(VersionAdapter adapter) {
        super(adapter, "Time Changer", SkyTimeAccess.class);
    }

    @Override public void enable() { port(SkyTimeAccess.class).policy(this); }

    @Override public void disable() { port(SkyTimeAccess.class).policy(null); }

    @Override public double ticks() { return time.getDouble(); }

    /** Celestial angle 0..1 at the chosen time: 6000 (noon) gives 0, 18000 (midnight) 0.5. */
    @Override public double horizon(double tickDelta) {
        double day = (time.getDouble() % 24000 + tickDelta) / 24000 - 0.25;
        day -= Math.floor(day);
        double eased = 1 - (Math.cos(day * Math.PI) + 1) / 2;
        return day + (eased - day) / 3;
    }
}
