/*
 * Routes skin-layer draws through an optional callback set. When a set is bound, each render entry
 * builds a scope through a callback and keeps it in a thread-local while the original draw runs,
 * and draw() passes that scope to the draw callback. With nothing bound, every entry just calls
 * the original and draw() returns false.
 */
package neutron.bridge;

import java.lang.invoke.MethodHandle;

/**
 * Callbacks for player skin-layer draws. The render entries publish a per-draw scope while the original draw
 * runs, and callback code draws through that scope via {@link #draw}.
 */
public final class SkinLayerScope {
    /**
     * Index 0 is called by hand, 1 builds the scope for render and renderFloat, 2 draws through a
     * scope, and 3 builds the scope for renderHand.
     */
    private static volatile MethodHandle[] callbacks; // {begin, scope, draw, hand scope}
    /**
     * Per thread, so concurrent render threads keep separate scopes.
     */
    private static final ThreadLocal<Object> current = new ThreadLocal<>();

    private SkinLayerScope() {}

    /**
     * Register or remove the current neutron stack's callback set. Ownership prevents an older stack's
     * disable from removing a newer stack's binding.
     */
    public static synchronized void bind(MethodHandle[] owned, boolean enable) {
        // Disabling clears the binding only while that same array instance is still bound.
        if (enable) callbacks = owned;
        else if (callbacks == owned) callbacks = null;
    }

    public static void hand(Object layer, Object player, Object state) throws Throwable {
        // Read once, so a concurrent bind cannot swap hooks partway through this call.
        MethodHandle[] hooks = callbacks;
        if (hooks != null) {
            // Callback exceptions are dropped; Errors other than LinkageError still propagate.
            try { hooks[0].invoke(layer, player, state); } catch (Exception | LinkageError broken) {}
        }
    }

    public static void render(Object self, Object pose, Object renderer, int light, int overlay, int color, Object submit, Object state, MethodHandle orig) throws Throwable {
        MethodHandle[] hooks = callbacks;
        if (hooks == null) {
            orig.invoke(self, pose, renderer, light, overlay, color);
            return;
        }
        // Saving the previous scope lets nested render calls restore the outer one afterwards.
        Object prev = current.get();
        current.set(scope(hooks[1], self, submit, state));
        try {
            orig.invoke(self, pose, renderer, light, overlay, color);
        } finally {
            restore(prev);
        }
    }

    public static int tint(float r, float g, float b, float a) {
        // Scales each channel to 0–255 and packs it as ARGB; for example, r=1, g=0.5, b=0, a=1
        // gives 0xFFFF7F00.
        return ((int) (a * 255f)) << 24 | ((int) (r * 255f)) << 16 | ((int) (g * 255f)) << 8 | (int) (b * 255f);
    }

    public static void renderFloat(Object self, Object pose, Object renderer, int light, int overlay,
            float r, float g, float b, float a, Object submit, Object state, MethodHandle orig) throws Throwable {
        MethodHandle[] hooks = callbacks;
        if (hooks == null) {
            orig.invoke(self, pose, renderer, light, overlay, r, g, b, a);
            return;
        }
        Object prev = current.get();
        current.set(scope(hooks[1], self, submit, state));
        try {
            orig.invoke(self, pose, renderer, light, overlay, r, g, b, a);
        } finally {
            restore(prev);
        }
    }

    public static void renderHand(Object self, Object pose, Object renderer, int light, int overlay, Object submit, Object state, MethodHandle orig) throws Throwable {
        MethodHandle[] hooks = callbacks;
        if (hooks == null) {
            orig.invoke(self, pose, renderer, light, overlay);
            return;
        }
        Object prev = current.get();
        // The hand scope callback receives submit, state and self in that order, while render
        // passes self first.
        current.set(scope(hooks[3], submit, state, self));
        try {
            orig.invoke(self, pose, renderer, light, overlay);
        } finally {
            restore(prev);
        }
    }

    private static Object scope(MethodHandle prepare, Object submit, Object state, Object visibility) throws Throwable {
        try {
            return prepare.invoke(submit, state, visibility);
        } catch (Exception | LinkageError unavailable) {
            return null;
        }
    }

    private static void restore(Object prev) {
        // Removing instead of storing null drops the thread's entry once the outermost render
        // ends.
        if (prev == null) current.remove();
        else current.set(prev);
    }

    public static boolean draw(Object model, Object pose, Object renderer, int light, int overlay, int color) throws Throwable {
        MethodHandle[] hooks = callbacks;
        if (hooks == null) return false;
        Object scope = current.get();
        // Either no render entry is active on this thread, or its scope could not be built.
        if (scope == null) return false;
        try {
            return (boolean) hooks[2].invoke(scope, model, pose, renderer, light, overlay, color);
        } catch (Exception | LinkageError broken) {
            return false;
        }
    }
}
