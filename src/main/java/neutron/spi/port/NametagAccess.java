/*
 * Installs a Policy that decides nametag visibility from five flags and supplies alpha, scale,
 * shadow and the colour of the player's own tag.
 */
package neutron.spi.port;

public interface NametagAccess {
    void policy(Policy policy);
    interface Policy {
        boolean visible(boolean ownReplacement, boolean mine, boolean suppressed, boolean bosses, boolean ownColor);
        float alpha(float visibility);
        float scale(float distanceFactor);
        boolean shadow();
        int ownColor(int color);
        boolean replaceOwnColor();
    }
}
