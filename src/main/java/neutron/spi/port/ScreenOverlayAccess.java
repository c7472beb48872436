/*
 * Port for hiding screen overlays and adjusting fire height and opacity. Option maps each feature
 * to its setting label, supports reports which apply, and hidePowderSnow does nothing by default.
 */
package neutron.spi.port;

public interface ScreenOverlayAccess {
    enum Option { PUMPKIN("Hide Pumpkin Overlay"), POWDER_SNOW("Hide Powder Snow Overlay"), PORTAL("Hide Portal Overlay"), WATER("Hide Water Overlay"), HEIGHT("Fire Height"), OPACITY("Fire Opacity"); public final String setting; Option(String setting) { this.setting = setting; } }
    boolean supports(Option option);
    default void hidePowderSnow(boolean hidden) {}
    void hide(boolean pumpkin, boolean portal, boolean water);
    void fire(float vertical,float opacity);
}
