/*
 * Turns the camera tilt on taking damage off or back on.
 */
package neutron.spi.port;

/** Damage tilt suppression. */
public interface DamageTiltAccess {

  void suppressDamageTilt(final boolean on);
}
