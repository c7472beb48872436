/*
 * Chooses where a release's configuration file lives and prepares it on first use. defaultRoot
 * picks a per-user directory. prepare resolves an explicit file, the shared legacy config.json, or
 * a per-release file under standalone, and on first access seeds that file from a whitelisted
 * subset of the legacy document. Files are created by staging a temp file and hard-linking it
 * through FileDefaults.publishIfAbsent, so a file that another process created first is kept.
 */
package neutron.core.module.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Platform-specific path policy. Release 1.8.9 uses the legacy config file; every other exact
 * numeric release gets its own standalone configuration file.
 */
public final class ConfigPaths {
    private ConfigPaths() {}

    public static Path defaultRoot() {
        // A backslash separator is taken as Windows; there APPDATA is used when set and non-empty,
        // otherwise the Roaming folder under user.home.
        if (File.separatorChar == '\\') {
            String roaming = System.getenv("APPDATA");
            return roaming == null || roaming.isEmpty()
                    ? Paths.get(System.getProperty("user.home"), "AppData", "Roaming", "NeutronMC")
                    : Paths.get(roaming, "NeutronMC");
        }
        return Paths.get(System.getProperty("user.home"), ".config", "neutron");
    }

    public static Path legacy(Path root) { return root.resolve("config.json"); }

    /**
     * An explicit path bypasses migration. Otherwise Windows migrates the old
     * {@code %USERPROFILE%\.config\neutron\config.json} into the root's {@code config.json}.
     */
    public static Path prepare(Path root, String version, String explicitPath) throws IOException {
        // An explicit path is made absolute and normalized, and both the Windows migration and the
        // seeding below are skipped.
        if (explicitPath != null && !explicitPath.isEmpty()) return Paths.get(explicitPath).toAbsolutePath().normalize();
        Path legacy = legacy(root);
        if (File.separatorChar == '\\') {
            // This runs on every non-explicit call, whatever the release, and before the release
            // string is checked.
            migrateLegacyFile(Paths.get(System.getProperty("user.home"), ".config", "neutron", "config.json"), legacy);
        }
        if ("1.8.9".equals(version)) return legacy;
        // At least one dot is required: 1.20.1 and 1.20 pass, while 1, 1.20-pre and null throw.
        if (version == null || !version.matches("[0-9]+(?:\\.[0-9]+)+")) {
            throw new IllegalArgumentException("Expected an exact numeric release: " + version);
        }
        Path config = root.resolve("standalone").resolve(version).resolve("config.json");
        // An existing file, or one for which ConfigDocument.hasRecoveryFiles reports files, is
        // used as it is and never reseeded.
        if (Files.exists(config, LinkOption.NOFOLLOW_LINKS) || ConfigDocument.hasRecoveryFiles(config)) return config;
        // Seed the new file with portable preferences from the legacy config only.
        if (Files.notExists(legacy) && !ConfigDocument.hasRecoveryFiles(legacy)) return config;
        Map<String, Object> source = ConfigDocument.load(legacy);
        Map<String, Object> seed = new LinkedHashMap<String, Object>();
        if (source.get("gui") instanceof Map) seed.put("gui", portableGui((Map<?, ?>) source.get("gui")));
        Object modules = source.get("modules");
        Object hud = modules instanceof Map ? ((Map<?, ?>) modules).get("HUD") : null;
        Object settings = hud instanceof Map ? ((Map<?, ?>) hud).get("settings") : null;
        Object accent = settings instanceof Map ? ((Map<?, ?>) settings).get("Accent") : null;
        // The accent is carried over when exactCode accepts it, or when it is a hex string of one
        // to six digits with an optional leading #, such as #FF8800. An eight-digit value is
        // dropped, and then no modules entry is written at all.
        if (StoredBinding.exactCode(accent) != null
                || (accent instanceof String && ((String) accent).matches("#?[0-9a-fA-F]{1,6}"))) {
            seed.put("modules", Collections.singletonMap("HUD",
                    Collections.singletonMap("settings",
                    Collections.singletonMap("Accent", accent))));
        }
        Path temp = ConfigDocument.writeTemp(config, seed);
        // If another caller published the file first, its content wins and this seed is discarded;
        // the staged temp file is removed either way.
        try { FileDefaults.publishIfAbsent(config, temp); } finally { Files.deleteIfExists(temp); }
        return config;
    }

