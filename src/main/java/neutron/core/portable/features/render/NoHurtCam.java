/*
 * Turns off the camera tilt on taking damage while enabled and gives it back on disable.
 */
package neutron.core.portable.features.render;

import neutron.spi.port.DamageTiltAccess;

final class NoHurtCam extends RenderFeature {
    private final DamageTiltAccess port;

    NoHurtCam(DamageTiltAccess port) {
        super("No Hurt Cam", DamageTiltAccess.class);
        this.port = port;
    }

    @Override public void enable() { port.suppressDamageTilt(true); }
    @Override public void disable() { port.suppressDamageTilt(false); }
}
