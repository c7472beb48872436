/*
 * Groups the capabilities an adapter resolves for one release: game reads, input, screens,
 * rendering, hooks and the client thread. Optional feature ports are fetched by interface class.
 * Shutdown can run in two steps, where prepareClose finishes pending work and close then restores
 * adapter-owned state.
 */
package neutron.spi;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Release-resolved capabilities for a release. */
public interface VersionAdapter extends AutoCloseable {

  GameAccess game();

  InputBackend input();

  ScreenFactory screens();

  RenderBackend render();

  HookInstaller hooks();

  /** Client-mutation executor. */
  ClientThread clientThread();

  /** Release-resolved capability port when this adapter provides it. */
  <T> Optional<T> feature(Class<T> port);

  /** Completes when work before {@link #close()} is done; already complete by default. */
  default CompletableFuture<?> prepareClose() throws Exception {
    // The default has nothing to wait for, so a caller that awaits this future goes straight on to
    // close.
    return CompletableFuture.completedFuture(null);
  }

  /** Restore and release adapter-owned state. */
  @Override
  void close() throws Exception;
}
