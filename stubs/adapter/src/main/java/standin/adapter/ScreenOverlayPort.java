/*
 * Stand-in version adapter, not a real one: the first-person screen overlays (pumpkin, powder
 * snow, portal, water, fire). Every option applies; what the core asks is kept and printed.
 */
package standin.adapter;

import neutron.spi.port.ScreenOverlayAccess;

final class ScreenOverlayPort extends Port implements ScreenOverlayAccess {
    private boolean pumpkin, powderSnow, portal, water;
    private float fireHeight = 1, fireOpacity = 1;

    ScreenOverlayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public boolean supports(Option option) {
        return true;
    }

    @Override
    public void hidePowderSnow(boolean hidden) {
        powderSnow = hidden;
        say("hide powder snow " + hidden);
    }

    @Override
    public void hide(boolean pumpkin, boolean portal, boolean water) {
        this.pumpkin = pumpkin;
        this.portal = portal;
        this.water = water;
        say("hide pumpkin " + pumpkin + " portal " + portal + " water " + water);
    }

    @Override
    public void fire(float vertical, float opacity) {
        fireHeight = vertical;
        fireOpacity = opacity;
        say("fire height " + vertical + " opacity " + opacity);
    }
}
