/*
 * Runs one AutoCloseable operation on a client thread and waits a bounded time for it, either
 * inline when the caller is already on that thread or by submitting it. The task is kept across
 * calls, so a repeated close waits on the same pending work instead of submitting it twice. A
 * failure or cancellation clears the task, so the next call starts fresh. A detached call turns a
 * timeout into a RetirementPending that carries a completion future, which finishes whenever the
 * task does.
 */
package neutron.core.adapter.session;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import neutron.boot.RetirementPending;
import neutron.spi.ClientThread;

/**
 * Runs one close operation on the client thread and waits a bounded time for it. A detached close
 * reports a timeout as a pending retirement instead of failing.
 */
final class ClientAction implements AutoCloseable {
  private final ClientThread thread;
  private final AutoCloseable operation;
  private final long timeoutMillis;
  /**
   * Reused across calls until it fails or is cancelled; null means no attempt is outstanding.
   */
  private CleanupTask task;
  private Future<?> scheduled;

  ClientAction(ClientThread thread, AutoCloseable operation) {
    // The default wait is 10_000 milliseconds, that is ten seconds.
    this(thread, operation, 10_000);
  }

  ClientAction(ClientThread thread, AutoCloseable operation, long timeoutMillis) {
    this.thread = thread;
    this.operation = operation;
    this.timeoutMillis = timeoutMillis;
  }

  void cancelQueued() {
    // Passing false leaves a task that is already running uninterrupted; only a task that is still
    // queued is kept from running.
    if (task != null) task.cancel(false);
  }

  void closeForDetach() throws Exception {
    perform(true);
  }

  @Override
  public void close() throws Exception {
    perform(false);
  }

  private void perform(boolean detach) throws Exception {
    boolean current = thread.isCurrent();
    // A detached call whose earlier attempt timed out and later failed discards that task, so the
    // close is tried again instead of reporting the old failure.
    if (detach && task != null && task.failedAfterTimeout()) {
      task = null;
      scheduled = null;
    }
    if (task == null) task = new CleanupTask(operation);
    if (current) {
      task.run();
    } else if (scheduled == null) {
      scheduled = thread.submit(task);
    }
    try {
      // For a submitted task the call waits first on the returned future and then on the task,
      // each with the full timeout, so the total wait can reach twice timeoutMillis.
      if (!current && !task.isDone()) {
        scheduled.get(timeoutMillis, TimeUnit.MILLISECONDS);
      }
      task.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException timeout) {
      if (detach) {
        // The mark lets a later detached call tell a failure that arrived after this timeout apart
        // from work that is still pending.
        task.timedOut = true;
        throw new RetirementPending(task.completion);
      }
      throw new IllegalStateException("Client-thread operation still pending", timeout);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw interrupted;
    } catch (ExecutionException | CancellationException failure) {
      // A failed or cancelled attempt has not closed the resource, so a later call must
      // submit a fresh task.
      task = null;
      scheduled = null;
      // Unwraps the execution failure through Bindings.cause, so the caller sees the operation's
      // own exception.
      if (failure instanceof ExecutionException) throw Bindings.cause(failure.getCause());
      throw failure;
    }
  }

  private static final class CleanupTask extends FutureTask<Void> {
    final CompletableFuture<Void> completion = new CompletableFuture<>();
    boolean timedOut;

    CleanupTask(AutoCloseable operation) {
      super(() -> {
        operation.close();
        return null;
      });
    }

    boolean failedAfterTimeout() {
      return timedOut && completion.isCompletedExceptionally();
    }

    @Override
    protected void done() {
      try {
        // get() does not block here because done() runs only after the task has finished; the
        // outcome is copied into completion, which is the future RetirementPending hands out.
        completion.complete(get());
      } catch (ExecutionException failure) {
        completion.completeExceptionally(failure.getCause());
      } catch (CancellationException failure) {
        completion.cancel(false);
      } catch (InterruptedException impossible) {
        Thread.currentThread().interrupt();
        completion.completeExceptionally(impossible);
      }
    }
  }
}
