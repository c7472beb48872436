/*
 * Lets post-processing ask which screen is open, how the adapter classifies it and the player's
 * health fraction, so it can react to menus and damage.
 */
package neutron.spi.port;

/**
 * Port for the screen queries the post-processing needs, so the feature never
 * names a menu class. {@link Menu} is the adapter's classification of what is
 * on screen.
 */
public interface WorldPostInputs
{
    /** The current screen. */
    Object screen();

    /** Classifies a screen. */
    Menu kind(Object screen);

    /** The player's health as a fraction. */
    float healthFraction();

    /** What is on screen. */
    enum Menu
    {
        INVENTORY,
        CHAT,
        PAUSE,
        CONTAINER,
        /**
         * Any screen the adapter does not place in the other groups.
         */
        OTHER
    }
}
