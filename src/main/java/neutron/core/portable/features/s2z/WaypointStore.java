/*
 * Keeps waypoint lists, keyed by scope string, in one JSON file, with one shared store per
 * normalized path. An edit is applied at once to an in-memory preview so reads see it, and is also
 * queued. A single background thread then takes a sibling lock file, rereads the file, replays the
 * queued edits in order on what it finds and writes the result, so changes made by other processes
 * in between are kept. Failures are retried with backoff, and a corrupt file is moved aside.
 * pause() and retire() let the writer drain and stop, and forFile() restarts it.
 */
package neutron.core.portable.features.s2z;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.features.AtomicJsonFile;

public final class WaypointStore {
    /**
     * Registry used by forFile(); values are weak references, so the map never keeps a store
     * alive, and a collected store is recreated on the next lookup.
     */
    private static final Map<Path, WeakReference<WaypointStore>> STORES = new WeakHashMap<>();

    /**
     * Returns whether it modified the list. The same Change runs once on the preview and again on
     * every flush attempt against the file's current contents, so it must give the same outcome
     * when replayed.
     */
    private interface Change { boolean apply(List<Waypoint> points); }

    private static final class Edit {
        final String scope;
        final Change change;
        final boolean sawCorruption;  // true when the preview this edit was built on found the file corrupt
        Edit(String scope, Change change, boolean sawCorruption) {
            this.scope = scope; this.change = change; this.sawCorruption = sawCorruption;
        }
    }

    private final Path file;
    private final Save save;

    interface Save { void write(Path file, Map<String, Object> worlds) throws IOException; }

