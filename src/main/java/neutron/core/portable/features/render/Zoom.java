/*
 * Scales the camera's world angle down while a bound key is held, acting as the policy the
 * CameraZoomAccess port consults once enabled. Each call re-reads the port's input context and key
 * state. worldDegrees divides the incoming angle by a divisor that eases toward a ZoomMath target,
 * advancing at most once per frame id. Scrolling during a hold shifts the zoom by an offset, and
 * mouse sensitivity can be halved while held. A changed context, a changed binding or disable
 * resets the smoothing state.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.zoom.ZoomMath;
import neutron.spi.InputBackend;
import neutron.spi.port.CameraZoomAccess;

/** World-zoom and optional input policy behind the CameraZoomAccess port. */
final class Zoom extends RenderFeature implements CameraZoomAccess.Policy {

    private final CameraZoomAccess port;
    private final InputBackend input;
    private boolean smooth;
    private boolean scroll;
    private boolean reduceSensitivity;
    private int binding;
    private double amount;
    private double offset;
    private double divisor = 1.0;
    private Object context;
    private boolean held;
    private boolean sampled;
    private long lastFrame;
    private long lastTime;

    Zoom(CameraZoomAccess port, InputBackend input) {
        super("Zoom", CameraZoomAccess.class);
        this.port = port;
        this.input = input;
    }

    @Override
    public void configure(Map<String, Object> values) {
        // computeIfAbsent writes the default 46 back into the map when the key is missing, and any
        // non-Number value also falls back to 46.
        var configured = values.computeIfAbsent("Hold Key", key -> 46);
        var next = configured instanceof Number number ? number.intValue() : 46;
        // A new binding clears smoothing and offset so a zoom held on the old key does not linger.
        if (binding != next) reset();
        binding = next;
        amount = number(values, "Zoom", 1.5, 12.0, 0.25, 4.0);
        smooth = flag(values, "Smooth", true);
        scroll = flag(values, "Scroll to Adjust", true);
        reduceSensitivity = flag(values, "Reduce Sensitivity", true);
    }

    @Override public void enable() { port.setPolicy(this); }
    @Override public void disable() { port.setPolicy(null); reset(); }

    @Override
    public void reset() {
        sampled = false;
        held = false;
        offset = 0.0;
        divisor = 1.0;
        context = null;
    }

    private void updateContext() {
        var current = port.inputContext();
        // Compared by identity, so any new context object restarts the divisor at 1.0.
        if (current != context) reset();
        context = current;
    }

    private void updateHeld() {
        held = context != null && binding != 0 && input.down(binding);
        // Releasing the key discards scroll adjustments, so each hold starts again from the
        // configured amount.
        if (!held) offset = 0.0;
    }

    @Override
    public void tick() {
        updateContext();
        updateHeld();
    }

    @Override
    public double worldDegrees(double value, long frameId, long nanos) {
        updateContext();
        if (context == null || binding == 0) return value;
        // Repeat calls within one frame reuse the stored divisor, so smoothing advances only once
        // per frame.
        if (sampled && lastFrame == frameId) return value / divisor;
        updateHeld();

        var target = ZoomMath.target(held, amount, offset, 1.5, 12.0);
        // Elapsed seconds are clamped to 0 to 0.1, and the first sample assumes 1/60 s.
        var delta = sampled ? Math.max(0.0, Math.min(0.1, (nanos - lastTime) * 1e-9)) : 1.0 / 60.0;
        divisor = ZoomMath.smooth(divisor, target, delta, smooth);
        sampled = true;
        lastFrame = frameId;
        lastTime = nanos;
        return value / divisor;
    }

    @Override
    public double sensitivity(double mouseSensitivity) {
        tick();
        return held && reduceSensitivity ? mouseSensitivity * 0.5 : mouseSensitivity;
    }

    @Override
    public boolean consumeVertical(double scrollAmount) {
        tick();
        if (!held || !scroll || !Double.isFinite(scrollAmount) || scrollAmount == 0.0) return false;
        // Keeps amount + offset within 1.5 to 12. For example, amount 4 with offset 0 and scroll 1
        // gives offset 0.5, while at amount 12 the offset stays 0.
        offset = clamp(amount + offset + 0.5 * scrollAmount) - amount;
        return true;
    }

    private static double clamp(double value) { return Math.max(1.5, Math.min(12.0, value)); }
}
