/*
 * Port that reads a sidebar's title and rows alongside a world object.
 */
package neutron.spi.port;

import java.util.List;

public interface HypixelSidebar {
    Object world();
    String title();
    List<String> rows();
}