    static void migrateLegacyFile(Path old, Path destination) throws IOException {
        // Files.notExists returns false both when the destination exists and when its state cannot
        // be determined, so either case skips the copy. So do recovery files at the destination
        // and a missing old file.
        if (!Files.notExists(destination) || ConfigDocument.hasRecoveryFiles(destination) || Files.notExists(old)) return;
        // The old file is only read; it stays in place after the copy.
        byte[] source = Files.readAllBytes(old);
        DocumentFiles.ensureDirectory(destination.toAbsolutePath().getParent());
        // The stage is created in the destination's directory so it can be hard-linked there.
        Path staged = Files.createTempFile(destination.toAbsolutePath().getParent(), ".neutron-", ".json");
        try {
            DocumentFiles.writeAndForce(staged, source);
            FileDefaults.publishIfAbsent(destination, staged);
            DocumentFiles.forceDirectory(destination);
        } finally { Files.deleteIfExists(staged); }
    }

    /**
     * Builds a whitelisted copy of the gui section; values of the wrong type or out of range are
     * dropped, not corrected.
     */
    private static Map<String, Object> portableGui(Map<?, ?> source) {
        Map<String, Object> gui = new LinkedHashMap<String, Object>();
        if (source.get("reopenModuleSettings") instanceof Boolean) {
            gui.put("reopenModuleSettings", source.get("reopenModuleSettings"));
        }
        for (String key : new String[] {"menuKey", "hudEditorKey"}) {
            Integer code = StoredBinding.exactCode(source.get(key));
            // The Integer returned by exactCode is stored, not the original value.
            if (code != null) gui.put(key, code);
        }
        for (String key : new String[] {"width", "height"}) {
            Object value = source.get(key);
            // A width of 0, a negative value, NaN, infinity or anything above 1,000,000 is left
            // out.
            if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                    && ((Number) value).doubleValue() > 0 && ((Number) value).doubleValue() <= 1_000_000) {
                gui.put(key, value);
            }
        }
        if (source.get("style") instanceof Map) {
            Map<?, ?> old = (Map<?, ?>) source.get("style");
            Map<String, Object> style = new LinkedHashMap<String, Object>();
            for (String key : new String[] {"preset", "base"}) {
                Object value = old.get(key);
                // Only the exact literals Modern, Classic and Custom are kept, case-sensitively.
                if ("Modern".equals(value) || "Classic".equals(value) || "Custom".equals(value))
                    style.put(key, value);
            }
            if (old.get("Auto scale") instanceof Boolean) style.put("Auto scale", old.get("Auto scale"));
            for (String key : new String[] {"Menu scale", "Window radius", "Tile radius",
                    "Scrim opacity (%)", "Window opacity (%)", "Tile opacity (%)",
                    "Tile border opacity (%)"}) {
                // Numeric style values are copied with no range check.
                if (old.get(key) instanceof Number) style.put(key, old.get(key));
            }
            for (String key : new String[] {"Scrim color", "Window color", "Tile color", "Tile border color"}) {
                Object value = old.get(key);
                if (StoredBinding.exactCode(value) != null
                        || (value instanceof String && ((String) value).matches("#?[0-9a-fA-F]{1,6}"))) {
                    style.put(key, value);
                }
            }
            // The style map is stored even when none of its keys survived, so an old style map
            // always yields at least an empty one.
            gui.put("style", style);
        }
        return gui;
    }
}
