package neutron.spi;

import java.util.concurrent.Future;

/** Client-mutation executor barrier. */
public interface ClientThread {

  /** True when the calling thread is the client render thread. */
  boolean isCurrent();

  /** Run on the client render thread; completes normally or exceptionally. */
  Future<?> submit(Runnable action);
}
