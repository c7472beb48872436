package neutron.spi.port;

/** Flight speed control. */
public interface FlyBoostAccess {

  /** Set the flight speed multiplier. */
  void flightMultiplier(final float factor);
}
