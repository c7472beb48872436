package neutron.spi.port;

/** Port to the rain and snow the game draws over the world. */
public interface WeatherStyleAccess
{
    /** Installs the style. */
    void policy(Policy policy);

    /** Decides how precipitation looks. */
    interface Policy
    {
        /** The weather mode. */
        String mode();

        /** The strength of rain or snow. */
        float strength(boolean snow);

        /** The tint to apply. */
        int tint();
    }
}
