/*
 * Fullbright: holds a gamma override on an OwnedGammaAccess while enabled. enable opens the
 * override scope, configure moves it to the new level, and disable runs the scope, which hands
 * gamma back. The level is Brightness (%) of the highest render gamma the host allows.
 */
package neutron.core.portable.features.a2f;

import java.util.Map;

import neutron.spi.port.OwnedGammaAccess;

/** Fullbright — raised gamma while on. */
final class Fullbright extends Feature {
    private final OwnedGammaAccess port;
    /** The open override; null while disabled. */
    private OwnedGammaAccess.Scope scope;

    Fullbright(OwnedGammaAccess port) {
        super("Fullbright", OwnedGammaAccess.class);
        this.port = port;
        define("Brightness (%)", 100);
    }

    private double gamma() { return port.maxRenderGamma() * number("Brightness (%)", 0, 100, 1) / 100; }

    @Override public void configure(Map<String, Object> values) {
        super.configure(values);
        if (scope != null) scope.update(gamma());
    }

    @Override public void enable() { scope = port.overrideGamma(gamma()); }

    @Override public void disable() {
        if (scope != null) scope.run();
        scope = null;
    }
}
