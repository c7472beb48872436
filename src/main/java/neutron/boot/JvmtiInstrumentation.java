/*
 * Implements the Instrumentation contract on top of static Jvmti calls and native methods,
 * choosing at creation time between this class and a module-aware subclass. create() is the entry
 * point. Every other method either forwards to native code or reports a feature as absent.
 * Transformer registration goes through static calls, so it is not tied to any one instance.
 */
package neutron.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Objects;
import java.util.jar.JarFile;

/**
 * JVMTI-backed {@link Instrumentation}.
 *
 * <p>Only retransformation is supported: registered transformers are handed to JVMTI and
 * {@code retransformClasses} retransforms already-loaded classes. Class redefinition, native method
 * prefixes and the other unsupported operations fail with an explicit {@link
 * UnsupportedOperationException}.
 */
public class JvmtiInstrumentation implements Instrumentation {
  /**
   * Probes for java.lang.Module through the bootstrap loader without initializing it. If it is
   * absent, the runtime has no modules and the plain class is enough. Otherwise the
   * ModuleInstrumentation subclass is loaded through this class's own loader, passed to
   * bindModuleMethods before any instance exists, and built through its no-argument constructor.
   * Any reflective failure becomes an IllegalStateException, so callers never receive null.
   */
  public static Instrumentation create() {
    try {
      Class.forName("java.lang.Module", false, null);
    } catch (ClassNotFoundException ignored) {
      return new JvmtiInstrumentation();
    }
    try {
      Class<? extends JvmtiInstrumentation> type =
          Class.forName(
                  "neutron.boot.ModuleInstrumentation",
                  false,
                  JvmtiInstrumentation.class.getClassLoader())
              .asSubclass(JvmtiInstrumentation.class);
      bindModuleMethods(type);
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException("Cannot load the Java 9 instrumentation bridge", error);
    }
  }

  private static native void bindModuleMethods(Class<?> type);

  private static native boolean nIsModifiableClass(Class<?> theClass);

  @Override
  public void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
    // Only retransform-capable transformers are supported; reject the lesser form explicitly so
    // it can never be silently treated as one.
    if (!canRetransform) {
      throw new UnsupportedOperationException(
          "Neutron only supports retransform-capable transformers");
    }
    Jvmti.addTransformer(transformer);
  }

  @Override
  public void addTransformer(ClassFileTransformer transformer) {
    // Uses the same Jvmti call as the two-argument form does when canRetransform is true.
    Jvmti.addTransformer(transformer);
  }

  @Override
  public boolean removeTransformer(ClassFileTransformer transformer) {
    return Jvmti.removeTransformer(transformer);
  }

  @Override
  public boolean isRetransformClassesSupported() {
    return true;
  }

  @Override
  public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
    Jvmti.nRetransform(classes);
  }

  @Override
  public boolean isRedefineClassesSupported() {
    // Reported false to match redefineClasses and setNativeMethodPrefix, which always throw.
    return false;
  }

  @Override
  public void redefineClasses(ClassDefinition... definitions) {
    throw new UnsupportedOperationException("redefineClasses");
  }

  @Override
  public boolean isModifiableClass(Class<?> theClass) {
    // A null class fails here with NullPointerException before reaching native code.
    return nIsModifiableClass(Objects.requireNonNull(theClass));
  }

  @Override
  public Class[] getAllLoadedClasses() {
    // Returns the array built by the native side as is; nothing is copied or filtered here.
    return Jvmti.nLoadedClasses();
  }

  @Override
  public Class[] getInitiatedClasses(ClassLoader loader) {
    throw new UnsupportedOperationException("getInitiatedClasses");
  }

  @Override
  public long getObjectSize(Object objectToSize) {
    throw new UnsupportedOperationException("getObjectSize");
  }

  @Override
  public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
    // Only the jar's path name crosses to native code, and the open JarFile is not read here. A
    // null jar fails with NullPointerException.
    Jvmti.nAddBootstrapJar(jarfile.getName());
  }

  @Override
  public void appendToSystemClassLoaderSearch(JarFile jarfile) {
    throw new UnsupportedOperationException("appendToSystemClassLoaderSearch");
  }

  @Override
  public boolean isNativeMethodPrefixSupported() {
    return false;
  }

  @Override
  public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
    throw new UnsupportedOperationException("setNativeMethodPrefix");
  }
}
