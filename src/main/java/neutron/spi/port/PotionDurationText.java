/*
 * Port that formats a PotionState's duration as display text.
 */
package neutron.spi.port;

import neutron.spi.state.PotionState;

public interface PotionDurationText {
    String formatDuration(PotionState state);
}
