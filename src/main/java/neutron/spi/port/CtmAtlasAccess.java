package neutron.spi.port;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Connected-texture atlas loading. */
public interface CtmAtlasAccess {

  /** Install the loader. */
  void bind(final Loader loader);

  /** Loads connected-texture data from resources. */
  interface Loader {

    /** The loaded texture details per path. */
    Map<String, String> load(final Resources resources);
  }

  /** Resource access used by the loader. */
  interface Resources {

    /** Paths under a prefix. */
    List<String> list(final String prefix);

    /** The priority of the pack providing a path. */
    int priority(final String path);

    /** Open a resource stream, closed by the caller. */
    InputStream open(final String path) throws IOException;
  }
}
