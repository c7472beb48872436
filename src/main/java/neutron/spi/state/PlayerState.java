/*
 * Holds an immutable copy of the player's position, view angles, flying flag and the display names
 * of biome and dimension, all set once by the constructor.
 */
package neutron.spi.state;

/** A flat snapshot of the player. */
public final class PlayerState
{
    /**
     * World coordinates of the player.
     */
    public final double x, y, z;
    public final float  yaw, pitch;
    public final boolean flying;
    /** Display names. */
    public final String biomeName, dimension;

    public PlayerState(double x, double y, double z, float yaw, float pitch,
                boolean flying, String biomeName, String dimension)
    {
        this.x         = x;
        this.y         = y;
        this.z         = z;
        this.yaw       = yaw;
        this.pitch     = pitch;
        this.flying    = flying;
        this.biomeName = biomeName;
        this.dimension = dimension;
    }
}
