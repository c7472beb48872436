/*
 * Port for an orbit camera. A TurnHandler takes yaw and pitch deltas and returns a boolean,
 * setOrbit and clearOrbit drive the view, and the player's yaw and pitch can be read.
 */
package neutron.spi.port;

public interface OrbitCameraAccess {
    interface TurnHandler { boolean turn(float deltaYaw,float deltaPitch); }
    Object focusedSession();
    void setTurnHandler(TurnHandler handler);
    void setOrbit(float yaw,float pitch,boolean clearThirdPerson);
    void clearOrbit();
    float playerYaw();
    float playerPitch();
}
