/*
 * Counts presses within the last second: callers press, then expire with the current time before
 * reading count.
 */
package neutron.core.ui.hud;

import java.util.ArrayDeque;
import java.util.Deque;

/** Sliding one-second press counter; times are in milliseconds. */
public final class ClickWindow {
    private final Deque<Long> presses = new ArrayDeque<>();

    public void press(long now) {
        presses.addLast(now);
    }

    public void expire(long now) {
        // Stops at the first recent press, so times must be non-decreasing; a press exactly 1000
        // ms old still counts.
        while (!presses.isEmpty() && now - presses.peekFirst() > 1000L) {
            presses.removeFirst();
        }
    }

    public int count() {
        return presses.size();
    }

    public void clear() {
        presses.clear();
    }
}
