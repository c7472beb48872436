/*
 * Holds a particle allowance in one atomic counter: reset fills it each tick, admit spends one
 * unit until it reaches zero, and release switches it to the unlimited value -1.
 */
package neutron.core.features.renderperformance;

import java.util.concurrent.atomic.AtomicInteger;

/** Shared per-tick particle budget guard. */
public final class ParticleBudget {
  private static final int UNLIMITED = -1;

  private final AtomicInteger remaining = new AtomicInteger(UNLIMITED);

  /**
   * Replaces the remaining budget with a freshly replenished value. Call once per client tick.
   *
   * @param budget new number of accepted particles for this tick
   */
  public void reset(int budget) {
    remaining.set(budget);
  }

  /** Disables the limit so normal particle behavior resumes. */
  public void release() {
    remaining.set(UNLIMITED);
  }

  /**
   * Spends one particle from the budget.
   *
   * @return {@code true} if the particle may be admitted, {@code false} once the budget is exhausted
   */
  public boolean admit() {
    while (true) {
      int current = remaining.get();
      if (current <= 0) {
        // Zero means the budget is spent and returns false, while -1 means no limit and returns
        // true without changing the count.
        return current == UNLIMITED;
      }

      // A failed swap means another thread changed the count, so the loop reads it again; after
      // reset(2), the calls return true, true, then false.
      if (remaining.compareAndSet(current, current - 1)) {
        return true;
      }
    }
  }
}
