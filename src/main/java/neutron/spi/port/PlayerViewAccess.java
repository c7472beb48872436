/*
 * Port that reports whether the view is first person and the player's speed.
 */
package neutron.spi.port;

public interface PlayerViewAccess {
    boolean firstPerson();
    double speed();
}
