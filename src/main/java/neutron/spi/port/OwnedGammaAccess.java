/*
 * Port whose overrideGamma returns a runnable Scope that can also update the gamma. The maximum
 * render gamma defaults to 1.
 */
package neutron.spi.port;

public interface OwnedGammaAccess {
    default double maxRenderGamma(){return 1D;}
    Scope overrideGamma(double gamma);
    interface Scope extends Runnable { void update(double gamma); @Override void run(); }
}
