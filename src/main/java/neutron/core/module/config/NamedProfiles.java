/*
 * Stores, lists and applies module profiles as separate JSON files per release, reaching the live
 * settings through the Runtime callbacks. Every Runtime call except flush is sent to the client
 * Executor through ProfileDispatch, so file reads and validation run on the caller's thread. save
 * stages a document and hard-links it into place. apply reads and validates a profile, marks the
 * runtime as switching, flushes, and passes the current document and selected modules to
 * ConfigDocument.applyProfile. read enforces a size cap and a fixed shape on every file it
 * returns.
 */
package neutron.core.module.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import neutron.core.portable.module.ModuleAvailability;

/**
 * Manages named module profiles stored one file per profile in
 * {@code named-profiles/<Minecraft release>}. Saved profiles are never overwritten.
 */
public final class NamedProfiles {
    /**
     * 4,194,304 bytes is 4 × 1024 × 1024, the 4 MiB cap used for both saving and reading.
     */
    private static final int LIMIT = 4_194_304;
    private final Path directory;
    private final Path preferences;
    private final Path backup;
    private final String release;
    private final Runtime runtime;

    /**
     * current returns the whole live document, from which activeProfile and modules are read here;
     * catalog is only passed on to ProfileValues.select.
     */
    public interface Runtime {
        List<Map<String, Object>> catalog();
        Map<String, Object> current() throws IOException;
        void flush() throws IOException;
        void switching(boolean value);
        void restore(String previousActive, Map<String, Object> previousModules);

        /** Returns a task that restores the given previous state. */
        default Runnable rollback(String active, Map<String, Object> modules) {
            return () -> restore(active, modules);
        }
    }

