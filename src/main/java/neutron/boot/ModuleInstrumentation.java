/*
 * The Java 9+ form of JvmtiInstrumentation, adding the module methods of Instrumentation. It is
 * compiled for Java 9 or later and only loaded by name from JvmtiInstrumentation.create(), which
 * has the native side bind the two natives below (bindModuleMethods) before the first instance is
 * built.
 */
package neutron.boot;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** JVMTI-backed instrumentation for runtimes with modules. */
final class ModuleInstrumentation extends JvmtiInstrumentation {
  @Override
  public boolean isModifiableModule(Module module) {
    return nIsModifiableModule(Objects.requireNonNull(module));
  }

  @Override
  public void redefineModule(
      Module module,
      Set<Module> extraReads,
      Map<String, Set<Module>> extraExports,
      Map<String, Set<Module>> extraOpens,
      Set<Class<?>> extraUses,
      Map<Class<?>, List<Class<?>>> extraProvides) {
    // Instrumentation requires NullPointerException for any null argument; the native side
    // applies the additions through the JVMTI AddModule* functions.
    nRedefineModule(
        Objects.requireNonNull(module),
        Objects.requireNonNull(extraReads),
        Objects.requireNonNull(extraExports),
        Objects.requireNonNull(extraOpens),
        Objects.requireNonNull(extraUses),
        Objects.requireNonNull(extraProvides));
  }

  private static native boolean nIsModifiableModule(Module module);

  private static native void nRedefineModule(
      Module module,
      Set<Module> extraReads,
      Map<String, Set<Module>> extraExports,
      Map<String, Set<Module>> extraOpens,
      Set<Class<?>> extraUses,
      Map<Class<?>, List<Class<?>>> extraProvides);
}
