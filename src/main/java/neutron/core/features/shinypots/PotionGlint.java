/*
 * Turns a glint mode string and splash flag into a glint decision.
 */
package neutron.core.features.shinypots;

/** Decides whether a potion stack should render enchantment glint. */
public final class PotionGlint {
    private PotionGlint() {
    }

    /** Returns true if the potion should be foiled under the given mode. */
    public static boolean enabled(String mode, boolean splash) {
        // && binds before ||; Remove and unknown modes yield false.
        return "Force All".equals(mode) || "Force Splash".equals(mode) && splash;
    }
}
