/*
 * Holds one active effect's id, display name, amplifier and remaining time, all set once by the
 * constructor.
 */
package neutron.spi.state;

/** One active potion effect as an overlay needs to see it. */
public final class PotionState
{
    public final String id;
    /** Display name; null when the adapter has none, and the id is shown instead. */
    public final String name;

    /** Zero-based: 0 is level I, 1 is level II. */
    public final int amplifier;
    /** Remaining ticks, or -1 for an effect without end. */
    public final int durationTicks;

    public PotionState(String id, String name, int amplifier, int durationTicks)
    {
        this.id            = id;
        this.name          = name;
        this.amplifier     = amplifier;
        this.durationTicks = durationTicks;
    }
}
