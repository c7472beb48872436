/*
 * Port that pauses item animation, given a visibility flag and whether the pause comes after the
 * frame.
 */
package neutron.spi.port;

public interface ItemAnimationAccess {
    void pauseItems(boolean visible, boolean afterFrame);
}
