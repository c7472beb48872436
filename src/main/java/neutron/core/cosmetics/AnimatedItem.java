/*
 * Loads a tab-separated catalog resource once, when the class initializes, into an unmodifiable
 * map keyed by id that keeps file order. Each entry turns elapsed seconds into a frame path by
 * cycling through its frame count at a fixed delay.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Metadata and frame path for one animated item from the bundled catalog. */
public final class AnimatedItem {
    /**
     * Built during class initialization. A missing resource or a read error surfaces as
     * ExceptionInInitializerError, and so does a malformed line, so the first use of this class
     * fails.
     */
    public static final Map<String, AnimatedItem> ITEMS = load();

    public final Slot slot;
    public final String id;
    public final String label;
    public final int frames;
    public final int delay;

    /**
     * Columns are slot constant name, id, label, frame count and delay in milliseconds. Fewer than
     * five fields, an unknown slot name or a non-integer count throws here.
     */
    private AnimatedItem(String[] fields) {
        slot = Slot.valueOf(fields[0]);
        id = fields[1];
        label = fields[2];
        frames = Integer.parseInt(fields[3]);
        delay = Integer.parseInt(fields[4]);
    }

    /** Picks the frame from elapsed time in seconds. */
    public String texture(double seconds) {
        // Example with delay 100 and frames 4 at 0.95 s: 950 / 100 = 9.5 truncates to 9, and
        // floorMod(9, 4) = 1, giving "hosted/<id>/1". floorMod keeps negative times in range, and
        // a zero frame count throws ArithmeticException.
        long frame = Math.floorMod((long) (seconds * 1000.0 / delay), frames);
        return "hosted/" + id + "/" + frame;
    }

    private static InputStream catalog() throws IOException {
        InputStream stream = AnimatedItem.class.getResourceAsStream("/cosmetics/originals.tsv");
        if (stream == null) throw new FileNotFoundException("/cosmetics/originals.tsv");
        return stream;
    }

    private static Map<String, AnimatedItem> load() {
        Map<String, AnimatedItem> items = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(catalog(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                // Only lines with exactly two columns are skipped; every other line is parsed as
                // an item.
                if (fields.length == 2) continue; // two-column lines are not item entries
                AnimatedItem item = new AnimatedItem(fields);
                // A repeated id replaces the earlier item, but LinkedHashMap keeps the position of
                // the first insertion.
                items.put(item.id, item);
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        return Collections.unmodifiableMap(items);
    }
}
