/*
 * Holds keyframes sorted by a caller-supplied time function and supports binary search by time.
 * Removal works either by key or by nearness to a time. It has no locking, so the owning track
 * serialises access.
 */
package neutron.core.replay.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToLongFunction;

/** Keyframes kept sorted by time; a key at an existing time replaces it. */
final class KeyframeList<K> {
    private final List<K> keys = new ArrayList<>();
    private final ToLongFunction<K> time;

    KeyframeList(ToLongFunction<K> time) { this.time = time; }

    /**
     * Lower-bound binary search that returns the first index whose time is at least nanos, or
     * size() when every key is earlier. The unsigned shift keeps mid right even if lo + hi
     * overflows.
     */
    int indexAtOrAfter(long nanos) {
        int lo = 0, hi = keys.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (time.applyAsLong(keys.get(mid)) < nanos) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    void add(K key) {
        long nanos = time.applyAsLong(Objects.requireNonNull(key));
        int index = indexAtOrAfter(nanos);
        // Only the key at the found index can have the same time, because times stay unique and
        // sorted.
        if (index < keys.size() && time.applyAsLong(get(index)) == nanos) keys.set(index, key);
        else keys.add(index, key);
    }

    boolean removeNearest(long nanos, long tolerance) {
        if (keys.isEmpty() || tolerance < 0) return false;
        int next = indexAtOrAfter(nanos), nearest = next;
        // The two gaps are non-negative but may overflow a signed long, so they are compared
        // unsigned. A tie picks the earlier key. For example, keys at 100 and 200 with nanos 150
        // give gaps of 50 and 50, and the key at 100 is removed.
        if (next == keys.size() || next > 0 && Long.compareUnsigned(
                nanos - time.applyAsLong(get(next - 1)), time.applyAsLong(get(next)) - nanos) <= 0) {
            nearest--;
        }
        long t = time.applyAsLong(get(nearest));
        long delta = t >= nanos ? t - nanos : nanos - t;
        // Delta is also compared unsigned, so a gap past Long.MAX_VALUE still counts as large. A
        // negative tolerance was already rejected above.
        if (Long.compareUnsigned(delta, tolerance) > 0) return false;
        keys.remove(nearest);
        return true;
    }

    boolean remove(K key) { return keys.remove(key); }
    void clear() { keys.clear(); }
    int size() { return keys.size(); }
    boolean isEmpty() { return keys.isEmpty(); }
    K get(int index) { return keys.get(index); }
    List<K> copy() { return new ArrayList<>(keys); }
}
