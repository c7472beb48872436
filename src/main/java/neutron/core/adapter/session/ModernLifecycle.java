/*
 * Wires a Runtime to a VersionAdapter. install registers teardown first, then installs the hooks
 * and runs the runtime's start on the client thread, waiting for it, so a failing hook install or
 * start still restores the hooks and closes the runtime. retire returns a closeable that can be
 * called repeatedly: each call throws RetirementPending while the future from the adapter's
 * prepareClose is unfinished, and once that future has succeeded it closes the adapter on the
 * client thread.
 */
package neutron.core.adapter.session;

import java.util.concurrent.CompletableFuture;

import neutron.boot.RetirementPending;
import neutron.spi.ClientThread;
import neutron.spi.HookInstaller;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;

/**
 * Installs adapter hooks, starts the runtime on the client thread and registers their teardown.
 * Retirement runs the adapter's prepare phase on the client thread and then waits for the returned
 * completion before closing the adapter.
 */
final class ModernLifecycle {
  interface Runtime extends AutoCloseable {
    SessionEvents events();

    void start() throws Exception;

    void quiesce() throws Exception;
  }

  static void install(SessionLifetime owner, VersionAdapter adapter, Runtime runtime)
      throws Exception {
    ClientThread thread = adapter.clientThread();
    HookInstaller hooks = adapter.hooks();
    ClientAction actions = new ClientAction(thread, runtime::start);
    ClientAction cleanup = new ClientAction(thread, runtime);
    // Detached restoration reports a timeout as a pending retirement rather than failing the stop.
    ClientAction restoreAction = new ClientAction(thread, hooks::restore);
    owner.onStop(() -> restoreAction.closeForDetach());
    // A queued start is cancelled first so it cannot begin after teardown; the runtime is then
    // quiesced before it is closed on the client thread.
    owner.onStop(() -> {
      // Cancelling does not interrupt a start that is already running on the client thread.
      actions.cancelQueued();
      runtime.quiesce();
      cleanup.closeForDetach();
    });
    hooks.install(runtime.events());
    // Runs runtime.start on the client thread and waits for it; an exception from start propagates
    // out of install.
    actions.close();
  }

  static AutoCloseable retire(VersionAdapter adapter) {
    return new AutoCloseable() {
      private ClientAction prepare;
      private CompletableFuture<?> retirement;

      private ClientAction cleanup;

      @Override
      public void close() throws Exception {
        // A new prepare action is created the first time and after a failed retirement.
        if (prepare == null
            || (retirement != null && retirement.isCompletedExceptionally())) {
          retirement = null;
          prepare = new ClientAction(adapter.clientThread(),
              () -> retirement = adapter.prepareClose());
        }
        prepare.closeForDetach();
        if (!retirement.isDone()) {
          throw new RetirementPending(
              (CompletableFuture<Void>) retirement);
        }
        // A failed prepare is rethrown here as an ExecutionException; the next close call then
        // builds a new prepare action.
        retirement.get();
        if (cleanup == null) cleanup = new ClientAction(adapter.clientThread(), adapter);
        cleanup.closeForDetach();
      }
    };
  }

  private ModernLifecycle() {}
}
