/*
 * Port that installs a string rewrite for names and a boolean supplier for nametags.
 */
package neutron.spi.port;

import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

public interface NicknameAccess {
    void policy(UnaryOperator<String> rewrite, BooleanSupplier nametags);
}
