/*
 * Supplies message strings to a consumer on drain, and can be reset.
 */
package neutron.core.portable.features.worldedit;

import java.util.function.Consumer;

public interface CuiFeed {
    void drain(Consumer<String> sink);

    void reset();
}
