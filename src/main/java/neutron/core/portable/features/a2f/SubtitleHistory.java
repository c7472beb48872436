/*
 * Keeps recent sound subtitles for one world: entries keyed by sound id, in insertion order, at
 * most MAX_ROWS. Each entry expires LIFETIME_NANOS after it was last added. updateWorld clears the
 * history when the world object changes by identity, and active prunes expired entries and returns
 * the live ones. Static helpers build readable labels from ids, test hearing range and classify a
 * sound as ahead, left or right of the listener.
 */
package neutron.core.portable.features.a2f;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SubtitleHistory {
    public static final int MAX_ROWS = 8;
    public static final long LIFETIME_NANOS = 3_000_000_000L;

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private Object world;

    public void updateWorld(Object current) {
        if (world != current) {
            entries.clear();
            world = current;
        }
    }

    public void add(String soundId, double[] position, long now) { add(soundId, null, position, now); }

    void add(String soundId, String name, double[] position, long now) {
        // Removing first makes a repeated sound move to the end with a fresh time, instead of
        // keeping its old position.
        entries.remove(soundId);
        entries.put(soundId, new Entry(name == null || name.isEmpty() ? label(soundId) : name, position, now));
        // Evicts the oldest entry, which is the first one in insertion order.
        if (entries.size() > MAX_ROWS) entries.remove(entries.keySet().iterator().next());
    }

    public Collection<Entry> active(long now) {
        // Returns the map's live values view, so later add or active calls change what the caller
        // holds.
        entries.values().removeIf(entry -> now - entry.time >= LIFETIME_NANOS);
        return entries.values();
    }

    public static String label(String id) {
        // Drops everything up to the first colon; without one, indexOf gives -1 and the whole id
        // is kept. "mod:block.door_open" becomes "Block Door Open".
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder name = new StringBuilder(path.length());
        for (String word : path.split("[./_\\-\\s]+")) {
            if (word.isEmpty()) continue;
            if (name.length() != 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.length() == 0 ? "Sound" : name.toString();
    }

    public static boolean inRange(double[] sound, double[] listener, float volume) {
        double dx = sound[0] - listener[0], dy = sound[1] - listener[1], dz = sound[2] - listener[2];
        // The radius is 16 scaled by volume, never below 16; volume 2 gives 32, compared as
        // squared distance to avoid a square root.
        double range = 16.0F * Math.max(1.0F, volume);
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    public static int direction(double dx, double dz, float yaw) {
        double angle = Math.toRadians(yaw);
        double forward = -dx * Math.sin(angle) + dz * Math.cos(angle);
        double right = -dx * Math.cos(angle) - dz * Math.sin(angle);
        // Returns 0 when the sideways part is negligible or the forward part exceeds half the
        // distance, meaning within 60 degrees of ahead; otherwise the sign of right gives 1 or -1.
        if (Math.abs(right) < 0.0001 || forward > Math.hypot(dx, dz) * 0.5) return 0;
        return right > 0 ? 1 : -1;
    }

    public static final class Entry {
        public final String name;
        public final long time;
        final double[] position;

        Entry(String name, double[] position, long time) {
            this.name = name; this.position = position; this.time = time;
        }

        public int direction(double[] listener, float yaw) {
            // An entry added without a position always reports 0.
            return position == null ? 0
                    : SubtitleHistory.direction(position[0] - listener[0], position[2] - listener[2], yaw);
        }
    }
}
