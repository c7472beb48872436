/*
 * Applies the same nametag rules as a portable feature that looks its settings up by name, and
 * acts as the NametagAccess policy. enable hands this object to the access and disable clears it
 * with null, so callbacks reach it only while the feature is enabled. The caller passes own,
 * passenger and guiHidden state in as arguments.
 */
package neutron.core.portable.features.n2s;

import neutron.core.features.nametag.NametagStyle;
import neutron.spi.port.NametagAccess;

final class Nametag extends Feature implements NametagAccess.Policy {
    private final NametagAccess access;

    Nametag(NametagAccess access) {
        super("Nametag", NametagAccess.class);
        this.access = access;
        define("Own Nametag", true);
        define("Hide Nametags", false);
        define("Hide in F1", false);
        define("Hide Own with Passenger", false);
        define("Background", true);
        define("Background Opacity", 1);
        define("Text Shadow", false);
        define("Scale", 1);
        define("Replace Own Color", false);
        // The alpha byte here differs from the module's 0xFFFFFF, but withRgb discards it, so both
        // default to white RGB.
        define("Own Color", 0xFFFFFFFF);
    }

    public void enable() {
        this.access.policy(this);
    }

    public void disable() {
        this.access.policy(null);
    }

    public boolean visible(boolean vanilla, boolean own, boolean canRenderOwn, boolean passenger, boolean guiHidden) {
        // guiHidden goes straight in as f1Hidden, so the tag hides when Hide Nametags is on, or
        // when Hide in F1 and guiHidden are both true.
        if (NametagStyle.hidden(on("Hide Nametags"), on("Hide in F1"), guiHidden)) return false;
        return own ? NametagStyle.ownVisible(
                on("Own Nametag"), canRenderOwn, on("Hide Own with Passenger"), passenger
        ) : vanilla;
    }

    public float alpha(float vanilla) {
        return NametagStyle.alpha(vanilla, on("Background"), number("Background Opacity", 0, 1, 0.05));
    }

    public float scale(float vanilla) {
        return vanilla * (float) number("Scale", 0.5, 2, 0.05);
    }

    public boolean shadow() {
        return on("Text Shadow");
    }

    public boolean replaceOwnColor() {
        return on("Replace Own Color");
    }

    public int ownColor(int vanilla) {
        return replaceOwnColor()
                ? NametagStyle.withRgb(vanilla, color("Own Color"))
                : vanilla;
    }
}
