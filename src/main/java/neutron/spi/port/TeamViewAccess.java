/*
 * Walks the visible players through a callback that receives each one's name, team flag,
 * coordinates and eye value.
 */
package neutron.spi.port;

/** Port to the visible players. */
public interface TeamViewAccess
{
    /** Walks the visible players. */
    void visible(float partial, Visitor visitor);

    /** Sees one player. */
    interface Visitor
    {
        void player(String name, boolean team,
                double x, double y, double z, double eye);
    }
}
