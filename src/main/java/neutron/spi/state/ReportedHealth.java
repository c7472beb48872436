/*
 * Remembers the last health seen per entity and hands it back only while it still equals the
 * current health. Both record and read first check the world and clear every sample when it
 * differs, and both are synchronized so the map and world reference change together.
 */
package neutron.spi.state;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The reported health per tracker. The memory is discarded when the observed
 * world changes, so a value never outlives its world.
 */
public final class ReportedHealth
{
    /**
     * Weak keys let an entity's sample go once nothing else holds the entity.
     */
    private final Map<Object, Float> samples = new WeakHashMap<>();
    private WeakReference<Object> world = new WeakReference<>(null);

    private void selectWorld(Object current)
    {
        // Compared by identity; a collected world reads as null, so any non-null world after it
        // also clears.
        if (world.get() != current)
        {
            samples.clear();
            world = new WeakReference<>(current);
        }
    }

    /** Remembers what the tracker just saw, unless there is no world. */
    public synchronized void record(Object currentWorld, Object entity, float health)
    {
        selectWorld(currentWorld);

        // With a null world nothing is stored.
        if (currentWorld != null)  samples.put(entity, health);
    }

    /**
     * The recorded health if it still equals the current health; otherwise the
     * sample is dropped and NaN is returned.
     */
    public synchronized float read(Object currentWorld, Object entity, float current)
    {
        selectWorld(currentWorld);

        Float sample = samples.get(entity);
        if (sample == null)
        {
            return Float.NaN;
        }

        // Exact float equality: recorded 18.0 read with 18.0 returns 18.0, while 17.5 drops the
        // sample.
        if (currentWorld != null && sample == current)
        {
            return current;
        }

        // The stale sample is removed, so later reads return NaN until the next record.
        samples.remove(entity);
        return Float.NaN;
    }
}
