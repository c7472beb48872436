/*
 * Pure boolean rules that pick which connection kind is recorded, whether auto start arms
 * recording, and how the record key changes a request.
 */
package neutron.core.features.replay;

/** Deterministic capture policy used by the replay module. */
public final class CaptureLifecycle {
    private CaptureLifecycle() {}

    public static boolean selected(boolean local, boolean singleplayer, boolean servers) {
        return local ? singleplayer : servers;
    }

    public static boolean shouldAutoArm(boolean enabled, boolean autoStart) {
        return enabled && autoStart;
    }

    public static boolean toggleRequested(boolean connected, boolean requested) {
        // With no connection, the key leaves the request unchanged.
        return connected ? !requested : requested;
    }
}
