/*
 * Tracks one start and stop cycle and the cleanup steps registered during startup. start runs the
 * Startup callback under the instance lock, and the callback registers steps through onStop. Those
 * steps sit in a stack and are closed in reverse order, either by stop or by the rollback after a
 * failed start. A step that throws leaves the lifetime ROLLBACK_PENDING, so a later stop retries
 * the remaining steps.
 */
package neutron.core.adapter.session;

import java.util.ArrayDeque;
import java.util.Deque;

final class SessionLifetime {

    enum State {
        IDLE,
        STARTING,
        RUNNING,
        STOPPING,
        ROLLBACK_PENDING
    }

    interface Startup {
        void start(SessionLifetime lifetime) throws Exception;
    }

    private final Deque<AutoCloseable> cleanup = new ArrayDeque<>();
    /**
     * volatile so state() sees transitions made under the lock without taking it.
     */
    private volatile State state = State.IDLE;

    State state() {

        return state;
    }

    void start(Startup startup) throws Exception {

        Throwable failure;

        synchronized (this) {

            // Only IDLE may start; a RUNNING or ROLLBACK_PENDING lifetime has to be stopped first.
            if (state != State.IDLE) {
                throw new IllegalStateException(
                        "Core cannot start while " + state);
            }

            state = State.STARTING;

            try {

                startup.start(this);

                state = State.RUNNING;

                return;

            } catch (Exception | Error startupFailure) {
                failure = startupFailure;

                state = State.STOPPING;
            }
        }

        // Rollback runs after the lock is released, and the STOPPING state makes any concurrent
        // start or stop throw in the meantime.
        try {
            unwind();
        } catch (Exception | Error rollback) {

            // Skips the case where rollback rethrows the same object, since addSuppressed on
            // itself throws IllegalArgumentException.
            if (rollback != failure) {
                failure.addSuppressed(rollback);
            }
        }

        throw Bindings.cause(failure);
    }

    void onStop(AutoCloseable step) {

        // holdsLock ties registration to the thread running the startup callback while start holds
        // the lock.
        if (state != State.STARTING || !Thread.holdsLock(this)) {
            throw new IllegalStateException(
                    "Cleanup registration outside startup");
        }

        cleanup.push(step);
    }

    void stop() throws Exception {

        synchronized (this) {

            // Stopping an idle lifetime does nothing, so repeated stop calls are harmless.
            if (state == State.IDLE) {
                return;
            }

            if (state != State.RUNNING
                    && state != State.ROLLBACK_PENDING) {
                throw new IllegalStateException(
                        "Reentrant stop while " + state);
            }

            state = State.STOPPING;
        }

        unwind();
    }

    private void unwind() throws Exception {

        try {

            // Steps run in reverse registration order; a failing step stays queued for a retry
            while (!cleanup.isEmpty()) {
                cleanup.peek().close();
                cleanup.pop();
            }

            state = State.IDLE;

        } catch (Exception | Error failure) {
            // Steps already closed have been popped, so a later stop from ROLLBACK_PENDING resumes
            // with the step that failed.
            state = State.ROLLBACK_PENDING;

            throw failure;
        }
    }
}
