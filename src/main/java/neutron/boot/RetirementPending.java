/*
 * Signals that resource retirement is pending and keeps its future for code in this package.
 */
package neutron.boot;

import java.util.concurrent.CompletableFuture;

/** Thrown while client resource retirement is still pending; carries the retirement future. */
public final class RetirementPending extends IllegalStateException {
  final CompletableFuture<?> retirement;

  public RetirementPending(CompletableFuture<?> retirement) {
    super("Client resource retirement pending");
    this.retirement = retirement;
  }
}
