/*
 * Installs one Blend that weighs each sampled world frame by its attachment and time.
 */
package neutron.spi.port;

/** Port to the world frame blend. */
public interface WorldFrameHistory
{
    /** Installs the blend for the world frames. */
    void onWorldFrame(Blend blend);

    /** Weighs one sampled time. */
    interface Blend
    {
        float weight(Object attachment,long time);
    }
}
