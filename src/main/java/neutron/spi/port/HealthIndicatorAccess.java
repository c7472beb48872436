/*
 * Declares the port through which a health-indicator Policy is installed, along with the values it
 * exchanges. A Policy decides from two flags whether to act and builds a Label from actual,
 * maximum and absorption health. Heart pairs a sprite path with a u value. healthObjective decides
 * whether an objective counts as health by its flag, its family or its plain title.
 */
package neutron.spi.port;

public interface HealthIndicatorAccess {
    void policy(Policy policy);
    interface Policy {
        boolean accepts(boolean gameFrame, boolean heartRender);
        Label label(float actual, float maximum, float absorption);
    }
    enum Heart {
        EMPTY("container", 16), FULL("full", 52), HALF("half", 61),
        GOLD("absorbing_full", 160), GOLD_HALF("absorbing_half", 169);
        public final String sprite;
        public final int u;
        /**
         * The sprite argument is stored with the prefix "hud/heart/", so FULL's sprite is
         * "hud/heart/full".
         */
        Heart(String sprite, int u) { this.sprite = "hud/heart/" + sprite; this.u = u; }
    }
    final class Label {
        public final String style, text;
        public final float health, maximum, absorption, scale;
        public final int color;
        /**
         * The short form leaves style empty and sets health, maximum and absorption to zero.
         */
        public Label(String text, int color, float scale) { this("", text, color, scale, 0F, 0F, 0F); }
        public Label(String style,String text,int color,float scale,float health,float maximum,float absorption) { this.style=style; this.health=health; this.maximum=maximum; this.absorption=absorption; this.text=text; this.color=color; this.scale=scale; }
    }
    static boolean healthObjective(boolean tracksHealth, String family, String title) {
        // A true tracksHealth returns at once, so family and title are never examined.
        if (tracksHealth) return true;
        // Removes a section sign followed by one code character (0-9, a-f, k-o or r, in any case)
        // and then trims, so "§cHP " becomes "HP" and matches. title must be non-null or
        // replaceAll throws, while a null family simply fails the equalsIgnoreCase checks.
        String plain = title.replaceAll("(?i)§[0-9a-fk-or]", "").trim();
        return "health".equalsIgnoreCase(family) || "hp".equalsIgnoreCase(family)
            || "health".equalsIgnoreCase(plain) || "hp".equalsIgnoreCase(plain)
            || "❤".equals(plain) || "♥".equals(plain);
    }
}
