/*
 * Storage for the session's configuration map. requestSave defaults to an immediate save, and the
 * other hooks do nothing unless overridden.
 */
package neutron.core.portable.session;

import java.io.IOException;
import java.util.Map;

public interface SessionConfig {
    Map<String, Object> load() throws IOException;

    default void rememberRuntimeDefaults(Map<String, Object> config) throws IOException {}

    default void flush() throws IOException {}

    default void catalogChanged() throws IOException {}

    default void requestSave(Map<String, Object> config) throws IOException {
        save(config);
    }

    void save(Map<String, Object> config) throws IOException;
}
