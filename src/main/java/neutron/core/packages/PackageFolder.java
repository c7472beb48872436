/*
 * Polls the modules folder every second for HUD package JARs, parses each into a HudPackage and
 * publishes an immutable id-to-package snapshot. The worker thread only builds snapshots.
 * applyChanges, run by the consumer, compares the latest snapshot with the one it last applied and
 * reports removals and installs. Unchanged packages keep the same instance from scan to scan,
 * which lets both the snapshot comparison and applyChanges detect changes by identity.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import neutron.core.module.config.ConfigPaths;

/** Hot-reloads validated HUD packages from the JARs in the modules folder. */
public final class PackageFolder implements AutoCloseable {
    private final Path folder;
    /**
     * Volatile because the worker writes it and other threads read it through snapshot and
     * applyChanges.
     */
    private volatile Map<String, HudPackage> snapshot = Collections.<String, HudPackage>emptyMap();
    /**
     * Owned by the applyChanges caller: the last snapshot it handed to the consumers.
     */
    private Map<String, HudPackage> applied = Collections.<String, HudPackage>emptyMap();
    /**
     * Last failure text per id, so each distinct error is logged once rather than every second.
     */
    private Map<String, String> rejected = Collections.<String, String>emptyMap();
    private ScheduledExecutorService worker;

    public PackageFolder() {
        this(ConfigPaths.defaultRoot().resolve("modules"));
    }

    PackageFolder(Path folder) {
        this.folder = folder;
    }

    public void start() {
        worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Neutron HUD packages");
            thread.setDaemon(true);
            return thread;
        });
        // An initial delay of 0 runs the first scan immediately. Errors are caught and logged
        // because an uncaught exception would cancel the schedule.
        worker.scheduleWithFixedDelay(() -> {
            try {
                scan();
            } catch (IOException | RuntimeException failure) {
                System.err.println("[Neutron] HUD package scan: " + failure);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /** Reads package manifests from the folder's JARs; invalid ones keep their last valid package. */
    void scan() throws IOException {
        // Creates the folder if it is absent, so a missing folder yields an empty scan instead of
        // an error.
        Files.createDirectories(folder);
        Map<String, HudPackage> next = new TreeMap<>();
        Map<String, String> failures = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path file : files) {
                String filename = file.getFileName().toString();
                // The glob guarantees the .jar suffix, so dropping four characters gives the id,
                // e.g. "abc.clock.jar" to "abc.clock". parse later requires the manifest id to
                // match it.
                String id = filename.substring(0, filename.length() - 4);
                HudPackage previous = snapshot.get(id);
                try {
                    HudPackage current = read(file, filename);
                    // HudPackage does not override equals, so reusing the previous instance for an
                    // unchanged template keeps the maps equal and avoids a reinstall.
                    next.put(id, previous != null && previous.template.equals(current.template)
                            ? previous : current);
                } catch (IOException | IllegalArgumentException invalid) {
                    String reason = invalid.toString();
                    failures.put(id, reason);
                    if (!reason.equals(rejected.get(id))) {
                        System.err.println("[Neutron] Ignoring HUD package " + filename + ": " + reason);
                    }
                    // Keep the last valid overlay.
                    if (previous != null) next.put(id, previous);
                }
            }
        }
        rejected = failures;
        // Any added, removed or replaced instance makes the maps unequal and publishes a new
        // snapshot; otherwise the reference stays the same.
        if (!snapshot.equals(next)) snapshot = Collections.unmodifiableMap(next);
    }

    private static HudPackage read(Path file, String filename) throws IOException {
        return HudPackage.parse(filename,
                readManifest(file, "META-INF/neutron-hud.properties", 65_536));
    }

    /** Reads one bounded CRC-checked UTF-8 manifest without opening payload entries. */
    static String readManifest(Path file, String manifestPath, int jarSizeLimit) throws IOException {
        if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > jarSizeLimit) {
            throw new IOException("Expected small regular JAR");
        }
        try (java.util.zip.ZipFile jar = new java.util.zip.ZipFile(file.toFile())) {
            java.util.zip.ZipEntry entry = jar.getEntry(manifestPath);
            // getSize is -1 when the size is unknown, which the lower bound rejects. The 4096-byte
            // cap bounds the allocation below.
            if (entry == null || entry.getSize() < 1 || entry.getSize() > 4096) {
                throw new IOException("Missing or oversized manifest");
            }
            byte[] data = new byte[(int) entry.getSize()];
            try (java.io.DataInputStream stream =
                    new java.io.DataInputStream(jar.getInputStream(entry))) {
                stream.readFully(data);
                // Data beyond the declared size means the entry header understated it.
                if (stream.read() != -1) throw new IOException("Oversized manifest");
            }
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            // Compares against the CRC stored for the entry in the archive.
            if (crc.getValue() != entry.getCrc()) throw new IOException("Manifest checksum mismatch");
            // A fresh decoder reports malformed UTF-8 as a CharacterCodingException instead of
            // substituting characters.
            return java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .decode(java.nio.ByteBuffer.wrap(data)).toString();
        }
    }

    /** Removes packages missing from the latest snapshot and installs new or changed ones. */
    public void applyChanges(Consumer<HudPackage> install, Consumer<String> remove) {
        // Reads the volatile field once so removals and installs see the same map.
        Map<String, HudPackage> next = snapshot;
        // Identity check: scan only publishes a new map when something changed.
        if (next == applied) return;
        for (String id : applied.keySet()) if (!next.containsKey(id)) remove.accept(id);
        for (HudPackage spec : next.values()) {
            // Identity again: an instance kept by scan is skipped, while a new or changed one is
            // passed to install.
            if (applied.get(spec.id) != spec) install.accept(spec);
        }
        applied = next;
    }

    public Map<String, HudPackage> snapshot() { return snapshot; }

    @Override
    public void close() {
        if (worker != null) worker.shutdownNow();
    }
}
