/*
 * Keeps recorded packets and positions in a deque in arrival order, each charged a byte cost
 * against a fixed budget. Each record call stamps its entry from the shared clock. It then trims
 * the oldest entries that are older than the window or would leave no room for the newcomer.
 * snapshot applies the same age trim and copies the remaining entries, and RewindFile serialises
 * them through each entry's write.
 */
package neutron.core.replay.rewind;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Rolling, byte-budgeted record of packets and positions within a time
 * window. Its mutable state is guarded by this instance lock.
 */
public final class RewindBuffer {
    public static final class Snapshot {
        final long nanos;
        final List<Entry> entries;

        private Snapshot(long nanos, List<Entry> entries) {
            this.nanos = nanos;
            this.entries = entries;
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    abstract static class Entry {
        final long nanos;
        final int cost;

        Entry(long nanos, int cost) {
            this.nanos = nanos;
            this.cost = cost;
        }

        /**
         * Writes a tag byte, the age and then the payload; the age is measured back from the
         * snapshot time.
         */
        abstract void write(DataOutput output, long age) throws IOException;
    }

    private static final class Packet extends Entry {
        private final int id;
        private final byte[] bytes;

        Packet(long nanos, int cost, int id, byte[] bytes) {
            super(nanos, cost);
            this.id = id;
            this.bytes = bytes;
        }

        @Override
        void write(DataOutput output, long age) throws IOException {
            output.writeByte(1);
            output.writeLong(age);
            output.writeInt(id);
            output.writeInt(bytes.length);
            output.write(bytes);
        }
    }

    private static final class Position extends Entry {
        private final double x, y, z;

        Position(long nanos, double x, double y, double z) {
            // A position is charged a fixed 96, the same as the packet overhead.
            super(nanos, 96);
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        void write(DataOutput output, long age) throws IOException {
            output.writeByte(2);
            output.writeLong(age);
            output.writeDouble(x);
            output.writeDouble(y);
            output.writeDouble(z);
        }
    }

    private static final int RECORD_OVERHEAD = 96;

    private final int budget;
    private final LongSupplier clock;
    private final Deque<Entry> entries = new ArrayDeque<>();
    /**
     * Sum of the costs of the held entries; trim keeps it at or below budget.
     */
    private int used;

    public RewindBuffer(int budget, LongSupplier clock) {
        this.budget = budget;
        this.clock = clock;
    }

    public synchronized void recordPacket(long window, int id, byte[] bytes) {
        long nanos = clock.getAsLong();
        int cost = RECORD_OVERHEAD + bytes.length;
        if (cost <= budget) {
            append(window, nanos, new Packet(nanos, cost, id, bytes));
        }
    }

    public synchronized void recordPosition(long window, double x, double y, double z) {
        long nanos = clock.getAsLong();
        append(window, nanos, new Position(nanos, x, y, z));
    }

    public synchronized Snapshot snapshot(long window) {
        long nanos = clock.getAsLong();
        // An incoming cost of zero leaves only the age limit in play here, since used is already
        // within budget.
        trim(window, nanos, 0);
        return new Snapshot(nanos, new ArrayList<>(entries));
    }

    private void append(long window, long nanos, Entry entry) {
        if (entry.cost > budget) {
            return;
        }
        trim(window, nanos, entry.cost);
        entries.addLast(entry);
        used += entry.cost;
    }

    private void trim(long window, long now, int incomingCost) {
        // With budget 1000, used 950 and an incoming cost of 100, entries are dropped until used
        // is at most 900; an entry exactly window old is kept.
        while (!entries.isEmpty() && (now - entries.peekFirst().nanos > window || used > budget - incomingCost)) {
            used -= entries.removeFirst().cost;
        }
    }

}
