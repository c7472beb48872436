package neutron.spi.port;

/** Gamma control. */
public interface GammaAccess {

  /** Set the gamma and return the resulting value. */
  double setGamma(final double requested);
}
