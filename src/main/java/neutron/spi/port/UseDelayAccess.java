package neutron.spi.port;

/** Port to the item-use delay counter. */
public interface UseDelayAccess
{
    /** Lowers the pending use delay to the given ceiling. */
    void capDelay(int ceiling);
}
