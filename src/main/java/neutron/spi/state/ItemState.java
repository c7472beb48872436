/*
 * Holds one stack's id, name, count and wear, and derives remaining uses and a 0 to 1 durability
 * fraction from them.
 */
package neutron.spi.state;

/** One stack as an overlay needs to see it. */
public final class ItemState
{
    public final String id;
    public final String name;

    public final int count;
    public final int damage;
    public final int maxDamage;

    public ItemState(String id, String name, int count, int damage, int maxDamage)
    {
        this.id        = id;
        this.name      = name;
        this.count     = count;
        this.damage    = damage;
        this.maxDamage = maxDamage;
    }

    /** Remaining uses, or zero when the stack cannot be damaged. */
    public int remaining()
    {
        // maxDamage of zero or less marks a non-damageable stack; damage past the maximum clamps
        // to 0, so maxDamage 100 and damage 130 give 0.
        return maxDamage <= 0 ? 0 : Math.max(0, maxDamage - damage);
    }

    /** Fraction of durability left, saturating; non-damageable items report 1. */
    public float fraction()
    {
        // Clamped to 0..1; maxDamage 200 and damage 50 give 150 / 200 = 0.75.
        return maxDamage <= 0 ? 1f
                : Math.max(0f, Math.min(1f, (float) remaining() / (float) maxDamage));
    }
}
