/*
 * Loads, merges and atomically saves the JSON settings document, guarding file changes with a lock
 * on a ".lock" sibling. load returns a Snapshot map that remembers the absolute path, the content
 * last seen on disk (generation) and the content local edits are measured against (baseline). save
 * uses these to detect external changes and merge local edits into the current disk content
 * instead of overwriting it. Writes go to a forced temp file that is moved into place atomically,
 * and ".tmp" or ".bak" siblings are restored or cleared by recover. Invalid files are kept as
 * ".corrupt-" copies before their error is thrown.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ConfigDocument {
    private ConfigDocument() {
    }

    /**
     * All entry points share the class monitor, so within one JVM loads, saves and profile applies
     * never interleave; the .lock file coordinates with other processes.
     */
    public static synchronized Map<String, Object> load(Path path)
        throws IOException {
        return load(path, false);
    }

    /**
     * Preference loads are upgraded through ConfigMigrations, and their later saves are upgraded
     * too; plain loads keep the content as read.
     */
    public static synchronized Map<String, Object> loadPreferences(Path path)
        throws IOException {
        return load(path, true);
    }

    private static Map<String, Object> load(Path path,
                                            boolean preferences)
        throws IOException {
        try {
            Map<String, Object> content = loadContent(path);
            Snapshot snapshot = new Snapshot(path, content, preferences);
            ConfigDiagnostics.log("Loaded settings from " + snapshot.path);
            return snapshot;
        } catch (IOException failure) {
            // The failure is logged and recorded in the recent-error list, then rethrown
            // unchanged.
            ConfigDiagnostics.failure("load", path, failure);
            throw failure;
        }
    }

    /**
     * Map returned by load. It behaves like a plain LinkedHashMap, and its extra fields let save,
     * rememberRuntimeDefaults and applyProfile recognize documents they produced.
     */
    private static final class Snapshot extends LinkedHashMap<String, Object> {
        final Path path;
        final boolean preferences;
        /**
         * Normalized content last known to be on disk. save compares the current disk with it to
         * choose between a full write and a merge.
         */
        Map<String, Object> generation;
        /**
         * Reference for local edits: during a merge, keys whose local value differs from this are
         * replayed onto the disk content.
         */
        Map<String, Object> baseline;

        Snapshot(Path path, Map<String, Object> content, boolean preferences)
            throws IOException {
            // Content is upgraded only for preferences that are non-empty or whose file exists, so
            // a missing preferences file loads as an untouched empty map.
            super(preferences && (!content.isEmpty() || !Files.notExists(path))
                ? ConfigMigrations.upgrade(content)
                : content);
            this.path = path.toAbsolutePath().normalize();
            this.preferences = preferences;
            // Both fields start as a normalized copy of the content as read, not as upgraded, so
            // they can be compared directly with what recover later reads from disk.
            generation = normalized(content);
            baseline = generation;
        }
    }

    /**
     * Moves the baseline to the current document, so values filled in at runtime are not later
     * treated as local edits in a merge. For preferences whose generation is not at schema version
     * 2 and whose file exists, it first upgrades the file under the lock, with a ConfigMigrations
     * backup, and upgrades the generation to match.
     */
    public static synchronized void rememberRuntimeDefaults(
        Map<String, Object> document) throws IOException {
        // Maps not produced by load carry no generation, so there is nothing to record.
        if (!(document instanceof Snapshot)) {
            return;
        }

        Snapshot snapshot = (Snapshot) document;
        Map<String, Object> generation = normalized(document);
        if (snapshot.preferences
            && ConfigMigrations.version(snapshot.generation) != 2
            && !Files.notExists(snapshot.path)) {
            Path path = snapshot.path;
            try (FileChannel channel = lockChannel(path);
                FileLock ignored = DocumentFiles.acquireLock(channel, path)) {
                Map<String, Object> disk = recover(path);
                if (!Files.notExists(path)) {
                    Map<String, Object> upgradedDisk = upgradeExisting(
                        path, disk);
                    // upgradeExisting returns the same instance when the disk is already at
                    // version 2, so an identity check skips the rewrite.
                    if (upgradedDisk != disk) {
                        publish(path, upgradedDisk, Files::move);
                    }
                    snapshot.generation = normalized(
                        ConfigMigrations.upgrade(snapshot.generation));
                }
            }
        }
        snapshot.baseline = generation;
    }

    /**
     * Round-trips through JSON text to get a fresh deep copy with the value types a parse
     * produces, comparable with maps read from disk; encoding problems surface as IOException.
     */
    private static Map<String, Object> normalized(Map<String, Object> document)
        throws IOException {
        try {
            return (Map<String, Object>) Json.parse(Json.toJson(document),
                true);
        } catch (IllegalArgumentException | Json.ParseException failure) {
            throw new IOException("Cannot encode config", failure);
        }
    }

    private static Map<String, Object> loadContent(Path path)
        throws IOException {
        // Temp files left beside the config are swept before every load.
        sweepOldTemps(path);
        // A lock file or recovery sibling sends the load through locked recovery, which waits for
        // any writer holding the lock.
        if (Files.exists(sibling(path, ".lock"))
            || hasRecoveryFiles(path)) {
            try (FileChannel channel = lockChannel(path);
                FileLock ignored = DocumentFiles.acquireLock(channel, path)) {
                return recover(path);
            }
        }
        try {
            return readMain(path);
        } catch (NoSuchFileException | InvalidJson primary) {
            if (Files.exists(sibling(path, ".lock"))) {
                try (FileChannel channel = lockChannel(path);
                    FileLock ignored = DocumentFiles.acquireLock(channel, path)) {
                    return recover(path);
                }
            }
            if (primary instanceof NoSuchFileException) {
                return new LinkedHashMap<String, Object>();
            }
            throw primary;
        }
    }

    /**
     * Version 2 is returned as the same instance. Otherwise the upgraded copy is validated before
     * ConfigMigrations.backUp runs, so an upgrade that yields a bad structure throws without
     * making a backup.
     */
    private static Map<String, Object> upgradeExisting(
        Path path, Map<String, Object> disk) throws IOException {
        int from = ConfigMigrations.version(disk);
        if (from == 2) {
            return disk;
        }

        Map<String, Object> upgraded = ConfigMigrations.upgrade(disk);
        validate(upgraded);
        ConfigMigrations.backUp(path, from);
        return upgraded;
    }

    /**
     * Deletes temporary save files next to the config that are older than
     * ten minutes.
     */
    private static void sweepOldTemps(Path path) {
        // Made absolute so getParent is not null for a bare file name and so the equality check
        // against the listed entries matches. Only regular files, not links, are deleted, and
        // listing failures are ignored so the sweep never blocks a load.
        Path absolute = path.toAbsolutePath().normalize();
        long cutoff = System.currentTimeMillis()
            - TimeUnit.MINUTES.toMillis(10L);
        try (DirectoryStream<Path> temporaries =
            Files.newDirectoryStream(absolute.getParent(),
                ".neutron-*.json")) {
            for (Path temporary : temporaries) {
                if (temporary.equals(absolute)) {
                    continue;
                }

                if (Files.isRegularFile(temporary,
                        LinkOption.NOFOLLOW_LINKS)
                    && Files.getLastModifiedTime(temporary)
                        .toMillis() < cutoff) {
                    Files.deleteIfExists(temporary);
                }
            }
        } catch (IOException | DirectoryIteratorException cleanupFailure) {
        }
    }

    /**
     * Either sibling sends loads through the locked recovery path.
     */
    static boolean hasRecoveryFiles(Path path) {
        return Files.exists(sibling(path, ".bak"))
            || Files.exists(sibling(path, ".tmp"));
    }

    /**
     * Opens the .lock sibling for writing, creating it if needed; callers hold a FileLock on it
     * for a whole read-modify-write.
     */
    private static FileChannel lockChannel(Path path) throws IOException {
        return FileChannel.open(sibling(path, ".lock"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /**
     * Every caller holds the file lock. When .tmp or .bak exist, a valid .tmp replaces the main
     * file even if the main file is valid; the .bak is tried only when the main file is missing or
     * invalid. Recovery files are deleted unless the main file is invalid and nothing replaced it,
     * in which case they are kept and the error is thrown.
     */
    private static Map<String, Object> recover(Path path) throws IOException {
        Path temporary = sibling(path, ".tmp");
        Path backup = sibling(path, ".bak");
        Map<String, Object> current = null;
        InvalidJson invalidCurrent = null;

        try {
            current = readMain(path);
        } catch (NoSuchFileException absentCurrent) {
        } catch (InvalidJson invalidMain) {
            // An invalid main file whose corrupt copy could not be saved is rethrown at once, so
            // recovery never overwrites the only copy of its bytes.
            if (invalidMain.getSuppressed().length != 0) {
                throw invalidMain;
            }
            invalidCurrent = invalidMain;
        }

        if (hasRecoveryFiles(path)) {
            Map<String, Object> recovered = restoreIfValid(
                temporary, path);
            if (recovered == null && current == null
                && Files.exists(backup)) {
                // Called for its side effect: an invalid backup is kept as a corrupt copy and its
                // error ends recovery here, where restoreIfValid alone would just return null.
                readMain(backup);
                recovered = restoreIfValid(backup, path);
            }

            if (recovered != null) {
                if (invalidCurrent != null) {
                    // The bad main file was replaced, so its error is only logged; its bytes were
                    // already kept by readMain.
                    ConfigDiagnostics.failure(
                        "read previous generation of", path,
                        invalidCurrent);
                }
                current = recovered;
                invalidCurrent = null;
            }
            if (invalidCurrent == null) {
                clearRecovery(path, temporary, backup);
            }
        }

        if (invalidCurrent != null) {
            throw invalidCurrent;
        }
        return current != null
            ? current : new LinkedHashMap<String, Object>();
    }

    /**
     * Returns null when the source is missing or not a valid config. Otherwise it copies the
     * source to a forced temp file and atomically moves that over the target, so the target is
     * never half-written, then re-reads the target.
     */
    private static Map<String, Object> restoreIfValid(Path source, Path target)
        throws IOException {
        try {
            read(source);
        } catch (NoSuchFileException | InvalidDocument unavailable) {
            return null;
        }

        // Created in the target's directory so the atomic move stays on one file store.
        Path temporary = Files.createTempFile(
            target.toAbsolutePath().getParent(), ".neutron-", ".json");
        try {
            Files.copy(source, temporary,
                StandardCopyOption.REPLACE_EXISTING);
            DocumentFiles.forceFile(temporary);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            DocumentFiles.forceDirectory(target);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes it when
            // a step failed.
            Files.deleteIfExists(temporary);
        }
        return read(target);
    }

    private static void clearRecovery(Path path, Path temporary, Path backup)
        throws IOException {
        boolean deletedTemporary = Files.deleteIfExists(temporary);
        boolean deletedBackup = Files.deleteIfExists(backup);
        if (deletedBackup || deletedTemporary) {
            DocumentFiles.forceDirectory(path);
        }
    }

    /**
     * Appends the suffix to the whole file name; for example, settings.json with ".lock" gives
     * settings.json.lock in the same directory.
     */
    private static Path sibling(Path path, String suffix) {
        return path.resolveSibling(path.getFileName() + suffix);
    }

    /**
     * Marks content problems as distinct from I/O failures: readMain keeps the original bytes only
     * for these, and restoreIfValid treats them as no usable copy.
     */
    private static class InvalidDocument extends IOException {
        InvalidDocument(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Undecodable UTF-8 or unparsable JSON. loadContent and recover catch only this subtype, so a
     * structurally wrong document always propagates.
     */
    private static class InvalidJson extends InvalidDocument {
        InvalidJson(Path path, Throwable cause) {
            super("Invalid config " + path, cause);
        }
    }

    /**
     * The bytes are read once, so exactly the bytes that failed to decode are preserved. A failed
     * preservation is attached as suppressed, which recover checks before overwriting.
     */
    private static Map<String, Object> readMain(Path path) throws IOException {
        byte[] original = Files.readAllBytes(path);
        try {
            return decode(path, original);
        } catch (InvalidDocument failure) {
            try {
                preserveOriginal(path, original);
            } catch (IOException backupFailure) {
                failure.addSuppressed(backupFailure);
            }
            throw failure;
        }
    }

    /**
     * Stores bad content beside the config under a name built from a name-based UUID of the bytes,
     * so the same content always maps to the same copy and a repeated failure adds no new file.
     * Empty input is skipped.
     */
    public static void preserveOriginal(Path path, byte[] bytes)
        throws IOException {
        if (bytes.length == 0) {
            return;
        }

        Path copy = sibling(path, ".corrupt-"
            + UUID.nameUUIDFromBytes(bytes));
        if (Files.exists(copy)) {
            return;
        }

        Path temporary = Files.createTempFile(
            path.toAbsolutePath().getParent(), ".neutron-", ".json");
        try {
            DocumentFiles.writeAndForce(temporary, bytes);
            FileDefaults.publishIfAbsent(copy, temporary);
            DocumentFiles.forceDirectory(copy);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static Map<String, Object> read(Path path) throws IOException {
        return decode(path, Files.readAllBytes(path));
    }

    private static Map<String, Object> decode(Path path, byte[] bytes)
        throws IOException {
        Object parsed;
        try {
            // newDecoder reports malformed input instead of replacing it, so invalid UTF-8 becomes
            // InvalidJson rather than garbled text.
            String json = StandardCharsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(bytes)).toString();
            parsed = Json.parse(json, true);
        } catch (Json.ParseException | CharacterCodingException invalid) {
            throw new InvalidJson(path, invalid);
        }
        if (!(parsed instanceof Map)) {
            throw new InvalidDocument(
                "Expected config object in " + path, null);
        }

        Map<?, ?> root = (Map<?, ?>) parsed;
        validate(root);
        return (Map<String, Object>) root;
    }

    /**
     * Checks shape only. The version must be accepted by ConfigMigrations.version, a root with
     * both shared and versions is rejected, and modules, each module, its settings, gui and
     * gui.style must be objects when present. Absent keys pass, because object returns an empty
     * map for them.
     */
    private static void validate(Map<?, ?> root) throws IOException {
        try {
            ConfigMigrations.version(root);
        } catch (IOException unsupported) {
            throw new InvalidDocument(unsupported.getMessage(), null);
        }

        if (root.containsKey("shared") && root.containsKey("versions")) {
            throw new InvalidDocument(
                "Expected a flat config, found a layered profile", null);
        }

        Map<?, ?> modules = object(root, "modules");
        for (Object moduleId : modules.keySet()) {
            Map<?, ?> module = object(modules, moduleId);
            object(module, "settings");
        }
        object(object(root, "gui"), "style");
    }

    private static Map<?, ?> object(Map<?, ?> parent, Object key)
        throws IOException {
        if (!parent.containsKey(key)) {
            return Collections.emptyMap();
        }

        Object value = parent.get(key);
        if (!(value instanceof Map)) {
            throw new InvalidDocument(
                "Expected an object in the config structure", null);
        }
        return (Map<?, ?>) value;
    }

    public static void save(Path path, Map<String, Object> document)
        throws IOException {
        save(path, document, Files::move);
    }

    static synchronized void save(Path path, Map<String, Object> document,
                                  Transfer transfer) throws IOException {
        // A non-Snapshot map is written as is, without any merge.
        save(path, document instanceof Snapshot ? (Snapshot) document : null,
            document, transfer);
    }

    /**
     * The Snapshot is captured now, and the callback writes whatever map DocumentWriter passes it,
     * merged against this captured Snapshot.
     */
    public static DocumentWriter writer(Path path,
                                        Map<String, Object> document) {
        Snapshot reference = document instanceof Snapshot
            ? (Snapshot) document : null;
        return new DocumentWriter(path,
            snapshot -> save(path, reference, snapshot, Files::move));
    }

    /**
     * Validates before locking, so a bad document fails without touching any file. Under the lock
     * it recovers the disk, then merges a same-path Snapshot into the disk content and records the
     * local content as its new generation and baseline; any other map replaces the file.
     */
    private static synchronized void save(Path path, Snapshot source,
                                          Map<String, Object> document,
                                          Transfer transfer)
        throws IOException {
        validate(document);
        DocumentFiles.ensureDirectory(path.toAbsolutePath().getParent());
        try (FileChannel channel = lockChannel(path);
            FileLock ignored = DocumentFiles.acquireLock(channel, path)) {
            Map<String, Object> disk = recover(path);
            // A Snapshot saved to another path is written like a plain map, since its generation
            // describes a different file.
            if (source != null
                && source.path.equals(path.toAbsolutePath().normalize())) {
                Map<String, Object> local = normalized(document);
                boolean externalChanged = !source.generation.equals(disk);
                if (source.preferences) {
                    // Preferences are upgraded before the merge, so a document loaded at an older
                    // schema is written at the current one.
                    local = normalized(ConfigMigrations.upgrade(local));
                }
                disk = merged(path, source, disk, local);
                publish(path, disk, transfer);
                source.generation = local;
                source.baseline = local;
                ConfigDiagnostics.log("Saved settings to " + source.path
                    + (externalChanged
                        ? " (disk generation changed, merged local edits and filled missing settings)"
                        : " (disk matches loaded generation, full write)"));
            } else {
                publish(path, document, transfer);
                ConfigDiagnostics.log("Saved settings to "
                    + path.toAbsolutePath().normalize() + " (full write)");
            }
        }
    }

    /**
     * If the disk still equals the generation, the local document wins entirely. Otherwise local
     * edits relative to the baseline are replayed onto the disk, and keys present only locally are
     * added. Example: baseline {a:1,b:1}, local {a:2,b:1} and disk {a:1,b:5} give {a:2,b:5}.
     */
    private static Map<String, Object> merged(
        Path path, Snapshot source, Map<String, Object> disk,
        Map<String, Object> local) throws IOException {
        // Computed before the upgrade below, because the generation holds the content as read; for
        // preferences the upgrade also makes a backup even when local then replaces the disk.
        boolean externalChanged = !source.generation.equals(disk);
        if (source.preferences && !Files.notExists(path)) {
            disk = upgradeExisting(path, disk);
        }
        if (!externalChanged) {
            return local;
        }

        applyChanges(source.baseline, local, disk);
        fillMissing(disk, local);
        if (source.preferences) {
            // The merged result is stamped with version 2 and re-validated, since external content
            // was mixed in.
            disk.put("schemaVersion", 2);
        }
        validate(disk);
        return disk;
    }

    /**
     * Applies a named profile to the file and to the live modules in one locked step. The loaded
     * document is merged with the disk and saved to backup, then the changes are applied to a disk
     * copy and a local copy. Each live module is updated on client while its rollbacks are
     * collected, and only then is the file published. On any failure the live changes are undone
     * in reverse order.
     */
    static synchronized void applyProfile(Path path, Path backup,
                             Map<String, Object> document,
                             String name,
                             Map<String, Object> changes,
                             NamedProfiles.Runtime live,
                             Executor client,
                             Transfer transfer) throws IOException {
        // Only a loaded Snapshot of the same path is accepted, because the merge needs its
        // generation and baseline.
        if (!(document instanceof Snapshot)) {
            throw new IOException("Preferences have not been loaded");
        }

        Snapshot source = (Snapshot) document;
        if (!source.path.equals(path.toAbsolutePath().normalize())) {
            throw new IOException("Preferences path changed");
        }
        DocumentFiles.ensureDirectory(source.path.getParent());
        try (FileChannel channel = lockChannel(path);
            FileLock ignored = DocumentFiles.acquireLock(channel, path)) {
            // Work on document and on the live modules runs on client through ProfileDispatch.
            Map<String, Object> local = ProfileDispatch.call(client,
                () -> normalized(ConfigMigrations.upgrade(document)));
            Map<String, Object> disk =
                merged(path, source, recover(path), normalized(local));
            // The merged pre-profile state is written to backup first, so it exists on disk if
            // live application or publishing fails.
            publish(backup, disk, Files::move);

            Map<String, Object> profile = new LinkedHashMap<String, Object>();
            profile.put("modules", changes);
            profile.put("activeProfile", name);
            // With an empty old map, every entry is written, nested maps are merged key by key,
            // and nothing is removed.
            applyChanges(Collections.<String, Object>emptyMap(),
                profile, disk);
            applyChanges(Collections.<String, Object>emptyMap(),
                profile, local);
            validate(disk);
            // Captured before any live change; it becomes the generation only after the file is
            // published.
            Map<String, Object> generation = normalized(local);

            Map<String, Object> appliedRows =
                new LinkedHashMap<String, Object>();
            List<Runnable> rollback = new ArrayList<Runnable>();
            try {
                ProfileDispatch.call(client, () -> {
                    Map<String, Object> liveModules = (Map<String, Object>)
                        live.current().get("modules");
                    for (String moduleId : changes.keySet()) {
                        Map<String, Object> original =
                            (Map<String, Object>) liveModules.get(moduleId);
                        if (original == null) {
                            throw new IOException(
                                "Module no longer available: " + moduleId);
                        }

                        // The new row is a normalized copy of the live state with the changes
                        // merged in, so original stays intact for the rollback.
                        Map<String, Object> next = normalized(original);
                        applyChanges(
                            Collections.<String, Object>emptyMap(),
                            (Map<String, Object>) changes.get(moduleId),
                            next);
                        // Registered before restore runs, so a module whose restore throws partway
                        // is rolled back as well.
                        rollback.add(live.rollback(moduleId, original));
                        live.restore(moduleId, next);
                        appliedRows.put(moduleId, next);
                    }
                    return null;
                });

                // Published only after every live module accepted its new state; a publish failure
                // also runs the rollback.
                publish(path, disk, transfer);
            } catch (IOException | RuntimeException
                | LinkageError failure) {
                ProfileDispatch.call(client, () -> {
                    Collections.reverse(rollback);
                    for (Runnable restore : rollback) {
                        try {
                            restore.run();
                        } catch (RuntimeException | LinkageError cleanup) {
                            // Throwable.addSuppressed rejects adding an exception to itself.
                            if (cleanup != failure) {
                                failure.addSuppressed(cleanup);
                            }
                        }
                    }
                    return null;
                });
                // The status depends on whether failure now carries suppressed exceptions, which
                // the loop above adds for each rollback that threw.
                String status = failure.getSuppressed().length == 0
                    ? "Previous settings restored."
                    : "Live restore incomplete. Backup saved to " + backup;
                throw new IOException("Could not apply " + name + ". "
                    + status, failure);
            }

            // The in-memory document gets the applied rows and profile name only after success,
            // and the generation and baseline move to the state captured above.
            ProfileDispatch.call(client, () -> {
                ((Map<String, Object>) document.get("modules"))
                    .putAll(appliedRows);
                document.put("activeProfile", name);
                return null;
            });
            source.generation = generation;
            source.baseline = generation;
        }
    }

    /**
     * Three-way replay: keys in old but missing from changes are removed from target, values equal
     * to old are left as the target has them, and differing values are written. Nested maps
     * recurse, so only changed leaves are touched. Example: old {m:{x:1,y:1}}, changes
     * {m:{x:2,y:1}} and target {m:{x:1,y:9}} give {m:{x:2,y:9}}.
     */
    private static void applyChanges(Map<String, Object> old,
                                     Map<String, Object> changes,
                                     Map<String, Object> target) {
        for (String key : old.keySet()) {
            if (!changes.containsKey(key)) {
                target.remove(key);
            }
        }
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            String key = entry.getKey();
            Object before = old.get(key);
            Object after = entry.getValue();
            if (old.containsKey(key) && Objects.equals(before, after)) {
                continue;
            }

            if (after instanceof Map
                && (before instanceof Map || !old.containsKey(key))) {
                Map<String, Object> oldMap = before instanceof Map
                    ? (Map<String, Object>) before
                    : Collections.<String, Object>emptyMap();
                boolean existing = target.get(key) instanceof Map;
                Map<String, Object> targetMap = existing
                    ? (Map<String, Object>) target.get(key)
                    : new LinkedHashMap<String, Object>();
                applyChanges(oldMap, (Map<String, Object>) after, targetMap);
                // A section that existed in old, is missing from target and would be recreated
                // empty stays absent, so an external deletion survives edits that only removed
                // keys.
                if (!existing && targetMap.isEmpty() && before instanceof Map) {
                    continue;
                }

                target.put(key, targetMap);
                continue;
            }
            // Scalars, lists and a map replacing a non-map value are written whole.
            target.put(key, after);
        }
    }

    /**
     * Adds keys present only locally and recurses where both sides hold maps; existing disk values
     * always win, even when their types differ.
     */
    private static void fillMissing(Map<String, Object> disk,
                                    Map<String, Object> local) {
        for (Map.Entry<String, Object> entry : local.entrySet()) {
            String key = entry.getKey();
            if (!disk.containsKey(key)) {
                disk.put(key, entry.getValue());
            } else if (disk.get(key) instanceof Map
                && entry.getValue() instanceof Map) {
                fillMissing((Map<String, Object>) disk.get(key),
                    (Map<String, Object>) entry.getValue());
            }
        }
    }

    /**
     * The temp file is moved over the target through transfer; the finally removes it only when
     * the move did not consume it.
     */
    private static void publish(Path path, Map<String, Object> document,
                                Transfer transfer) throws IOException {
        Path temporary = writeTemp(path, document);
        try {
            transfer.apply(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            DocumentFiles.forceDirectory(path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static byte[] encode(Path path, Map<String, Object> document)
        throws IOException {
        try {
            return Json.toJson(document).getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Cannot encode config for " + path, invalid);
        }
    }

    /**
     * Encodes before creating any file, so an unencodable document leaves nothing behind, and
     * removes the temp file if writing fails. The caller owns the returned file and must move or
     * delete it.
     */
    static Path writeTemp(Path path, Map<String, Object> document)
        throws IOException {
        byte[] encoded = encode(path, document);
        Path parent = path.toAbsolutePath().getParent();
        DocumentFiles.ensureDirectory(parent);
        Path temporary = Files.createTempFile(parent, ".neutron-", ".json");
        try {
            DocumentFiles.writeAndForce(temporary, encoded);
            DocumentFiles.forceDirectory(temporary);
            return temporary;
        } catch (IOException | RuntimeException failure) {
            Files.deleteIfExists(temporary);
            throw failure;
        }
    }

    /**
     * Same shape as Files.move, which the public entry points pass; the package-level save and
     * applyProfile accept any implementation for the final move.
     */
    interface Transfer {
        Path apply(Path source, Path target, CopyOption... options)
            throws IOException;
    }
}
