/*
 * Stand-in, not the real game: one nametag the stand-in game is about to draw over an entity (or,
 * in third person, over the player). The game fills in its vanilla look and hands it to every
 * Hooks.nametag listener, which may rename, restyle or hide it, or add lines drawn under it; then
 * the game draws what is left.
 */
package standin.game;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public final class Nametag {
    /** The entity (a ClientLevel.Entity, or the LocalPlayer for the own tag). */
    public final Object entity;
    public final boolean own;
    public final double x, y, z;
    public final float health, maxHealth, absorption;
    public String text;
    /** Vanilla shows every tag but the player's own. */
    public boolean visible;
    public float background = 0.25f, scale = 1;
    public boolean shadow;
    public int color = 0xFFFFFFFF;
    /** Lines drawn under the tag, in window pixels. */
    public final List<Line> below = new ArrayList<>();

    /** Draws one line centred on centerX from top and returns its height. */
    public interface Line {
        float draw(Graphics2D g, float centerX, float top);
    }

    public Nametag(Object entity, boolean own, String text, double x, double y, double z, float health,
            float maxHealth, float absorption) {
        this.entity = entity;
        this.own = own;
        this.text = text;
        this.visible = !own;
        this.x = x;
        this.y = y;
        this.z = z;
        this.health = health;
        this.maxHealth = maxHealth;
        this.absorption = absorption;
    }
}
