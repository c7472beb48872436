/*
 * Installs one Policy that the adapter consults for a toast title's color, shadow, scale and
 * downward offset.
 */
package neutron.spi.port;

/** Port to the styling of a toast title. */
public interface TitleStyleAccess
{
    /** Installs that styling. */
    void policy(Policy policy);

    /** Decides how a title is styled. */
    interface Policy
    {
        /** The color to draw with, given the original. */
        int color(boolean challenge, int original);

        /** Whether to draw the shadow. */
        boolean shadow();

        /**
         * Scale factor applied to the drawn title.
         */
        float scale();

        /** Downward offset in GUI pixels. */
        float offsetPixels();
    }
}
