/*
 * Port that sets scale factors for mob width, height, eye height, shadow and hitbox width.
 */
package neutron.spi.port;

public interface MobSizeAccess {
    void scales(float width, float height, float eyeHeight, float shadow, float hitboxWidth);
}
