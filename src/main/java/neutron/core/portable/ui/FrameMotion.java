/*
 * Keeps per-key animation values that live only while something touches them each frame, and moves
 * them toward targets at a rate measured in seconds. The caller runs update once per frame. During
 * the frame, set and approach stamp a key with the current frame number, and the next update drops
 * every key that was not stamped.
 */
package neutron.core.portable.ui;

import java.util.HashMap;
import java.util.Map;

import neutron.core.portable.menu.ModuleGrid;

/**
 * Frame-scoped {@link ModuleGrid.Motion}: values are dropped when nothing
 * sets them for a frame. Time-based step ({@link #approach}) --
 * frame-rate independent, fps differences only change smoothness, never
 * speed.
 */
public final class FrameMotion implements ModuleGrid.Motion {
    private static final class Sample {
        float value;
        long frame;
    }

    private final Map<String, Sample> values = new HashMap<>();
    private long frame;
    private long lastNanos = System.nanoTime();
    private float dt = 1f / 60;

    public void update() {
        // Only keys stamped during the frame now ending survive, so a key skipped for a whole
        // frame is removed and restarts at its target.
        values.values().removeIf(sample -> sample.frame != frame);
        frame++;
        long now = System.nanoTime();
        // Capping dt at 0.1 s keeps a stall from making values jump.
        dt = Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;
    }

    @Override
    public float dt() {
        return dt;
    }

    @Override
    public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public void set(String key, float value) {
        var sample = values.computeIfAbsent(key, unused -> new Sample());
        sample.value = value;
        sample.frame = frame;
    }

    @Override
    public float approach(String key, float target, float speed) {
        var sample = values.get(key);
        // A missing key starts at the target, so its first call returns the target at once. At
        // speed 10 and dt 1/60, a step covers about 15% of the gap.
        float current = sample == null ? target : sample.value;
        // Frame-rate independent exponential step, snapped to the target once close enough.
        float next = current + (target - current) * (1f - (float) Math.exp(-speed * dt));
        if (Math.abs(target - next) < 1e-3f) next = target;
        set(key, next);
        return next;
    }
}
