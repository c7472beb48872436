/*
 * Port that selects a ReplayPacketTap from the transfer-origin and disconnect-in-bundle flags.
 */
package neutron.spi.port;

public interface ReplayCaptureSelection {
    ReplayPacketTap select(boolean transferOrigin, boolean disconnectInBundle);
}
