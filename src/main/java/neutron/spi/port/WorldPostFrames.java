package neutron.spi.port;

/** Port that steps the world post-processing once per rendered frame. */
public interface WorldPostFrames
{
    /** Subscribes a per-frame listener. */
    void add(Runnable hooked);

    /** Removes a listener previously added. */
    void remove(Runnable hooked);

    /** Applies the menu blend. */
    void menuBlend(float blend,int predecessors);
}
