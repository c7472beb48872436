/*
 * Mutable state passed between the cosmetic classes for one frame. OutfitAppearance.configure
 * writes the outfit-derived fields, and PetFollow reads player, time, dt, the movement inputs and
 * the pet offsets, writing its result into follow. The defaults equal the outfit fallbacks after
 * configure's scaling.
 */
package neutron.core.cosmetics;

import java.util.Map;

public final class Frame {
    public Texture texture;

    public Object player;
    public Map<String, String> lastOutfit;
    public double time;
    public double dt;

    public float forward;
    public float side;
    public float lift;
    public float stride;
    public float turn;
    public float intensity = 1;
    public float wind = 1;
    public float petSize = 1f;
    public float petX;
    public float petY;
    public float petZ;
    public int segments = 12;
    public int color = 0xFFFFFF;

    public int frames = 1;

    public boolean wavy = true;
    public boolean sneaking;
    public boolean blocking;
    public boolean shieldOnBack;
    public boolean preview;

    public final Cloth cloth = new Cloth();
    public final PetFollow follow = new PetFollow();

    public interface Texture {
        boolean bind(String name);
    }
}
