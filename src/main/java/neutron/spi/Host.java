/*
 * Services the runtime host gives an adapter: the matched release id, its mapping namespace, the
 * loader name and the game's client class. It also provides an Instrumentation handle, a way to
 * define classes into the game process, the config directory and logging.
 */
package neutron.spi;

import java.io.File;
import java.lang.instrument.Instrumentation;

/** Runtime host: instrumentation, class definition, namespace, and paths. */
public interface Host {

  /** The release id the loader matched. */
  String releaseId();

  /** The release's mapping namespace. */
  String namespace();

  /** The loader's name. */
  String loader();

  /** The game's client class. */
  Class<?> clientClass();

  Instrumentation instrumentation();

  /** Define a class into the game process. */
  Class<?> defineGameClass(String name, byte[] bytes);

  /** Config file directory. */
  File configDir();

  void log(String message);

  void log(String message, Throwable error);
}
