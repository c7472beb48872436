/*
 * Keeps per-key playtime totals in a JSON file that several processes may share, adding only this
 * store's new milliseconds to whatever is on disk. Callers hand deltas to flush or retire. submit
 * coalesces them into one queued batch, and a single background thread drains that batch into
 * save, which locks a sibling .lock file, rereads the data, merges it and writes it. pending and
 * committed are touched only from drained tasks, while baseline and needsFlush are volatile so
 * other threads can read them.
 */
package neutron.core.portable.features.n2s;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.core.portable.features.AtomicJsonFile;

/** Coalesces Playtime deltas and merges them into the shared file under a cross-process lock. */
final class PlaytimeStore {

    /** File replacement used by the store. */
    interface Save {

        /** Writes {@code totals} to {@code file}. */
        void write(Path file, Map<String, Long> totals) throws IOException;
    }

    private final Path file;
    private final Save writer;
    /**
     * submit replaces this when a retired worker has shut down.
     */
    private ThreadPoolExecutor worker = newWorker();

    private static ThreadPoolExecutor newWorker() {
        // A single daemon thread; shut down after the final batch and recreated by a later submit.
        return new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                task -> {
                    Thread thread = new Thread(task, "Neutron Playtime");
                    thread.setDaemon(true);
                    thread.setContextClassLoader(null);
                    return thread;
                });
    }

    /**
     * Deltas not yet in the file. They stay here across failed saves so the next save retries
     * them.
     */
    private final Map<String, Long> pending = new HashMap<>();
    /**
     * Running sum of everything this store has written, used to strip its own time out of
     * baseline.
     */
    private final Map<String, Long> committed = new HashMap<>();
    private volatile Map<String, Long> baseline;
    private volatile boolean needsFlush = true;
    private Future<Boolean> lastBatch;
    /**
     * The batch being collected. A non-null value means a drain task is already scheduled to take
     * it.
     */
    private Map<String, Long> queued;
    private boolean finalBatchQueued;
    private boolean failureReported;

    PlaytimeStore(Path file) {
        this(file, AtomicJsonFile::write);
    }

    PlaytimeStore(Path file, Save writer) {
        this.file = file;
        this.writer = writer;
    }

    /** The on-disk total minus this store's own committed time, or {@code null} until the file has been read. */
    Long previousMillis(String key) {
        Map<String, Long> snapshot;
        return (snapshot = baseline) == null ? null : snapshot.getOrDefault(key, 0L);
    }

    boolean idle() {
        return lastBatch == null || lastBatch.isDone();
    }

    /** The most recently submitted persistence batch. */
    Future<Boolean> lastBatch() {
        return lastBatch;
    }

    boolean needsFlush() {
        return needsFlush;
    }

    /** Persists the deltas and propagates whether all tracked time reached the file. */
    Future<Boolean> flush(Map<String, Long> deltas) {
        return submit(deltas, false);
    }

    /** Queues the writer's last batch and lets the persistence executor retire afterwards. */
    Future<Boolean> retire(Map<String, Long> deltas) {
        return submit(deltas, true);
    }

    private synchronized Future<Boolean> submit(Map<String, Long> deltas, boolean retiring) {
        // The latest caller decides, so a flush after retire before the drain turns retiring back
        // off.
        finalBatchQueued = retiring;
        // Only the first submit after a drain schedules a task. Later calls merge into the same
        // map and share its Future, so several flushes cost one file write.
        if (queued == null) {
            queued = new HashMap<>();
            if (worker.isShutdown()) worker = newWorker();
            lastBatch = worker.submit(this::drain);
        }
        // Merging after scheduling still holds together, because drain must take this lock before
        // reading queued.
        deltas.forEach((key, millis) -> queued.merge(key, millis, Long::sum));
        return lastBatch;
    }

    private boolean drain() {
        Map<String, Long> batch;
        boolean retiring;
        synchronized (this) {
            batch = queued;
            // Clearing queued makes the next submit schedule a fresh task instead of joining a
            // batch that is already being saved.
            queued = null;
            retiring = finalBatchQueued;
        }
        try {
            return save(batch, retiring);
        } finally {
            synchronized (this) {
                // The worker shuts down only if no newer batch arrived during the save, so a
                // submit that came in meanwhile still gets drained.
                if (retiring && queued == null) worker.shutdown();
            }
        }
    }

    /** Waits for the worker to stop after the final batch. */
    boolean awaitTermination(long duration, TimeUnit unit) throws InterruptedException {
        return worker.awaitTermination(duration, unit);
    }

    /** Merges pending increments into the on-disk totals under the file lock. */
    private boolean save(Map<String, Long> batch, boolean retiring) {
        batch.forEach((key, millis) -> pending.merge(key, millis, Long::sum));
        // Once baseline exists and nothing is pending, the file is not touched. The first save
        // always reads the file, even with no deltas, to load baseline.
        if (baseline != null && pending.isEmpty()) return true;
        needsFlush = true;
        try {
            Files.createDirectories(file.getParent());
            // Every process locks the same sibling path, so the read, merge and write act as one
            // step across processes.
            Path guardFile = file.resolveSibling(file.getFileName() + ".lock");
            try (var channel = FileChannel.open(guardFile, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE); var ignored = lock(channel)) {
                Map<String, Long> current = read();
                if (!pending.isEmpty()) {
                    pending.forEach((key, millis) -> current.merge(key, millis, Long::sum));
                    writer.write(file, current);
                    // Time moves to committed only after write returns, so a failed write leaves
                    // it in pending.
                    pending.forEach((key, millis) -> committed.merge(key, millis, Long::sum));
                    pending.clear();
                }

                // Remove only increments this store committed, never the whole absolute total.
                committed.forEach((key, millis) -> current.computeIfPresent(key, (ignoredKey, value) ->
                        Math.max(0L, value - millis)));
                baseline = current;
                needsFlush = false;
                failureReported = false;
            }
        } catch (Throwable failure) {
            // lock sleeps between attempts, so an InterruptedException can arrive here, and the
            // interrupt flag is restored.
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            // Logs once per run of failures but always when retiring, and only when some time is
            // actually pending.
            if (needsFlush && (retiring || !failureReported)) {
                long millis = pending.values().stream().mapToLong(Long::longValue).sum();
                if (millis > 0) {
                    String action = retiring ? "dropping " : "retaining ";
                    System.err.println("[Neutron] Playtime " + action + millis
                            + " pending ms for " + file + ": " + failure);
                    failureReported = true;
                }
            }
        }
        // A failed final batch drops its pending time, as the "dropping" message says.
        if (retiring && needsFlush) pending.clear();
        // True only when this attempt loaded the file and left nothing unsaved.
        return !needsFlush;
    }

    /** Obtains the cross-process lock, retrying for a bounded time. */
    private static FileLock lock(FileChannel channel) throws IOException, InterruptedException {
        // Twenty tries 50 ms apart bound the wait to about one second before the IOException.
        for (int attempt = 0; attempt < 20; attempt++) {
            // Another thread in this JVM may already hold the lock.
            try {
                // tryLock returns null while another process holds the lock, and it throws
                // OverlappingFileLockException when this JVM already holds it.
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException contention) {
                // Retry until the attempts are exhausted.
            }
            Thread.sleep(50);
        }
        throw new IOException("Timed out waiting for the playtime file lock");
    }

    private Map<String, Long> read() throws IOException {
        try {
            Object value = AtomicJsonFile.read(file);
            if (!(value instanceof Map<?, ?> map)) {
                throw new AtomicJsonFile.InvalidDocument("Expected a playtime object");
            }
            Map<String, Long> current = new LinkedHashMap<>();
            for (var entry : map.entrySet()) {
                if (!(entry.getValue() instanceof Number number)) {
                    throw new AtomicJsonFile.InvalidDocument("Expected milliseconds for "
                            + entry.getKey());
                }
                double millis = number.doubleValue();
                // Only non-negative whole numbers below this bound pass. A value such as 1.5 or -1
                // marks the whole file invalid.
                if (millis < 0 || millis >= 9_007_199_254_740_992.0 || millis != Math.rint(millis)) {
                    throw new AtomicJsonFile.InvalidDocument("Invalid milliseconds for "
                            + entry.getKey());
                }
                current.put((String) entry.getKey(), (long) millis);
            }
            return current;
        } catch (NoSuchFileException missing) {
            return new LinkedHashMap<>();
        } catch (AtomicJsonFile.InvalidDocument corrupt) {
            // The invalid file is moved aside under a time-suffixed name and an empty map is
            // returned. The next write then creates a fresh file while the old contents stay in
            // the moved copy.
            Path backup = file.resolveSibling(file.getFileName() + ".corrupt-"
                    + System.currentTimeMillis());
            Files.move(file, backup);
            System.err.println("[Neutron] Invalid playtime moved to " + backup + ": "
                    + corrupt.getMessage());
            return new LinkedHashMap<>();
        }
    }
}
