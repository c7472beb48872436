/*
 * Wraps the native start, stop and drain calls so that link errors and native failures become
 * plain return values. An UnsatisfiedLinkError only reports failure. Any other Throwable sets
 * broken, which blocks start and drain from then on.
 */
package neutron.boot;

/** Bridge to the native raw mouse input source; this side drives its lifecycle and polling. */
public final class RawInput {
  private static volatile boolean broken;
  /**
   * Guarded by the class lock: endSession sets it, beginSession clears it, and start refuses while
   * it is set.
   */
  private static boolean sessionClosed;

  private RawInput() {}

  static native boolean nStart();

  static native void nStop();

  static native int nDrain(double[] out);

  /** Native hook that disables further starts for the session. */
  public static final class Session {
    private Session() {}

    public static native void disableStarts();
  }

  public static synchronized boolean start() {
    if (broken || sessionClosed) return false;
    try {
      return nStart();
    } catch (UnsatisfiedLinkError unbound) {
      return false;
    } catch (Throwable error) {
      broken = true; // native failure latched: switch off permanently, never retry
      return false;
    }
  }

  static synchronized void beginSession() {
    sessionClosed = false;
  }

  static synchronized void endSession() {
    sessionClosed = true;
    stop();
  }

  public static void stop() {
    try {
      nStop();
    } catch (UnsatisfiedLinkError unbound) {
    } catch (Throwable error) {
      broken = true; // latch like start() — same fault, same fate
    }
  }

  /**
   * Resets out[0] and out[1], then polls the native side.
   *
   * @return the native result, or -1 when the bridge is unavailable or broken.
   */
  public static int drain(double[] out) {
    // Zeroing happens before any check, so callers see 0 and 0 whenever -1 is returned. out needs
    // at least two elements.
    out[0] = 0;
    out[1] = 0;
    if (broken) return -1; // don't re-enter a bridge that already failed
    try {
      return nDrain(out);
    } catch (UnsatisfiedLinkError unbound) {
      return -1;
    } catch (Throwable error) {
      broken = true;
      return -1;
    }
  }
}
