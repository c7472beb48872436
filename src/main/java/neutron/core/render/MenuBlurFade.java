/*
 * Remembers the current screen and when it first appeared, and turns the elapsed time into a 0..1
 * opacity; identity, not equals, detects a new screen.
 */
package neutron.core.render;

/**
 * Fade-in state for menu blur: the fade restarts whenever the current screen object changes and is cleared
 * when no screen is open.
 */
public final class MenuBlurFade {
    private Object screen;
    private long started;

    /** Opacity at nanosecond time {@code now}, with the fade duration expressed in milliseconds. */
    public float opacity(Object current, long now, long durationMillis) {
        if (current == null) {
            reset();
            return 0f;
        }
        if (current != this.screen) {
            this.screen = current;
            this.started = now;
        }
        if (durationMillis == 0L) return 1f;
        // Example: a 200 ms duration with 100 ms elapsed gives 0.5; earlier times clamp to 0.
        return Math.max(0f, Math.min(1f, (now - this.started) / (durationMillis * 1_000_000f)));
    }

    public void reset() {
        this.screen = null;
    }
}