    /**
     * Edits in call order that are not yet on disk; an edit leaves only when a flush that captured
     * it finishes, or when abandon() drops the whole queue.
     */
    private final List<Edit> pending = new ArrayList<>();
    /**
     * Per-scope result of the queued edits, which load() prefers over the file; it is emptied once
     * the queue drains, and reads then go back to the file.
     */
    private final Map<String, List<Waypoint>> preview = new LinkedHashMap<>();
    // Single daemon writer thread; resume() replaces it after a shutdown.
    private static ScheduledThreadPoolExecutor newWriter() {
        ScheduledThreadPoolExecutor writer = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "Neutron Waypoints");
            thread.setDaemon(true);
            thread.setContextClassLoader(null);
            return thread;
        });
        // Because core threads may time out, the thread exits after one idle second, so an idle
        // store holds no live thread.
        writer.setKeepAliveTime(1, TimeUnit.SECONDS);
        writer.allowCoreThreadTimeOut(true);
        return writer;
    }

    private ScheduledThreadPoolExecutor writer = newWriter();
    private boolean paused;
    // Terminal once set by retire(). Volatile because forFile() reads it without this store's monitor.
    private volatile boolean retired;
    /**
     * Retry budget while paused or retired: retry() lets three attempts through at 100 ms and
     * gives up on the fourth call.
     */
    private int finalRetries = 3;
    /**
     * Consecutive failed passes other than a busy lock; a successful pass resets it.
     */
    private int ioFailures;
    /**
     * Current backoff in milliseconds; zero means no retry streak is in progress.
     */
    private long retryDelay;
    /**
     * Completes once every pending edit has been saved or abandoned.
     */
    private volatile CompletableFuture<Void> settlement = CompletableFuture.completedFuture(null);

    /**
     * A new future is made only when the queue goes from empty to one edit, so a caller should
     * fetch this after its edit to wait for that batch.
     */
    CompletableFuture<Void> settlement() { return settlement; }

    WaypointStore(Path file) { this(file, AtomicJsonFile::write); }
    WaypointStore(Path file, Save save) {
        this.save = save; this.file = file.toAbsolutePath().normalize();
    }

    public static WaypointStore inGameDirectory(File gameDirectory) {
        return forFile(gameDirectory.toPath().resolve("neutron").resolve("waypoints.json"));
    }

    static WaypointStore forFile(Path file) {
        Path normal = file.toAbsolutePath().normalize();
        synchronized (STORES) {
            WeakReference<WaypointStore> reference = STORES.get(normal);
            WaypointStore store = reference == null ? null : reference.get();
            // Never reuse a retired store; a new one takes its place for the same path.
            if (store == null || store.retired) {
                store = new WaypointStore(normal);
                STORES.put(store.file, new WeakReference<>(store));
            }
            // Every lookup clears a pause and restarts a shut-down writer, so a paused store comes
            // back into use through forFile().
            store.resume();
            return store;
        }
    }

    public synchronized List<Waypoint> load(String scope) throws IOException {
        // Both branches return a fresh list that callers may change. The preview wins because it
        // already includes edits not yet written.
        return preview.containsKey(scope) ? new ArrayList<>(preview.get(scope)) : points(read(file), scope);
    }

    List<Waypoint> add(String scope, double x, double y, double z, boolean death, int maxDeaths)
            throws IOException {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IOException("Invalid waypoint position");
        }
        // The id is drawn once, outside the Change, so every replay adds a waypoint with the same
        // id; the number is recomputed from whatever list the replay sees.
        String id = UUID.randomUUID().toString();
        return update(scope, points -> {
            int number = nextNumber(points, death);
            // Old deaths are trimmed before the add, which leaves room for the new one within
            // maxDeaths; zero or less disables the limit.
            if (death && maxDeaths > 0) removeOldDeaths(points, maxDeaths);
            return points.add(new Waypoint(id, number, x, y, z, death));
        });
    }

    List<Waypoint> deleteNearest(
            String scope, List<Waypoint> visible, double x, double y, double z) throws IOException {
        Waypoint nearest = null;
        double best = Double.POSITIVE_INFINITY;
        // Strict less-than keeps the first of equally near points. Removal is by id, so a point
        // already gone from the file only makes the replay report no change.
        for (Waypoint point : visible) {
            double distance = point.distanceSquared(x, y, z);
            if (distance < best) { best = distance; nearest = point; }
        }
        // With an empty visible list, selected stays null, nothing matches, and a no-op edit is
        // still queued.
        String selected = nearest == null ? null : nearest.id;
        return update(scope, points -> points.removeIf(point -> point.id.equals(selected)));
    }

    private static int nextNumber(List<Waypoint> points, boolean death) {
        Set<Integer> used = new HashSet<>();
        for (Waypoint point : points) if (point.death == death) used.add(point.number);
        // Death and ordinary waypoints are numbered separately, each taking the lowest free
        // positive number; for example, used {1, 2, 4} gives 3.
        int result = 1;
        while (used.contains(result)) result++;
        return result;
    }

    private static void removeOldDeaths(List<Waypoint> points, int maxDeaths) {
        int count = (int) points.stream().filter(point -> point.death).count();
        // Removes the earliest stored deaths first. Five deaths with maxDeaths 3 gives toRemove 3,
        // which leaves two, and the add that follows makes three.
        for (int toRemove = count - maxDeaths + 1, i = 0; toRemove > 0 && i < points.size();) {
            if (points.get(i).death) { points.remove(i); toRemove--; }
            else i++;
        }
    }

    private synchronized List<Waypoint> update(String scope, Change change) throws IOException {
        if (retired) throw new IOException("Waypoint store has retired");
        // Resolve a preview: pending edits win, then the file, then start from an empty list.
        // If the file is currently corrupt, the edit is marked with sawCorruption.
        boolean previewCorrupt = false;
        List<Waypoint> points;
        try {
            // Going through load() means a second edit in a scope builds on the first edit's
            // preview rather than on the file.
            points = load(scope);
        } catch (InvalidWaypoints corrupt) {
            // Starting empty matches what flush() rebuilds from when the file is still corrupt, so
            // the preview and the saved result agree.
            points = new ArrayList<>();
            previewCorrupt = true;
        }
        change.apply(points);
        preview.put(scope, points);
        pending.add(new Edit(scope, change, previewCorrupt));
        // Size one means the queue was empty and no flush is scheduled; otherwise the running or
        // scheduled flush will pick this edit up.
        if (pending.size() == 1) {
            settlement = new CompletableFuture<>();
            writer.execute(this::flush);
        }
        return new ArrayList<>(points);
    }

    synchronized void pause() {
        paused = true;
        // With edits queued, flush(), abandon() or retry() shuts the writer down later, once the
        // queue drains or the retry budget runs out.
        if (pending.isEmpty()) writer.shutdown();
    }

    private synchronized void resume() {
        paused = false;
        finalRetries = 3;
        ioFailures = 0;
        retryDelay = 0;
        // A shut-down writer is replaced, and any pending edits are flushed again.
        if (writer.isShutdown()) {
            writer = newWriter();
            if (!pending.isEmpty()) writer.execute(this::flush);
        }
    }

    synchronized void retire() {
        // Terminal shutdown: clear the pause state first, then mark the store retired.
        resume();
        // Set after resume() so that a live writer can drain the queue; update() refuses new edits
        // from here on.
        retired = true;
        if (pending.isEmpty()) writer.shutdown();
    }

    /**
     * Marks content that cannot be read as waypoints, as opposed to an I/O failure; update() and
     * flush() treat it as corruption instead of retrying.
     */
    private static final class InvalidWaypoints extends IOException {
        InvalidWaypoints(String message) {
            super(message);
        }
    }

    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return writer.awaitTermination(timeout, unit);
    }

    private void flush() {
        boolean committed = false;
        try {
            Files.createDirectories(file.getParent());
            Path lockFile = file.resolveSibling(file.getFileName() + ".lock");
            // The lock on the sibling .lock file is held for the whole read, replay and write
            // pass, so other holders of that lock cannot interleave.
            try (FileChannel channel = FileChannel.open(lockFile,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock; a lock held elsewhere
                // in this JVM throws OverlappingFileLockException, caught below. Both cases retry.
                if (lock == null) { retry("lock busy"); return; }

                // Snapshot the pending edits
                List<Edit> snapshot;
                // Only the edits present now are replayed; later ones wait for the next pass.
                synchronized (this) { snapshot = new ArrayList<>(pending); }

                Map<String, Object> worlds;
                boolean changed;
                try {
                    worlds = read(file);
                    changed = apply(worlds, snapshot);
                } catch (InvalidWaypoints reason) {
                    Path corrupt = file.resolveSibling(
                            file.getFileName() + ".corrupt-" + System.currentTimeMillis());
                    // The bad content is kept under a name carrying the current millisecond time,
                    // and the rebuild can then write a fresh file.
                    Files.move(file, corrupt);
                    // Rebuild from an empty file only if some edit was made against the corrupt
                    // file; otherwise the batch is dropped.
                    if (snapshot.stream().anyMatch(edit -> edit.sawCorruption)) {
                        worlds = new LinkedHashMap<>();
                        changed = apply(worlds, snapshot);
                    } else {
                        // abandon() clears every pending edit, including those queued after the
                        // snapshot.
                        abandon("Invalid waypoints moved to " + corrupt);
                        return;
                    }
                }
                
                // A batch with no effective change skips the write but still counts as committed.
                if (changed) save.write(file, worlds);
                committed = true;
                // Clear only the segment captured by this pass, so edits added meanwhile stay queued.
                synchronized (this) {
                    pending.subList(0, snapshot.size()).clear();
                    ioFailures = 0;
                    retryDelay = 0;
                    if (pending.isEmpty()) {
                        preview.clear();
                        settlement.complete(null);
                        if (retired || paused) writer.shutdown();
                    } else {
                        // Edits queued during this pass are flushed right away by another task on
                        // the same thread.
                        writer.execute(this::flush);
                    }
                }
            }
        } catch (OverlappingFileLockException busy) {
            retry("lock busy");
        } catch (Throwable failure) {
            // Once the edits are written, retrying would apply them a second time.
            if (!committed) retryFailure(failure);
        }
    }

    private static boolean apply(Map<String, Object> worlds, List<Edit> snapshot) throws IOException {
        boolean changed = false;
        for (Edit edit : snapshot) {
            // Each edit reads its scope from the map as already updated by earlier edits in the
            // batch, so several edits to one scope compose in order. Bad scope data throws
            // InvalidWaypoints, which flush() handles like a corrupt file.
            List<Waypoint> points = points(worlds, edit.scope);
            if (edit.change.apply(points)) {
                changed = true;
                // An emptied scope is removed from the file rather than stored as an empty list.
                if (points.isEmpty()) worlds.remove(edit.scope);
                else worlds.put(edit.scope, encode(points));
            }
        }
        return changed;
    }

    private synchronized void retryFailure(Throwable failure) {
        // Up to three consecutive failures are retried and the fourth abandons the queue; a
        // retired store abandons at the first failure.
        if (!retired && ++ioFailures <= 3) retry(failure.toString());
        else abandon(failure.toString());
    }

    private synchronized void abandon(String reason) {
        System.err.println("[Neutron] Could not save " + pending.size()
                + " waypoint edits to " + file + ": " + reason);
        pending.clear();
        preview.clear();
        // Waiters are released even though nothing was saved.
        settlement.complete(null);
        ioFailures = 0;
        retryDelay = 0;
        if (retired || paused) writer.shutdown();
    }

    private synchronized void retry(String reason) {
        // finalRetries is decremented only while paused or retired. From 3, the calls see 3, 2 and
        // 1 and retry, and the call that sees 0 gives up. A paused store keeps its queue for
        // resume(), and a retired one drops it.
        if ((retired || paused) && finalRetries-- == 0) {
            if (retired) abandon(reason);
            else writer.shutdown();
            return;
        }
        // Logged only at the start of a streak, the only time retryDelay is zero.
        if (retryDelay == 0) System.err.println("[Neutron] Waypoints will retry " + file + ": " + reason);
        // Backoff doubles within 50 to 500 ms: 0 becomes 50, then 100, 200 and 400, and 500 from
        // then on.
        retryDelay = Math.min(500L, Math.max(50L, retryDelay * 2));
        // A retired or paused store retries a limited number of times on a short fixed delay.
        writer.schedule(this::flush, retired || paused ? 100L : retryDelay, TimeUnit.MILLISECONDS);
    }

    public static List<Waypoint> loadSaved(Path file, String scope) throws IOException {
        // Reads straight from disk, so edits still queued in any store are not seen.
        return points(read(file), scope);
    }

    private static Map<String, Object> read(Path file) throws IOException {
        try {
            Object root = AtomicJsonFile.read(file);
            if (root instanceof Map<?, ?>) return (Map<String, Object>) root;
        } catch (NoSuchFileException missing) {
            // A missing file reads as an empty map, so the first save creates it.
            return new LinkedHashMap<>();
        } catch (AtomicJsonFile.InvalidDocument corrupt) {
            throw new InvalidWaypoints(corrupt.getMessage());
        }
        throw new InvalidWaypoints("Expected a waypoint object in " + file);
    }

    private static List<Waypoint> points(Map<String, Object> worlds, String scope) throws IOException {
        List<Waypoint> result = new ArrayList<>();
        // A missing scope yields an empty list; a scope that is present but not a list is
        // corruption.
        if (!worlds.containsKey(scope)) return result;
        if (!(worlds.get(scope) instanceof List)) throw new InvalidWaypoints("Expected a waypoint list for " + scope);
        Set<String> ids = new HashSet<>();
        for (Object item : (List<?>) worlds.get(scope)) {
            if (!(item instanceof Map<?, ?>)) throw new InvalidWaypoints("Invalid waypoint in " + scope);
            Map<?, ?> data = (Map<?, ?>) item;
            double rawNumber = number(data.get("number"));
            Object death = data.get("death");
            // The number must be a whole value from 1 to Integer.MAX_VALUE. The range test
            // short-circuits before the cast; for 2.5 the cast gives 2, which differs, so the
            // entry is rejected.
            if (rawNumber < 1 || rawNumber > Integer.MAX_VALUE || rawNumber != (int) rawNumber
                    || !(death instanceof Boolean)) throw new InvalidWaypoints("Invalid waypoint ID or type in " + scope);
            double x = number(data.get("x"));
            double y = number(data.get("y"));
            double z = number(data.get("z"));
            String id;
            if (data.containsKey("id")) {
                // Explicit ids must be strings that are unique within the scope; a repeat marks
                // the scope corrupt.
                if (!(data.get("id") instanceof String) || !ids.add((String) data.get("id"))) {
                    throw new InvalidWaypoints("Invalid waypoint identity in " + scope);
                }
                id = (String) data.get("id");
            } else {
                // An entry without an id gets one built from its fields, so the same id comes back
                // on every read. Identical entries are told apart by "/1", "/2" suffixes in list
                // order.
                String base = "legacy/" + death + "/" + (int) rawNumber + "/" + x + "/" + y + "/" + z;
                id = base;
                for (int duplicate = 0; !ids.add(id); duplicate++) id = base + "/" + (duplicate + 1);
            }
            result.add(new Waypoint(id, (int) rawNumber, x, y, z, (Boolean) death));
        }
        return result;
    }

    private static double number(Object value) throws IOException {
        if (!(value instanceof Number)) throw new InvalidWaypoints("Invalid waypoint number");
        double decoded = ((Number) value).doubleValue();
        if (!Double.isFinite(decoded)) throw new InvalidWaypoints("Invalid waypoint number");
        return decoded;
    }

    private static List<Object> encode(List<Waypoint> points) {
        List<Object> result = new ArrayList<>();
        for (Waypoint point : points) {
            Map<String, Object> data = new LinkedHashMap<>();
            // The id is always written, so a legacy entry gains a stored id once its scope is
            // rewritten.
            data.put("id", point.id);
            data.put("number", point.number);
            data.put("x", point.x);
            data.put("y", point.y);
            data.put("z", point.z);
            data.put("death", point.death);
            result.add(data);
        }
        return result;
    }
}
