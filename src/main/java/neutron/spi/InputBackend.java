/*
 * Reads and registers bindings in a single int code space that covers both keys and mouse buttons.
 * register takes getter and setter callbacks, so the bound code is held by the caller, and it
 * returns a handle whose close removes the binding.
 */
package neutron.spi;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public interface InputBackend {

  /** Whether a binding (keyboard key or mouse button) is currently held. */
  boolean down(int code);

  /** The binding's name as the game displays it. */
  String displayName(int code);

  /** Register one binding; the returned handle unregisters it. */
  AutoCloseable register(String id, int defaultCode, IntSupplier getCode, IntConsumer setCode, Runnable onPress)
      throws Exception;
}
