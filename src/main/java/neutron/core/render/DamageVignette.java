/*
 * Maps health to a vignette opacity that rises linearly to max as health falls from the threshold
 * towards zero, and can pulse towards max at critical health; edgeWeight supplies the radial
 * falloff. Both are stateless.
 */
package neutron.core.render;

/**
 * Damage-vignette intensity. Below {@code percent} % health the edges fade up towards {@code max}; below a
 * critical level an optional smooth pulse is added on top.
 */
public final class DamageVignette {
    /** Pulse period in nanoseconds. */
    private static final long PULSE_PERIOD = 1_250_000_000L;

    private DamageVignette() {
    }

    public static float opacity(float health, float percent, float max, boolean pulse, long now) {
        float threshold = percent / 100f;
        // The negated test also returns 0 for NaN health.
        if (!(health > 0f && health < threshold)) return 0f;
        float relative = 1f - health / threshold;
        // Example: percent 30 and health 0.15 give threshold 0.3 and relative 0.5, so half of max.
        float opacity = max * relative;
        float critical = Math.min(0.25f, threshold / 2f);
        if (pulse && health < critical) {
            double phase = Math.floorMod(now, PULSE_PERIOD) / 1_250_000_000.0;
            float wave = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
            opacity += (max - opacity) * (1f - health / critical) * wave * 0.75f;
        }
        return opacity;
    }

    /** Radial smoothstep weight with a clear inner band. */
    public static float edgeWeight(float normalizedX, float normalizedY) {
        float radiusSq = normalizedX * normalizedX + normalizedY * normalizedY;
        // t stays 0 out to radiusSq 0.45 and reaches 1 at radiusSq 1.5.
        float t = Math.max(0f, Math.min(1f, (radiusSq - 0.45f) / 1.05f));
        return t * t * (3f - 2f * t);
    }
}
