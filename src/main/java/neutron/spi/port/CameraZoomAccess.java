/*
 * Gives the camera-zoom input logic to a core-supplied Policy. The policy sets the world field of
 * view and the mouse sensitivity, decides whether a vertical scroll is consumed, and can be reset.
 */
package neutron.spi.port;

/** Camera-zoom input policy owner. */
public interface CameraZoomAccess {

  /** The current input context. */
  Object inputContext();

  void setPolicy(final Policy policy);

  /** Camera zoom policy. */
  interface Policy {

    /** Field of view in degrees for the world render. */
    double worldDegrees(double yawDegrees, long worldTick, long partialTickMillis);

    /** Adjusted mouse sensitivity. */
    double sensitivity(double accel);

    /** Whether to consume a vertical scroll. */
    boolean consumeVertical(final double amount);

    /** Reset the policy state. */
    void reset();
  }
}
