/*
 * Service interface for optional modules. The runtime first asks the descriptor for an unavailable
 * reason, calls open only when there is none, and then registers the result.
 */
package neutron.core.adapter.session;

import java.util.Collections;
import java.util.List;

import neutron.spi.Host;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;

/**
 * Optional portable modules loaded through {@link java.util.ServiceLoader}. The descriptor lets an
 * unavailable module be rejected without opening it.
 */
public interface PortableFeatureFactory {
  /**
   * The runtime casts this to PortableModuleDescriptor, and open must return a module whose
   * descriptor has the same name.
   */
  Object descriptor();

  Object open(Host host, VersionAdapter adapter) throws Exception;

  /** Whether the opened module is registered as session-only. Defaults to false. */
  default boolean sessionOnly() { return false; }

  /** Extra settings for this feature in the given session; none by default. */
  default List<?> settings(SessionEvents session) {
    return Collections.emptyList();
  }
}
