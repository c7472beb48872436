/*
 * Reads a properties resource once into a map from id to a positive frame count. A missing or
 * unreadable resource yields an empty map, so lookups never throw and simply answer 0.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Reads the per-item frame counts from the bundled manifest. */
public final class AssetManifest {
    private static final Map<String, Integer> FRAMES = load();

    private AssetManifest() {}

    public static int frames(String id) {
        Integer count = FRAMES.get(id);
        // Unknown ids and ids whose value was dropped at load both report 0.
        return count == null ? 0 : count;
    }

    private static Map<String, Integer> load() {
        Properties manifest = new Properties();
        try (InputStream stream = AssetManifest.class.getResourceAsStream("/cosmetics/manifest.properties")) {
            if (stream == null) return Collections.emptyMap();
            manifest.load(stream);
        } catch (IOException | IllegalArgumentException e) {
            return Collections.emptyMap();
        }
        Map<String, Integer> counts = new HashMap<>();
        for (String id : manifest.stringPropertyNames()) {
            try {
                int count = Integer.parseInt(manifest.getProperty(id));
                // Non-numeric, zero and negative values are skipped silently, so 0 is the only "no
                // usable count" answer.
                if (count > 0) counts.put(id, count);
            } catch (NumberFormatException ignored) {}
        }
        return counts;
    }
}
