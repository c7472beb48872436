/*
 * Installs a Policy that chooses the screenshot directory and the copy and success behaviour.
 * Clipboard and toast count as available unless directoryOnly, which defaults to false.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface ScreenshotAccess {
    interface Policy { Path directory(Path vanillaDirectory); boolean copyAutomatically(); boolean replaceSuccess(); }
    void policy(Policy policy);
    boolean guiHidden();
    default boolean directoryOnly() { return false; }
    default boolean clipboardAvailable() { return !directoryOnly(); }
    default boolean toastAvailable() { return !directoryOnly(); }
}
