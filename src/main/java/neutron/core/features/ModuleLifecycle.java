/*
 * Tracks whether a module is requested and active, and pairs its enable and disable callbacks.
 * synchronize stores the desired state, then either tears the module down or brings it up.
 * deactivate runs disable only while cleanup is pending, so repeated calls run it once.
 */
package neutron.core.features;

public final class ModuleLifecycle {
    private final Runnable enable;
    private final Runnable disable;
    private boolean requested;
    private volatile boolean active;
    /**
     * Set when enable is attempted or the module starts active. Cleared just before disable runs
     * and restored if disable throws, so the next deactivate retries it.
     */
    private boolean cleanupPending;

    public ModuleLifecycle(boolean requested,
                           boolean active,
                           Runnable enable,
                           Runnable disable) {
        this.requested = requested;
        this.active = active;
        cleanupPending = active;
        this.enable = enable;
        this.disable = disable;
    }

    public boolean requested() {
        return requested;
    }

    public boolean active() {
        return active;
    }

    public void loadPreference(boolean enabled) {
        requested = enabled;
    }

    public void synchronize(boolean desired, boolean supported) {
        requested = desired;
        if (!desired || !supported) {
            deactivate();
            return;
        }
        if (active) {
            return;
        }

        // Runs any pending disable with requested cleared before enabling, so leftovers from an
        // earlier failed enable are cleaned first.
        requested = false;
        deactivate();
        requested = true;
        active = true;
        // Set before enable runs, so an enable that throws partway is still undone by the
        // deactivate below.
        cleanupPending = true;
        try {
            enable.run();
        } catch (RuntimeException | LinkageError failure) {
            requested = false;
            try {
                deactivate();
            } catch (RuntimeException | LinkageError cleanupFailure) {
                if (cleanupFailure != failure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    public void deactivate() {
        active = false;
        if (!cleanupPending) {
            return;
        }

        cleanupPending = false;
        try {
            disable.run();
        } catch (RuntimeException | LinkageError failure) {
            cleanupPending = true;
            throw failure;
        }
    }
}