    /** Launcher-level root; {@code NEUTRON_CONFIG_DIR} overrides the platform default. */
    public static Path launcherRoot() {
        String override = System.getenv("NEUTRON_CONFIG_DIR");
        if (override != null && !override.isEmpty()) return Paths.get(override);
        // macOS uses Application Support; other systems fall back to ConfigPaths.defaultRoot.
        if (System.getProperty("os.name", "").startsWith("Mac")) {
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "NeutronMC");
        }
        return ConfigPaths.defaultRoot();
    }

    /**
     * @param preferences the exact active preference file. Files inside a {@code session-}
     * directory are backed up under {@code profile-backups}; others next to the file itself.
     */
    public NamedProfiles(Path root, String release, Path preferences, Runtime runtime) {
        if (!ModuleAvailability.supportsRelease(release)) throw new IllegalArgumentException("Invalid release");
        this.directory = root.resolve("named-profiles").resolve(release);
        this.release = release;
        this.preferences = preferences.toAbsolutePath().normalize();
        // A preferences file at /x/session-7/config.json is backed up to
        // root/profile-backups/<release>/session-7.json, while /x/config.json gets
        // /x/config.json.before-profile.
        Path name = this.preferences.getParent().getFileName();
        this.backup = name == null || !name.toString().startsWith("session-")
                ? this.preferences.resolveSibling(this.preferences.getFileName() + ".before-profile")
                : root.resolve("profile-backups").resolve(release).resolve(name + ".json");
        this.runtime = runtime;
    }

    public static final class Listing {
        public final List<String> names = new ArrayList<String>();
        public final List<String> errors = new ArrayList<String>();
        /**
         * Null when the runtime document has no activeProfile string.
         */
        public String active;
    }

    public Listing list() throws IOException { return list(Runnable::run); }

    public Listing list(Executor client) throws IOException {
        Listing out = new Listing();
        out.active = ProfileDispatch.call(client, () -> {
            Object value = runtime.current().get("activeProfile");
            return value instanceof String ? (String) value : null;
        });
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "*.json")) {
            for (Path path : entries) {
                String file = path.getFileName().toString();
                // Removes the five-character .json suffix matched by the glob.
                String name = file.substring(0, file.length() - 5);
                // Files whose base names fail validName, or that are not regular files (symlinks
                // included), are skipped silently.
                if (!validName(name) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue;
                // Only profiles with inGame set to true are listed; an unreadable profile adds its
                // message to errors instead of failing the whole listing.
                try { if (Boolean.TRUE.equals(read(name).get("inGame"))) out.names.add(name); }
                catch (IOException e) { out.errors.add(e.getMessage()); }
            }
        } catch (NoSuchFileException empty) { /* no custom profiles yet */ }
        // An active name that is valid but has no file is reported, not cleared.
        if (out.active != null && validName(out.active) && Files.notExists(path(out.active))) {
            out.errors.add("Missing active profile: " + out.active);
        }
        Collections.sort(out.names);
        Collections.sort(out.errors);
        return out;
    }

    public void save(String name) throws IOException { save(name, Runnable::run); }

    public void save(String name, Executor client) throws IOException {
        Path path = path(name);
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        // Profiles are written as format 1 with this release and inGame true, the values that read
        // checks and list filters on.
        root.put("format", 1); root.put("release", release); root.put("inGame", true);
        root.put("modules", ProfileDispatch.call(client,
                () -> ProfileValues.select(runtime.current().get("modules"), runtime.catalog(), true)));
        Path temp = ConfigDocument.writeTemp(path, root);
        try {
            // The staged complete file is linked in one no-replace operation, so a same-name
            // caller can never replace the first winner's visible profile.
            if (Files.size(temp) > LIMIT) throw new IOException("Profile exceeds 4 MiB");
            Files.createLink(path, temp);
            DocumentFiles.forceDirectory(path);
        }
        catch (FileAlreadyExistsException exists) {
            // A second save with an existing name fails here, and the finally clause removes its
            // staged file.
            throw new IOException("A profile named " + name + " already exists", exists);
        }
        catch (UnsupportedOperationException unsupported) {
            throw new IOException("Cannot create a profile atomically on this filesystem", unsupported);
        }
        finally { Files.deleteIfExists(temp); }
    }

    public void apply(String name) throws IOException { apply(name, Files::move); }

    void apply(String name, ConfigDocument.Transfer publish) throws IOException {
        apply(name, Runnable::run, publish);
    }

    public void applyOnWorker(String name, Executor client) throws IOException {
        apply(name, client, Files::move);
    }

    private void apply(String name, Executor client, ConfigDocument.Transfer publish)
            throws IOException {
        Map<String, Object> source = read(name);
        // A profile without inGame true is refused before any runtime state changes.
        if (!Boolean.TRUE.equals(source.get("inGame"))) throw new IOException(name + " is unavailable in game");
        Map<String, Object> modules = ProfileDispatch.call(client, () -> ProfileValues.select(
                source.get("modules"), runtime.catalog(), false));
        // Mark the runtime as switching while the current document is flushed and the profile applied.
        ProfileDispatch.call(client, () -> { runtime.switching(true); return null; });
        // switching is reset in the finally clause, so a failed flush or apply still clears it.
        // runtime.flush is called directly on the calling thread, between marking the switch and
        // reading the current document through the client.
        try {
            runtime.flush();
            Map<String, Object> document = ProfileDispatch.call(client, runtime::current);
            ConfigDocument.applyProfile(preferences, backup, document, name, modules, runtime, client, publish);
        } finally { ProfileDispatch.call(client, () -> { runtime.switching(false); return null; }); }
    }

    private static boolean reserved(String name) {
        // Matching is case-insensitive on the trimmed name, so con, COM1 and " nul " are all
        // reserved.
        return name != null && name.trim().matches("(?i:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])");
    }

    private static boolean validName(String name) {
        // Accepts 1 to 48 characters from the set with no leading or trailing space: My Profile
        // passes, while " a" and a 49-character name fail.
        return name != null && !reserved(name) && name.matches("[A-Za-z0-9 _-]{1,48}") && name.equals(name.trim());
    }

    private Path path(String name) throws IOException {
        // The reserved check comes first so a device name gets its own message instead of the
        // generic one.
        if (reserved(name)) throw new IOException("Reserved name: " + name);
        if (!validName(name)) throw new IOException("Use 1–48 letters, digits, spaces, hyphens or underscores");
        return directory.resolve(name + ".json");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read(String name) throws IOException {
        Path path = path(name);
        if (Files.notExists(path)) throw new IOException("Missing profile: " + name);
        // Do not let a symlink/FIFO become an unbounded read or block the client thread.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid profile: " + name);
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reading stops with an error as soon as the total would pass LIMIT, so no more than 4
            // MiB is ever buffered.
            while ((read = input.read(buffer)) != -1) {
                if (bytes.size() + read > LIMIT) throw new IOException("Profile exceeds 4 MiB: " + name);
                bytes.write(buffer, 0, read);
            }
            // A fresh decoder reports malformed bytes by default, so invalid UTF-8 becomes a
            // CharacterCodingException, wrapped below, instead of replacement characters.
            String json = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            Object parsed = Json.parse(json, true);
            if (!(parsed instanceof Map)) throw new IOException("Invalid profile: " + name);
            Map<String, Object> root = (Map<String, Object>) parsed;
            // The format must convert through exactCode to exactly 1.
            if (!Integer.valueOf(1).equals(StoredBinding.exactCode(root.get("format"))))
                throw new IOException("Unsupported profile format: " + name);
            if (!ModuleAvailability.supportsRelease(root.get("release")))
                throw new IOException("Unknown Minecraft release: " + name);
            if (!(root.get("modules") instanceof Map)
                    || (root.containsKey("inGame") && !(root.get("inGame") instanceof Boolean)))
                throw new IOException("Invalid profile: " + name);
            for (Object value : ((Map<?, ?>) root.get("modules")).values()) {
                if (!(value instanceof Map)) throw new IOException("Invalid module in " + name);
                Map<?, ?> module = (Map<?, ?>) value;
                // Each module entry must be a map; enabled may be null or a Boolean, keybind null
                // or accepted by exactCode, and settings, if the key is present, a map.
                if ((module.get("enabled") != null && !(module.get("enabled") instanceof Boolean))
                        || (module.get("keybind") != null && StoredBinding.exactCode(module.get("keybind")) == null)
                        || (module.containsKey("settings") && !(module.get("settings") instanceof Map)))
                    throw new IOException("Invalid module in " + name);
            }
            return root;
        } catch (Json.ParseException | CharacterCodingException bad) {
            throw new IOException("Invalid profile: " + name, bad);
        }
    }
}
