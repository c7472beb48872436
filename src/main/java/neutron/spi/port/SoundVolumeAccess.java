/*
 * Port that applies volumes from a map of string keys to float levels.
 */
package neutron.spi.port;

import java.util.Map;

public interface SoundVolumeAccess {
    void volumes(Map<String, Float> volumes);
}
