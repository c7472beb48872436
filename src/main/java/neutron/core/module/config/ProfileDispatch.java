/*
 * Runs an action on a given executor and blocks until it finishes, so callers get the same result
 * and exceptions whether they pass the client executor or Runnable::run.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/** Runs a profile action on the client executor and waits for it, rethrowing its failure. */
final class ProfileDispatch {
    private ProfileDispatch() {}

    interface Action<T> {
        T run() throws IOException;
    }

    static <T> T call(Executor client, Action<T> action) throws IOException {
        // A FutureTask makes the worker-enqueued and already-on-worker paths identical, and
        // preserves the local caller's original checked IOException.
        FutureTask<T> task = new FutureTask<T>(action::run);
        client.execute(task);
        boolean interrupted = false;
        try {
            for (;;) {
                // An interrupt while waiting does not abandon the task; the wait resumes, and the
                // interrupt flag is restored in the finally clause.
                try { return task.get(); }
                catch (InterruptedException retry) { interrupted = true; }
            }
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // The cause is rethrown as it is when it is an IOException, RuntimeException or Error;
            // any other Throwable is wrapped in an IOException.
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException(cause);
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
