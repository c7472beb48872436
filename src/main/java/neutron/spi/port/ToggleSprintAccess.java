package neutron.spi.port;

/** Port to the sprint key. */
public interface ToggleSprintAccess
{
    /** Tells the key binding its state for this poll. */
    void hold(boolean phantom, boolean mirror);
}
