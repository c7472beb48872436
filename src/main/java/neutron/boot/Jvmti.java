/*
 * Native entry points into the JVMTI agent of the host's native library, which registers them
 * when it loads. JvmtiInstrumentation is the only caller. Transformers are held by the native
 * side, so registration is static and shared by every instance.
 */
package neutron.boot;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;

/** JNI declarations backing {@link JvmtiInstrumentation}. */
final class Jvmti {
  private Jvmti() {}

  static native void addTransformer(ClassFileTransformer transformer);

  static native boolean removeTransformer(ClassFileTransformer transformer);

  static native void nRetransform(Class<?>[] classes) throws UnmodifiableClassException;

  static native Class[] nLoadedClasses();

  static native void nAddBootstrapJar(String path);
}
