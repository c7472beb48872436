/*
 * Port that reports melee attacks to registered listeners with the target id and three coordinate
 * triples. resolve turns that id into a Target giving visibility, name, health, distance and armor
 * names by slot.
 */
package neutron.spi.port;

import java.util.UUID;

public interface MeleeObservation {
    void addListener(Listener listener);
    void removeListener(Listener listener);
    Object world();
    Object player();
    Target resolve(UUID id);
    interface Target {
        boolean visible(); String name(); float health(); float maxHealth(); float distance();
        boolean rendersArmor(); String armorName(int slot);
    }
    interface Listener { void attacked(UUID targetId,double ax,double ay,double az,double tx,double ty,double tz,double hx,double hy,double hz); }
}
